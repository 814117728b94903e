/*
 * Plain bean. SelectItemAdapter shows name in each row, while id and area_num are stored as given
 * and read 0 until set.
 */
package com.mc.danshen.domain;

/**
 * One area, city or school in the selection lists.
 */
public class SelectItem {
	private int id;
	private String name;
	private int area_num;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getArea_num() {
		return area_num;
	}
	public void setArea_num(int area_num) {
		this.area_num = area_num;
	}
}
