package com.pelmevex.mp4recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Mp4RecorderTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
		return b;
	}

	@Test
	public void parseSpsAndPpsRules() {
		byte[] out = new byte[128];
		// Found behind a 4-byte start code; copying ends at the next 3- or 4-byte start code.
		byte[] au = bytes(0, 0, 0, 1, 9, 0xf0, 0, 0, 0, 1, 0x67, 0x42, 0xc0, 0x1e, 0, 0, 1, 0x68, 0xce, 0x3c, 0x80,
				0, 0, 0, 1, 0x65, 0x88);
		assertEquals(4, Mp4Recorder.parseSps(au, out));
		assertArrayEquals(bytes(0x67, 0x42, 0xc0, 0x1e), Arrays.copyOf(out, 4));
		// A PPS behind a 3-byte start code is not found; behind a 4-byte one it is.
		assertEquals(-1, Mp4Recorder.parsePps(au, out));
		byte[] au4 = bytes(0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68, 0xce, 0x3c, 0x80);
		assertEquals(2, Mp4Recorder.parseSps(au4, out));
		assertEquals(4, Mp4Recorder.parsePps(au4, out));
		assertArrayEquals(bytes(0x68, 0xce, 0x3c, 0x80), Arrays.copyOf(out, 4));
		// Too large for the buffer, or only beyond the first 128 bytes: -1.
		assertEquals(-1, Mp4Recorder.parseSps(au4, new byte[1]));
		byte[] late = new byte[200];
		System.arraycopy(au4, 0, late, 130, au4.length);
		assertEquals(-1, Mp4Recorder.parseSps(late, out));
	}

	private static String run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		return out.trim();
	}

	/** Cuts raw H.264 into access units at each access unit delimiter (00 00 00 01 09). */
	private static List<byte[]> accessUnits(byte[] s) {
		List<byte[]> list = new ArrayList<>();
		int start = 0;
		for (int i = 1; i + 4 < s.length; i++) {
			if (s[i] == 0 && s[i + 1] == 0 && s[i + 2] == 0 && s[i + 3] == 1 && (s[i + 4] & 0x1f) == 9) {
				list.add(Arrays.copyOfRange(s, start, i));
				start = i;
			}
		}
		list.add(Arrays.copyOfRange(s, start, s.length));
		return list;
	}

	/** Cuts an ADTS stream into frames, each with its header, as a demuxer hands them over. */
	private static List<byte[]> adtsFrames(byte[] s) {
		List<byte[]> list = new ArrayList<>();
		for (int i = 0; i + 7 <= s.length; ) {
			int len = ((s[i + 3] & 3) << 11) | ((s[i + 4] & 0xff) << 3) | ((s[i + 5] & 0xff) >> 5);
			list.add(Arrays.copyOfRange(s, i, i + len));
			i += len;
		}
		return list;
	}

	private static void pace(long startMillis, long atMillis) throws InterruptedException {
		long wait = startMillis + atMillis - System.currentTimeMillis();
		if (wait > 0) Thread.sleep(wait);
	}

	private static List<byte[]> sVideo, sAudio;

	/** 2 s of testsrc as raw H.264 (one AUD per frame, as in the HS602 stream) and of a tone as ADTS AAC. */
	private void makeMedia() throws Exception {
		if (sVideo != null) return;
		File h264 = mTmp.newFile("v.h264"), aac = mTmp.newFile("a.aac");
		run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=2",
				"-pix_fmt", "yuv420p", "-c:v", "libx264", "-bf", "0", "-g", "25", "-x264-params", "aud=1",
				"-f", "h264", h264.getPath());
		run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100:duration=2",
				"-ac", "2", "-c:a", "aac", "-f", "adts", aac.getPath());
		sVideo = accessUnits(Files.readAllBytes(h264.toPath()));
		sAudio = adtsFrames(Files.readAllBytes(aac.toPath()));
	}

	private static Mp4Recorder startRecorder(String path, int sampleRate) {
		byte[] sps = new byte[128], pps = new byte[128];
		int spsLen = Mp4Recorder.parseSps(sVideo.get(0), sps), ppsLen = Mp4Recorder.parsePps(sVideo.get(0), pps);
		Mp4Recorder recorder = new Mp4Recorder(path, sampleRate, 320, 240, sps, spsLen, pps, ppsLen);
		recorder.start();
		return recorder;
	}

	/**
	 * Records ffmpeg-made H.264 and ADTS AAC through the recorder's own calls, each stream on its
	 * own thread in real time with wall-clock stamps as the play screens do.
	 */
	@Test
	public void recordsH264AndAacToMp4() throws Exception {
		makeMedia();
		List<byte[]> video = sVideo, audio = sAudio;
		File mp4 = new File(mTmp.getRoot(), "r.mp4");
		Mp4Recorder recorder = startRecorder(mp4.getPath(), 44100);
		long t0 = System.currentTimeMillis();
		Thread audioThread = new Thread(() -> {
			try {
				for (int i = 0; i < audio.size(); i++) {
					pace(t0, i * 1024000L / 44100);
					recorder.writeAudioData(audio.get(i), audio.get(i).length, (int) System.currentTimeMillis());
				}
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		audioThread.start();
		for (int i = 0; i < video.size(); i++) {
			pace(t0, i * 40L);
			recorder.writeVideoData(video.get(i), video.get(i).length, (int) System.currentTimeMillis());
		}
		audioThread.join();
		double fed = (System.currentTimeMillis() - t0) / 1000.0;
		recorder.stop();

		// Every frame decodes (no decoder errors), so the NAL units were rewritten with correct lengths.
		assertEquals("h264,50\naac," + audio.size(), run("ffprobe", "-v", "error", "-count_frames",
				"-show_entries", "stream=codec_name,nb_read_frames", "-of", "csv=p=0", mp4.getPath()));
		double duration = Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
				"-of", "csv=p=0", mp4.getPath()));
		assertEquals(fed, duration, 0.15);
	}

	/**
	 * Sample rate 0 (PMP audio format not parsed yet): video only, audio frames are still taken so
	 * their writer is not held, and a second stop returns at once.
	 */
	@Test
	public void recordsVideoOnlyWithoutSampleRate() throws Exception {
		makeMedia();
		File mp4 = new File(mTmp.getRoot(), "v.mp4");
		Mp4Recorder recorder = startRecorder(mp4.getPath(), 0);
		for (int i = 0; i < 10; i++) {
			recorder.writeVideoData(sVideo.get(i), sVideo.get(i).length, (int) System.currentTimeMillis());
			recorder.writeAudioData(sAudio.get(i), sAudio.get(i).length, (int) System.currentTimeMillis());
			Thread.sleep(10);
		}
		recorder.stop();
		recorder.stop();
		assertEquals("h264,10", run("ffprobe", "-v", "error", "-count_frames",
				"-show_entries", "stream=codec_name,nb_read_frames", "-of", "csv=p=0", mp4.getPath()));
	}
}
