// Stand-in for the EaseMob chat SDK (no registry serves it): the messages the signed-in user
// has exchanged with one other user, oldest first, and how many of them are unread.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

    private String username;
    private List<EMMessage> messages = new ArrayList<EMMessage>();
    int unreadCount;

    EMConversation(String username) {
        this.username = username;
    }

    /** The other user's name. */
    public String getUserName() {
        return username;
    }

    public List<EMMessage> getAllMessages() {
        return messages;
    }

    public int getMsgCount() {
        return messages.size();
    }

    public EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public int getUnreadMsgCount() {
        return unreadCount;
    }

    public void resetUnreadMsgCount() {
        unreadCount = 0;
        EMChatManager.getInstance().saveCurrent();
    }
}
