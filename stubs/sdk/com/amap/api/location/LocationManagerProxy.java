// Stand-in for the AMap location SDK 1.x (no registry serves it): locations come from the
// platform LocationManager (the last known fix, then updates at the requested interval and
// distance; "lbs" means the network provider), and android.location.Geocoder adds the address
// and district (empty strings when it has nothing). The city code is the Geocoder's locality (the
// city name), since the platform has no AMap city codes; without one it is the number of the
// one-degree cell that holds the fix, as AMap hands no fix without a city code. Listeners are
// called on the main thread.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationManagerProxy {

    public static final String LBS_PROVIDER = "lbs";

    private Context context;
    private LocationManager locationManager;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean gpsEnable;
    private List<PlatformListener> platformListeners = new ArrayList<PlatformListener>();

    private LocationManagerProxy(Context context) {
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    public void setGpsEnable(boolean enable) {
        gpsEnable = enable;
    }

    public void requestLocationData(String provider, long minTime, float minDistance,
            AMapLocationListener listener) {
        List<String> providers = new ArrayList<String>();
        providers.add(LBS_PROVIDER.equals(provider) ? LocationManager.NETWORK_PROVIDER : provider);
        if (gpsEnable && !providers.contains(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        for (String name : providers) {
            if (!locationManager.getAllProviders().contains(name)) {
                continue;
            }
            try {
                Location last = locationManager.getLastKnownLocation(name);
                if (last != null) {
                    resolve(last, listener);
                }
                PlatformListener platformListener = new PlatformListener(listener);
                platformListeners.add(platformListener);
                locationManager.requestLocationUpdates(name, minTime, minDistance,
                        platformListener, Looper.getMainLooper());
            } catch (SecurityException e) {
                // No location permission: no fixes, as with the SDK.
            }
        }
    }

    public void removeUpdates(AMapLocationListener listener) {
        for (PlatformListener platformListener : new ArrayList<PlatformListener>(platformListeners)) {
            if (platformListener.listener == listener) {
                locationManager.removeUpdates(platformListener);
                platformListeners.remove(platformListener);
            }
        }
    }

    // Looks the address up off the main thread, then hands the fix to the listener on it.
    private void resolve(final Location location, final AMapLocationListener listener) {
        new Thread() {
            @Override
            public void run() {
                final AMapLocation aMapLocation = new AMapLocation(location);
                if (Geocoder.isPresent()) {
                    try {
                        List<Address> addresses = new Geocoder(context, Locale.getDefault())
                                .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        if (addresses != null && !addresses.isEmpty()) {
                            Address address = addresses.get(0);
                            if (address.getMaxAddressLineIndex() >= 0) {
                                aMapLocation.setAddress(orEmpty(address.getAddressLine(0)));
                            }
                            aMapLocation.setCityCode(orEmpty(address.getLocality()));
                            aMapLocation.setDistrict(orEmpty(address.getSubLocality()));
                        }
                    } catch (IOException e) {
                        // No address for this fix: the strings stay empty.
                    }
                }
                // Real AMap city codes are telephone area codes such as 010; this cell number is
                // not one: 39.99, 116.31 gives floor(129.99) * 360 + floor(296.31) = 129 * 360 +
                // 296 = 46736.
                if (aMapLocation.getCityCode().isEmpty()) {
                    int cell = (int) Math.floor(location.getLatitude() + 90) * 360
                            + (int) Math.floor(location.getLongitude() + 180);
                    aMapLocation.setCityCode(String.valueOf(cell));
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLocationChanged(aMapLocation);
                    }
                });
            }
        }.start();
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private class PlatformListener implements LocationListener {

        private AMapLocationListener listener;

        PlatformListener(AMapLocationListener listener) {
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            resolve(location, listener);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            listener.onStatusChanged(provider, status, extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            listener.onProviderEnabled(provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            listener.onProviderDisabled(provider);
        }
    }
}
