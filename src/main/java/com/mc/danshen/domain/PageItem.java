/*
 * Plain bean with no logic. An unset content is null rather than empty, so code that picks the
 * image-row case must treat null like an empty string. font_type is stored unchecked.
 */
package com.mc.danshen.domain;

/**
 * One block of a page: a text row, or an image row when content is empty.
 */
public class PageItem {
	private String content;
	private int area_id;
	private String img_name;
	private int font_type;
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public int getArea_id() {
		return area_id;
	}
	public void setArea_id(int area_id) {
		this.area_id = area_id;
	}
	public String getImg_name() {
		return img_name;
	}
	public void setImg_name(String img_name) {
		this.img_name = img_name;
	}
	public int getFont_type() {
		return font_type;
	}
	public void setFont_type(int font_type) {
		this.font_type = font_type;
	}
}
