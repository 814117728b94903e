/*
 * Plain id-and-nickname bean. ContactUserAdapter shows f_nickname and builds the avatar URL from
 * f_uid.
 */
package com.mc.danshen.domain;

/**
 * One followed user, fan or search hit.
 */
public class ContactUser {
	private int f_uid;
	private String f_nickname;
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
}
