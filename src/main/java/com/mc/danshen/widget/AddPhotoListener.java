/*
 * Callback interface with one no-argument method, clickAddPhoto, for implementers.
 */
package com.mc.danshen.widget;

public interface AddPhotoListener {
	public void clickAddPhoto();
}
