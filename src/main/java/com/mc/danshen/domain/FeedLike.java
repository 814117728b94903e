/*
 * Must stay Serializable: a Feed is serialized as an extra, and serializing its like_list writes
 * each of these elements.
 */
package com.mc.danshen.domain;

import java.io.Serializable;

/**
 * One user who liked a feed (an element of Feed.like_list).
 */
public class FeedLike implements Serializable{

	private static final long serialVersionUID = 1L;

	private int uid;
	private String nickname;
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
}
