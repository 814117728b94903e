/*
 * Plain three-field bean with no logic. A block with nothing set has null content and img_name,
 * and hid 0.
 */
package com.mc.danshen.domain;

/**
 * One description block of an activity: a text or an image.
 */
public class HdPic {
	private String content;
	private int hid;
	private String img_name;
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public int getHid() {
		return hid;
	}
	public void setHid(int hid) {
		this.hid = hid;
	}
	public String getImg_name() {
		return img_name;
	}
	public void setImg_name(String img_name) {
		this.img_name = img_name;
	}
}
