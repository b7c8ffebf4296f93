/*
 * Checks the settings screen against a local Hs602Box on loopback. setUp connects a global
 * controller, seeds GlobalData with a known configuration (source 3, 1280x720, bitrate 5000,
 * picture levels 100 to 130, streaming site 2, empty RTMP fields) and builds the screen. It then
 * waits for the first probe, which leaves two size entries and the box on source 3. Each test
 * reads or changes widgets and checks the result in GlobalData, in the box's fields or in
 * Setting.txt. tearDown closes and clears the controller, stops the box and deletes Setting.txt so
 * that saved settings do not carry into the next test.
 */
package com.calmebex.gameshare;

import static com.calmebex.gameshare.Hs602MainTest.dialogText;
import static com.calmebex.gameshare.Hs602MainTest.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.calmebex.hs602controller.Hs602Controller;
import com.pelmevex.pmplayer.PmpController;

import hs602.Hs602Box;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** H1-H6: the HS602 settings screen against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Hs602SettingsTest {

	private Hs602Box mBox;
	private ActivityController<Hs602SettingsActivity> mScreen;
	private Hs602SettingsActivity mSettings;

	@Before
	public void setUp() throws Exception {
		mBox = Hs602Box.start();
		// The connection must be up before the screen is built, and tearDown closes it and sets
		// the global back to null.
		GlobalData.GlobalHs602Controller = new Hs602Controller(RuntimeEnvironment.getApplication(), "127.0.0.1");
		assertTrue(GlobalData.GlobalHs602Controller.connect());
		GlobalData.sIsHardwareDecoding = true;
		// The tests map source 3 to spinner position 1 and source 2 to position 0.
		GlobalData.mRemoteSrc = 3;
		GlobalData.mRemoteResoultion = 11; // 720p 60 Hz on HDMI
		GlobalData.mRemoteWidth = 1280;
		GlobalData.mRemoteHeight = 720;
		GlobalData.mRemoteBrightness = 100;
		GlobalData.mRemoteContrast = 110;
		GlobalData.mRemoteHue = 120;
		GlobalData.mRemoteSaturation = 130;
		// A bitrate of 5000 is expected to show as index 3 of the 720p bitrate list.
		GlobalData.mRemoteBitrate = 5000;
		GlobalData.RTMPWebsite = 2;
		// The RTMP URL and key start empty, so the only values the box and file can hold are the
		// ones a test types in.
		GlobalData.RTMPUrl = "";
		GlobalData.RTMPKey = "";
		mScreen = Robolectric.buildActivity(Hs602SettingsActivity.class).setup();
		mSettings = mScreen.get();
		// The first layout selects HDMI, which probes the input.
		assertTrue(pump(() -> size().getAdapter().getCount() == 2 && mBox.source == 3));
	}

	@After
	public void tearDown() {
		GlobalData.GlobalHs602Controller.closeConnection();
		GlobalData.GlobalHs602Controller = null;
		mBox.stop();
		// Deleting the file means ReadSetting in a later test finds only what that test saved.
		new File(GlobalData.SHARE_VIEW_DIR, "Setting.txt").delete();
	}

	private Spinner spinner(int id) {
		return (Spinner) mSettings.findViewById(id);
	}

	private Spinner size() {
		return spinner(R.id.spinner_switch_size);
	}

	private SeekBar seekBar(int id) {
		return (SeekBar) mSettings.findViewById(id);
	}

	@Test
	public void showsCurrentValues() {
		assertEquals(1, spinner(R.id.spinner_switch_src).getSelectedItemPosition());
		assertEquals(1, size().getSelectedItemPosition());
		// Position 1 of the source spinner corresponds to the seeded source 3.
		assertEquals(3, spinner(R.id.spinner_bitrate).getSelectedItemPosition()); // 5M of the 720 list
		assertEquals(100, seekBar(R.id.sb_brightness).getProgress());
		// The seek bars show the seeded levels directly, while hue is checked through its text
		// label.
		assertEquals(130, seekBar(R.id.sb_saturation).getProgress());
		assertEquals("120", ((TextView) mSettings.findViewById(R.id.tv_hue_value)).getText().toString());
		assertEquals(2, spinner(R.id.sp_stream_website).getSelectedItemPosition());
	}

	@Test
	public void sourceChangeProbesInputAndLeavingWithoutSetRestoresIt() {
		spinner(R.id.spinner_switch_src).setSelection(0); // YPbPr: 480p input
		// YPbPr sets the box to source 2 and leaves one size entry; the bitrate list then holds
		// five entries starting at 0.5M.
		assertTrue(pump(() -> mBox.source == 2 && size().getAdapter().getCount() == 1));
		assertEquals(5, spinner(R.id.spinner_bitrate).getAdapter().getCount());
		assertEquals("0.5M", spinner(R.id.spinner_bitrate).getAdapter().getItem(0));

		// Leaving without Set puts the box back on source 3, and GlobalData keeps the seeded
		// source.
		mScreen.pause();
		assertTrue(pump(() -> mBox.source == 3));
		assertEquals(3, GlobalData.mRemoteSrc);
	}

	@Test
	public void defaultThenSetSavesToGlobalDataAndFile() {
		// Contrast is first moved to 7 so that the default of 128 is seen as a real change.
		seekBar(R.id.sb_contrast).setProgress(7);
		mSettings.onClickDefault(null);
		assertEquals(128, seekBar(R.id.sb_contrast).getProgress());
		assertEquals("128", ((TextView) mSettings.findViewById(R.id.tv_contrast_value)).getText().toString());

		spinner(R.id.spinner_bitrate).setSelection(1);
		mSettings.onClickSet(null);
		// The save toast is posted to the main looper, so it is run before the toast text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(mSettings.getString(R.string.Save_Success_0021_0021), ShadowToast.getTextOfLatestToast());
		assertEquals(128, GlobalData.mRemoteContrast);
		assertEquals(1280, GlobalData.mRemoteWidth);
		assertEquals(2000, GlobalData.mRemoteBitrate);
		assertEquals(24, GlobalData.mRemoteFPS); // index 1 at 60 Hz
		// Bitrate is zeroed so that 2000 after ReadSetting can only have come from the saved file.
		GlobalData.mRemoteBitrate = 0;
		assertTrue(MainActivity.ReadSetting());
		assertEquals(2000, GlobalData.mRemoteBitrate);
		assertEquals(3, GlobalData.mRemoteSrc);
	}

	@Test
	public void customRtmpGoesToTheBox() {
		((EditText) mSettings.findViewById(R.id.et_stream_account)).setText("rtmp://127.0.0.1/live");
		((EditText) mSettings.findViewById(R.id.et_stream_password)).setText("key12345");
		mSettings.onClickGetChannels(null);
		shadowOf(Looper.getMainLooper()).idle();
		// Item 0 of the dialog that opens is picked, which should send the typed URL and key to
		// the box.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(pump(() -> !dialogText(mSettings).isEmpty()));
		assertEquals(mSettings.getString(R.string.All_configurations_set_to_HS602_0021), dialogText(mSettings));
		assertEquals("rtmp://127.0.0.1/live", mBox.rtmpUrl);
		assertEquals("key12345", mBox.rtmpKey);
		assertEquals("key12345", GlobalData.RTMPKey);
		// In the saved file, the URL and key appear surrounded by runs of three spaces.
		assertTrue(PmpController.readFile("Setting.txt").contains("   rtmp://127.0.0.1/live   key12345   "));
	}
}
