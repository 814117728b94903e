/*
 * Serializable data holder for one Huodong record: ids, text details, times and prices as ints,
 * per-sex enrollment limits and join counts, a location as strings, and display fields. Getters
 * and setters copy values in and out with no checks, so whoever fills the object must keep related
 * fields consistent.
 */
package com.mc.danshen.domain;

import java.io.Serializable;

public class Huodong implements Serializable{

	/**
	 * Fixed stream id: instances serialized under this value deserialize only into a class
	 * declaring the same one, so changing it makes earlier serialized copies fail with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -6911007678574446712L;
	
	private int hid;
	private int city_id;
	private String title;
	private String info_address;
	private String info_des;
	private String info_tel;
	private int time_start;
	private int time_end;
	private int time_enroll;
	private int price_boy;
	private int price_girl;
	/**
	 * The limits and the join counts below are independent ints; nothing here stops join_boy_num
	 * from exceeding enroll_boy_limit, so callers must compare them themselves.
	 */
	private int enroll_boy_limit;
	private int enroll_girl_limit;
	private int join_boy_num;
	private int join_girl_num;
	/**
	 * Coordinates are kept as strings, so any numeric use needs parsing by the caller, and a null
	 * or non-numeric value is stored as is.
	 */
	private String loc_longitude;
	private String loc_latitude;
	/**
	 * distance is a text form and distance_meter an int form of a distance; neither setter updates
	 * the other, so both must be set to keep them in agreement.
	 */
	private String distance;
	/**
	 * time_abbr is set on its own and is not computed from time_start or time_end.
	 */
	private String time_abbr;
	private int comment_num;
	private int status;
	private int distance_meter;
	private int is_on;
	
	public int getHid() {
		return hid;
	}
	public void setHid(int hid) {
		this.hid = hid;
	}
	public int getCity_id() {
		return city_id;
	}
	public void setCity_id(int city_id) {
		this.city_id = city_id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getInfo_address() {
		return info_address;
	}
	public void setInfo_address(String info_address) {
		this.info_address = info_address;
	}
	public String getInfo_des() {
		return info_des;
	}
	public void setInfo_des(String info_des) {
		this.info_des = info_des;
	}
	public String getInfo_tel() {
		return info_tel;
	}
	public void setInfo_tel(String info_tel) {
		this.info_tel = info_tel;
	}
	public int getTime_start() {
		return time_start;
	}
	public void setTime_start(int time_start) {
		this.time_start = time_start;
	}
	public int getTime_end() {
		return time_end;
	}
	public void setTime_end(int time_end) {
		this.time_end = time_end;
	}
	public int getTime_enroll() {
		return time_enroll;
	}
	public void setTime_enroll(int time_enroll) {
		this.time_enroll = time_enroll;
	}
	public int getPrice_boy() {
		return price_boy;
	}
	public void setPrice_boy(int price_boy) {
		this.price_boy = price_boy;
	}
	public int getPrice_girl() {
		return price_girl;
	}
	public void setPrice_girl(int price_girl) {
		this.price_girl = price_girl;
	}
	public int getEnroll_boy_limit() {
		return enroll_boy_limit;
	}
	public void setEnroll_boy_limit(int enroll_boy_limit) {
		this.enroll_boy_limit = enroll_boy_limit;
	}
	public int getEnroll_girl_limit() {
		return enroll_girl_limit;
	}
	public void setEnroll_girl_limit(int enroll_girl_limit) {
		this.enroll_girl_limit = enroll_girl_limit;
	}
	public int getJoin_boy_num() {
		return join_boy_num;
	}
	public void setJoin_boy_num(int join_boy_num) {
		this.join_boy_num = join_boy_num;
	}
	public int getJoin_girl_num() {
		return join_girl_num;
	}
	public void setJoin_girl_num(int join_girl_num) {
		this.join_girl_num = join_girl_num;
	}
	public String getLoc_longitude() {
		return loc_longitude;
	}
	public void setLoc_longitude(String loc_longitude) {
		this.loc_longitude = loc_longitude;
	}
	public String getLoc_latitude() {
		return loc_latitude;
	}
	public void setLoc_latitude(String loc_latitude) {
		this.loc_latitude = loc_latitude;
	}
	public String getDistance() {
		return distance;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
	public String getTime_abbr() {
		return time_abbr;
	}
	public void setTime_abbr(String time_abbr) {
		this.time_abbr = time_abbr;
	}
	public int getComment_num() {
		return comment_num;
	}
	public void setComment_num(int comment_num) {
		this.comment_num = comment_num;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getDistance_meter() {
		return distance_meter;
	}
	public void setDistance_meter(int distance_meter) {
		this.distance_meter = distance_meter;
	}
	public int getIs_on() {
		return is_on;
	}
	public void setIs_on(int is_on) {
		this.is_on = is_on;
	}
}
