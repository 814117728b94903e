/*
 * Sets up the process-wide services in onCreate, then stores the logged-in user, the session token
 * and the last location. Each value is read lazily from the private preferences file into a field
 * on the first get and written through on every set, so later gets come from memory. onCreate must
 * run before any getter or setter, because they all use preferences and getInstance returns null
 * until then.
 */
package com.mc.danshen;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import com.easemob.chat.EMChat;
import com.google.gson.Gson;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.CacheHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.android.tpush.XGPushManager;

/**
 * App-wide singleton. Keeps the logged-in user, the session token and the last location in its own
 * "ds_app" SharedPreferences file (the user as Gson JSON), so they survive a restart and are not
 * wiped by CacheHelper.clear().
 */
public class DSApplication extends Application {
	private static final String PREFERENCE_NAME = "ds_app";
	private static final String KEY_USER_INFO = "user_info";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_LOCATION = "location";

	/**
	 * Set in onCreate, and null before the Application object is created.
	 */
	private static DSApplication instance;
	/**
	 * Shared display options for every ImageLoader call in the adapters; null until onCreate
	 * builds it.
	 */
	public static DisplayImageOptions options;

	private SharedPreferences preferences;
	private UserInfo userInfo;
	private String token;
	private String location;

	public static DSApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		preferences = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
		CacheHelper.init(this);

		// ImageLoader has to be initialized before any displayImage call, so it happens here,
		// before any screen exists.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_placeholder)
				.showImageForEmptyUri(R.drawable.img_placeholder)
				.showImageOnFail(R.drawable.img_placeholder)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();

		DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
		Utils.SCREENHEIGHT = displaymetrics.heightPixels;
		Utils.SCREENWIDTH = displaymetrics.widthPixels;

		// The chat SDK is set up here so EMChatManager can be used when ChatActivity opens a
		// conversation.
		EMChat.getInstance().init(this);
		XGPushManager.registerPush(this);
	}

	/**
	 * The stored user, or null when nobody is logged in.
	 */
	public UserInfo getUserInfo() {
		if (userInfo == null) {
			// Only a non-null result is cached, so with no stored user this reads preferences
			// again on every call until setUserInfo stores one.
			userInfo = Utils.readJson2Entity(preferences.getString(KEY_USER_INFO, ""), new UserInfo());
		}
		return userInfo;
	}

	/**
	 * null logs the user out: the stored user is removed.
	 */
	public void setUserInfo(UserInfo u) {
		userInfo = u;
		if (u == null) {
			preferences.edit().remove(KEY_USER_INFO).commit();
		} else {
			// Gson writes each field under its own name, so the stored JSON keys follow the
			// UserInfo field names. commit writes synchronously before it returns.
			preferences.edit().putString(KEY_USER_INFO, new Gson().toJson(u)).commit();
		}
	}

	public String getToken() {
		if (token == null) {
			token = preferences.getString(KEY_TOKEN, "");
		}
		return token;
	}

	public void setToken(String t) {
		token = t;
		preferences.edit().putString(KEY_TOKEN, t).commit();
	}

	/**
	 * "lat|lng|address|cityCode|district", or null when no location is known yet.
	 */
	public String getLocation() {
		if (location == null) {
			location = preferences.getString(KEY_LOCATION, null);
		}
		return location;
	}

	/**
	 * Spelled as its caller (MainActivity) spells it.
	 */
	public void setLocaiton(String locInfo) {
		location = locInfo;
		preferences.edit().putString(KEY_LOCATION, locInfo).commit();
	}
}
