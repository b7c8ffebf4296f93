/*
 * Connects a native ffmpeg video decoder to a Java Callback. nativeGotMediaInfo stores the picture
 * size, and nativeRequestBitmapContainer uses it to allocate RGB_565 bitmaps for decoded frames,
 * which return through nativePictureDecoded. The media info must therefore arrive before any
 * bitmap is requested.
 */
package com.pelmevex.ffmpeg;

import android.graphics.Bitmap;
import android.util.Log;

public class FfmpegVideoParser {
	private static final String LOG_TAG = FfmpegVideoParser.class.getSimpleName();
	private Callback mCallback;
	/**
	 * These stay zero until the media info is parsed.
	 */
	private int mVideoWidth;
	private int mVideoHeight;

	public interface Callback {
		byte[] onRequestData();

		void onVideoFormatParsed(String codecName, int width, int height, String pixelFormat);

		void onVideoDemuxed(byte[] data, int dataLen);

		void onPictureDecoded(Bitmap bmp, long pts);

		int onRequestDataLen();
	}
	
	static {
		System.loadLibrary("ffmpeg");
	}
	
	public FfmpegVideoParser(Callback callback) {
		mCallback = callback;
	}
	
	public native void start(int videoStream);
	public native void stop();

	private Bitmap nativeRequestBitmapContainer() {
		return Bitmap.createBitmap(mVideoWidth, mVideoHeight, Bitmap.Config.RGB_565);
	}

	private void nativePictureDecoded(Bitmap bmp, long pts) {
		mCallback.onPictureDecoded(bmp, pts);
	}

	private void nativeGotMediaInfo(String format) {
		// Parse the video information to data we need
		Log.d(LOG_TAG, "fmt = \"" + format + "\"");
		// Width and height come first here: "640,480,h264,yuv420p" gives 640x480, codec "h264" and
		// pixel format "yuv420p".
		String[] tokens = format.split(",");
		
		int idx = 0;

		mVideoWidth = Integer.parseInt(tokens[idx++].trim());
		mVideoHeight = Integer.parseInt(tokens[idx++].trim());
		
		String videoCodecName = tokens[idx++];
		String pixelFormat = tokens[idx++];

		// Call the listener
		mCallback.onVideoFormatParsed(videoCodecName, mVideoWidth, mVideoHeight, pixelFormat);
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
