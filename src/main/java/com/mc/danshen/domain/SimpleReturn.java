/*
 * Plain two-field bean. A new instance has return_code 0, which is not the success value, and a
 * null return_info.
 */
package com.mc.danshen.domain;

/**
 * The reply envelope of a plain action: return_code 1000 means success.
 */
public class SimpleReturn {
	private int return_code;
	private String return_info;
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
}
