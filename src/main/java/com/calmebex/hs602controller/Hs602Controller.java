package com.calmebex.hs602controller;

import android.content.Context;

import java.net.DatagramPacket;

/** SKELETON: signatures only, replaced by the real client. */
public class Hs602Controller {
	public String mTargetIp;
	public interface OnDiscoveredCallback { void onDiscovered(String ip); }
	public interface OnMissedCallback { void onMissed(String ip); }
	public Hs602Controller(Context ctx, String ip) { mTargetIp = ip; }
	public static boolean startScanning(Context ctx, OnDiscoveredCallback d, OnMissedCallback m) { throw new UnsupportedOperationException(); }
	public static void stopScanning() { throw new UnsupportedOperationException(); }
	public String getTargetIP() { return mTargetIp; }
	public boolean connect() { throw new UnsupportedOperationException(); }
	public boolean isConnect() { throw new UnsupportedOperationException(); }
	public void closeConnection() { throw new UnsupportedOperationException(); }
	public int cmdGetVersion() { throw new UnsupportedOperationException(); }
	public int cmdGetClientNumber() { throw new UnsupportedOperationException(); }
	public int cmdGetRtmp() { throw new UnsupportedOperationException(); }
	public int cmdSetRtmp() { throw new UnsupportedOperationException(); }
	public int cmdSetRtmpUrl(String url) { throw new UnsupportedOperationException(); }
	public int cmdSetRtmpKey(String key) { throw new UnsupportedOperationException(); }
	public int cmdGetHDCP() { throw new UnsupportedOperationException(); }
	public int cmdNewSetSource(int src) { throw new UnsupportedOperationException(); }
	public int cmdGetResolution() { throw new UnsupportedOperationException(); }
	public int cmdSetSource(int src) { throw new UnsupportedOperationException(); }
	public int cmdGetSource() { throw new UnsupportedOperationException(); }
	public boolean cmdSetSize(int w, int h) { throw new UnsupportedOperationException(); }
	public int[] cmdGetSize() { throw new UnsupportedOperationException(); }
	public boolean cmdSetBrightness(int v) { throw new UnsupportedOperationException(); }
	public boolean cmdSetContrast(int v) { throw new UnsupportedOperationException(); }
	public boolean cmdSetHue(int v) { throw new UnsupportedOperationException(); }
	public boolean cmdSetSaturation(int v) { throw new UnsupportedOperationException(); }
	public boolean cmdSetBitrate(int v) { throw new UnsupportedOperationException(); }
	public boolean cmdSetFps(int v) { throw new UnsupportedOperationException(); }
	public boolean openTSUDPPort() { throw new UnsupportedOperationException(); }
	public DatagramPacket receiveTsData() { throw new UnsupportedOperationException(); }
	public void closeUdpStreamChannel() { throw new UnsupportedOperationException(); }
}
