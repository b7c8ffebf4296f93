package com.pelmevex.pmplayer;

/**
 * A PMP server as its discovery answer describes it: where it listens and which features it
 * offers (a mask of the FEATURE_* bits).
 */
public class PmpServerInfo {

	public static final int FEATURE_DESKTOP	= 1;
	public static final int FEATURE_WEBCAM	= 4;
	public static final int FEATURE_GRABBER	= 16;
	public static final int FEATURE_DVBT	= 32;
	public static final int FEATURE_TUNER	= 64;

	private static final int[] FEATURE_BITS = { FEATURE_DESKTOP, FEATURE_WEBCAM, FEATURE_GRABBER, FEATURE_DVBT, FEATURE_TUNER };
	private static final String[] FEATURE_NAMES = { "Desktop", "Webcam", "Grabber", "DVB-T", "Tuner" };

	public String ip;
	public int port;
	public String servName;
	public int features;

	/**
	 * Names of the offered features, comma separated, e.g. "Desktop, Webcam"; "" for none.
	 */
	public String getSupportedFeatures() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < FEATURE_BITS.length; i++) {
			if ((features & FEATURE_BITS[i]) != 0) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(FEATURE_NAMES[i]);
			}
		}
		return sb.toString();
	}
}
