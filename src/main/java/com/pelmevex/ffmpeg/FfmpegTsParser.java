/*
 * Connects a native ffmpeg parser that handles both video and audio to a Java Callback.
 * nativeGotMediaInfo stores the picture size. nativeRequestBitmapContainer then allocates RGB_565
 * bitmaps of that size for decoded frames, which return through nativePictureDecoded. The other
 * native-prefixed methods forward data requests and demuxed or decoded packets to the callback.
 */
package com.pelmevex.ffmpeg;

import android.graphics.Bitmap;
import android.util.Log;

public class FfmpegTsParser {
	private static final String LOG_TAG = FfmpegTsParser.class.getSimpleName();
	private Callback mCallback;
	/**
	 * These stay zero until nativeGotMediaInfo parses them, and Bitmap.createBitmap rejects a zero
	 * size, so media info must come before any bitmap request.
	 */
	private int mVideoWidth;
	private int mVideoHeight;

	public interface Callback {
		byte[] onRequestData();

		int onRequestDataLen();

		void onVideoDemuxed(byte[] data, int dataLen);

		void onVideoDecoded(Bitmap bmp, long pts);

		void onAudioDecoded(byte[] pcmData, int pcmDataLen, long pts);

		void onStreamFormatParsed(String formatName, String videoName,
				int videoWidth, int videoHeight, String pixelFormat,
				String audioName, int audioChannels, int audioSampleRate);

		void onAudioDemuxed(byte[] data, int dataLen);
	}
	
	static {
		System.loadLibrary("ffmpeg");
	}
	
	public FfmpegTsParser(Callback callback) {
		mCallback = callback;
	}
	
	public native void start(int videoStream, int audioStream);
	public native void stop();

	private Bitmap nativeRequestBitmapContainer() {
		return Bitmap.createBitmap(mVideoWidth, mVideoHeight, Bitmap.Config.RGB_565);
	}

	private void nativePictureDecoded(Bitmap bmp, long pts) {
		mCallback.onVideoDecoded(bmp, pts);
	}

	private void nativeAudioDecoded(byte[] pcmData, int pcmDataLen, long pts) {
		mCallback.onAudioDecoded(pcmData, pcmDataLen, pts);
	}

	private void nativeGotMediaInfo(String format) {
		// Parse the media information to data we need
		Log.d(LOG_TAG, "info = \"" + format + "\"");
		// Eight fields in order: format, width, height, video codec, pixel format, audio codec,
		// channels, sample rate. Only the four numbers are trimmed, so names keep any spaces that
		// follow the commas.
		String[] tokens = format.split(",");
		
		int idx = 0;
		String formatName = tokens[idx++];

		mVideoWidth = Integer.parseInt(tokens[idx++].trim());
		mVideoHeight = Integer.parseInt(tokens[idx++].trim());
		
		String videoName = tokens[idx++];
		String pixelFormat = tokens[idx++];
		
		String audioName = tokens[idx++];
		int audioChannels = Integer.parseInt(tokens[idx++].trim());
		int audioSampleRate = Integer.parseInt(tokens[idx++].trim());
		
		// Call the listener
		mCallback.onStreamFormatParsed(formatName, videoName, mVideoWidth,
				mVideoHeight, pixelFormat, audioName, audioChannels, audioSampleRate);
	}

	private void nativeGotAudioData(byte[] encodedData, int encodedDataLen) {
		mCallback.onAudioDemuxed(encodedData, encodedDataLen);
	}
	
	private void nativeGotVideoData(byte[] encodedData, int encodedDataLen) {
		mCallback.onVideoDemuxed(encodedData, encodedDataLen);
	}

	private byte[] nativeRequestData() {
		return mCallback.onRequestData();
	}

	private int nativeRequestDataLen() {
		return mCallback.onRequestDataLen();
	}
}
