/*
 * Shows the settings screen for the app version, hardware decoding and display size. onCreate
 * reads the current values from GlobalData, and public click handlers write changes back to it.
 * Hardware decoding is also saved through PmpController.writeFile as "1" or "0". Turning it off
 * posts a message so that mHandler shows a warning. The display choice uses a radio layout that is
 * inflated once and shown in a reused dialog, and the label on the screen is kept in step with
 * sIsFullScreen.
 */
package com.calmebex.gameshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelmevex.pmplayer.PmpController;

public class GlobalSettingsActivity extends Activity {

	private static final String LOG_TAG = GlobalSettingsActivity.class.getSimpleName();

	private static final int HANDLER_SHOW_CONFIRM_PLAY_DIALOG = 1;

	private TextView mVersion;
	private CheckedTextView mCtvHwAcceleration;
	private CheckedTextView mCtvUseClientInfo;
	private AlertDialog.Builder mDisplaySettingsBuilder;
	private RadioButton mRbFullScreen;
	private RadioButton mRbOriginalSize;

	private TextView mTvDisplay;
	private LinearLayout mLlDisplaySettings;
	
	/**
	 * Each call makes a new dialog from the saved builder, which holds the same inflated radio
	 * layout.
	 */
	public void onClickDisplay(View v) {
		mDisplaySettingsBuilder.show();
	}
	
	/**
	 * Sets the global flag, the label and both radio buttons together, so exactly one of the pair
	 * stays checked.
	 */
	public void onClickFullScreen(View v) {
		GlobalData.sIsFullScreen = true;
		mTvDisplay.setText(getString(R.string.Full_Screen));
		mRbFullScreen.setChecked(true);
		mRbOriginalSize.setChecked(false);
	}
	
	public void onClickOriginalSize(View v) {
		GlobalData.sIsFullScreen = false;
		mTvDisplay.setText(getString(R.string.Original_Size));
		mRbFullScreen.setChecked(false);
		mRbOriginalSize.setChecked(true);
	}
	
	public void onClickHwAcceleration(View v) {
		// Flips the stored flag, and the checkbox and saved file follow it. Only turning it off
		// warns that the video will be downscaled.
		if (GlobalData.sIsHardwareDecoding) {
			GlobalData.sIsHardwareDecoding = false;
			mCtvHwAcceleration.setChecked(false);
			// Sent through the handler rather than shown here. obj carries the text, which
			// handleMessage casts back to String.
			Message msg = mHandler.obtainMessage(HANDLER_SHOW_CONFIRM_PLAY_DIALOG);
			msg.obj = getString(R.string.Video_size_will_be_downscaled_if_hardware_acceleration_is_disabled);
			msg.sendToTarget();
			PmpController.writeFile("HardwareAcceleration.txt", "0", false);
		}
		else {
			GlobalData.sIsHardwareDecoding = true;
			mCtvHwAcceleration.setChecked(true);
			PmpController.writeFile("HardwareAcceleration.txt", "1", false);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Builds a new one-button warning each time, using the text passed in msg.obj.
			case HANDLER_SHOW_CONFIRM_PLAY_DIALOG:
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(GlobalSettingsActivity.this);
				String alertMsg = (String) msg.obj;
				alertDialog.setTitle(getString(R.string.Warning));
				alertDialog.setMessage(alertMsg);
				alertDialog.setCancelable(false);
				alertDialog.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.show();
				break;
			default:
				Log.e(LOG_TAG, "Invalid case: " + msg.what);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_global_settings);

		mVersion = (TextView) findViewById(R.id.versionString);

		try {
			// Reads this package's versionName. If the lookup fails, a fixed string is shown
			// instead.
			String app_ver = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			mVersion.setText(app_ver);
		} catch (PackageManager.NameNotFoundException e) {
			mVersion.setText("1.8.1.1");
		}

		mCtvHwAcceleration = (CheckedTextView) findViewById(R.id.ctv_hw_acceleration);
		mCtvUseClientInfo = (CheckedTextView) findViewById(R.id.ctv_use_client_info);

		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent so it can be given to the dialog builder. One instance is reused
		// for every show.
		mLlDisplaySettings = (LinearLayout) li.inflate(R.layout.display_settings, null);

		mRbFullScreen = (RadioButton) mLlDisplaySettings.findViewById(R.id.rb_full_screen);
		mRbOriginalSize = (RadioButton) mLlDisplaySettings.findViewById(R.id.rb_original_size);

		mTvDisplay = (TextView) findViewById(R.id.tv_display);

		mDisplaySettingsBuilder = new AlertDialog.Builder(this).setCancelable(false).setView(mLlDisplaySettings)
				.setTitle(getString(R.string.Display))
				.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Detach the reused view so the builder can show it again
						((ViewGroup) mLlDisplaySettings.getParent()).removeView(mLlDisplaySettings);
					}
				});
		
		// Brings the controls in line with GlobalData, whose static values outlive this activity
		// between visits.
		if (GlobalData.sIsHardwareDecoding) {
			mCtvHwAcceleration.setChecked(true);
		}
		else {
			mCtvHwAcceleration.setChecked(false);
		}

		if (GlobalData.sIsFullScreen) {
			mTvDisplay.setText(getString(R.string.Full_Screen));
			mRbFullScreen.setChecked(true);
			mRbOriginalSize.setChecked(false);
		}
		else {
			mTvDisplay.setText(getString(R.string.Original_Size));
			mRbFullScreen.setChecked(false);
			mRbOriginalSize.setChecked(true);
		}
		
	}
}
