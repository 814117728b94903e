/*
 * Plain bean for one comment, with no logic. A new instance has to_uid 0 and an empty to_nickname
 * rather than null until they are set. Code that reads to_nickname on a comment replying to nobody
 * therefore gets an empty string, and it must compare to_uid with 0 rather than null.
 */
package com.mc.danshen.domain;

/**
 * One comment on a feed; to_uid/to_nickname name the user replied to.
 */
public class FeedComment {
	private int cid;
	private int uid;
	private String nickname;
	private int to_uid;
	private String to_nickname = "";
	private String content;
	private int created_time;
	public int getCid() {
		return cid;
	}
	public void setCid(int cid) {
		this.cid = cid;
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
	public int getTo_uid() {
		return to_uid;
	}
	public void setTo_uid(int to_uid) {
		this.to_uid = to_uid;
	}
	public String getTo_nickname() {
		return to_nickname;
	}
	public void setTo_nickname(String to_nickname) {
		this.to_nickname = to_nickname;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public int getCreated_time() {
		return created_time;
	}
	public void setCreated_time(int created_time) {
		this.created_time = created_time;
	}
}
