/*
 * Plain mutable bean for a feed entry, with no logic beyond getters and setters; unset ints read 0
 * and unset strings read null. It travels as an intent extra through Java serialization, which
 * also writes every FeedLike in like_list, so FeedLike must stay Serializable.
 */
package com.mc.danshen.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One feed entry. Serializable because it is passed between activities as the "feed" extra.
 */
public class Feed implements Serializable{

	/**
	 * A fixed id keeps serialized Feeds readable after compatible field changes, instead of
	 * depending on a computed id.
	 */
	private static final long serialVersionUID = 1L;

	private int fid;
	private int uid;
	private String nickname;
	private int type;
	private String content;
	private int feed_time;
	private int hid;
	private String hd_title;
	private int tid;
	private String topic_name;
	private int like_num;
	private int comment_num;
	private String img_name;
	private int pic_num;
	private int is_like;
	/**
	 * A Feed made with new starts with an empty list rather than null. like_num is a separate
	 * field, and nothing here keeps it equal to the list's size.
	 */
	private List<FeedLike> like_list = new ArrayList<FeedLike>();
	public int getFid() {
		return fid;
	}
	public void setFid(int fid) {
		this.fid = fid;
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
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public int getFeed_time() {
		return feed_time;
	}
	public void setFeed_time(int feed_time) {
		this.feed_time = feed_time;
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
	public int getLike_num() {
		return like_num;
	}
	public void setLike_num(int like_num) {
		this.like_num = like_num;
	}
	public int getComment_num() {
		return comment_num;
	}
	public void setComment_num(int comment_num) {
		this.comment_num = comment_num;
	}
	public String getImg_name() {
		return img_name;
	}
	public void setImg_name(String img_name) {
		this.img_name = img_name;
	}
	public int getPic_num() {
		return pic_num;
	}
	public void setPic_num(int pic_num) {
		this.pic_num = pic_num;
	}
	public int getIs_like() {
		return is_like;
	}
	public void setIs_like(int is_like) {
		this.is_like = is_like;
	}
	public List<FeedLike> getLike_list() {
		return like_list;
	}
	/**
	 * Stores the given list itself, so later changes to that list show through this Feed; null is
	 * stored too.
	 */
	public void setLike_list(List<FeedLike> like_list) {
		this.like_list = like_list;
	}
}
