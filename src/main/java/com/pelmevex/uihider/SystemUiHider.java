package com.pelmevex.uihider;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Hides and shows an activity's system UI (the status bar, and with FLAG_HIDE_NAVIGATION the
 * navigation bar too) and tells a listener each time the visibility changes, so that the activity
 * can hide or show its own controls along with it.
 */
public class SystemUiHider {

	/** Hide the status bar (full screen). */
	public static final int FLAG_FULLSCREEN = 0x2;
	/** Hide the navigation bar as well; implies FLAG_FULLSCREEN. */
	public static final int FLAG_HIDE_NAVIGATION = FLAG_FULLSCREEN | 0x4;

	public interface OnVisibilityChangeListener {
		void onVisibilityChange(boolean visible);
	}

	private final Activity mActivity;
	private final View mAnchorView;
	private final int mFlags;
	private boolean mVisible = true;
	private OnVisibilityChangeListener mOnVisibilityChangeListener;

	public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
		return new SystemUiHider(activity, anchorView, flags);
	}

	private SystemUiHider(Activity activity, View anchorView, int flags) {
		mActivity = activity;
		mAnchorView = anchorView;
		mFlags = flags;
	}

	/** Follows the system when it brings its bars back by itself (e.g. a swipe). */
	public void setup() {
		mAnchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				if (!mVisible && (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
					setVisible(true);
				}
			}
		});
	}

	public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
		mOnVisibilityChangeListener = listener;
	}

	public void hide() {
		int visibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		if ((mFlags & FLAG_FULLSCREEN) != 0) {
			visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		if ((mFlags & FLAG_HIDE_NAVIGATION) == FLAG_HIDE_NAVIGATION) {
			visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		mAnchorView.setSystemUiVisibility(visibility);
		setVisible(false);
	}

	public void toggle() {
		if (mVisible) {
			hide();
		} else {
			mAnchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setVisible(true);
		}
	}

	private void setVisible(boolean visible) {
		mVisible = visible;
		if (mOnVisibilityChangeListener != null) {
			mOnVisibilityChangeListener.onVisibilityChange(visible);
		}
	}
}
