/*
 * Makes one second of media with the ffmpeg command line: a 160x120 red picture at 25 fps and a
 * 440 Hz tone at 48000 Hz. It runs the TS, video and audio parsers over that media through one
 * recording callback, Rec, which hands out the bytes piece by piece and counts demuxed packets,
 * decoded pictures and PCM bytes. Each start call runs until the data ends or stop is called, and
 * only then are the counts checked. The decode flags passed to start decide whether the parser
 * also decodes or only demuxes. HardwareDecoderTest reuses make, Rec and the format strings.
 */
package com.pelmevex.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Feeds the three parsers media that Debian's ffmpeg makes from a red picture and a tone. */
@RunWith(RobolectricTestRunner.class)
public class FfmpegParserTest {
	/**
	 * Ends in a space so that it can be joined directly to the next option string, as VIDEO_IN +
	 * AUDIO is.
	 */
	static final String VIDEO_IN = "-f lavfi -i color=c=red:s=160x120:r=25 ";
	static final String AUDIO_IN = "-f lavfi -i sine=f=440:sample_rate=48000 ";
	public static final String VIDEO = VIDEO_IN + "-c:v libx264 -pix_fmt yuv420p";
	public static final String AUDIO = AUDIO_IN + "-c:a aac -ac 2";

	/** Runs ffmpeg for one second of output in the given format and returns its bytes. */
	public static byte[] make(String inputs, String format) throws Exception {
		// The output is kept quiet except for errors, so nothing but media reaches stdout.
		List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-hide_banner", "-loglevel", "error"));
		// The arguments are split on single spaces, so an inputs string ending in a space would
		// add an empty argument before -t. The final "-" sends the output to stdout.
		cmd.addAll(Arrays.asList((inputs + " -t 1 -f " + format + " -").split(" ")));
		// Errors from ffmpeg appear in the test log. Stdout is read to its end before waitFor so
		// that a full pipe cannot block ffmpeg.
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p.getInputStream().transferTo(out);
		// A non-zero exit code from ffmpeg fails the test before the parsers see partial output.
		assertEquals(0, p.waitFor());
		return out.toByteArray();
	}

	/** Hands out the bytes in 1316-byte pieces from one larger array, then -1 (or loops). */
	public static class Rec implements FfmpegTsParser.Callback, FfmpegVideoParser.Callback,
			FfmpegAudioParser.Callback {
		final byte[] mSrc;
		/**
		 * The same array is returned on every request. Only the first mLen bytes are valid.
		 */
		final byte[] mBuf = new byte[4096];
		int mPos, mLen;
		/**
		 * These fields are volatile because stopEndsOnlyItsOwnRunningStart reads them from the
		 * test thread while a parser thread writes them.
		 */
		volatile boolean mLoop;
		volatile int mVideo, mAudio, mPictures, mPcmBytes;
		String mInfo;
		Bitmap mBmp;
		/**
		 * Holds copies of up to 500 video and audio packets in arrival order, for the hardware
		 * decoder tests.
		 */
		public final List<byte[]> mPackets = new ArrayList<>();
		/**
		 * maybeThrow is only called with "request" or "video", so the empty default never throws.
		 */
		String mThrowIn = "";
		final ByteArrayOutputStream mPcm = new ByteArrayOutputStream();

		public Rec(byte[] src) {
			mSrc = src;
		}

		void maybeThrow(String where) {
			if (mThrowIn.equals(where))
				throw new IllegalStateException("thrown in " + where);
		}

		public byte[] onRequestData() {
			maybeThrow("request");
			// When looping, the source restarts at its beginning, so the data never ends.
			if (mPos >= mSrc.length && mLoop)
				mPos = 0;
			// For a 2700-byte source this gives 1316, 1316 and then 68. The next call sees 0 and
			// reports -1.
			mLen = Math.min(1316, mSrc.length - mPos);
			if (mLen <= 0) {
				// A length of -1 from onRequestDataLen marks the end of the data for the parser.
				mLen = -1;
				return mBuf;
			}
			System.arraycopy(mSrc, mPos, mBuf, 0, mLen);
			// Bytes past mLen are set to 0xff, so a parser that reads beyond the given length sees
			// 0xff rather than old data.
			Arrays.fill(mBuf, mLen, mBuf.length, (byte) 0xff);
			mPos += mLen;
			return mBuf;
		}

		public int onRequestDataLen() {
			return mLen;
		}

		public void onVideoDemuxed(byte[] data, int len) {
			mVideo++;
			// The packet is copied to len bytes because the parser's array may be longer than the
			// packet.
			if (mPackets.size() < 500)
				mPackets.add(Arrays.copyOf(data, len));
			// The throw comes after the count and the copy, so a thrown exception does not hide
			// the packet from the counts.
			maybeThrow("video");
		}

		public void onAudioDemuxed(byte[] data, int len) {
			mAudio++;
			if (mPackets.size() < 500)
				mPackets.add(Arrays.copyOf(data, len));
		}

		public void onVideoDecoded(Bitmap bmp, long pts) {
			// Decoded video is counted together with pictures, so mPictures covers both callbacks.
			onPictureDecoded(bmp, pts);
		}

		public void onPictureDecoded(Bitmap bmp, long pts) {
			mPictures++;
			mBmp = bmp;
		}

		public void onAudioDecoded(byte[] pcm, int len, long pts) {
			mPcmBytes += len;
			// Only the first 100000 bytes are kept for the waveform checks, while mPcmBytes counts
			// every byte.
			if (mPcm.size() < 100000)
				mPcm.write(pcm, 0, len);
		}

		public void onStreamFormatParsed(String fmt, String video, int w, int h, String pixFmt,
				String audio, int channels, int rate) {
			// The values are joined with commas in argument order, for example
			// "mpegts,h264,160,120,yuv420p,aac,2,48000".
			mInfo = fmt + "," + video + "," + w + "," + h + "," + pixFmt + "," + audio + "," + channels + "," + rate;
		}

		public void onVideoFormatParsed(String codec, int w, int h, String pixFmt) {
			mInfo = codec + "," + w + "," + h + "," + pixFmt;
		}

		public void onAudioFormatParsed(String codec, int channels, int rate) {
			mInfo = codec + "," + channels + "," + rate;
		}
	}

	static void assertRedPicture(Rec r) {
		assertEquals(160, r.mBmp.getWidth());
		assertEquals(120, r.mBmp.getHeight());
		int c = r.mBmp.getPixel(80, 60);
		// The 4:2:0 conversion does not return exact 0xffff0000, so the centre pixel only needs to
		// be mostly red. On failure the message shows the pixel in hex.
		assertTrue(Integer.toHexString(c), Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60);
	}

	@Test
	public void tsParserDemuxesAndDecodesPerFlags() throws Exception {
		byte[] ts = make(VIDEO_IN + AUDIO + " -c:v libx264 -pix_fmt yuv420p", "mpegts");
		Rec both = new Rec(ts);
		new FfmpegTsParser(both).start(1, 1);
		assertEquals("mpegts,h264,160,120,yuv420p,aac,2,48000", both.mInfo);
		// One second at 25 fps gives 25 video packets.
		assertEquals(25, both.mVideo);
		// AAC frames hold 1024 samples, so 48000 Hz gives about 46.9 frames a second.
		assertTrue(both.mAudio > 40);
		assertEquals(25, both.mPictures);
		assertRedPicture(both);
		// 48000 samples × 2 channels × 2 bytes = 192000 bytes a second. The lower bound leaves
		// room for frames the encoder drops or delays.
		assertTrue(both.mPcmBytes > 150000);

		// start(1, 0): sound decoded, pictures left to the hardware decoder
		Rec soundOnly = new Rec(ts);
		new FfmpegTsParser(soundOnly).start(1, 0);
		assertEquals(25, soundOnly.mVideo);
		assertEquals(0, soundOnly.mPictures);
		assertTrue(soundOnly.mPcmBytes > 150000);
	}

	@Test
	public void videoParserDemuxesAndDecodesPerFlag() throws Exception {
		byte[] h264 = make(VIDEO, "h264");
		Rec dec = new Rec(h264);
		new FfmpegVideoParser(dec).start(1);
		assertEquals("h264,160,120,yuv420p", dec.mInfo);
		// With start(0) the 25 packets are still demuxed, but no picture is decoded.
		assertEquals(25, dec.mVideo);
		assertEquals(25, dec.mPictures);
		assertRedPicture(dec);

		Rec demux = new Rec(h264);
		new FfmpegVideoParser(demux).start(0);
		assertEquals(25, demux.mVideo);
		assertEquals(0, demux.mPictures);
	}

	@Test
	public void audioParserDemuxesAdtsAndDecodesPerFlag() throws Exception {
		byte[] adts = make(AUDIO, "adts");
		Rec dec = new Rec(adts);
		new FfmpegAudioParser(dec).start(1);
		assertEquals("aac,2,48000", dec.mInfo);
		assertTrue(dec.mAudio > 40);
		byte[] first = dec.mPackets.get(0);
		// The top 12 bits of the first packet are the ADTS sync word 0xFFF, so audio packets keep
		// their 7-byte header.
		assertEquals(0xfff, ((first[0] & 0xff) << 4) | ((first[1] & 0xf0) >> 4));
		assertTrue(dec.mPcmBytes > 150000);
		// 16-bit little-endian stereo: the mono tone (amplitude 1/8, -3 dB on each of the two channels
		// ffmpeg made) is the same on both sides.
		ShortBuffer pcm = ByteBuffer.wrap(dec.mPcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
		// 1/8 of 32767 is about 4096, and -3 dB (×0.707) gives about 2896, inside the 2600 to 3300
		// window.
		int peak = 0;
		for (int i = 0; i + 1 < pcm.limit(); i += 2) {
			// Samples alternate left and right, so each pair must match to within 8.
			assertTrue(Math.abs(pcm.get(i) - pcm.get(i + 1)) < 8);
			peak = Math.max(peak, Math.abs(pcm.get(i)));
		}
		assertTrue("peak " + peak, peak > 2600 && peak < 3300);

		Rec demux = new Rec(adts);
		new FfmpegAudioParser(demux).start(0);
		// Demux-only mode must yield the same number of packets as decoding mode.
		assertEquals(dec.mAudio, demux.mAudio);
		assertEquals(0, demux.mPcmBytes);
	}

	@Test
	public void callbackExceptionIsClearedAndAFailedRequestEndsStart() throws Exception {
		byte[] h264 = make(VIDEO, "h264");
		Rec r = new Rec(h264);
		// An exception from the callback after every video packet neither stops the parser nor
		// costs any frame or picture.
		r.mThrowIn = "video";
		new FfmpegVideoParser(r).start(1);
		assertEquals(25, r.mVideo);
		assertEquals(25, r.mPictures);

		Rec failing = new Rec(h264);
		failing.mThrowIn = "request";
		// With looping the data never ends, so start can only return because the exception from
		// onRequestData ends it. No packet is ever produced.
		failing.mLoop = true;
		new FfmpegVideoParser(failing).start(1);
		assertEquals(0, failing.mVideo);
	}

	@Test
	public void stopEndsOnlyItsOwnRunningStart() throws Exception {
		// Both sources loop, so each start would run until its own stop.
		Rec video = new Rec(make(VIDEO, "h264"));
		Rec audio = new Rec(make(AUDIO, "adts"));
		video.mLoop = audio.mLoop = true;
		FfmpegVideoParser videoParser = new FfmpegVideoParser(video);
		FfmpegAudioParser audioParser = new FfmpegAudioParser(audio);
		Thread v = new Thread(() -> videoParser.start(1));
		Thread a = new Thread(() -> audioParser.start(1));
		v.start();
		a.start();
		// 30 pictures and 200000 PCM bytes are both more than one pass of the one-second source,
		// so both loops have wrapped.
		while (video.mPictures < 30 || audio.mPcmBytes < 200000)
			Thread.sleep(10);
		videoParser.stop();
		v.join(5000);
		assertFalse(v.isAlive());
		// After the video parser has stopped, the audio parser must keep producing PCM for the
		// next 200 ms.
		int pcm = audio.mPcmBytes;
		Thread.sleep(200);
		assertTrue(a.isAlive());
		assertTrue(audio.mPcmBytes > pcm);
		audioParser.stop();
		a.join(5000);
		assertFalse(a.isAlive());
	}
}
