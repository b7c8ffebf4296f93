/*
 * Opens MainActivity, GlobalSettingsActivity, PmpSettingsActivity and FileListActivity under
 * Robolectric and checks how they read and write settings files, GlobalData values and files in
 * the share directory. Dialog checks go through lastDialogMessage, which runs pending main-looper
 * work first and returns null when no dialog has been shown. setUp empties the share directory,
 * and tearDown closes main screens and stops both discovery scans.
 */
package com.calmebex.gameshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.calmebex.hs602controller.Hs602Controller;
import com.pelmevex.pmplayer.PmpController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The main screen, the global and PMP settings and the file list, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Share directory that FileListActivity lists; the tests create and delete files in it
	 * directly.
	 */
	private final File mDir = new File(GlobalData.SHARE_VIEW_DIR);

	@Before
	public void setUp() {
		mDir.mkdirs();
		for (File f : mDir.listFiles()) {
			f.delete();
		}
	}

	@After
	public void tearDown() {
		// Each MainActivity scans on resume; leave the discovery sockets free for the next test.
		Phone.closeMainScreens();
		Hs602Controller.stopScanning();
		PmpController.stopScanning();
	}

	private static String lastDialogMessage() {
		// Pending work runs first, so a dialog posted to the main looper is shown before the
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// null when no dialog has been shown since the last reset, which lets a test check that
		// none appeared.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void mainScreenOpensWithEmptyListsAndLiveOff() {
		Phone.onWifi();
		MainActivity main = Phone.mainScreen();
		// Runs queued main-looper work so both lists are filled before they are counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((ListView) main.findViewById(R.id.lv_hs602_list)).getAdapter().getCount());
		assertEquals(0, ((ListView) main.findViewById(R.id.lv_pmp_list)).getAdapter().getCount());
		Switch live = (Switch) main.findViewById(R.id.live_switch);
		assertFalse(live.isChecked());
		assertFalse(live.isEnabled());
		assertEquals("0/0", ((TextView) main.findViewById(R.id.ClientNumberTextView)).getText().toString());
	}

	@Test
	public void mainScreenWithoutWifiWarns() {
		Context ctx = RuntimeEnvironment.getApplication();
		// A null active network makes the main screen show the connection warning; Phone.onWifi is
		// not called in this test.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Phone.mainScreen();
		assertEquals(ctx.getString(R.string.Please_check_your_network_connection_), lastDialogMessage());
	}

	@Test
	public void settingFilesAreReadAtStart() {
		// Fields are separated by spaces. The asserts tie field 1 to mRemoteSrc, 2 and 3 to width
		// and height, 7 to saturation, 8 to bitrate, 13 and 14 to the RTMP URL and key, and 15 to
		// the frame rate.
		PmpController.writeFile("Setting.txt",
				"2   1280   720   100   110   120   130   5000   1   user   pass   chan   rtmp://host/app   key12345   30", false);
		// A 0 turns hardware decoding off at start.
		PmpController.writeFile("HardwareAcceleration.txt", "0", false);
		Phone.onWifi();
		Phone.mainScreen();
		assertEquals(2, GlobalData.mRemoteSrc);
		assertEquals(1280, GlobalData.mRemoteWidth);
		assertEquals(720, GlobalData.mRemoteHeight);
		assertEquals(130, GlobalData.mRemoteSaturation);
		assertEquals(5000, GlobalData.mRemoteBitrate);
		assertEquals("rtmp://host/app", GlobalData.RTMPUrl);
		assertEquals("key12345", GlobalData.RTMPKey);
		assertEquals(30, GlobalData.mRemoteFPS);
		assertFalse(GlobalData.sIsHardwareDecoding);

		// Fewer than eight fields: nothing is taken, the defaults stay.
		PmpController.writeFile("Setting.txt", "2   1280   720", false);
		PmpController.writeFile("HardwareAcceleration.txt", "1", false);
		// The defaults shown below are mRemoteSrc 3, width 640 and an empty RTMPUrl.
		// HardwareAcceleration.txt is still read, so its 1 switches decoding on.
		assertFalse(MainActivity.ReadSetting());
		Phone.mainScreen();
		assertEquals(3, GlobalData.mRemoteSrc);
		assertEquals(640, GlobalData.mRemoteWidth);
		assertEquals("", GlobalData.RTMPUrl);
		assertTrue(GlobalData.sIsHardwareDecoding);
	}

	@Test
	public void globalSettingsShowVersionAndToggleHardwareDecoding() throws Exception {
		// Starts on, so the first click turns hardware decoding off.
		GlobalData.sIsHardwareDecoding = true;
		GlobalSettingsActivity settings = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
		String version = settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0).versionName;
		assertEquals(version, ((TextView) settings.findViewById(R.id.versionString)).getText().toString());

		// Turning it off writes 0 to the file and shows the downscaling warning.
		settings.findViewById(R.id.ctv_hw_acceleration).performClick();
		assertFalse(GlobalData.sIsHardwareDecoding);
		assertEquals("0", PmpController.readFile("HardwareAcceleration.txt"));
		assertEquals(settings.getString(R.string.Video_size_will_be_downscaled_if_hardware_acceleration_is_disabled),
				lastDialogMessage());

		// Reset so that lastDialogMessage returns null unless the second click shows a new dialog;
		// turning decoding on shows none.
		ShadowAlertDialog.reset();
		settings.findViewById(R.id.ctv_hw_acceleration).performClick();
		assertTrue(GlobalData.sIsHardwareDecoding);
		assertEquals("1", PmpController.readFile("HardwareAcceleration.txt"));
		assertNull(lastDialogMessage());
	}

	@Test
	public void pmpSettingsSaveTheFeature() {
		// Set to something other than the saved choice, so the save visibly changes it.
		GlobalData.PMPlayerFeature = "Webcam";
		// The ip extra comes back unchanged in the result intent.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), PmpSettingsActivity.class).putExtra("ip", "127.0.0.1");
		ActivityController<PmpSettingsActivity> controller = Robolectric.buildActivity(PmpSettingsActivity.class, start).setup();
		PmpSettingsActivity settings = controller.get();
		settings.findViewById(R.id.rb_grabber_svideo).performClick();
		settings.findViewById(R.id.btn_save_pmp_settings).performClick();
		assertTrue(settings.isFinishing());
		assertEquals("Grabber_SVideo", PmpController.readFile("PMPSetting.txt"));
		assertEquals("Grabber_SVideo", GlobalData.PMPlayerFeature);
		Intent result = shadowOf(settings).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertEquals("Grabber_SVideo", result.getStringExtra("selected_feature"));
		assertEquals("127.0.0.1", result.getStringExtra("ip"));

		// Back instead of Save returns the feature saved before.
		GlobalData.PMPlayerFeature = "DVBT";
		PmpSettingsActivity again = Robolectric.buildActivity(PmpSettingsActivity.class, start).setup().get();
		// Back returns GlobalData.PMPlayerFeature, not the file: PMPSetting.txt still holds
		// Grabber_SVideo, yet DVBT, set only in memory, comes back.
		again.onBackPressed();
		assertEquals("DVBT", shadowOf(again).getResultIntent().getStringExtra("selected_feature"));
	}

	@Test
	public void fileListShowsRecordingsDeletesAndPlays() throws Exception {
		FileListActivity empty = Robolectric.buildActivity(FileListActivity.class).setup().get();
		// An empty directory shows the No_file dialog.
		assertEquals(empty.getString(R.string.No_file), lastDialogMessage());

		// Six names of which the list keeps three; a.mp4 sits at position 0, as the play step
		// shows.
		for (String name : new String[] { "a.mp4", "b.jpg", "c.txt", "d.mp3", "e.MP4", "f.mp4.bak" }) {
			new File(mDir, name).createNewFile();
		}
		FileListActivity files = Robolectric.buildActivity(FileListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) files.findViewById(R.id.lv_file_list);
		// Builds the row views so that item clicks reach them.
		shadowOf(list).populateItems();
		assertEquals(3, list.getAdapter().getCount());

		// Checking row 0 picks a.mp4 for both Play and Delete.
		assertTrue(shadowOf(list).performItemClick(0));
		files.findViewById(R.id.ib_play_file).performClick();
		Intent view = shadowOf(files).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("video/mp4", view.getType());
		assertTrue(view.getData().getPath().endsWith("/a.mp4"));

		files.findViewById(R.id.ib_delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Delete asks first, and the positive button confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(mDir, "a.mp4").exists());
		// The adapter drops to 2 rows, not just the file on disk.
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void fileListDeletesTheCheckedFileAfterItsRowScrolledAway() throws Exception {
		// 40 files, more than fit on screen, so a scroll takes row 0 away and its view can be
		// reused for another row.
		for (int i = 0; i < 40; i++) {
			new File(mDir, String.format("r%02d.mp4", i)).createNewFile();
		}
		FileListActivity files = Robolectric.buildActivity(FileListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) files.findViewById(R.id.lv_file_list);
		// Checks row 0, r00.mp4, before scrolling.
		assertTrue(shadowOf(list).performItemClick(0));
		list.scrollListBy(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("the row's view is reused", list.getFirstVisiblePosition() > 0);

		files.findViewById(R.id.ib_delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The file deleted is still the one checked before its row scrolled away, and the other 39
		// remain.
		assertFalse(new File(mDir, "r00.mp4").exists());
		assertEquals(39, mDir.list().length);
	}
}
