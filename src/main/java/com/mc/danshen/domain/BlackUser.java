/*
 * Data holder pairing a user id and nickname with an int bid and a b_time kept as a raw string;
 * setters store values as given, without parsing or checking them.
 */
package com.mc.danshen.domain;

public class BlackUser {
	private int f_uid;
	private String f_nickname;
	private int bid;
	private String b_time;
	public int getF_uid() {
		return f_uid;
	}
	public void setF_uid(int f_uid) {
		this.f_uid = f_uid;
	}
	public String getF_nickname() {
		return f_nickname;
	}
	public void setF_nickname(String f_nickname) {
		this.f_nickname = f_nickname;
	}
	public int getBid() {
		return bid;
	}
	public void setBid(int bid) {
		this.bid = bid;
	}
	public String getB_time() {
		return b_time;
	}
	public void setB_time(String b_time) {
		this.b_time = b_time;
	}
}
