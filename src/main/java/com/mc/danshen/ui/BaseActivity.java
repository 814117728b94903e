/*
 * Gives every screen one shared back-button handler.
 */
package com.mc.danshen.ui;

import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * Base of the app's screens. A FragmentActivity, so screens can host support fragments.
 */
public class BaseActivity extends FragmentActivity {

	/**
	 * The android:onClick="back" handler of the layouts' back buttons.
	 */
	public void back(View v) {
		// Ends this screen and returns to the one below it in the task.
		finish();
	}
}
