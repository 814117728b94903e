// Stand-in for the AMap location SDK 1.x (no registry serves it): the error state carried by an
// AMapLocation; error code 0 means the fix is good, as the stand-in's fixes always are.
package com.amap.api.location;

public class AMapLocException extends Exception {

    public int getErrorCode() {
        return 0;
    }
}
