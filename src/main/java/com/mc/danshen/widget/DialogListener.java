/*
 * Callback interface whose single method hands an untyped Object to the implementer.
 */
package com.mc.danshen.widget;

public interface DialogListener {
	public void showDialog(Object obj);
}
