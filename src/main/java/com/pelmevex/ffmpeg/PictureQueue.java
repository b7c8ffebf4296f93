/*
 * Buffers decoded frames in a fixed ring of int pixel arrays with their timestamps. put copies a
 * bitmap's pixels into the tail slot. pop writes the head slot into one shared RGB_565 bitmap and
 * returns it, so each pop overwrites the bitmap the previous pop returned. One slot stays empty to
 * tell full from empty, so queueSize slots hold queueSize - 1 frames.
 */
package com.pelmevex.ffmpeg;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class PictureQueue {
	private static final String LOG_TAG = PictureQueue.class.getSimpleName();
	
	private final int mQueueSize;
	private final int[][] mPicQueue;
	private final long[] mPtsQueue;
	private final int mWidth;
	private final int mHeight;
	private AtomicInteger mFirstIdx;
	private AtomicInteger mLastIdx;
	
	private Bitmap mBitmap;

	public PictureQueue(int width, int height, int queueSize) {
		this.mQueueSize = queueSize;
		this.mWidth = width;
		this.mHeight = height;

		mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
		
		// Allocates queueSize*width*height ints up front: 640x480 with 4 slots is 1,228,800 ints,
		// about 4.9 MB.
		mPicQueue = new int[mQueueSize][mWidth * mHeight];
		mPtsQueue = new long[mQueueSize];
		mFirstIdx = new AtomicInteger(0);
		mLastIdx = new AtomicInteger(0);
	}

	public int getHeight() {
		return mHeight;
	}
	
	public long getPts() {
		if(isEmpty()) {
			Log.w(LOG_TAG, "Queue is empty, no pts got :(");
			return -1;
		} else
			return mPtsQueue[mFirstIdx.get()];
	}

	public int getWidth() {
		return mWidth;
	}

	public boolean isEmpty() {
		return mFirstIdx.get() == mLastIdx.get();
	}
	
	public boolean isFull() {
		return (mLastIdx.get() + 1) % mQueueSize == mFirstIdx.get();
	}
	
	public Bitmap pop() {
		if(isEmpty()) {
			Log.w(LOG_TAG, "Queue is empty, nothing popped :(");
			return null;
		}

		mBitmap.setPixels(mPicQueue[mFirstIdx.get()], 0, mWidth, 0, 0, mWidth, mHeight);
		mFirstIdx.set((mFirstIdx.get() + 1) % mQueueSize);
		return mBitmap;
	}

	public boolean put(Bitmap picture, long pts) {
		if (isFull()) {
			Log.w(LOG_TAG, "Queue is full, picture not put :(");
			return false;
		}
		
		mPtsQueue[mLastIdx.get()] = pts;
		
		// The picture must be at least width x height, or getPixels throws.
		picture.getPixels(mPicQueue[mLastIdx.get()], 0, mWidth, 0, 0, mWidth, mHeight);
		mLastIdx.set((mLastIdx.get() + 1) % mQueueSize);
		return true;
	}
}
