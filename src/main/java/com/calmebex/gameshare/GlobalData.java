/*
 * Holds the app's shared settings and state as static fields that activities read and write
 * directly, with no persistence or locking. SHARE_VIEW_DIR is computed once from the external
 * storage root and APP_NAME, and FileListActivity lists and deletes files under it.
 * GlobalSettingsActivity toggles sIsFullScreen and sIsHardwareDecoding.
 */
package com.calmebex.gameshare;

import android.os.Environment;

import com.pelmevex.pmplayer.PmpServerInfo;
import com.calmebex.hs602controller.Hs602Controller;

public class GlobalData {

	public static final String APP_NAME = "Ratoc_Gameshare";
	
	/**
	 * Fixed when the class loads, e.g. "<storage root>/Ratoc_Gameshare", so a later change to the
	 * storage root is not picked up.
	 */
	public static final String SHARE_VIEW_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
			+ APP_NAME;

	/**
	 * Package-private, so only classes in this package can read or set it.
	 */
	static PmpServerInfo sSelectedPmp;
	static String sSelectedHs602Ip;
	
	static boolean sIsFullScreen = true;
	
	public static boolean sIsHardwareDecoding = true;
	
	public static int mRemoteRtmp;
	
	public static int sourceType = 2;
	public static String PMPlayerFeature = "Webcam";

	
	public static int mRemoteSrc = 2;
	public static int mRemoteResoultionHDMI = 2;
	public static int mRemoteResoultionYPbPr = 2;
	
	public static boolean mSourceReadyFlag = false;
	
	public static int mRemoteResoultion = 2;
	public static int mRemoteWidth = 720;
	public static int mRemoteHeight = 480;
	public static int mRemoteBrightness = 128;
	public static int mRemoteContrast = 128;
	public static int mRemoteHue = 128;
	public static int mRemoteSaturation = 128;
	public static int mRemoteBitrate = 1000;
	public static int mRemoteFPS = 24;

	public static int RTMPWebsite = 0;
	public static String RTMPUsername = "";
	public static String RTMPPassword = "";
	public static String RTMPChannel = "";
	public static String RTMPUrl = "";
	public static String RTMPKey = "";
	
	public static String FWVersion = "";
	
	public static int Client_Number = 0;
	public static int Total_Client_Number = 0;
	
	public static boolean useQueueFlag = true;
	
	public static Hs602Controller GlobalHs602Controller = null;
	
	public static boolean IsRecording = false;
	
	public static boolean isPowerOff = false;
	
}
