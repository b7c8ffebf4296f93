/*
 * Bridges a native ffmpeg audio decoder to a Java Callback. The static block loads the library,
 * and start and stop are native. The private native-prefixed methods forward data requests,
 * demuxed packets, decoded PCM and media info to the callback.
 */
package com.pelmevex.ffmpeg;

import android.util.Log;

public class FfmpegAudioParser {
	private static final String LOG_TAG = FfmpegAudioParser.class.getSimpleName();
	private Callback mCallback;

	public interface Callback {
		byte[] onRequestData();

		void onAudioFormatParsed(String codecName, int channels, int sampleRate);

		void onAudioDemuxed(byte[] data, int dataLen);

		void onAudioDecoded(byte[] pcmData, int pcmDataLen, long pts);

		int onRequestDataLen();
	}

	static {
		System.loadLibrary("ffmpeg");
	}
	
	public FfmpegAudioParser(Callback callback) {
		mCallback = callback;
	}
	
	public native void start(int audioStream);
	public native void stop();

	private void nativeAudioDecoded(byte[] pcmData, int pcmDataLen, long pts) {
		mCallback.onAudioDecoded(pcmData, pcmDataLen, pts);
	}

	private int nativeRequestDataLen() {
		return mCallback.onRequestDataLen();
	}

	private void nativeGotAudioData(byte[] encodedData, int encodedDataLen) {
		mCallback.onAudioDemuxed(encodedData, encodedDataLen);
	}

	private void nativeGotMediaInfo(String format) {
		// Parse the audio information to data we need
		Log.d(LOG_TAG, "fmt = \"" + format + "\"");
		// Expects "codec,channels,sampleRate": "aac, 2, 44100" gives codec "aac", 2 channels and
		// 44100. Only the numbers are trimmed. Fewer than three fields throws
		// ArrayIndexOutOfBoundsException, and a non-numeric field throws NumberFormatException.
		String[] tokens = format.split(",");
		
		int idx = 0;
		String audioCodecName = tokens[idx++];
		int audioChannels = Integer.parseInt(tokens[idx++].trim());
		int audioSampleRate = Integer.parseInt(tokens[idx++].trim());
		
		// Call the listener
		mCallback.onAudioFormatParsed(audioCodecName, audioChannels, audioSampleRate);
	}

	private byte[] nativeRequestData() {
		return mCallback.onRequestData();
	}
}
