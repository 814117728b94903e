// Stand-in for the UpYun form-upload SDK (no registry serves it): the checked exception an
// upload fails with (a refused upload's message is the HTTP status and the reply).
package com.upyun.api.utils;

public class UpYunException extends Exception {

    public UpYunException(String message) {
        super(message);
    }

    public UpYunException(String message, Throwable cause) {
        super(message, cause);
    }
}
