/*
 * Checks PmpProtocol's static helpers without sockets: the 6-byte message header, the
 * little-endian getShort and getInt, and the parsing of discovery datagrams and of authentication
 * and command response XML. It also checks that request XML stays well-formed when its strings
 * hold markup.
 */
package com.pelmevex.pmplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/** Encoding and parsing rules of the PMP wire format. */
@RunWith(RobolectricTestRunner.class)
public class PmpProtocolTest {

	@Test
	public void headerCarriesPayloadSizeAtOffset4InTheByteOrderOfGetShortAndGetInt() {
		// Header layout: a short at offset 0, the two bytes at 2 and 3, and the payload size as a
		// short at offset 4. Here 300 is 0x012C.
		byte[] h = PmpProtocol.generateMessageHeader((short) 0x0102, (byte) 7, (byte) 9, 300);
		assertEquals(6, h.length);
		assertEquals(0x0102, PmpProtocol.getShort(h, 0));
		assertEquals(7, h[2]);
		assertEquals(9, h[3]);
		assertEquals(300, PmpProtocol.getShort(h, 4));
		// Bytes 2, 1, 0x2C, 1 read as 0x012C0102, so the lowest byte comes first.
		assertEquals(0x012C0102, PmpProtocol.getInt(new byte[] { 2, 1, 0x2C, 1 }, 0));
		// 0xFFFFFFFE comes back as -2, so getInt gives a signed value.
		assertEquals(-2, PmpProtocol.getInt(new byte[] { (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF }, 0));
		// the two tokens differ, so the server can tell the first request from the following ones
		assertTrue(!java.util.Arrays.equals(PmpProtocol.generateVideoTokenInitialPacket(), PmpProtocol.generateVideoTokenNormalPacket()));
	}

	@Test
	public void discoveryAnswerGivesSenderIpUnsignedPortFeaturesAndNameUpToItsZero() throws Exception {
		byte[] buf = new byte[204];
		// Bytes 6 and 7, little-endian, are 0x9AC4 = 39620. As a signed short this would be
		// -25916, so the port must be read unsigned. Byte 8, 4 | 16, is the feature mask.
		byte[] pkt = { 5, 0, 1, 0, 20, 0, (byte) 0xC4, (byte) 0x9A /* 39620 */, 4 | 16, 0, 0, 0 };
		System.arraycopy(pkt, 0, buf, 0, pkt.length);
		byte[] name = "Büro PC".getBytes(StandardCharsets.UTF_8);
		// The name starts at offset 12. In UTF-8 "Büro PC" is 8 bytes, since ü takes two.
		System.arraycopy(name, 0, buf, 12, name.length);
		// The 3 extra bytes after the name are zeros, so the name must end at its first zero byte.
		// The IP comes from the datagram's sender, not from its payload.
		DatagramPacket p = new DatagramPacket(buf, 12 + name.length + 3, InetAddress.getByName("127.0.0.1"), 6618);

		PmpServerInfo info = PmpProtocol.parseBroadcastResponse(p);

		assertEquals("127.0.0.1", info.ip);
		assertEquals(39620, info.port);
		assertEquals("Büro PC", info.servName);
		// Bits 4 and 16 of the mask give these two names, in this order.
		assertEquals("Webcam, Grabber", info.getSupportedFeatures());
	}

	@Test
	public void authResponseIsParsedAndAnythingElseGivesNull() {
		java.util.Hashtable<String, Integer> data = PmpProtocol.parseAuthResponseXml(
				"<?xml version=\"1.0\"?><auth_response><accept>0</accept><audio_port>4001</audio_port><video_port>4002</video_port></auth_response>");
		assertEquals(0, (int) data.get("accept"));
		assertEquals(4001, (int) data.get("audio_port"));
		assertEquals(4002, (int) data.get("video_port"));
		// what a lost authentication channel leaves: no bytes, or bytes that are no XML
		assertNull(PmpProtocol.parseAuthResponseXml(""));
		assertNull(PmpProtocol.parseAuthResponseXml("\0\0\0"));
		// The last XML lacks accept and audio_port, so it also gives null.
		assertNull(PmpProtocol.parseAuthResponseXml("<auth_response><video_port>1</video_port></auth_response>"));
	}

	@Test
	public void commandResponseIsParsedAndNullOrGarbageGivesAnEmptyTable() {
		java.util.Hashtable<String, String> data = PmpProtocol.parseCommandResponseXml(
				"<command_response target=\"PMS_Command_DVBT\"><para name=\"ChannelCount\" type=\"OT_S32\">5</para>"
				+ "<para name=\"CurrentChannel\" type=\"OT_S32\"> 3 </para></command_response>");
		assertEquals("5", data.get("ChannelCount"));
		// Whitespace around the value is trimmed: " 3 " becomes "3".
		assertEquals("3", data.get("CurrentChannel"));
		// Null and empty input give an empty table, not null, so callers can look up keys without
		// a null check.
		assertTrue(PmpProtocol.parseCommandResponseXml(null).isEmpty());
		assertTrue(PmpProtocol.parseCommandResponseXml("").isEmpty());
	}

	@Test
	public void requestsAreWellFormedXmlEvenWithMarkupInTheirStrings() throws Exception {
		// The <, & and quote characters must be escaped so that a DOM parser reads the same
		// strings back.
		Element auth = parse(PmpProtocol.generateAuthRequestXmlString("a<b", "p&q", 16, 7788, "\"peer\"", 310, true, 0x202000, 720, 576));
		assertEquals("a<b", text(auth, "user"));
		assertEquals("p&q", text(auth, "password"));
		assertEquals("16", text(auth, "feature"));
		assertEquals("\"peer\"", text(auth, "peer_name"));
		assertEquals(String.valueOf(0x202000), text(auth, "requirement"));
		assertEquals("576", text(auth, "grabber_height"));

		Element cmd = parse(PmpProtocol.generateCommandRequestXmlString("PMS_Command_DVBT", true, "SwitchChannelUp", "OT_S32", "4"));
		assertEquals("PMS_Command_DVBT", cmd.getAttribute("target"));
		Element para = (Element) cmd.getElementsByTagName("para").item(0);
		assertEquals("SwitchChannelUp", para.getAttribute("name"));
		assertEquals("4", para.getTextContent());
	}

	/**
	 * Throws if the XML is not well-formed, which fails the test.
	 */
	private static Element parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	/**
	 * Takes the text of the first element with the tag. A missing element throws and fails the
	 * test.
	 */
	private static String text(Element e, String tag) {
		return e.getElementsByTagName(tag).item(0).getTextContent();
	}
}
