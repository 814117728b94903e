// Stand-in for the UpYun form-upload SDK (no registry serves it): the checked exception an
// upload fails with (a refused upload carries the HTTP status and the reply).
package com.upyun.api.utils;

public class UpYunException extends Exception {

    public int code;

    public UpYunException(int code, String message) {
        super(message);
        this.code = code;
    }

    public UpYunException(String message, Throwable cause) {
        super(message, cause);
    }
}
