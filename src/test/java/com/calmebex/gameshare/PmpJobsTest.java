/*
 * Drives MainActivity, PmpSettingsActivity and PmpPlayActivity under Robolectric against a local
 * PmpServer, checking the server row, saved feature labels, audio and video decoding, channel
 * stepping and error dialogs. Each test starts its server through serve, which stores it in
 * mServer so that play and tearDown can reach it; serve must therefore run before play. Waiting is
 * done by pumping the main looper in 100 ms steps until a condition holds, through pmpRow and
 * await. setUp empties the share directory and puts the phone on Wi-Fi, and tearDown closes main
 * screens, stops both scans and the server, then waits for port 6619 to bind again.
 */
package com.calmebex.gameshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calmebex.hs602controller.Hs602Controller;
import com.pelmevex.pmplayer.PmpController;
import com.pelmevex.pmplayer.PmpServerInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import pmp.PmpServer;

/** The PMP jobs as the app joins them, against the PMP stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PmpJobsTest {

	/**
	 * Server of the running test, null until serve runs. Only the last server started is kept, so
	 * a test that starts a second one stops the first before calling serve again.
	 */
	private PmpServer mServer;

	@Before
	public void setUp() {
		File dir = new File(GlobalData.SHARE_VIEW_DIR);
		dir.mkdirs();
		// Removes files left by earlier tests so every test starts from an empty share directory.
		for (File f : dir.listFiles()) {
			f.delete();
		}
		// Must come before any main screen opens; ScreensTest shows that with no active network
		// the main screen warns instead.
		Phone.onWifi();
		// Software decoding by default; the decoding test switches hardware decoding on by itself
		// for its second half.
		GlobalData.sIsHardwareDecoding = false;
	}

	@After
	public void tearDown() throws Exception {
		// Screens are closed and scans stopped before the port wait below, so nothing of this test
		// still holds port 6619 while it is probed.
		Phone.closeMainScreens();
		Hs602Controller.stopScanning();
		PmpController.stopScanning();
		if (mServer != null) {
			mServer.stop();
		}
		awaitFree(6619);
	}

	/** The JDK frees a closed socket's port only once its blocked receive has returned. */
	private static void awaitFree(int udpPort) throws InterruptedException {
		// Up to 50 tries 100 ms apart, about 5 s in all. If the port is still busy after the last
		// try, it returns without failing.
		for (int i = 0; i < 50; i++) {
			// A bind succeeds only when nothing holds the port, and try-with-resources closes the
			// probe at once so the probe itself does not keep it.
			try (DatagramSocket s = new DatagramSocket(udpPort)) {
				return;
			} catch (SocketException e) {
				Thread.sleep(100);
			}
		}
	}

	private void serve(int features, int dvbtChannels, int tunerChannels) throws Exception {
		// Port argument 0, with the real port read back later through getPort. The features
		// argument picks what the server offers, and the two counts give its DVB-T and tuner
		// channel counts (5 and 3 in most tests, checked through channelCount).
		PmpServer server = new PmpServer("Study PC", 0, features, dvbtChannels, tunerChannels);
		server.start();
		// Stored only after start returns, so tearDown never stops a server whose start threw.
		mServer = server;
	}

	/** The first PMP row once discovery has listed it. */
	private static View pmpRow(MainActivity main) {
		ListView list = (ListView) main.findViewById(R.id.lv_pmp_list);
		// At most 100 pumps of 100 ms (about 10 s), ending early as soon as discovery adds a row.
		for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
			Phone.pump(100);
		}
		Adapter rows = list.getAdapter();
		// Exactly one row, since each test runs a single server.
		assertEquals(1, rows.getCount());
		// Builds a fresh view with no convertView, so its labels show the adapter's current data
		// rather than an older view's.
		return rows.getView(0, null, list);
	}

	private static void await(String what, BooleanSupplier done) {
		// At most 300 pumps of 100 ms (about 30 s). The condition is checked once more after the
		// loop, so a timeout fails with the given description.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Phone.pump(100);
		}
		assertTrue(what, done.getAsBoolean());
	}

	/** PmpPlayActivity for the stand-in, as MainActivity starts it once the row is tapped. */
	private ActivityController<PmpPlayActivity> play(String feature) {
		PmpServerInfo info = new PmpServerInfo();
		info.ip = "127.0.0.1";
		// Reads mServer, so serve must have run.
		info.port = mServer.getPort();
		// The server travels through GlobalData.sSelectedPmp, not the intent; only the feature
		// name goes in the extra.
		GlobalData.sSelectedPmp = info;
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PmpPlayActivity.class).putExtra("selected_feature", feature);
		return Robolectric.buildActivity(PmpPlayActivity.class, i).setup();
	}

	private static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Gives an empty string when no dialog is showing, so the startsWith and equals checks
		// polled by await stay false instead of throwing.
		return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : "";
	}

	private static String text(PmpPlayActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void mainScreenListsTheServerWithTheFeatureSavedBefore() throws Exception {
		serve(PmpServer.ALL_FEATURES, 5, 3);
		MainActivity main = Phone.mainScreen();
		View row = pmpRow(main);
		assertEquals("Study PC", text(row, R.id.tv_name));
		assertEquals("127.0.0.1", text(row, R.id.tv_ip));
		// With no PMPSetting.txt written yet in this test, the row shows Webcam.
		assertEquals("Webcam", text(row, R.id.tv_selected_feature));

		// Scanning stops and port 6619 must free up before the second main screen starts scanning.
		main.StopScan();
		awaitFree(6619);
		// The second main screen reads the saved Tuner at start and shows it both in the row and
		// in GlobalData.PMPlayerFeature.
		PmpController.writeFile("PMPSetting.txt", "Tuner", false);
		main = Phone.mainScreen();
		assertEquals("Tuner", text(pmpRow(main), R.id.tv_selected_feature));
		assertEquals("Tuner", GlobalData.PMPlayerFeature);
	}

	@Test
	public void pmpSettingsFromTheRowRelabelTheRow() throws Exception {
		serve(PmpServer.ALL_FEATURES, 5, 3);
		MainActivity main = Phone.mainScreen();
		// buttons[i] and labels[i] pair each radio button with the row label expected after saving
		// it. Row labels are short forms: ScreensTest shows rb_grabber_svideo saving
		// Grabber_SVideo, while the row here shows GrabberSV.
		int[] buttons = { R.id.rb_grabber_composite, R.id.rb_grabber_svideo };
		String[] labels = { "GrabberCo", "GrabberSV" };
		for (int i = 0; i < 2; i++) {
			pmpRow(main).findViewById(R.id.ib_pmp_settings).performClick();
			// Robolectric only records the start, so the settings screen is built by hand from the
			// recorded intent.
			ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
			PmpSettingsActivity settings = Robolectric.buildActivity(PmpSettingsActivity.class, started.intent).setup().get();
			settings.findViewById(buttons[i]).performClick();
			settings.findViewById(R.id.btn_save_pmp_settings).performClick();
			assertTrue(settings.isFinishing());
			// Hands the settings result to MainActivity, which relabels the row; pmpRow then
			// builds a fresh view to read the new label.
			shadowOf(main).receiveResult(started.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
			assertEquals(labels[i], text(pmpRow(main), R.id.tv_selected_feature));
		}
	}

	@Test
	public void tappingTheRowPlaysSoundAndPicturesDecodedInSoftwareOrByMediaCodec() throws Exception {
		serve(PmpServer.ALL_FEATURES, 5, 3);
		// Written before the main screen starts; per ScreensTest, a 0 here leaves hardware
		// decoding off at start.
		PmpController.writeFile("HardwareAcceleration.txt", "0", false);
		MainActivity main = Phone.mainScreen();
		pmpRow(main).performClick();
		// The tap only records the intent. The play screen below is built from that same intent,
		// so it carries the feature MainActivity put in.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(PmpPlayActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Webcam", started.getStringExtra("selected_feature"));

		AtomicInteger pcm = new AtomicInteger();
		// Adds up the PCM bytes written to any AudioTrack; a total above zero shows that sound was
		// played.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcm.addAndGet(data.length));
		// Cleared so that only log lines written from here on can satisfy the wait.
		ShadowLog.clear();
		ActivityController<PmpPlayActivity> c = Robolectric.buildActivity(PmpPlayActivity.class, started).setup();
		PmpPlayActivity p = c.get();
		// Software decoding counts as running once the fps label, PCM output, the audio codec
		// label and the awaited PmpPlayActivity log line have all appeared.
		await("software decoding shows fps, plays sound and draws pictures", () -> text(p, R.id.tv_fps).endsWith(" fps") && pcm.get() > 0
				&& text(p, R.id.tv_a_codec).length() > 0
				&& ShadowLog.getLogsForTag("PmpPlayActivity").stream().anyMatch(l -> l.msg.equals("What the hell!?")));
		// The stream properties as the play screen shows them once decoding runs.
		assertEquals("h264", text(p, R.id.tv_v_codec));
		assertEquals("640 x 480", text(p, R.id.tv_v_size));
		assertEquals("aac", text(p, R.id.tv_a_codec).trim());
		assertEquals("2", text(p, R.id.tv_channels));
		assertEquals("44100 Hz", text(p, R.id.tv_sam_rate));
		// Paused again before the sound is back: the track released by the first pause is left alone.
		c.pause().resume().pause().stop().destroy();

		AtomicInteger fed = new AtomicInteger();
		// Registers a video/avc decoder whose callback counts the input bytes and copies them to
		// the output; 800000 is the input and output buffer size.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(800000, 800000, (in, out) -> {
			fed.addAndGet(in.remaining());
			out.put(in);
		}));
		// Set after the first screen is destroyed, so the second screen, built from the same
		// intent, takes the MediaCodec path.
		GlobalData.sIsHardwareDecoding = true;
		c = Robolectric.buildActivity(PmpPlayActivity.class, started).setup();
		// Passes once more than 10000 bytes have reached the registered decoder.
		await("hardware decoding feeds MediaCodec", () -> fed.get() > 10000);
		c.pause().stop().destroy();
	}

	@Test
	public void channelButtonsMoveTheServersChannelWithWrapAroundAndNoChannelsWarn() throws Exception {
		serve(PmpServer.ALL_FEATURES, 5, 3);
		ActivityController<PmpPlayActivity> c = play("DVBT");
		PmpPlayActivity p = c.get();
		// The channel count arrives from the server after setup, so p.info is read only once it
		// equals 5.
		await("DVB-T channel info", () -> p.info.channelCount == 5);
		// Prev from channel 0 wraps to the last channel, 5 - 1 = 4, on the server.
		p.findViewById(R.id.ib_prev_channel).performClick();
		await("0 steps back to 4", () -> mServer.getDvbtChannel() == 4);
		// Next from 4 wraps back to 0. Both the server and the screen's info must agree before the
		// wait ends.
		p.findViewById(R.id.ib_next_channel).performClick();
		await("4 steps on to 0", () -> mServer.getDvbtChannel() == 0 && p.info.currentChannel == 0);
		c.pause().stop().destroy();

		c = play("Tuner");
		PmpPlayActivity t = c.get();
		await("tuner channel info", () -> t.info.channelCount == 3);
		// With 3 tuner channels, 0 steps back to 2 and then forward to 0 again.
		t.findViewById(R.id.ib_prev_channel).performClick();
		await("tuner 0 steps back to 2", () -> mServer.getTunerChannel() == 2);
		t.findViewById(R.id.ib_next_channel).performClick();
		await("tuner 2 steps on to 0", () -> mServer.getTunerChannel() == 0 && t.info.currentChannel == 0);
		c.pause().stop().destroy();

		// Stopped here because serve replaces mServer, and tearDown stops only the last server.
		mServer.stop();
		// A server with no DVB-T channels, so the DVB-T screen has nothing to tune and warns.
		serve(PmpServer.ALL_FEATURES, 0, 3);
		c = play("DVBT");
		await("no DVB-T channel warns", () -> dialogMessage().startsWith("No channel"));
		c.pause().stop().destroy();
	}

	@Test
	public void anUnofferedFeatureToastsAndClosesAndALostServerAsksToCheckTheNetwork() throws Exception {
		// Offers only the desktop feature, so a Webcam request is refused.
		serve(PmpServerInfo.FEATURE_DESKTOP, 0, 0);
		PmpPlayActivity webcam = play("Webcam").get();
		// A refused feature finishes the screen; the method reference is polled like any other
		// condition.
		await("refused authentication closes", webcam::isFinishing);
		assertEquals("Authentication failed!", ShadowToast.getTextOfLatestToast());

		// On the same server, the offered feature streams normally.
		ActivityController<PmpPlayActivity> c = play("Desktop");
		PmpPlayActivity p = c.get();
		await("streaming", () -> text(p, R.id.tv_sam_rate).equals("44100 Hz"));
		// Losing the server mid-stream must turn into the network dialog rather than a crash or
		// silence.
		mServer.stop();
		await("network dialog", () -> dialogMessage().equals("Please check the status of network!!"));
		c.pause().stop().destroy();
	}
}
