// Stand-in for the EaseMob chat SDK (no registry serves it): the checked exception its
// calls throw (a missing message attribute, sending while signed out).
package com.easemob.exceptions;

public class EaseMobException extends Exception {

    public EaseMobException(String message) {
        super(message);
    }
}
