/*
 * Flat reply bean, not a subclass of SimpleReturn, although it repeats the return_code and
 * return_info fields. follow_num and fan_num are only carried here, and copying them into UserInfo
 * is up to the caller.
 */
package com.mc.danshen.domain;

/**
 * Reply of a relation action (follow, unfollow, block) with the new counts.
 */
public class RlActionReturn {
	private int return_code;
	private String return_info;
	private int relation;
	private int follow_num;
	private int fan_num;
	public int getReturn_code() {
		return return_code;
	}
	public void setReturn_code(int return_code) {
		this.return_code = return_code;
	}
	public String getReturn_info() {
		return return_info;
	}
	public void setReturn_info(String return_info) {
		this.return_info = return_info;
	}
	public int getRelation() {
		return relation;
	}
	public void setRelation(int relation) {
		this.relation = relation;
	}
	public int getFollow_num() {
		return follow_num;
	}
	public void setFollow_num(int follow_num) {
		this.follow_num = follow_num;
	}
	public int getFan_num() {
		return fan_num;
	}
	public void setFan_num(int fan_num) {
		this.fan_num = fan_num;
	}
}
