/*
 * Plain bean. TopicPopAdapter shows the title between # marks, and tid and feed_num read 0 until
 * they are set.
 */
package com.mc.danshen.domain;

/**
 * One topic.
 */
public class Topic {
	private int tid;
	private String title;
	private int feed_num;
	public int getTid() {
		return tid;
	}
	public void setTid(int tid) {
		this.tid = tid;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getFeed_num() {
		return feed_num;
	}
	public void setFeed_num(int feed_num) {
		this.feed_num = feed_num;
	}
}
