/*
 * Lets the user pick one player feature from a radio group and saves it for the rest of the app.
 * onCreate copies the incoming ip and supported_features extras, fills in the result Intent and
 * wires the feature group's listener, which turns each checked button id into a feature string.
 * onResume then checks the button matching GlobalData.PMPlayerFeature, so the screen opens on the
 * last saved choice. onClickSave writes the current string to PMPSetting.txt through
 * PmpController, stores it back into GlobalData.PMPlayerFeature and finishes, so in this class
 * GlobalData is changed only by Save.
 */
package com.calmebex.gameshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelmevex.pmplayer.PmpController;

public class PmpSettingsActivity extends Activity {

    private final static String LOG_TAG = PmpSettingsActivity.class.getSimpleName();

    /**
     * Maps the checked feature button to the string that Save persists; an unknown id is logged
     * and leaves the previous feature in place.
     */
    private final RadioGroup.OnCheckedChangeListener mOnFeatSelectedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
            case R.id.rb_grabber_composite:
                mSelectedFeature = "Grabber_Composite";
                break;
            case R.id.rb_grabber_svideo:
                mSelectedFeature = "Grabber_SVideo";
                break;
            case R.id.rb_webcam:
                mSelectedFeature = "Webcam";
                break;
            case R.id.rb_desktop:
                mSelectedFeature = "Desktop";
                break;
            case R.id.rb_tuner:
                mSelectedFeature = "Tuner";
                break;
            case R.id.rb_dvbt:
                mSelectedFeature = "DVBT";
                break;
            default:
                Log.e(LOG_TAG, "Impossible: checkedId = " + checkedId);
                break;
            }
        }
    };

    /**
     * Maps a resolution button to width and height strings, e.g. rb_720x576 gives "720" and "576";
     * in this class these values only reach the Save log.
     */
    private final RadioGroup.OnCheckedChangeListener mOnGrabResSelectedLtn = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
            case R.id.rb_640x480:
                mGrabberWidth = "640";
                mGrabberHeight = "480";
                break;
            case R.id.rb_720x480:
                mGrabberWidth = "720";
                mGrabberHeight = "480";
                break;
            case R.id.rb_720x576:
                mGrabberWidth = "720";
                mGrabberHeight = "576";
                break;
            default:
                Log.e(LOG_TAG, "Impossible: checkedId = " + checkedId);
                break;
            }
        }
    };

    /**
     * Maps the grabber source button to "Composite" or "SVideo"; like the size fields, the value
     * is only logged on Save.
     */
    private final RadioGroup.OnCheckedChangeListener mOnGrabSrcSelectedLtn = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
            case R.id.rb_composite:
                mGrabberSrc = "Composite";
                break;
            case R.id.rb_svideo:
                mGrabberSrc = "SVideo";
                break;
            default:
                Log.e(LOG_TAG, "Impossible: checkedId = " + checkedId);
                break;
            }
        }
    };

    /**
     * Shared result Intent: onCreate hands it to setResult, and onResume and onClickSave put the
     * current feature under selected_feature.
     */
    private final Intent mResult = new Intent();

    /**
     * Defaults used until onResume runs; onResume overwrites mSelectedFeature from GlobalData and
     * falls back to Webcam.
     */
    private String mSelectedFeature = "Webcam";
    private String mGrabberSrc = "Composite";
    private String mGrabberWidth = "720";
    private String mGrabberHeight = "576";
    private String mIp;
    private String mSupportedFatures;

    private AlertDialog.Builder mGrabberSettingsBuilder;
    private RadioButton grabberCompositeRadioButton;
    private RadioButton grabberSVideoRadioButton;
    private RadioButton webcamRadioButton;
    private RadioButton desktopRadioButton;
    private RadioButton tunerRadioButton;
    private RadioButton dvbtRadioButton;

    /**
     * Persists the choice in three places in turn: the result extra, PMPSetting.txt and
     * GlobalData.PMPlayerFeature, which the next onResume reads back; then closes the screen.
     */
    public void onClickSave(View v) {
        Log.d(LOG_TAG, "Configurations saved:"
                + "\n>\tmSelectedFeature = " + mSelectedFeature
                + "\n>\tmGrabberSrc = " + mGrabberSrc
                + "\n>\tmGrabberWidth = " + mGrabberWidth
                + "\n>\tmGrabberHeight = " + mGrabberHeight
                );
        mResult.putExtra("selected_feature", mSelectedFeature);
        PmpController.writeFile("PMPSetting.txt", mSelectedFeature, false);
        GlobalData.PMPlayerFeature = mSelectedFeature;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pmp_settings);
        // Either extra is null if the caller did not supply it; the ip is copied into the result
        // so the caller gets it back.
        mIp = getIntent().getStringExtra("ip");
        mSupportedFatures = getIntent().getStringExtra("supported_features");
        mResult.putExtra("ip", mIp);
        mResult.putExtra("selected_feature", mSelectedFeature);
        // The result is set up front, so leaving without Save still returns RESULT_OK with the ip
        // and the feature that onResume restores.
        setResult(RESULT_OK, mResult);

        RadioGroup rg = (RadioGroup) findViewById(R.id.rg_pmp_features);
        rg.setOnCheckedChangeListener(mOnFeatSelectedListener);

        // Buttons are kept so onResume can check the one matching the saved feature.
        grabberCompositeRadioButton = (RadioButton) findViewById(R.id.rb_grabber_composite);
        grabberSVideoRadioButton = (RadioButton) findViewById(R.id.rb_grabber_svideo);
        webcamRadioButton = (RadioButton) findViewById(R.id.rb_webcam);
        desktopRadioButton = (RadioButton) findViewById(R.id.rb_desktop);
        tunerRadioButton = (RadioButton) findViewById(R.id.rb_tuner);
        dvbtRadioButton = (RadioButton) findViewById(R.id.rb_dvbt);
    }

    @Override
    protected void onResume() {
        Log.i(LOG_TAG, "onResume()");

        super.onResume();
        // Checking a button also fires mOnFeatSelectedListener, which sets the same string; the
        // explicit assignment keeps mSelectedFeature right even when the button was already
        // checked and no change event fires.
        if (GlobalData.PMPlayerFeature.compareTo("Grabber_Composite") == 0) {
            grabberCompositeRadioButton.setChecked(true);
            mSelectedFeature = "Grabber_Composite";
        } else if (GlobalData.PMPlayerFeature.compareTo("Grabber_SVideo") == 0) {
            grabberSVideoRadioButton.setChecked(true);
            mSelectedFeature = "Grabber_SVideo";
        } else if (GlobalData.PMPlayerFeature.compareTo("Webcam") == 0) {
            webcamRadioButton.setChecked(true);
            mSelectedFeature = "Webcam";
        } else if (GlobalData.PMPlayerFeature.compareTo("Desktop") == 0) {
            desktopRadioButton.setChecked(true);
            mSelectedFeature = "Desktop";
        } else if (GlobalData.PMPlayerFeature.compareTo("Tuner") == 0) {
            tunerRadioButton.setChecked(true);
            mSelectedFeature = "Tuner";
        } else if (GlobalData.PMPlayerFeature.compareTo("DVBT") == 0) {
            dvbtRadioButton.setChecked(true);
            mSelectedFeature = "DVBT";
        } else {
            webcamRadioButton.setChecked(true);
            mSelectedFeature = "Webcam";
        }
        // Keeps the result extra in step with the restored selection, e.g. a saved DVBT is
        // returned as DVBT even if Save is never pressed.
        mResult.putExtra("selected_feature", mSelectedFeature);
    }
}
