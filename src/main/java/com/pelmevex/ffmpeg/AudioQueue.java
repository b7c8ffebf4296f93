/*
 * Holds audio chunks with their timestamps in a fixed ring of preallocated 9216-byte slots. put
 * copies bytes into the tail slot and advances the tail. getPts reads the head timestamp and pop
 * hands out the head slot and advances the head, so getPts must be called before pop.
 */
package com.pelmevex.ffmpeg;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class AudioQueue {
	private static final String LOG_TAG = AudioQueue.class.getSimpleName();
	
	private final int mQueueSize;
	private final byte[][] mDataQueue;
	private final long[] mPtsQueue;
	private AtomicInteger mFirstIdx;
	private AtomicInteger mLastIdx;
	
	/**
	 * Length from the most recent put, which getDataLen reports for every slot.
	 */
	private int mDataLen;

	public AudioQueue(int queueSize) {
		mQueueSize = queueSize;
		mDataQueue = new byte[mQueueSize][9216];
		mPtsQueue = new long[mQueueSize];
		mFirstIdx = new AtomicInteger(0);
		mLastIdx = new AtomicInteger(0);
	}
	
	public int getDataLen() {
		return mDataLen;
	}
	
	public long getPts() {
		if(isEmpty()) {
			Log.w(LOG_TAG, "Queue is empty, no pts got :(");
			return -1;
		} else
			return mPtsQueue[mFirstIdx.get()];
	}

	public boolean isEmpty() {
		return mFirstIdx.get() == mLastIdx.get();
	}
	
	public boolean isFull() {
		// One slot always stays empty so that full and empty differ: with size 4, head 0 and tail
		// 3 hold three chunks, and (3+1)%4 == 0 reports full.
		return (mLastIdx.get() + 1) % mQueueSize == mFirstIdx.get();
	}

	public byte[] pop() {
		if(isEmpty()) {
			Log.w(LOG_TAG, "Queue is empty, nothing popped :(");
			return null;
		}

		// Returns the slot array itself, which a later put into this slot overwrites.
		byte[] data = mDataQueue[mFirstIdx.get()];
		mFirstIdx.set((mFirstIdx.get() + 1) % mQueueSize);
		return data;
	}

	public boolean put(byte[] data, int dataLen, long pts) {
		if (isFull()) {
			Log.w(LOG_TAG, "Queue is full, picture not put :(");
			return false;
		}
		
		if(mDataLen != 0 && mDataLen != dataLen)
			Log.e(LOG_TAG, "Impossible: Original mDataLen " + mDataLen + " changed to " + dataLen + "!");
		mDataLen = dataLen;
		
		mPtsQueue[mLastIdx.get()] = pts;

		System.arraycopy(data, 0, mDataQueue[mLastIdx.get()], 0, dataLen);
		mLastIdx.set((mLastIdx.get() + 1) % mQueueSize);
		return true;
	}
}
