/*
 * Single-field bean; img_name stays null until it is set.
 */
package com.mc.danshen.domain;

/**
 * One portrait photo of a user.
 */
public class Photo {
	private String img_name;
	public String getImg_name() {
		return img_name;
	}
	public void setImg_name(String img_name) {
		this.img_name = img_name;
	}
}
