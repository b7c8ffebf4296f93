/*
 * Checks that the Full Screen / Original Size choice made in the settings dialog is stored in
 * GlobalData.sIsFullScreen and that a newly built settings activity shows it again. choose() opens
 * the dialog, clicks a radio button, confirms, and lets posted work run before anything is read.
 */
package com.calmebex.gameshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
/** G3: the Full Screen / Original Size choice outlives the settings screen. */
public class DisplaySizeTest {
	/**
	 * Uses the latest dialog Robolectric recorded, so onClickDisplay must show its dialog at once;
	 * button is a radio button id inside that dialog.
	 */
	private static void choose(GlobalSettingsActivity settings, int button) {
		settings.onClickDisplay(null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.findViewById(button).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the positive button posted before GlobalData is
		// checked.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void displaySizeChoiceIsKeptInGlobalData() {
		// Starting from true means the first assertion can only pass if the Original Size click
		// changed the flag.
		GlobalData.sIsFullScreen = true;
		GlobalSettingsActivity settings = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
		choose(settings, R.id.rb_original_size);
		assertFalse(GlobalData.sIsFullScreen);

		// A second, separate activity must read the stored choice back into tv_display, which
		// proves the value lives outside the first screen.
		GlobalSettingsActivity again = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
		assertEquals(again.getString(R.string.Original_Size),
				((TextView) again.findViewById(R.id.tv_display)).getText().toString());
		choose(again, R.id.rb_full_screen);
		assertTrue(GlobalData.sIsFullScreen);
	}
}
