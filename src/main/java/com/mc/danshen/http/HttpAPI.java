/*
 * Holds one lazily created, process-wide async HTTP client with a 15-second timeout, no retries, a
 * fixed header and a user agent built from the app's package info and the device build. The
 * context passed on first use is the one used for the user agent. Later contexts matter only to
 * cancelRequest, which cancels the requests tied to that context.
 */
package com.mc.danshen.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.loopj.android.http.AsyncHttpClient;

public class HttpAPI {
	public HttpAPI() {
	}
	private static AsyncHttpClient asyncHttpClient = null;
	private static String appUserAgent = null;

	public static AsyncHttpClient getAsyncHttpClient(Context context) {
		if (asyncHttpClient == null) {
			asyncHttpClient = new AsyncHttpClient();
			asyncHttpClient.setTimeout(15000);
			asyncHttpClient.setMaxRetriesAndTimeout(0, 0);
			asyncHttpClient.addHeader("Refer", "http://app.example/index.php?r=");
			asyncHttpClient.setUserAgent(getUserAgent(context));
		}
		return asyncHttpClient;

	}

	private static String getUserAgent(Context context) {
		if (appUserAgent == null || appUserAgent == "") {
			StringBuilder ua = new StringBuilder("CLIENT.EXAMPLE");
			// Example: versionName 1.2, versionCode 5, Android release 4.4 and model X give
			// "CLIENT.EXAMPLE/1.2_5/Android/4.4/X".
			ua.append('/'+getPackageInfo(context).versionName+'_'+getPackageInfo(context).versionCode);
			ua.append("/Android");
			ua.append("/" + Build.VERSION.RELEASE);
			ua.append("/" + Build.MODEL); 
			appUserAgent = ua.toString();
		}
		return appUserAgent;
	}
	
	public static PackageInfo getPackageInfo(Context context) {
		PackageInfo pi = null;

		try {
			PackageManager pm = context.getPackageManager();
			pi = pm.getPackageInfo(context.getPackageName(), 0);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace(System.err);
		}

		// Never returns null: if the lookup fails, a blank PackageInfo is returned, whose
		// versionName is null and versionCode 0.
		if (pi == null) {
			pi = new PackageInfo();
		}

		return pi;
	}

	public static void cancelRequest(Context context) {
		getAsyncHttpClient(context).cancelRequests(context, true);
	}

}
