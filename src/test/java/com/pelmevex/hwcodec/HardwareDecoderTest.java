/*
 * Registers a Robolectric shadow decoder that copies each input buffer to its output. The ffmpeg
 * parsers demux frames without decoding them, and the tests push those frames through
 * HardwareDecoder. The shadow's callbacks count process calls and keep the configured MediaFormat
 * in fields that the tests then check. Each stop runs on a helper thread and must return within 5
 * s.
 */
package com.pelmevex.hwcodec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.pelmevex.ffmpeg.FfmpegAudioParser;
import com.pelmevex.ffmpeg.FfmpegParserTest;
import com.pelmevex.ffmpeg.FfmpegVideoParser;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;

/** Feeds frames demuxed by the parsers through Robolectric's pass-through codec. */
@RunWith(RobolectricTestRunner.class)
public class HardwareDecoderTest {
	/**
	 * Set by the shadow codec when the decoder is configured, so the audio test can read csd-0
	 * from it.
	 */
	private MediaFormat mConfigured;
	/**
	 * Counts input buffers the shadow codec has processed, one per frame put.
	 */
	private int mProcessed;

	/** Sized like the decoder's KEY_MAX_INPUT_SIZE; copies each input to the output. */
	private void addPassThroughDecoder(String mime) {
		ShadowMediaCodec.addDecoder(mime, new CodecConfig(800000, 800000, new CodecConfig.Codec() {
			public void process(ByteBuffer in, ByteBuffer out) {
				mProcessed++;
				// The remaining input bytes are copied unchanged, so decoded output equals what
				// the decoder fed in.
				out.put(in);
			}

			public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
				mConfigured = format;
			}
		}));
	}

	/**
	 * The stop call runs on its own thread, so a stop that hangs fails the test instead of
	 * blocking it.
	 */
	private static void stopWithin(Runnable stop) throws InterruptedException {
		Thread t = new Thread(stop);
		t.start();
		t.join(5000);
		assertFalse("stop did not return", t.isAlive());
	}

	@Test
	public void videoDecoderTakesDemuxedFramesAndStops() throws Exception {
		addPassThroughDecoder("video/avc");
		FfmpegParserTest.Rec frames = new FfmpegParserTest.Rec(FfmpegParserTest.make(FfmpegParserTest.VIDEO, "h264"));
		// Demux only: the 25 frames end up in mPackets without being decoded.
		new FfmpegVideoParser(frames).start(0);
		HardwareDecoder decoder = new HardwareDecoder();
		assertTrue(decoder.createVideoDecoder("video/avc", 160, 120, null));
		decoder.runVideoOutputThread();
		for (byte[] frame : frames.mPackets) {
			long end = System.currentTimeMillis() + 2000;
			// putVideoData returns false while no input buffer is free, so each frame is retried
			// for up to 2 s.
			while (!decoder.putVideoData(frame, frame.length))
				assertTrue(System.currentTimeMillis() < end);
		}
		assertEquals(25, mProcessed);
		stopWithin(decoder::stopVideoRenderThread);
	}

	@Test
	public void audioDecoderGetsAacLcConfigAndFramesWithoutAdtsHeader() throws Exception {
		addPassThroughDecoder("audio/mp4a-latm");
		FfmpegParserTest.Rec frames = new FfmpegParserTest.Rec(FfmpegParserTest.make(FfmpegParserTest.AUDIO, "adts"));
		new FfmpegAudioParser(frames).start(0);
		ByteArrayOutputStream decoded = new ByteArrayOutputStream();
		HardwareDecoder decoder = new HardwareDecoder();
		decoder.createAudioDecoder("audio/mp4a-latm", 48000, 2, (data, len) -> decoded.write(data, 0, len));
		// AAC LC, 48000 Hz (index 3), 2 channels, 1024-sample frames
		ByteBuffer csd0 = mConfigured.getByteBuffer("csd-0");
		// AudioSpecificConfig bits: object type 2 (00010), frequency index 3 (0011), channels 2
		// (0010), then three zero bits. This gives 0001 0001 1001 0000, which is 0x11 0x90.
		assertArrayEquals(new byte[] { 0x11, (byte) 0x90 }, Arrays.copyOf(csd0.array(), csd0.limit()));
		decoder.runAudioOutputThread();
		ByteArrayOutputStream payloads = new ByteArrayOutputStream();
		for (byte[] frame : frames.mPackets.subList(0, 10)) {
			long end = System.currentTimeMillis() + 2000;
			while (!decoder.putAudioData(frame, frame.length))
				assertTrue(System.currentTimeMillis() < end);
			// Each ADTS header here is 7 bytes. Since the codec copies input unchanged, the
			// decoded bytes must equal the payloads with the header removed.
			payloads.write(frame, 7, frame.length - 7);
		}
		long end = System.currentTimeMillis() + 2000;
		// Output arrives on the decoder's output thread, so the test waits up to 2 s for all of
		// it.
		while (decoded.size() < payloads.size() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		stopWithin(decoder::stopAudioDecodeThread);
		assertArrayEquals(payloads.toByteArray(), decoded.toByteArray());
	}

	@Test
	public void stopRightAfterStartingTheOutputThreadsReturns() throws Exception {
		addPassThroughDecoder("video/avc");
		addPassThroughDecoder("audio/mp4a-latm");
		HardwareDecoder decoder = new HardwareDecoder();
		assertTrue(decoder.createVideoDecoder("video/avc", 160, 120, null));
		decoder.createAudioDecoder("audio/mp4a-latm", 48000, 2, (data, len) -> { });
		// Stopping straight after the output thread starts must still return, for video and audio
		// alike.
		stopWithin(() -> {
			decoder.runVideoOutputThread();
			decoder.stopVideoRenderThread();
		});
		stopWithin(() -> {
			decoder.runAudioOutputThread();
			decoder.stopAudioDecodeThread();
		});
	}
}
