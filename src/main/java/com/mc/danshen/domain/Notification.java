/*
 * Serializable data holder for one notification: its own ids, type, description and time, plus
 * references to another user, a Huodong, a topic and an fid, each stored exactly as set.
 */
package com.mc.danshen.domain;

import java.io.Serializable;

public class Notification implements Serializable{
	/**
	 * Keep this constant unchanged so that earlier serialized instances still deserialize; a
	 * different value makes the stream check reject them.
	 */
	private static final long serialVersionUID = 3963077827709059891L;
	private int nid;
	private int type;
	private int uid;
	private String noti_des;
	private int noti_time;
	/**
	 * redirect has no constraint here. The reference fields below stay 0 or null until set, so a
	 * reader cannot tell an unset reference from one set to 0 or null.
	 */
	private int redirect;
	private int f_uid;
	private String f_nickname;
	private int hid;
	private String hd_title;
	private int tid;
	private String topic_name;
	private int fid;
	
	
	public int getNid() {
		return nid;
	}
	public void setNid(int nid) {
		this.nid = nid;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getUid() {
		return uid;
	}
	public void setUid(int uid) {
		this.uid = uid;
	}
	public String getNoti_des() {
		return noti_des;
	}
	public void setNoti_des(String noti_des) {
		this.noti_des = noti_des;
	}
	public int getNoti_time() {
		return noti_time;
	}
	public void setNoti_time(int noti_time) {
		this.noti_time = noti_time;
	}
	public int getRedirect() {
		return redirect;
	}
	public void setRedirect(int redirect) {
		this.redirect = redirect;
	}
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
	public int getHid() {
		return hid;
	}
	public void setHid(int hid) {
		this.hid = hid;
	}
	public String getHd_title() {
		return hd_title;
	}
	public void setHd_title(String hd_title) {
		this.hd_title = hd_title;
	}
	public int getTid() {
		return tid;
	}
	public void setTid(int tid) {
		this.tid = tid;
	}
	public String getTopic_name() {
		return topic_name;
	}
	public void setTopic_name(String topic_name) {
		this.topic_name = topic_name;
	}
	public int getFid() {
		return fid;
	}
	public void setFid(int fid) {
		this.fid = fid;
	}
}
