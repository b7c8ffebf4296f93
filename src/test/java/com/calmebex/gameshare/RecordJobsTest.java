package com.calmebex.gameshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmevex.pmplayer.PmpServerInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import hs602.Hs602Box;
import pmp.PmpServer;

/** P2 and Q3 recording, and F1/F2 on a real recording, against the HS602 and PMP stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {

	private final File mDir = new File(GlobalData.SHARE_VIEW_DIR);
	private Hs602Box mBox;
	private PmpServer mServer;
	/**
	 * Play screen that tearDown pauses, stops and destroys; null once a test has done that itself.
	 */
	private ActivityController<? extends Activity> mPlay;

	@Before
	public void setUp() {
		mDir.mkdirs();
		for (File f : mDir.listFiles()) {
			f.delete();
		}
		Phone.onWifi();
		GlobalData.sIsHardwareDecoding = false;
		GlobalData.Client_Number = 1;
		// Mounted storage and 4096 of free space keep recording allowed; the refusal test finds
		// the limit between 199 and 201.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Phone.freeSpace(4096);
	}

	@After
	public void tearDown() throws Exception {
		// The screen is destroyed first, and the 500 ms pump lets its teardown work run before the
		// connection and box are closed.
		if (mPlay != null) {
			mPlay.pause().stop().destroy();
			Phone.pump(500);
		}
		if (mBox != null) {
			// Closes the controller the play screen set in GlobalData before the box stops.
			GlobalData.GlobalHs602Controller.closeConnection();
			mBox.stop();
		}
		if (mServer != null) {
			mServer.stop();
		}
	}

	private static void await(String what, BooleanSupplier done) {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Phone.pump(100);
		}
		assertTrue(what, done.getAsBoolean());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A ProgressDialog is also an AlertDialog, so it is excluded and never taken for the
		// message dialog.
		return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? shadowOf(d).getMessage().toString() : "";
	}

	/** The HS602 play screen as MainActivity opens it for the chosen box, once the stream is parsed. */
	private Hs602PlayActivity hs602Play() {
		GlobalData.GlobalHs602Controller = null;
		GlobalData.sSelectedHs602Ip = "127.0.0.1";
		ActivityController<Hs602PlayActivity> c = Robolectric.buildActivity(Hs602PlayActivity.class).setup();
		mPlay = c;
		Hs602PlayActivity p = c.get();
		// The h264 label shows the stream is parsed; recording is attempted only after that.
		await("TS parsed", () -> text(p, R.id.tv_v_codec).equals("h264"));
		return p;
	}

	/** Records about 3 s with the button and returns the recording with its measured length. */
	private static File record(Activity p, int button) {
		View panel = p.findViewById(R.id.ll_record_time_panel);
		// The same button both starts and stops recording.
		p.findViewById(button).performClick();
		await("recording", () -> panel.getVisibility() == View.VISIBLE);
		// Timing starts once the panel shows, so the measured length covers only the recording.
		long start = System.currentTimeMillis();
		// A string compare works because the label is fixed-width HH:MM:SS: 00:00:03 passes, while
		// 00:00:02 compares lower and keeps waiting.
		await("time counts", () -> text(p, R.id.tv_record_time).compareTo("00:00:03") >= 0);
		// Only log lines written from the stop onward are counted below.
		ShadowLog.clear();
		p.findViewById(button).performClick();
		// Length is taken at the stop click, before the wait for the recorder to finish.
		long length = System.currentTimeMillis() - start;
		await("stopped", () -> panel.getVisibility() != View.VISIBLE && !GlobalData.IsRecording);
		// At most the frame each track was writing when stop came is cut off; no more reach the recorder.
		long cut = ShadowLog.getLogsForTag("Mp4Recorder").stream().filter(l -> l.msg.contains("interrupted")).count();
		assertTrue(cut + " frames written while stopping", cut <= 2);
		// setUp emptied the directory, so the single .mp4 is this recording.
		File[] files = new File(GlobalData.SHARE_VIEW_DIR).listFiles((d, n) -> n.endsWith(".mp4"));
		assertEquals(1, files.length);
		assertMp4(files[0], length);
		return files[0];
	}

	/**
	 * ffprobe reads an h264 and an aac track lasting about the recorded time. Its decoder warns on
	 * stderr when a recording starts between key frames, as the app starts at the next frame.
	 */
	private static void assertMp4(File f, long ms) {
		try {
			// Asks for each stream's codec name and the container duration as bare CSV lines.
			// stderr is discarded, so only stdout is read and the decoder warnings cannot fill a
			// pipe.
			Process pr = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name:format=duration",
					"-of", "csv=p=0", f.getPath()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			String out = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
			// The output is the message, so a failing exit code shows what ffprobe printed.
			assertEquals(out, 0, pr.waitFor());
			System.out.println("[recording] " + f.getName() + " " + f.length() + " bytes, " + ms + " ms recorded; ffprobe: "
					+ out.replace('\n', ' '));
			// Three lines are expected: video codec, audio codec, then duration, so the video
			// stream must come first.
			String[] lines = out.split("\n");
			assertEquals(out, "h264", lines[0]);
			assertEquals(out, "aac", lines[1]);
			// Must fall within 1.5 s of the measured time; for example, 3400 ms recorded allows
			// 1.9 to 4.9 s.
			assertEquals(out, ms / 1000.0, Double.parseDouble(lines[2]), 1.5);
		} catch (Exception e) {
			// I/O and interrupt errors fail the test the same way as a wrong value.
			throw new AssertionError(e);
		}
	}

	@Test
	public void hs602RecordsAnMp4ThatTheFileListShows() throws Exception {
		mBox = Hs602Box.start("--size", "320x240");
		Hs602PlayActivity p = hs602Play();
		File mp4 = record(p, R.id.ib_record_ratoc);

		// Playing and deleting a listed file take ScreensTest's path.
		FileListActivity files = Robolectric.buildActivity(FileListActivity.class).setup().get();
		// Lets the list load on the main looper before its adapter is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) files.findViewById(R.id.lv_file_list);
		assertEquals(1, list.getAdapter().getCount());
		// Each row is a map whose name entry holds the file name.
		assertEquals(mp4.getName(), ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
	}

	@Test
	public void hs602RefusesWithHdcpSharedStorageOrLowSpaceAndStopsWhenSpaceRunsLow() throws Exception {
		// The --hdcp flag makes the box's content fail the screen's HDCP check.
		mBox = Hs602Box.start("--size", "320x240", "--hdcp");
		Hs602PlayActivity p = hs602Play();
		View record = p.findViewById(R.id.ib_record_ratoc);
		record.performClick();
		await("HDCP refusal", () -> dialogMessage().equals(p.getString(R.string.Cannot_do_record_with_HDCP_content_)));
		// The first screen and its connection are closed before a second screen opens on the same
		// box.
		mPlay.pause().stop().destroy();
		GlobalData.GlobalHs602Controller.closeConnection();

		// Clearing the box's hdcp flag lets the new screen's stream pass the HDCP check.
		mBox.hdcp = false;
		Hs602PlayActivity q = hs602Play();
		View panel = q.findViewById(R.id.ll_record_time_panel);
		record = q.findViewById(R.id.ib_record_ratoc);
		// Shared storage is refused while the default free space is still set.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
		record.performClick();
		await("mass storage refusal", () -> dialogMessage().equals(q.getString(R.string.MASS_STORAGE_can_not_recorded)));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String noSpace = q.getString(R.string.Device_ran_out_of_storage_space__Stop_recording_);
		// 199 is refused here and 201 is accepted below, so the limit lies in between.
		Phone.freeSpace(199);
		record.performClick();
		await("low space refusal", () -> dialogMessage().equals(noSpace));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// A second's wait shows that no file appears after a refusal.
		Phone.pump(1000);
		assertEquals(0, mDir.listFiles((d, n) -> n.endsWith(".mp4")).length);

		Phone.freeSpace(201);
		record.performClick();
		await("recording", () -> panel.getVisibility() == View.VISIBLE && GlobalData.IsRecording);
		long start = System.currentTimeMillis();
		// Records for about 1.5 s, then drops the space below the limit so that the running
		// recording stops itself.
		Phone.pump(1500);
		Phone.freeSpace(199);
		await("stopped for space", () -> dialogMessage().equals(noSpace) && panel.getVisibility() != View.VISIBLE
				&& !GlobalData.IsRecording);
		// The file left by a space stop must still be a valid MP4 about as long as the time since
		// the start.
		assertMp4(mDir.listFiles((d, n) -> n.endsWith(".mp4"))[0], System.currentTimeMillis() - start);
	}

	@Test
	public void pmpRecordsAnMp4WithBothTracks() throws Exception {
		// No channels are needed for Webcam.
		mServer = new PmpServer("Study PC", 0, PmpServer.ALL_FEATURES, 0, 0);
		mServer.start();
		PmpServerInfo info = new PmpServerInfo();
		info.ip = "127.0.0.1";
		info.port = mServer.getPort();
		GlobalData.sSelectedPmp = info;
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PmpPlayActivity.class).putExtra("selected_feature", "Webcam");
		ActivityController<PmpPlayActivity> c = Robolectric.buildActivity(PmpPlayActivity.class, i).setup();
		mPlay = c;
		PmpPlayActivity p = c.get();
		// Video and audio must both show before recording, so that both tracks reach the file.
		await("streaming", () -> text(p, R.id.tv_v_codec).equals("h264") && text(p, R.id.tv_sam_rate).equals("44100 Hz"));
		// The first recording leaves one file in the directory.
		record(p, R.id.ib_record_shareview);

		// Leaving the screen while recording finishes the file.
		View panel = p.findViewById(R.id.ll_record_time_panel);
		p.findViewById(R.id.ib_record_shareview).performClick();
		await("recording again", () -> panel.getVisibility() == View.VISIBLE);
		long start = System.currentTimeMillis();
		Phone.pump(2000);
		// Destroying the screen mid-recording must finish the file. mPlay is cleared so that
		// tearDown does not destroy the screen a second time.
		c.pause().stop().destroy();
		mPlay = null;
		long length = System.currentTimeMillis() - start;
		// Gives the recorder a second to finish writing after the destroy.
		Phone.pump(1000);
		File[] files = mDir.listFiles((d, n) -> n.endsWith(".mp4"));
		assertEquals(2, files.length);
		// File sorts by path, so the check relies on the second recording's name sorting after the
		// first one's.
		Arrays.sort(files);
		assertMp4(files[1], length);
	}
}
