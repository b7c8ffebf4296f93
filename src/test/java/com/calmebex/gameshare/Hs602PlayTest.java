package com.calmebex.gameshare;

import static com.calmebex.gameshare.Hs602MainTest.dialog;
import static com.calmebex.gameshare.Hs602MainTest.dialogText;
import static com.calmebex.gameshare.Hs602MainTest.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import com.calmebex.hs602controller.Hs602Controller;

import hs602.Hs602Box;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

/** P1, P3, P4: the HS602 play screen on the stand-in's live TS. */
@RunWith(RobolectricTestRunner.class)
public class Hs602PlayTest {

	private Hs602Box mBox;
	private ActivityController<Hs602PlayActivity> mScreen;
	private final AtomicInteger mPcmBytes = new AtomicInteger();
	/**
	 * Adds the length of every buffer written to any AudioTrack, so the sound check can compare
	 * the running total with a byte threshold.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener mPcm = (track, data, format) -> mPcmBytes.addAndGet(data.length);

	@Before
	public void setUp() throws Exception {
		mBox = Hs602Box.start("--size", "320x240", "--fps", "15", "--bitrate", "500");
		// Cleared so that no controller left by an earlier test carries over into this one.
		GlobalData.GlobalHs602Controller = null;
		GlobalData.sSelectedHs602Ip = "127.0.0.1";
		GlobalData.Client_Number = 1;
		ShadowAudioTrack.addAudioDataListener(mPcm);
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(mPcm);
		// A screen that is already finishing, as after the size-change dialog, is not paused
		// again.
		if (mScreen != null && !mScreen.get().isFinishing()) {
			mScreen.pause();
		}
		GlobalData.GlobalHs602Controller.closeConnection();
		mBox.stop();
	}

	private String text(int id) {
		return ((TextView) mScreen.get().findViewById(id)).getText().toString();
	}

	private void play() {
		mScreen = Robolectric.buildActivity(Hs602PlayActivity.class).setup();
		// The label reads "320 x 240" only once stream information from the box has reached the
		// screen, matching the --size given in setUp.
		assertTrue(pump(() -> text(R.id.tv_v_size).equals("320 x 240")));
		assertEquals("aac", text(R.id.tv_a_codec).trim());
	}

	@Test
	public void hardwareDecoderGetsFramesWithoutTheDelimiter() {
		final AtomicInteger frames = new AtomicInteger();
		final AtomicInteger bad = new AtomicInteger();
		// Whole frames fit in the 800000-byte buffers; each input is checked and then copied
		// unchanged to the output.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(800000, 800000,
				new ShadowMediaCodec.CodecConfig.Codec() {
					public void process(ByteBuffer in, ByteBuffer out) {
						frames.incrementAndGet();
						// Annex B start code, then a NAL unit that is no access unit delimiter (type 9)
						int i = in.get(2) == 1 ? 3 : 4;
						if (in.get(0) != 0 || in.get(1) != 0 || in.get(i - 1) != 1 || (in.get(i) & 0x1f) == 9) {
							bad.incrementAndGet();
						}
						out.put(in);
					}

					public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
					}
				}));
		GlobalData.sIsHardwareDecoding = true;
		play();
		// At least ten frames are required so that the check covers more than the first frame.
		assertTrue(pump(() -> frames.get() >= 10));
		assertEquals(0, bad.get());
	}

	@Test
	public void softwareDecodingShowsFpsAndPlaysSound() {
		GlobalData.sIsHardwareDecoding = false;
		play();
		assertTrue(pump(() -> text(R.id.tv_fps).endsWith("fps")));
		Phone.pump(2500); // the first figure counts the frames queued before parsing began
		// The label has the form "N fps", so the first space-separated token is the number.
		double fps = Double.parseDouble(text(R.id.tv_fps).split(" ")[0]);
		// The box sends 15 fps; the 10 to 20 window allows for timing jitter in the measured rate.
		assertTrue("fps " + fps, fps > 10 && fps < 20);
		// 48000 frames per second times 4 bytes per stereo frame is 192000 bytes per second, so
		// the threshold is 96000 bytes.
		assertTrue(pump(() -> mPcmBytes.get() > 48000 * 4 / 2)); // half a second of 16-bit stereo
	}

	@Test
	public void sizeChangedByTheControllerClosesTheScreen() {
		GlobalData.sIsHardwareDecoding = false;
		// A second client connects before the screen does, and Client_Number is raised to 2 to
		// match.
		Hs602Controller first = new Hs602Controller(RuntimeEnvironment.getApplication(), "127.0.0.1");
		assertTrue(first.connect());
		GlobalData.Client_Number = 2;
		play();
		// The output size is changed from the other client while the screen is playing, and that
		// client then disconnects.
		assertTrue(first.cmdSetSize(640, 480));
		first.closeConnection();
		assertTrue(pump(() -> !dialogText(mScreen.get()).isEmpty()));
		assertEquals(mScreen.get().getString(R.string.The_output_size_was_changed_so_we_need_close_it),
				dialogText(mScreen.get()));
		// The negative button is expected to close the activity, and the next check waits for it
		// to finish.
		dialog(mScreen.get()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(pump(() -> mScreen.get().isFinishing()));
	}

	@Test
	public void touchTogglesTheControls() {
		GlobalData.sIsHardwareDecoding = false;
		play();
		View panel = mScreen.get().findViewById(R.id.ll_ctrl_panel_bottom_ratoc);
		View video = mScreen.get().findViewById(R.id.sv_render_video);
		// The starting visibility is recorded so the test holds whether the panel starts out shown
		// or hidden.
		int shown = panel.getVisibility();
		long t = SystemClock.uptimeMillis();
		// A single ACTION_DOWN with no matching ACTION_UP is enough to flip the panel.
		video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(shown == View.VISIBLE ? View.GONE : View.VISIBLE, panel.getVisibility());
		video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(shown, panel.getVisibility());
	}
}
