package com.calmebex.hs602controller;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.calmebex.gameshare.GlobalData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Client of the HS602 capture box.
 *
 * Protocol (all text is ASCII, every line ends with "\n"):
 * - Discovery, UDP: the client sends "HS602_DISCOVER" to the Wi-Fi broadcast address, port 6620,
 *   every 500 ms; each box answers "HS602 <command port>" to the sender's address and port. A box
 *   that has not answered for 1500 ms is reported missed.
 * - Commands, TCP port 6621: one request line, one reply line. The box numbers its connections in
 *   the order they came (first = 1). Requests and replies:
 *     GET_VERSION -> firmware date "yymmdd"      GET_CLIENT -> "<place> <count>"
 *     GET_RTMP -> "1" streaming / "0" not         SET_RTMP -> toggles, new state "1"/"0"
 *     SET_RTMP_URL <url>, SET_RTMP_KEY <key> -> "OK"
 *     GET_HDCP -> "1" / "0"                       GET_RESOLUTION -> input's resolution code (22 = none)
 *     NEW_SET_SOURCE <2|3> -> switches source, replies its resolution code
 *     SET_SOURCE <2|3> -> "OK"                    GET_SOURCE -> "2" YPbPr / "3" HDMI
 *     SET_SIZE <w> <h> -> "OK"                    GET_SIZE -> "<w> <h>"
 *     SET_BRIGHTNESS / SET_CONTRAST / SET_HUE / SET_SATURATION <0..255> -> "OK"
 *     SET_BITRATE <kbps> -> "OK"                  SET_FPS <fps> -> "OK"
 *     OPEN_TS <udp port> -> "OK": the box sends MPEG-TS in 1316-byte datagrams to that port
 *     CLOSE_TS -> "OK": the box stops sending
 *   A refused request is answered "ERR <reason>". Commands answered "OK" return 1 (int) or true
 *   when taken, 0 or false when refused.
 * A command connects first when not connected. While the box can't be reached every int command
 * returns -1 and every boolean command false.
 */
public class Hs602Controller {

	private static final String LOG_TAG = Hs602Controller.class.getSimpleName();

	private static final int DISCOVERY_PORT = 6620;
	private static final int COMMAND_PORT = 6621;
	private static final int SCAN_PERIOD = 500;
	private static final int MISS_TIME = 1500;
	private static final int CONNECT_TIMEOUT = 3000;
	private static final int REPLY_TIMEOUT = 5000;
	private static final int TS_TIMEOUT = 2000;

	/************************************************************************/
	// Box discovery
	/************************************************************************/

	public interface OnDiscoveredCallback {
		void onDiscovered(String ip);
	}

	public interface OnMissedCallback {
		void onMissed(String ip);
	}

	private static DatagramSocket sScanSock;

	private static InetAddress getBroadcastAddr(Context ctx)
	{
		WifiManager wifiMgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifiMgr.getDhcpInfo();

		if (dhcp != null) {
			int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
			byte[] quads = new byte[4];
			for (int k = 0; k < 4; k++) {
				quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
			}

			try {
				InetAddress addr = InetAddress.getByAddress(quads);
				Log.d(LOG_TAG, "Broadcast addr is " + addr.getHostAddress() + ".");
				return addr;
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return null;
			}
		}
		else
		{
			Log.e(LOG_TAG, "Null DHCP info!");
			return null;
		}
	}

	/**
	 * Asks for boxes until stopScanning(). onDiscovered is called once for each box newly found,
	 * onMissed when a box found in this scan stops answering. Both run on the scanning thread.
	 */
	public static synchronized boolean startScanning(Context ctx, final OnDiscoveredCallback discovered,
			final OnMissedCallback missed)
	{
		stopScanning();
		final InetAddress broadcast = getBroadcastAddr(ctx);
		if (broadcast == null) {
			return false;
		}
		final DatagramSocket sock;
		try {
			sock = new DatagramSocket();
			sock.setBroadcast(true);
			sock.setSoTimeout(SCAN_PERIOD);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		sScanSock = sock;

		new Thread() {
			@Override
			public void run() {
				byte[] ask = "HS602_DISCOVER\n".getBytes();
				DatagramPacket askPacket = new DatagramPacket(ask, ask.length, broadcast, DISCOVERY_PORT);
				DatagramPacket answer = new DatagramPacket(new byte[64], 64);
				Hashtable<String, Long> lastSeen = new Hashtable<String, Long>();
				long nextAsk = 0;

				while (!sock.isClosed()) {
					long now = System.currentTimeMillis();
					if (now >= nextAsk) {
						try {
							sock.send(askPacket);
						} catch (IOException e) { e.printStackTrace(); break; }
						nextAsk = now + SCAN_PERIOD;

						for (String ip : new ArrayList<String>(lastSeen.keySet())) {
							if (now - lastSeen.get(ip) > MISS_TIME) {
								Log.i(LOG_TAG, "HS602 " + ip + " stopped answering!");
								lastSeen.remove(ip);
								missed.onMissed(ip);
							}
						}
					}
					try {
						answer.setLength(64);
						sock.receive(answer);
					} catch (SocketTimeoutException e) {
						continue;
					} catch (IOException e) { break; }

					String text = new String(answer.getData(), 0, answer.getLength());
					if (text.startsWith("HS602 ")) {
						String ip = answer.getAddress().getHostAddress();
						if (lastSeen.put(ip, System.currentTimeMillis()) == null) {
							Log.d(LOG_TAG, "Got HS602 answer from " + ip + "!");
							discovered.onDiscovered(ip);
						}
					}
				}
				Log.w(LOG_TAG, "HS602 scanning stopped!");
			}
		}.start();

		return true;
	}

	public static synchronized void stopScanning()
	{
		if (sScanSock != null) {
			sScanSock.close();
			sScanSock = null;
		}
	}

	/************************************************************************/
	// Commands
	/************************************************************************/

	public String mTargetIp;

	private Socket mSock;
	private BufferedReader mReader;
	private OutputStream mOutStm;
	private volatile DatagramSocket mTsSock;

	public Hs602Controller(Context ctx, String ip) {
		mTargetIp = ip;
	}

	public String getTargetIP() {
		return mTargetIp;
	}

	/**
	 * Opens the command connection. Returns true at once when it is already open.
	 */
	public synchronized boolean connect() {
		if (mSock != null) {
			return true;
		}
		Socket sock = new Socket();
		try {
			sock.setTcpNoDelay(true);
			sock.connect(new InetSocketAddress(mTargetIp, COMMAND_PORT), CONNECT_TIMEOUT);
			sock.setSoTimeout(REPLY_TIMEOUT);
			mReader = new BufferedReader(new InputStreamReader(sock.getInputStream(), "US-ASCII"));
			mOutStm = sock.getOutputStream();
			mSock = sock;
			Log.i(LOG_TAG, "Connected to HS602 " + mTargetIp);
			return true;
		} catch (IOException e) {
			Log.e(LOG_TAG, "Failed to connect to HS602 " + mTargetIp + ": " + e);
			try {
				sock.close();
			} catch (IOException e1) { }
			return false;
		}
	}

	public synchronized boolean isConnect() {
		return mSock != null;
	}

	public synchronized void closeConnection() {
		if (mSock != null) {
			try {
				mSock.close();
			} catch (IOException e) { }
			mSock = null;
			Log.i(LOG_TAG, "Connection to HS602 " + mTargetIp + " closed");
		}
	}

	/**
	 * Sends one request line and returns the reply line, or null when the box is lost (the
	 * connection is then closed). Connects first when not connected: screens that make their own
	 * controller send commands without connect().
	 */
	private synchronized String command(String request) {
		if (mSock == null && !connect()) {
			return null;
		}
		try {
			mOutStm.write((request + "\n").getBytes("US-ASCII"));
			mOutStm.flush();
			String reply = mReader.readLine();
			if (reply != null) {
				if (reply.startsWith("ERR")) {
					Log.w(LOG_TAG, request + " -> " + reply);
				}
				return reply;
			}
			Log.e(LOG_TAG, "HS602 closed the connection");
		} catch (IOException e) {
			Log.e(LOG_TAG, request + " failed: " + e);
		}
		closeConnection();
		return null;
	}

	/** The reply as a number; -1 when the box is lost, 0 when the reply is no number. */
	private int intCommand(String request) {
		String reply = command(request);
		if (reply == null) {
			return -1;
		}
		try {
			return Integer.parseInt(reply.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** 1 when the box took it, 0 when it refused, -1 when the box is lost. */
	private int okCommand(String request) {
		String reply = command(request);
		if (reply == null) {
			return -1;
		}
		return reply.equals("OK") ? 1 : 0;
	}

	/** Puts the firmware date (e.g. "141128") into GlobalData.FWVersion and returns it as a number. */
	public synchronized int cmdGetVersion() {
		String reply = command("GET_VERSION");
		if (reply == null) {
			return -1;
		}
		if (!reply.matches("[0-9]+")) {
			return 0;
		}
		GlobalData.FWVersion = reply;
		return Integer.parseInt(reply);
	}

	/**
	 * Returns this client's place among the box's clients (1 = first connected) and puts the count
	 * of clients into GlobalData.Total_Client_Number.
	 */
	public synchronized int cmdGetClientNumber() {
		String reply = command("GET_CLIENT");
		if (reply == null) {
			return -1;
		}
		String[] parts = reply.split(" ");
		try {
			GlobalData.Total_Client_Number = Integer.parseInt(parts[1]);
			return Integer.parseInt(parts[0]);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public int cmdGetRtmp() {
		return intCommand("GET_RTMP");
	}

	public int cmdSetRtmp() {
		return intCommand("SET_RTMP");
	}

	public int cmdSetRtmpUrl(String url) {
		return okCommand("SET_RTMP_URL " + url);
	}

	public int cmdSetRtmpKey(String key) {
		return okCommand("SET_RTMP_KEY " + key);
	}

	public int cmdGetHDCP() {
		return intCommand("GET_HDCP");
	}

	/** Switches the source and returns the resolution code of its input (22 = no input). */
	public int cmdNewSetSource(int src) {
		return intCommand("NEW_SET_SOURCE " + src);
	}

	public int cmdGetResolution() {
		return intCommand("GET_RESOLUTION");
	}

	public int cmdSetSource(int src) {
		return okCommand("SET_SOURCE " + src);
	}

	public int cmdGetSource() {
		return intCommand("GET_SOURCE");
	}

	public boolean cmdSetSize(int w, int h) {
		return okCommand("SET_SIZE " + w + " " + h) == 1;
	}

	/** {width, height}; {0, 0} when unknown or the box is lost. */
	public int[] cmdGetSize() {
		int[] size = new int[2];
		String reply = command("GET_SIZE");
		if (reply != null) {
			String[] parts = reply.split(" ");
			try {
				size[0] = Integer.parseInt(parts[0]);
				size[1] = Integer.parseInt(parts[1]);
			} catch (RuntimeException e) {
				size[0] = 0;
				size[1] = 0;
			}
		}
		return size;
	}

	public boolean cmdSetBrightness(int v) {
		return okCommand("SET_BRIGHTNESS " + v) == 1;
	}

	public boolean cmdSetContrast(int v) {
		return okCommand("SET_CONTRAST " + v) == 1;
	}

	public boolean cmdSetHue(int v) {
		return okCommand("SET_HUE " + v) == 1;
	}

	public boolean cmdSetSaturation(int v) {
		return okCommand("SET_SATURATION " + v) == 1;
	}

	public boolean cmdSetBitrate(int v) {
		return okCommand("SET_BITRATE " + v) == 1;
	}

	public boolean cmdSetFps(int v) {
		return okCommand("SET_FPS " + v) == 1;
	}

	/************************************************************************/
	// TS stream
	/************************************************************************/

	/**
	 * Opens a UDP port for the TS and asks the box to send there.
	 */
	public synchronized boolean openTSUDPPort() {
		closeUdpStreamChannel();
		try {
			DatagramSocket sock = new DatagramSocket();
			sock.setSoTimeout(TS_TIMEOUT);
			sock.setReceiveBufferSize(1024 * 1024);
			mTsSock = sock;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		if (okCommand("OPEN_TS " + mTsSock.getLocalPort()) != 1) {
			closeUdpStreamChannel();
			return false;
		}
		return true;
	}

	/**
	 * Waits for one TS datagram. Returns null after a time-out or once the channel is closed.
	 */
	public DatagramPacket receiveTsData() {
		DatagramSocket sock = mTsSock;
		if (sock == null) {
			return null;
		}
		DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
		try {
			sock.receive(packet);
			return packet;
		} catch (IOException e) {
			Log.w(LOG_TAG, "No TS data: " + e);
			return null;
		}
	}

	/**
	 * Closes the TS port (a waiting receiveTsData() returns null) and tells the box, when still
	 * connected, to stop sending.
	 */
	public void closeUdpStreamChannel() {
		DatagramSocket sock = mTsSock;
		if (sock != null) {
			mTsSock = null;
			sock.close();
			if (isConnect()) {
				okCommand("CLOSE_TS");
			}
		}
	}
}
