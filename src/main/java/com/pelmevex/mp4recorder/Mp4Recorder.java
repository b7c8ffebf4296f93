/*
 * Records an H.264 video stream and an AAC audio stream into an MP4 file through native methods,
 * using a frame-by-frame handshake on shared fields. start launches the native recorder on its own
 * thread. Each writeAudioData or writeVideoData call places one frame in a single shared slot,
 * raises a ready flag, and spins until a matching recorded flag is set or the recording is
 * stopped. stop asks the native side to finish, waits for its stopped callback, and then releases
 * any writer still waiting. The static parseSps and parsePps helpers pull the SPS and PPS NAL
 * units out of an Annex-B packet for the constructor.
 */
package com.pelmevex.mp4recorder;

import android.util.Log;

/**
 * Record H264 NALs to mp4 file.
 */

public class Mp4Recorder {


    static {
        // Runs once when the class is initialised, so the native methods are bound before any
        // instance can call them.
        System.loadLibrary("use_mp4v2");
    }

    private String mFilePath;
    private int mSampleRate;
    private int mWidth;
    private int mHeight;

    /**
     * The arrays are kept by reference and may be larger than the valid data; mSpsLen and mPpsLen
     * give the number of meaningful bytes, as returned by parseSps and parsePps.
     */
    private byte[] sSps;
    private byte[] sPps;
    private int mSpsLen;
    private int mPpsLen;

    /**
     * Each stream has one slot, so a frame must be consumed before the next write call replaces
     * it; the blocking writers enforce this.
     */
    private byte[] sAudioData;
    private byte[] sVideoData;
    private int sVideoDataSize;
    private int sAudioDataSize;
    private int sVideoTimestamp;
    private int sAudioTimestamp;

    /**
     * These are 0/1 flags rather than booleans; volatile makes a change made on another thread
     * visible to the spinning loops.
     */
    private volatile int sIsAudioDataReady, sIsVideoDataReady, sIsAudioDataRecorded, sIsVideoDataRecorded;
    private volatile int sStopRecord, sIsRecordStopped;

    private volatile boolean mIsNativeStopped;

    private static final String LOG_TAG = Mp4Recorder.class.getSimpleName();

    public Mp4Recorder(String filePath,
                       int sampleRate,
                       int width,
                       int height,
                       byte[] sps,
                       int spsLen,
                       byte[] pps,
                       int ppsLen
                       ) {
        mFilePath = filePath;
        mSampleRate = sampleRate;
        mWidth = width;
        mHeight = height;

        mSpsLen = spsLen;
        mPpsLen = ppsLen;

        sSps = sps;
        sPps = pps;

        Log.d(LOG_TAG, "MP4Recorder initialized: \n>\t"
                + "mFilePath = " + mFilePath + "\n>\t"
                + "mSampleRate = " + mSampleRate + "\n>\t"
                + "mWidth = " + mWidth + "\n>\t"
                + "mHeight = " + mHeight);
    }

    public void start(){
        Log.i(LOG_TAG, "MP4 Recoder started :) ");
        // Stop flags are cleared before start returns so that, after an earlier stop, a frame
        // written at once blocks again instead of returning unrecorded.
        sIsRecordStopped = 0;
        sStopRecord = 0;
        // Only the lengths of SPS and PPS are passed; their bytes are reachable through getSps and
        // getPps.
        new Thread(){
            @Override
            public void run() {
                Log.d(LOG_TAG, "mFilePath = " + mFilePath);
                startNative(mFilePath, mSampleRate, mWidth, mHeight, mSpsLen, mPpsLen);
            }
        }.start();
    }

    public void writeAudioData(byte[] aacFrame, int frameSize, int timeStamp){
        sAudioData = aacFrame;
        sAudioDataSize = frameSize;
        sAudioTimestamp = timeStamp;
        sIsAudioDataReady = 1;

        //Blocking mode for synchronization
        while (sStopRecord != 1){
            if (sIsAudioDataRecorded == 1){
                sIsAudioDataRecorded = 0;
                return;
            }
        }
        Log.w(LOG_TAG, "writeAudioData() interrupted!");
    }

    public void writeVideoData(byte[] nal, int frameSize, int timeStamp){
        sVideoData = nal;
        sVideoDataSize = frameSize;
        sVideoTimestamp = timeStamp;
        sIsVideoDataReady = 1;

        //Blocking mode for synchronization
        while (sStopRecord != 1){
            if(sIsVideoDataRecorded == 1){
                sIsVideoDataRecorded = 0;
                return;
            }
        }
        Log.w(LOG_TAG, "writeVideoData() interrupted!");
    }

    /**
     * The order matters: sStopRecord is raised only after the native side has confirmed it
     * stopped, so blocked writers are released only then.
     */
    public void stop(){
        mIsNativeStopped = false;
        stopNative();

        //get stopped signal from native
        while (!mIsNativeStopped){
        }
        Log.i(LOG_TAG, "MP4 Recoder stopped :) ");

        sStopRecord = 1;
    }

    private void onNativeStopped(){
        mIsNativeStopped = true;
    }

    private native void startNative(String path, int sampleRate, int width, int height, int spsLen, int ppsLen);

    private native void stopNative();

    private byte[] getAudioData(){
        return sAudioData;
    }

    private byte[] getVideoData(){
        return sVideoData;
    }

    private byte[] getSps(){
        return sSps;
    }

    private byte[] getPps(){
        return sPps;
    }

    /**
     * Returns the SPS length copied into sps, or -1 if none is found or it does not fit. For
     * example, with 00 00 00 01 67 42 1F 00 00 00 01 68, the search finds the header 67 at index 4
     * and copies 67 42 1F, returning 3.
     */
    public static int parseSps(byte[] packet, byte[] sps) {

        int sps_len = 0;

        int pos_start = -1;
        // Only the first 128 bytes, or the whole packet if shorter, are searched and copied.
        int total = 128;
        if (packet.length < 128) total = packet.length;
        for (int i = 0; i < total; i++) {
            // i + 4 < total keeps the NAL header byte inside the window. Only 4-byte start codes
            // are recognised here.
            if (i + 4 < total) {
                if (packet[i] == 0x0 && packet[i + 1] == 0x0
                        && packet[i + 2] == 0x0 && packet[i+3] == 0x1) {
                    // The low five bits of the NAL header give the unit type, and 7 is SPS.
                    if ((packet[i+4] & 0x1f) == 0x7) {
                        pos_start = i + 4;
                        break;
                    }
                }
            }
        }

        if (pos_start != -1) {
            for (int i = pos_start; i < total; i++) {
                // The copy ends at the next 4- or 3-byte start code, or at the window end. These
                // bounds use packet.length, so a start code that crosses the window edge still
                // ends the copy.
                if ((i + 3 < packet.length && packet[i] == 0x0 && packet[i + 1] == 0x0 && packet[i + 2] == 0x0 && packet[i+3] == 0x1) ||
                        (i + 2 < packet.length && packet[i] == 0x0 && packet[i + 1] == 0x0 && packet[i + 2] == 0x1)) {
                    break;
                } else {
                    // This checks before each byte is written, so sps is never overrun.
                    if (sps_len >= sps.length) {
                        Log.wtf(LOG_TAG, "SPS too large!");
                        return -1;
                    }
                    sps[sps_len] = packet[i];
                    sps_len++;
                }
            }
            return sps_len;
        } else {
            Log.wtf(LOG_TAG, "SPS not found!");
            return -1;
        }

    }

    /**
     * Works like parseSps, but matches NAL type 8 (PPS) and copies into pps.
     */
    public static int parsePps(byte[] packet, byte[] pps) {
        int pps_len = 0;
        int pos_start = -1;
        int total = 128;
        if (packet.length < 128) total = packet.length;
        for (int i = 0; i < total; i++) {
            if (i+4 < total) {
                if (packet[i] == 0x0 && packet[i + 1] == 0x0 &&
                        packet[i + 2] == 0x0 && packet[i+3] == 0x1) {
                    if ((packet[i+4] & 0x1f) == 0x8) {
                        pos_start = i+4;
                        break;
                    }
                }
            }
        }

        if (pos_start != -1) {
            for (int i = pos_start; i < total; i++) {
                if ((i + 3 < packet.length && packet[i] == 0x0 && packet[i+1] == 0x0 && packet[i+2] == 0x0 && packet[i+3] == 0x1) ||
                        (i + 2 < packet.length && packet[i] == 0x0 && packet[i+1] == 0x0 && packet[i+2] == 0x1)) {
                    break;
                } else {
                    if (pps_len >= pps.length) {
                        Log.wtf(LOG_TAG, "PPS too large!");
                        return -1;
                    }
                    pps[pps_len] = packet[i];
                    pps_len++;
                }
            }
            return pps_len;
        } else {
            Log.wtf(LOG_TAG, "PPS not found!");
            return -1;
        }
    }
}
