/*
 * Plain bean. VisitorAdapter shows v_nickname, builds the avatar from v_uid and formats visit_time
 * with Utils.transTime. Unset fields read 0 or null.
 */
package com.mc.danshen.domain;

/**
 * One visitor of my profile: the visitor's uid, nickname and the visit time in Unix seconds.
 */
public class Visitor {
	private int v_uid;
	private String v_nickname;
	private int visit_time;
	public int getV_uid() {
		return v_uid;
	}
	public void setV_uid(int v_uid) {
		this.v_uid = v_uid;
	}
	public String getV_nickname() {
		return v_nickname;
	}
	public void setV_nickname(String v_nickname) {
		this.v_nickname = v_nickname;
	}
	public int getVisit_time() {
		return visit_time;
	}
	public void setVisit_time(int visit_time) {
		this.visit_time = visit_time;
	}
}
