package com.pelmevex.uihider;

import android.app.Activity;
import android.view.View;

/** SKELETON: signatures only. */
public class SystemUiHider {
	public interface OnVisibilityChangeListener { void onVisibilityChange(boolean visible); }
	public static SystemUiHider getInstance(Activity a, View v, int flags) { throw new UnsupportedOperationException(); }
	public void setup() {}
	public void hide() {}
	public void toggle() {}
	public void setOnVisibilityChangeListener(OnVisibilityChangeListener l) {}
}
