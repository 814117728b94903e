/*
 * Plain data holder for one area's settings: four int fields and a banner image string, each read
 * and written through a getter and setter with no checks. Unset ints stay 0 and banner_img stays
 * null.
 */
package com.mc.danshen.domain;

public class AreaSetting {
	private int area_id;
	private int is_open;
	private int is_team;
	private int is_advert;
	private String banner_img;
	public int getArea_id() {
		return area_id;
	}
	public void setArea_id(int area_id) {
		this.area_id = area_id;
	}
	
	public int getIs_open() {
		return is_open;
	}
	public void setIs_open(int is_open) {
		this.is_open = is_open;
	}
	public int getIs_team() {
		return is_team;
	}
	public void setIs_team(int is_team) {
		this.is_team = is_team;
	}
	public int getIs_advert() {
		return is_advert;
	}
	public void setIs_advert(int is_advert) {
		this.is_advert = is_advert;
	}
	public String getBanner_img() {
		return banner_img;
	}
	public void setBanner_img(String banner_img) {
		this.banner_img = banner_img;
	}
}
