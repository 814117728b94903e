/*
 * Plain mutable bean for a user profile, with no logic. DSApplication stores the logged-in user as
 * Gson JSON of this object, so the field names are also the keys of that stored JSON. Renaming a
 * field makes a user saved before the change come back without that value, and Gson skips keys
 * that match no field. Mutating the object returned by getUserInfo changes the cached copy at
 * once, but the preferences file changes only when setUserInfo writes it again. Unset ints read 0
 * and unset strings read null, except signature.
 */
package com.mc.danshen.domain;

/**
 * Current or viewed user as sent in "user_info". Fields are named after the JSON keys.
 */
public class UserInfo {
	private int uid;
	private String nickname;
	private int gender;
	private int is_daren;
	private String xingzuo;
	private int ruxue_year;
	private int xueli;
	private String school_name;
	private String zhuanye;
	private String home_name;
	private int height;
	/**
	 * An instance made with new starts with an empty signature rather than null, so a profile
	 * without one can be shown without a null check.
	 */
	private String signature = "";
	/**
	 * The birth date is three separate ints, each 0 until set, and nothing here checks that they
	 * form a real date.
	 */
	private int birth_year;
	private int birth_month;
	private int birth_day;
	private int area_id;
	private int dongtai_num;
	private int hd_join_num;
	private int follow_num;
	/**
	 * An RlActionReturn carries fresh follow_num and fan_num values; the caller has to copy them
	 * in here and call setUserInfo to persist them.
	 */
	private int fan_num;
	private int visit_num;
	/**
	 * new_visit_num is a separate counter from visit_num, and setting one does not change the
	 * other.
	 */
	private int new_visit_num;
	private int noti_num;
	private int new_hd_num;
	private int photo_num;
	/**
	 * This is the only long field; TradeLog.money is an int.
	 */
	private long money;
	public int getUid() {
		return uid;
	}
	public void setUid(int uid) {
		this.uid = uid;
	}
	/**
	 * ChatActivity sends this value as the from_nickname attribute of each outgoing message.
	 */
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public int getGender() {
		return gender;
	}
	public void setGender(int gender) {
		this.gender = gender;
	}
	public int getIs_daren() {
		return is_daren;
	}
	public void setIs_daren(int is_daren) {
		this.is_daren = is_daren;
	}
	public String getXingzuo() {
		return xingzuo;
	}
	public void setXingzuo(String xingzuo) {
		this.xingzuo = xingzuo;
	}
	public int getRuxue_year() {
		return ruxue_year;
	}
	public void setRuxue_year(int ruxue_year) {
		this.ruxue_year = ruxue_year;
	}
	public int getXueli() {
		return xueli;
	}
	public void setXueli(int xueli) {
		this.xueli = xueli;
	}
	public String getSchool_name() {
		return school_name;
	}
	public void setSchool_name(String school_name) {
		this.school_name = school_name;
	}
	public String getZhuanye() {
		return zhuanye;
	}
	public void setZhuanye(String zhuanye) {
		this.zhuanye = zhuanye;
	}
	public String getHome_name() {
		return home_name;
	}
	public void setHome_name(String home_name) {
		this.home_name = home_name;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}
	public int getBirth_year() {
		return birth_year;
	}
	public void setBirth_year(int birth_year) {
		this.birth_year = birth_year;
	}
	public int getBirth_month() {
		return birth_month;
	}
	public void setBirth_month(int birth_month) {
		this.birth_month = birth_month;
	}
	public int getBirth_day() {
		return birth_day;
	}
	public void setBirth_day(int birth_day) {
		this.birth_day = birth_day;
	}
	public int getArea_id() {
		return area_id;
	}
	public void setArea_id(int area_id) {
		this.area_id = area_id;
	}
	public int getDongtai_num() {
		return dongtai_num;
	}
	public void setDongtai_num(int dongtai_num) {
		this.dongtai_num = dongtai_num;
	}
	public int getHd_join_num() {
		return hd_join_num;
	}
	public void setHd_join_num(int hd_join_num) {
		this.hd_join_num = hd_join_num;
	}
	public int getFollow_num() {
		return follow_num;
	}
	public void setFollow_num(int follow_num) {
		this.follow_num = follow_num;
	}
	public int getFan_num() {
		return fan_num;
	}
	public void setFan_num(int fan_num) {
		this.fan_num = fan_num;
	}
	public int getVisit_num() {
		return visit_num;
	}
	public void setVisit_num(int visit_num) {
		this.visit_num = visit_num;
	}
	public int getNew_visit_num() {
		return new_visit_num;
	}
	public void setNew_visit_num(int new_visit_num) {
		this.new_visit_num = new_visit_num;
	}
	public int getNoti_num() {
		return noti_num;
	}
	public void setNoti_num(int noti_num) {
		this.noti_num = noti_num;
	}
	public int getNew_hd_num() {
		return new_hd_num;
	}
	public void setNew_hd_num(int new_hd_num) {
		this.new_hd_num = new_hd_num;
	}
	public int getPhoto_num() {
		return photo_num;
	}
	public void setPhoto_num(int photo_num) {
		this.photo_num = photo_num;
	}
	public long getMoney() {
		return money;
	}
	public void setMoney(long money) {
		this.money = money;
	}
}
