/*
 * Keeps app values in one private SharedPreferences file, named by PREFERENCE_NAME, through a
 * single process-wide instance. init must run once with a Context before getInstance is used,
 * since getInstance throws otherwise and later init calls are ignored. Lists and objects are
 * turned into JSON with Gson on write and parsed back through the Utils helpers on read, while
 * strings, booleans and ints are stored directly. Every setter, and clear, writes through one
 * shared Editor and calls commit, which writes synchronously before returning.
 */
package com.mc.danshen.widget;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mc.danshen.domain.AreaSetting;
import com.mc.danshen.domain.ContactUser;
import com.mc.danshen.domain.HdEnroll;
import com.mc.danshen.domain.HdPic;
import com.mc.danshen.domain.Topic;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.utils.Utils;

import java.util.List;

public class CacheHelper {
	/**
	 * Static, so the one file handle and the one Editor are shared by every call on the instance.
	 */
	private static SharedPreferences mSharedPreferences;
	public static final String PREFERENCE_NAME = "danshenpai";
	private static CacheHelper mPreferenceUtils;
	private static SharedPreferences.Editor editor;
	/**
	 * Keys inside the preferences file; renaming one leaves values already stored under the old
	 * key unreachable.
	 */
	private String SHARED_KEY_MY_CONTACT_FOLLOW = "contact_follow";
	private String SHARED_KEY_MY_CONTACT_FAN = "contact_fan";
	private String SHARED_KEY_MY_CONTACT_FRIEND = "contact_friend";
	private String SHARED_KEY_MY_TELPHONE = "my_telphone";
	private String SHARED_KEY_HD_PIC = "huodong_pic";
	private String SHARED_KEY_ENROLL = "enroll";
	private String SHARED_KEY_JOIN_TIME = "join_time";
	private String SHARED_KEY_TOPIC = "topic";
	private String SHARED_KEY_EXIT = "is_exit";
	private String SHARED_KEY_BATTERY_MODE = "is_battery_mode";
	private String SHARED_KEY_INVITE_UIDS = "invite_uids";
	private String SHARED_KEY_AREA_SETTING = "area_setting";
	private String SHARED_KEY_PAIR_DATE = "pair_date";
	private String SHARED_KEY_PAIR_INFO = "pair_info";

	/**
	 * Private so that only init creates the instance; the Editor is fetched once here and reused
	 * by every setter.
	 */
	private CacheHelper(Context cxt) {
		mSharedPreferences = cxt.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		editor = mSharedPreferences.edit();
	}

	/**
	 * Synchronized so two threads calling init together cannot build two instances; the first
	 * Context passed wins.
	 */
	public static synchronized void init(Context cxt) {
		if (mPreferenceUtils == null) {
			mPreferenceUtils = new CacheHelper(cxt);
		}
	}

	/**
	 * Only reads the field; it throws a RuntimeException until init has run once.
	 */
	public static CacheHelper getInstance() {
		if (null == mPreferenceUtils) {
			throw new RuntimeException("please init first!");
		}

		return mPreferenceUtils;
	}

	public void setTelphone(String tel) {
		editor.putString(SHARED_KEY_MY_TELPHONE, tel);
		editor.commit();
	}

	/**
	 * Returns the empty string when no number has been stored.
	 */
	public String getTelphone() {
		return mSharedPreferences.getString(SHARED_KEY_MY_TELPHONE, "");
	}

	public void setContactFriend(List<ContactUser> list) {
		// A new Gson is built on each call; with default settings it leaves out null fields, so
		// those come back unset after reading.
		Gson mgson = new GsonBuilder().create();
		// The whole list becomes one JSON array string that replaces any earlier value under this
		// key.
		String writestr = mgson.toJson(list);
		editor.putString(SHARED_KEY_MY_CONTACT_FRIEND, writestr);
		editor.commit();
	}

	public List<ContactUser> getContactFriend() {
		String str = mSharedPreferences.getString(SHARED_KEY_MY_CONTACT_FRIEND,
				"");
		// The ContactUser instance serves as the element sample for Utils.readJson2EntityList;
		// with no stored value the empty default string is what gets passed to it.
		List<ContactUser> users = Utils.readJson2EntityList(
				str, new ContactUser());
		return users;
	}

	/**
	 * Same JSON round trip as the friend list, under the follow key.
	 */
	public void setContactFollow(List<ContactUser> list) {
		Gson mgson = new GsonBuilder().create();
		String writestr = mgson.toJson(list);
		editor.putString(SHARED_KEY_MY_CONTACT_FOLLOW, writestr);
		editor.commit();
	}

	public List<ContactUser> getContactFollow() {
		String str = mSharedPreferences.getString(SHARED_KEY_MY_CONTACT_FOLLOW,
				"");
		List<ContactUser> users = Utils.readJson2EntityList(
				str, new ContactUser());
		return users;
	}
	
	/**
	 * Same JSON round trip as the friend list, under the fan key.
	 */
	public void setContactFan(List<ContactUser> list) {
		Gson mgson = new GsonBuilder().create();
		String writestr = mgson.toJson(list);
		editor.putString(SHARED_KEY_MY_CONTACT_FAN, writestr);
		editor.commit();
	}

	public List<ContactUser> getContactFan() {
		String str = mSharedPreferences.getString(SHARED_KEY_MY_CONTACT_FAN,
				"");
		List<ContactUser> users = Utils.readJson2EntityList(
				str, new ContactUser());
		return users;
	}

	/**
	 * Same list-to-JSON pattern, with Topic elements under the topic key.
	 */
	public void setTopic(List<Topic> list) {
		Gson mgson = new GsonBuilder().create();
		String writestr = mgson.toJson(list);
		editor.putString(SHARED_KEY_TOPIC, writestr);
		editor.commit();
	}

	public List<Topic> getTopic() {
		String str = mSharedPreferences.getString(SHARED_KEY_TOPIC, "");
		List<Topic> topics = Utils.readJson2EntityList(
				str, new Topic());
		return topics;
	}

	/**
	 * Same list-to-JSON pattern, with HdEnroll elements.
	 */
	public void setEnrollList(List<HdEnroll> list) {
		Gson mgson = new GsonBuilder().create();
		String writestr = mgson.toJson(list);
		editor.putString(SHARED_KEY_ENROLL, writestr);
		editor.commit();
	}

	public List<HdEnroll> getEnrollList() {
		String str = mSharedPreferences.getString(SHARED_KEY_ENROLL,
				"");
		List<HdEnroll> enrolls = Utils.readJson2EntityList(
				str, new HdEnroll());
		return enrolls;
	}
	
	/**
	 * Same list-to-JSON pattern, with HdPic elements.
	 */
	public void setHdPic(List<HdPic> list) {
		Gson mgson = new GsonBuilder().create();
		String writestr = mgson.toJson(list);
		editor.putString(SHARED_KEY_HD_PIC, writestr);
		editor.commit();
	}

	public List<HdPic> getHdPic() {
		String str = mSharedPreferences.getString(SHARED_KEY_HD_PIC,
				"");
		List<HdPic> pics = Utils.readJson2EntityList(
				str, new HdPic());
		return pics;
	}
	
	public void setIsExit(boolean exit) {
		editor.putBoolean(SHARED_KEY_EXIT, exit);
		editor.commit();
	}

	/**
	 * Returns false until setIsExit has stored a value.
	 */
	public boolean getIsExit() {
		return mSharedPreferences.getBoolean(SHARED_KEY_EXIT, false);
	}
	
	/**
	 * Writes under the battery-mode key; getFlowMode reads that same key and returns false until a
	 * value is set.
	 */
	public void setFlowMode(boolean isSave) {
		editor.putBoolean(SHARED_KEY_BATTERY_MODE, isSave);
		editor.commit();
	}

	public boolean getFlowMode() {
		return mSharedPreferences.getBoolean(SHARED_KEY_BATTERY_MODE, false);
	}
	
	/**
	 * The string is stored as given, with no splitting or checking of its content.
	 */
	public void setInviteUids(String uids) {
		editor.putString(SHARED_KEY_INVITE_UIDS, uids);
		editor.commit();
	}

	public String getInviteUids() {
		return mSharedPreferences.getString(SHARED_KEY_INVITE_UIDS, "");
	}
	
	public void setJoinTime(int time) {
		editor.putInt(SHARED_KEY_JOIN_TIME, time);
		editor.commit();
	}

	/**
	 * Returns 0 when no time has been stored.
	 */
	public int getJoinTime() {
		return mSharedPreferences.getInt(SHARED_KEY_JOIN_TIME, 0);
	}
	
	public void setAreaSetting(AreaSetting setting) {
		// A single object rather than a list, so reading uses readJson2Entity instead of the list
		// variant.
		Gson mgson = new GsonBuilder().create();
		String writestr = mgson.toJson(setting);
		editor.putString(SHARED_KEY_AREA_SETTING, writestr);
		editor.commit();
	}

	public AreaSetting getAreaSetting() {
		String str = mSharedPreferences.getString(SHARED_KEY_AREA_SETTING,
				"");
		AreaSetting area = Utils.readJson2Entity(
				str, new AreaSetting());
		return area;
	}
	
	
	/**
	 * Stored as a raw string, with no parsing of the dates.
	 */
	public void setPairDate(String dates) {
		editor.putString(SHARED_KEY_PAIR_DATE, dates);
		editor.commit();
	}

	public String getPairDate() {
		return mSharedPreferences.getString(SHARED_KEY_PAIR_DATE, "");
	}
	
	/**
	 * Stores a single UserInfo as JSON.
	 */
	public void setPairInfo(UserInfo info) {
		Gson mgson = new GsonBuilder().create();
		String writestr = mgson.toJson(info);
		editor.putString(SHARED_KEY_PAIR_INFO, writestr);
		editor.commit();
	}

	public UserInfo getPairInfo() {
		String str = mSharedPreferences.getString(SHARED_KEY_PAIR_INFO,
				"");
		// Counterpart of setPairInfo; a UserInfo instance is passed as the type sample.
		UserInfo info = Utils.readJson2Entity(
				str, new UserInfo());
		return info;
	}

	/**
	 * Removes every key in the whole preferences file, not only the keys named here, and then
	 * commits.
	 */
	public void clear() {
		editor.clear();
		editor.commit();
	}
}
