// Stand-in for the AMap location SDK 1.x (no registry serves it): the listener an app hands to
// LocationManagerProxy; it also carries the platform LocationListener methods, as in 1.x.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

    void onLocationChanged(AMapLocation location);
}
