package com.pelmevex.pmplayer;

import java.net.DatagramPacket;
import java.util.Hashtable;

/** SKELETON: signatures only. */
public class PmpProtocol {
	public static byte[] generateMessageHeader(short type, byte a, byte b, int payloadSize) { throw new UnsupportedOperationException(); }
	public static short getShort(byte[] buf, int offset) { throw new UnsupportedOperationException(); }
	public static int getInt(byte[] buf, int offset) { throw new UnsupportedOperationException(); }
	public static byte[] generateBroadcastMessage(String a, String b, String c, short d, byte e) { throw new UnsupportedOperationException(); }
	public static PmpServerInfo parseBroadcastResponse(DatagramPacket p) { throw new UnsupportedOperationException(); }
	public static String generateAuthRequestXmlString(String user, String pass, int feature, int port, String peer, int options, boolean b, int requirement, int w, int h) { throw new UnsupportedOperationException(); }
	public static Hashtable<String, Integer> parseAuthResponseXml(String xml) { throw new UnsupportedOperationException(); }
	public static String generateCommandRequestXmlString(String target, boolean b, String name, String type, String value) { throw new UnsupportedOperationException(); }
	public static Hashtable<String, String> parseCommandResponseXml(String xml) { throw new UnsupportedOperationException(); }
	public static byte[] generateVideoTokenInitialPacket() { throw new UnsupportedOperationException(); }
	public static byte[] generateVideoTokenNormalPacket() { throw new UnsupportedOperationException(); }
}
