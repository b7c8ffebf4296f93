package com.pelmevex.pmplayer;

import android.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Wire format of the PMP server. All numbers are little-endian.
 *
 * Message header, 6 bytes: short type, byte version, byte flags, short payload size (offset 4),
 * then the payload. Types: 1 authentication, 2 command, 3 video token, 4 discovery request,
 * 5 discovery answer.
 *
 * Discovery: the client sends from UDP port 6619 to port 6618 of the broadcast address a header
 * (type 4) and a payload of user (32 bytes), mail (32), vendor (32), each zero padded, short
 * client port and byte version. The server answers to the sender with a header (type 5) and
 * short TCP port, int feature mask (PmpServerInfo.FEATURE_*) and the zero-terminated UTF-8
 * server name, at most 204 bytes in all.
 *
 * Authentication (TCP port from discovery): header (type 1) + XML
 * {@code <auth_request><user/><password/><feature/><port/><peer_name/><feature_options/>
 * <audio/><requirement/><grabber_width/><grabber_height/></auth_request>}, answered by header +
 * {@code <auth_response><accept>0</accept><audio_port/><video_port/></auth_response>};
 * accept 0 passes, 1 rejected, 2 busy, 3 feature not supported. The server then closes.
 *
 * Audio port: one connection. The server sends int sample rate, short bit rate (kbit/s), short
 * frame size (samples), then per frame int size, int timestamp (ms) and one ADTS AAC frame.
 *
 * Video port: six connections in this order: control, video, command write, command read, data
 * write, data read. On the video connection the client writes the initial token; the server
 * answers int size, int timestamp (ms, same clock as audio) and the first H.264 access unit
 * (Annex B). Each normal token then gets the next access unit the same way.
 *
 * Command connection: header (type 2) + XML
 * {@code <command target="PMS_Command_DVBT" response="1"><para name="ChannelList" type="OT_STR">TRUE</para></command>},
 * answered by header + {@code <command_response target="..."><para name="CurrentChannel" type="OT_S32">2</para>...</command_response>}.
 */
public class PmpProtocol {

	private static final String LOG_TAG = PmpProtocol.class.getSimpleName();

	private static final short TYPE_VIDEO_TOKEN = 3;
	private static final short TYPE_DISCOVERY = 4;

	private static final int HEADER_SIZE = 6;

	public static byte[] generateMessageHeader(short type, byte version, byte flags, int payloadSize) {
		byte[] buf = new byte[HEADER_SIZE];
		putShort(buf, 0, type);
		buf[2] = version;
		buf[3] = flags;
		putShort(buf, 4, (short) payloadSize);
		return buf;
	}

	public static short getShort(byte[] buf, int offset) {
		return (short) ((buf[offset] & 0xFF) | (buf[offset + 1] & 0xFF) << 8);
	}

	public static int getInt(byte[] buf, int offset) {
		return (buf[offset] & 0xFF) | (buf[offset + 1] & 0xFF) << 8
				| (buf[offset + 2] & 0xFF) << 16 | (buf[offset + 3] & 0xFF) << 24;
	}

	private static void putShort(byte[] buf, int offset, short value) {
		buf[offset] = (byte) value;
		buf[offset + 1] = (byte) (value >> 8);
	}

	public static byte[] generateBroadcastMessage(String user, String mail, String vendor, short port, byte version) {
		final int payloadSize = 32 * 3 + 3;
		byte[] buf = new byte[HEADER_SIZE + payloadSize];
		System.arraycopy(generateMessageHeader(TYPE_DISCOVERY, (byte) 1, (byte) 0, payloadSize), 0, buf, 0, HEADER_SIZE);
		putString(buf, HEADER_SIZE, 32, user);
		putString(buf, HEADER_SIZE + 32, 32, mail);
		putString(buf, HEADER_SIZE + 64, 32, vendor);
		putShort(buf, HEADER_SIZE + 96, port);
		buf[HEADER_SIZE + 98] = version;
		return buf;
	}

	/**
	 * The sender's address becomes the ip. The name ends at the first zero byte or at the end of
	 * the packet; a packet shorter than header, port and features yields port 0 and no features.
	 */
	public static PmpServerInfo parseBroadcastResponse(DatagramPacket p) {
		PmpServerInfo info = new PmpServerInfo();
		info.ip = p.getAddress().getHostAddress();
		byte[] buf = p.getData();
		int start = p.getOffset(), end = start + p.getLength();
		int off = start + HEADER_SIZE;
		if (off + 6 <= end) {
			info.port = getShort(buf, off) & 0xFFFF;
			info.features = getInt(buf, off + 2);
			off += 6;
		}
		int nameEnd = off;
		while (nameEnd < end && buf[nameEnd] != 0) {
			nameEnd++;
		}
		info.servName = off < end ? new String(buf, off, nameEnd - off, StandardCharsets.UTF_8) : "";
		return info;
	}

	public static String generateAuthRequestXmlString(String user, String pass, int feature, int port, String peer,
			int options, boolean audio, int requirement, int grabberWidth, int grabberHeight) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><auth_request>"
				+ "<user>" + escape(user) + "</user>"
				+ "<password>" + escape(pass) + "</password>"
				+ "<feature>" + feature + "</feature>"
				+ "<port>" + port + "</port>"
				+ "<peer_name>" + escape(peer) + "</peer_name>"
				+ "<feature_options>" + options + "</feature_options>"
				+ "<audio>" + (audio ? 1 : 0) + "</audio>"
				+ "<requirement>" + requirement + "</requirement>"
				+ "<grabber_width>" + grabberWidth + "</grabber_width>"
				+ "<grabber_height>" + grabberHeight + "</grabber_height>"
				+ "</auth_request>";
	}

	/**
	 * Every child element of the root whose text is an integer, by element name. Null when the
	 * text is not XML or has no "accept".
	 */
	public static Hashtable<String, Integer> parseAuthResponseXml(String xml) {
		Element root = parseXml(xml);
		if (root == null) {
			return null;
		}
		Hashtable<String, Integer> data = new Hashtable<String, Integer>();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				try {
					data.put(n.getNodeName(), Integer.parseInt(n.getTextContent().trim()));
				} catch (NumberFormatException e) {
					Log.w(LOG_TAG, "Not a number: " + n.getNodeName());
				}
			}
		}
		return data.containsKey("accept") ? data : null;
	}

	public static String generateCommandRequestXmlString(String target, boolean response, String name, String type, String value) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<command target=\"" + escape(target) + "\" response=\"" + (response ? 1 : 0) + "\">"
				+ "<para name=\"" + escape(name) + "\" type=\"" + escape(type) + "\">" + escape(value) + "</para>"
				+ "</command>";
	}

	/**
	 * The text of every para element by its name attribute. Empty (never null) when the text is
	 * null or not XML, e.g. when the command channel is gone.
	 */
	public static Hashtable<String, String> parseCommandResponseXml(String xml) {
		Hashtable<String, String> data = new Hashtable<String, String>();
		Element root = parseXml(xml);
		if (root != null) {
			NodeList paras = root.getElementsByTagName("para");
			for (int i = 0; i < paras.getLength(); i++) {
				Element para = (Element) paras.item(i);
				data.put(para.getAttribute("name"), para.getTextContent().trim());
			}
		}
		return data;
	}

	public static byte[] generateVideoTokenInitialPacket() {
		return generateMessageHeader(TYPE_VIDEO_TOKEN, (byte) 1, (byte) 0, 0);
	}

	public static byte[] generateVideoTokenNormalPacket() {
		return generateMessageHeader(TYPE_VIDEO_TOKEN, (byte) 1, (byte) 1, 0);
	}

	/**
	 * The root element of xml, or null when xml is null or not well formed.
	 */
	private static Element parseXml(String xml) {
		if (xml == null) {
			return null;
		}
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		} catch (Exception e) {
			Log.w(LOG_TAG, "Bad XML: " + e);
			return null;
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void putString(byte[] buf, int offset, int len, String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(b, 0, buf, offset, Math.min(b.length, len - 1));
	}
}
