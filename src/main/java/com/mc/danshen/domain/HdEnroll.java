/*
 * Plain mutable bean with no logic: each getter returns its field as stored and each setter
 * overwrites it, so unset ints read 0 and unset strings read null. It holds activity fields and
 * enrolment fields together in one flat object, one object per row.
 */
package com.mc.danshen.domain;

/**
 * One enrolment or collection row; it carries the activity fields the lists show.
 */
public class HdEnroll {
	private int eid;
	private int hid;
	private String title;
	private int is_on;
	/**
	 * time_enroll and enroll_time are two separate fields, and setting one leaves the other
	 * unchanged.
	 */
	private int time_enroll;
	private int uid;
	private String nickname;
	private int gender;
	private String school_name;
	private int ruxue_year;
	private int enroll_time;
	/**
	 * status is a plain int; no values are checked or named here.
	 */
	private int status;
	/**
	 * Kept as a String, so leading zeros and any separators survive exactly as given.
	 */
	private String telphone;
	public int getEid() {
		return eid;
	}
	public void setEid(int eid) {
		this.eid = eid;
	}
	public int getHid() {
		return hid;
	}
	public void setHid(int hid) {
		this.hid = hid;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getIs_on() {
		return is_on;
	}
	public void setIs_on(int is_on) {
		this.is_on = is_on;
	}
	public int getTime_enroll() {
		return time_enroll;
	}
	public void setTime_enroll(int time_enroll) {
		this.time_enroll = time_enroll;
	}
	public int getUid() {
		return uid;
	}
	public void setUid(int uid) {
		this.uid = uid;
	}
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
	public String getSchool_name() {
		return school_name;
	}
	public void setSchool_name(String school_name) {
		this.school_name = school_name;
	}
	public int getRuxue_year() {
		return ruxue_year;
	}
	public void setRuxue_year(int ruxue_year) {
		this.ruxue_year = ruxue_year;
	}
	public int getEnroll_time() {
		return enroll_time;
	}
	public void setEnroll_time(int enroll_time) {
		this.enroll_time = enroll_time;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getTelphone() {
		return telphone;
	}
	public void setTelphone(String telphone) {
		this.telphone = telphone;
	}
}
