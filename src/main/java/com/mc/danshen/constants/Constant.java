/*
 * Holds one app-wide value, fixed once when this class is initialized.
 */
package com.mc.danshen.constants;

public class Constant {
	/**
	 * Expiry of an UpYun upload policy, in Unix seconds: one day after the class is loaded.
	 */
	public static final long UPYUN_EXPIRATION = System.currentTimeMillis() / 1000 + 24 * 3600;
}
