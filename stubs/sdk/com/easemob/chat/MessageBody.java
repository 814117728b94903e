// Stand-in for the EaseMob chat SDK (no registry serves it): base type of a message's body.
package com.easemob.chat;

public abstract class MessageBody {
}
