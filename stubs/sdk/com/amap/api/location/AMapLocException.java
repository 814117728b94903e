// Stand-in for the AMap location SDK 1.x (no registry serves it): the error state carried by an
// AMapLocation; error code 0 means the fix is good.
package com.amap.api.location;

public class AMapLocException extends Exception {

    public static final int ERROR_CODE_NONE = 0;

    private int errorCode;

    public AMapLocException() {
        this(ERROR_CODE_NONE);
    }

    public AMapLocException(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
