/*
 * Drives the HS602 settings screen's Get Channels button against a local web service and an
 * Hs602Box on 127.0.0.1. It then checks what reaches the box and Setting.txt. The web service is
 * built once per class with one twitch and one ustream account. Each test gets a fresh box, a
 * connected global controller and no Setting.txt. A good login ends in a Complete dialog with URL
 * and key on the box and in the file, and a bad login ends in a warning with neither.
 */
package com.calmebex.gameshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calmebex.hs602controller.Hs602Controller;
import com.calmebex.hs602controller.WebStreamUtils;
import com.pelmevex.pmplayer.PmpController;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import hs602.Hs602Box;
import web.WebServices;

/** H5 Get Channels: the streaming site's account gives the RTMP URL and key that go to the box. */
@RunWith(RobolectricTestRunner.class)
public class Hs602LiveChannelsTest {
	/**
	 * Shared by every test of the class: created in startWeb and stopped in stopWeb.
	 */
	private static WebServices sWeb;
	/**
	 * Deleted in setUp so that a missing file at the end of the wrong-login test proves nothing
	 * was saved.
	 */
	private final File mSetting = new File(GlobalData.SHARE_VIEW_DIR, "Setting.txt");
	private Hs602Box mBox;
	private Hs602SettingsActivity mSettings;

	@BeforeClass
	public static void startWeb() throws Exception {
		// Each string is one account: site, user, password, then for twitch the stream key, and
		// for ustream the RTMP URL followed by channel=token pairs, as the assertions below rely
		// on.
		sWeb = new WebServices(Arrays.asList("twitch tw1 twpass live_1_key",
				"ustream us1 uspass rtmp://127.0.0.1/ustreamVideo/1 show-a=tokA show-b=tokB"));
		sWeb.start(0);
		sWeb.proxyThisJvm();
	}

	@AfterClass
	public static void stopWeb() throws Exception {
		sWeb.stop();
	}

	@Before
	public void setUp() throws Exception {
		mSetting.getParentFile().mkdirs();
		mSetting.delete();
		mBox = Hs602Box.start();
		// The settings screen works through the global controller, so each test replaces it with
		// one for its own box; a failed connect stops the test here.
		GlobalData.GlobalHs602Controller = new Hs602Controller(RuntimeEnvironment.getApplication(), "127.0.0.1");
		assertTrue(GlobalData.GlobalHs602Controller.connect());
	}

	@After
	public void tearDown() {
		// The connection is closed before the box stops, so the next test's box starts without a
		// client left over.
		GlobalData.GlobalHs602Controller.closeConnection();
		mBox.stop();
	}

	/**
	 * website is the spinner position: the tests use 0 for twitch and 1 for ustream.
	 */
	private void getChannels(int website, String user, String password) {
		mSettings = Robolectric.buildActivity(Hs602SettingsActivity.class).setup().get();
		((Spinner) mSettings.findViewById(R.id.sp_stream_website)).setSelection(website);
		// Idling after setSelection lets the spinner's selection handling run before the account
		// fields are filled.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) mSettings.findViewById(R.id.et_stream_account)).setText(user);
		((EditText) mSettings.findViewById(R.id.et_stream_password)).setText(password);
		mSettings.findViewById(R.id.get_channel_button).performClick();
	}

	/** Pumps the app until an alert (no progress) dialog other than the last one is shown. */
	private static ShadowAlertDialog nextDialog() {
		// Remembers the alert showing now, so only a newer one counts. ProgressDialog extends
		// AlertDialog and is skipped, so the progress shown while fetching is passed over. The
		// wait is up to 200 rounds of pump(100).
		Dialog last = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < 200; i++) {
			Phone.pump(100);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != last && !(dialog instanceof ProgressDialog)) {
				return shadowOf(dialog);
			}
		}
		throw new AssertionError("no dialog");
	}

	private void assertCompleteWith(String url, String key) {
		assertEquals(mSettings.getString(R.string.Complete_0021), nextDialog().getTitle().toString());
		assertEquals(url, mBox.rtmpUrl);
		assertEquals(key, mBox.rtmpKey);
		// Gives the app time to write Setting.txt. The URL and key must sit next to each other
		// there, each padded by three spaces.
		Phone.pump(300);
		assertTrue(PmpController.readFile("Setting.txt").contains("   " + url + "   " + key + "   "));
	}

	@Test
	public void twitchLocationGetsKeyAndSendsUrlAndKeyToTheBox() {
		getChannels(0, "tw1", "twpass");
		ShadowAlertDialog locations = nextDialog();
		// A twitch login first offers a location list. The chosen index picks the URL from
		// TWITCH_RTMP_URL_LIST, while the key comes from the account.
		assertArrayEquals(WebStreamUtils.TWITCH_LOCATION_LIST, locations.getItems());
		locations.clickOnItem(WebStreamUtils.TWITCH_LOCATION_LONDON);
		assertCompleteWith(WebStreamUtils.TWITCH_RTMP_URL_LIST[WebStreamUtils.TWITCH_LOCATION_LONDON], "live_1_key");
	}

	@Test
	public void ustreamChannelGetsUrlAndKeyAndSendsThemToTheBox() {
		getChannels(1, "us1", "uspass");
		ShadowAlertDialog channels = nextDialog();
		String getting = mSettings.getString(R.string.Getting_Ustream_channel_list);
		// By the time the channel list appears, a progress dialog with the "getting channel list"
		// message must have been shown and already dismissed.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && !d.isShowing()
				&& getting.equals(((TextView) d.findViewById(android.R.id.message)).getText().toString())));
		assertArrayEquals(new String[]{"show-a", "show-b"}, channels.getItems());
		// Index 1 is show-b, so its token tokB becomes the key, and the account's RTMP URL becomes
		// the URL.
		channels.clickOnItem(1);
		assertCompleteWith("rtmp://127.0.0.1/ustreamVideo/1", "tokB");
	}

	@Test
	public void wrongLoginWarnsAndSendsNothingToTheBox() {
		String warning = RuntimeEnvironment.getApplication().getString(
				R.string.Cannot_get_RTMP_information__Please_check_the_UserName_and_Password_);
		getChannels(0, "tw1", "wrong");
		// A wrong twitch password still leads to the location list; picking a location is what
		// brings the warning.
		nextDialog().clickOnItem(0);
		assertEquals(warning, nextDialog().getMessage().toString());
		getChannels(1, "us1", "wrong");
		assertEquals(warning, nextDialog().getMessage().toString());
		getChannels(1, "nobody", "uspass"); // the site answers 404: no channel list at all
		assertEquals(warning, nextDialog().getMessage().toString());
		// Concatenating both fields makes one check prove that neither the URL nor the key was
		// set.
		assertEquals("", mBox.rtmpUrl + mBox.rtmpKey);
		assertFalse(mSetting.exists());
	}
}
