package com.pelmevex.pmplayer;

/** SKELETON: signatures only. */
public class PmpServerInfo {
	public String ip;
	public int port;
	public String servName;
	public String getSupportedFeatures() { throw new UnsupportedOperationException(); }
}
