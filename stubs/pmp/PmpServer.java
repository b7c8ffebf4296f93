package pmp;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A plain stand-in for the PC "PMP" media server, on this machine's loopback (127.0.0.1) only.
 * It answers discovery on UDP 6618, authenticates on its TCP port, then serves one audio
 * connection and six video-port connections (control, video, command write, command read, data
 * write, data read) per session. Picture and sound come from Debian's ffmpeg run as a child
 * process (lavfi testsrc to raw H.264, sine to ADTS AAC); access units and ADTS frames are split
 * here and paced in real time on one millisecond clock per session. Numbers are little-endian.
 * The client keeps the frame that answers its initial token out of its decoder, so the first two
 * access units are both key frames (with SPS and PPS, as every key frame).
 *
 * java -cp target/test-classes pmp.PmpServer [--name NAME] [--port N] [--features 1,4,16,32,64]
 *     [--dvbt-channels 5] [--tuner-channels 3]
 */
public class PmpServer {

	public static final int DISCOVERY_PORT = 6618;
	public static final int ALL_FEATURES = 1 | 4 | 16 | 32 | 64;
	private static final int SAMPLE_RATE = 44100;
	private static final int FRAME_SAMPLES = 1024;
	private static final int FPS = 25;

	private final String mName;
	private final int mFeatures;
	private final int mDvbtCount;
	private final int mTunerCount;
	private final int mRequestedPort;

	private volatile int mDvbtChannel;
	private volatile int mTunerChannel;
	private volatile String mGrabberSource = "";
	private volatile boolean mRunning;
	private volatile Session mSession;

	private DatagramSocket mDiscoverySock;
	private Thread mDiscoveryThread;
	private ServerSocket mAuthSock;
	private ServerSocket mAudioSock;
	private ServerSocket mVideoSock;
	private final List<Closeable> mOpen = new ArrayList<Closeable>();
	private final List<Process> mChildren = new ArrayList<Process>();

	/** One authenticated client: its clock and how many video-port connections it has made. */
	private static class Session {
		final long startNanos = System.nanoTime();
		int videoConnections;

		long millis() {
			return (System.nanoTime() - startNanos) / 1000000;
		}

		void waitUntil(long ms) throws InterruptedException {
			long d = ms - millis();
			if (d > 0) {
				Thread.sleep(d);
			}
		}
	}

	public PmpServer(String name, int port, int features, int dvbtChannels, int tunerChannels) {
		mName = name;
		mRequestedPort = port;
		mFeatures = features;
		mDvbtCount = dvbtChannels;
		mTunerCount = tunerChannels;
	}

	public int getPort() {
		return mAuthSock.getLocalPort();
	}

	public int getDvbtChannel() {
		return mDvbtChannel;
	}

	public int getTunerChannel() {
		return mTunerChannel;
	}

	public String getGrabberSource() {
		return mGrabberSource;
	}

	public void start() throws IOException {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		mDiscoverySock = new DatagramSocket(new InetSocketAddress(lo, DISCOVERY_PORT));
		mAuthSock = new ServerSocket(mRequestedPort, 8, lo);
		mAudioSock = new ServerSocket(0, 8, lo);
		mVideoSock = new ServerSocket(0, 8, lo);
		mRunning = true;
		log("\"" + mName + "\" on 127.0.0.1: discovery udp " + DISCOVERY_PORT + ", auth " + getPort()
				+ ", audio " + mAudioSock.getLocalPort() + ", video " + mVideoSock.getLocalPort()
				+ ", features " + mFeatures + ", dvbt " + mDvbtCount + ", tuner " + mTunerCount);
		mDiscoveryThread = thread("discovery", this::serveDiscovery);
		thread("auth", () -> acceptLoop(mAuthSock, s -> () -> serveAuth(s)));
		thread("audio", () -> acceptLoop(mAudioSock, s -> () -> serveAudio(s, mSession)));
		thread("video", () -> acceptLoop(mVideoSock, this::acceptVideoPort));
	}

	public void stop() {
		mRunning = false;
		mDiscoverySock.close();
		try {
			// The JDK frees the port only once the blocked receive has returned.
			mDiscoveryThread.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		close(mAuthSock);
		close(mAudioSock);
		close(mVideoSock);
		synchronized (mOpen) {
			for (Closeable c : mOpen) {
				close(c);
			}
			for (Process p : mChildren) {
				p.destroyForcibly();
			}
		}
		log("stopped");
	}

	/************************************************************************/
	// Discovery and authentication
	/************************************************************************/

	private void serveDiscovery() {
		byte[] buf = new byte[512];
		while (mRunning) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				mDiscoverySock.receive(p);
				if (p.getLength() < 6 || getShort(buf, 0) != 4 || !p.getAddress().isLoopbackAddress()) {
					continue;
				}
				byte[] name = mName.getBytes(StandardCharsets.UTF_8);
				int size = Math.min(6 + 6 + name.length + 1, 204);
				byte[] answer = new byte[size];
				putShort(answer, 0, 5);
				answer[2] = 1;
				putShort(answer, 4, size - 6);
				putShort(answer, 6, getPort());
				putInt(answer, 8, mFeatures);
				System.arraycopy(name, 0, answer, 12, size - 13);
				mDiscoverySock.send(new DatagramPacket(answer, size, p.getSocketAddress()));
				log("discovery from " + p.getSocketAddress() + " answered");
			} catch (IOException e) {
				if (mRunning) {
					log("discovery: " + e);
				}
			}
		}
	}

	private void serveAuth(Socket s) throws Exception {
		Element req = readXml(new DataInputStream(s.getInputStream()));
		int feature = Integer.parseInt(text(req, "feature"));
		int accept = feature != 0 && (mFeatures & feature) == feature ? 0 : 3;
		String xml = "<auth_response><accept>" + accept + "</accept>";
		if (accept == 0) {
			mSession = new Session();
			xml += "<audio_port>" + mAudioSock.getLocalPort() + "</audio_port><video_port>" + mVideoSock.getLocalPort() + "</video_port>";
		}
		log("auth: feature " + feature + " requirement 0x" + Integer.toHexString(Integer.parseInt(text(req, "requirement")))
				+ (accept == 0 ? " accepted" : " refused (" + accept + ")"));
		writeXml(s.getOutputStream(), xml + "</auth_response>");
		s.close();
	}

	/************************************************************************/
	// Audio: handshake, then ADTS frames pushed in real time
	/************************************************************************/

	private void serveAudio(Socket s, Session session) throws Exception {
		log("audio connected");
		OutputStream out = s.getOutputStream();
		byte[] hello = new byte[8];
		putInt(hello, 0, SAMPLE_RATE);
		putShort(hello, 4, 128);
		putShort(hello, 6, FRAME_SAMPLES);
		out.write(hello);
		Process ff = ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:sample_rate=" + SAMPLE_RATE,
				"-ac", "2", "-c:a", "aac", "-b:a", "128k", "-f", "adts", "-");
		DataInputStream in = new DataInputStream(new BufferedInputStream(ff.getInputStream()));
		byte[] frame = new byte[8 + 8192];
		try {
			for (long n = 0; ; n++) {
				in.readFully(frame, 8, 7);
				int len = (frame[11] & 3) << 11 | (frame[12] & 0xFF) << 3 | (frame[13] & 0xFF) >> 5;
				in.readFully(frame, 15, len - 7);
				int ts = (int) (n * FRAME_SAMPLES * 1000 / SAMPLE_RATE);
				putInt(frame, 0, len);
				putInt(frame, 4, ts);
				session.waitUntil(ts);
				out.write(frame, 0, 8 + len);
			}
		} catch (IOException e) {
			log("audio ended: " + e.getMessage());
		} finally {
			ff.destroyForcibly();
		}
	}

	/************************************************************************/
	// Video port: six connections per session
	/************************************************************************/

	private static final String[] ROLES = { "control", "video", "command write", "command read", "data write", "data read" };

	/** Runs on the accepting thread, so roles follow the order the client connects in. */
	private Task acceptVideoPort(Socket s) {
		Session session = mSession;
		int role = session == null ? -1 : session.videoConnections++ % ROLES.length;
		return () -> serveVideoPort(s, session, role);
	}

	private void serveVideoPort(Socket s, Session session, int role) throws Exception {
		log((role < 0 ? "unexpected" : ROLES[role]) + " connection");
		if (role == 1) {
			serveVideo(s, session);
		} else if (role == 2 || role == 3) {
			serveCommands(s);
		} else {
			while (s.getInputStream().read() != -1) {
				// control and data connections are only held open
			}
		}
	}

	private void serveVideo(Socket s, Session session) throws Exception {
		DataInputStream tokens = new DataInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		Process ff = ffmpeg("-f", "lavfi", "-i", "testsrc=size=640x480:rate=" + FPS, "-pix_fmt", "yuv420p",
				"-c:v", encoder(), "-preset", "veryfast", "-g", String.valueOf(FPS), "-bf", "0", "-force_key_frames", "expr:lte(n,1)", "-forced-idr", "1",
				"-flags", "+global_header", "-bsf:v", "dump_extra=freq=keyframe", "-f", "h264", "-");
		AccessUnitReader units = new AccessUnitReader(new BufferedInputStream(ff.getInputStream()));
		byte[] token = new byte[6];
		try {
			for (long n = 0; ; n++) {
				tokens.readFully(token);
				if (getShort(token, 0) != 3 || (n == 0) != (token[3] == 0)) {
					log("video: unexpected token " + token[3]);
				}
				byte[] au = units.next();
				if (au == null) {
					break;
				}
				int ts = (int) (n * 1000 / FPS);
				byte[] head = new byte[8];
				putInt(head, 0, au.length);
				putInt(head, 4, ts);
				session.waitUntil(ts);
				out.write(head);
				out.write(au);
			}
		} catch (IOException e) {
			log("video ended: " + e.getMessage());
		} finally {
			ff.destroyForcibly();
		}
	}

	/************************************************************************/
	// Commands
	/************************************************************************/

	private void serveCommands(Socket s) throws Exception {
		DataInputStream in = new DataInputStream(s.getInputStream());
		while (true) {
			Element cmd;
			try {
				cmd = readXml(in);
			} catch (IOException e) {
				return;
			}
			String target = cmd.getAttribute("target");
			Element para = (Element) cmd.getElementsByTagName("para").item(0);
			String name = para.getAttribute("name");
			String value = para.getTextContent().trim();
			boolean dvbt = target.equals("PMS_Command_DVBT");
			String answer;
			if (name.equals("ChannelList") && (dvbt || target.equals("PMS_Command_Tuner"))) {
				answer = para("ChannelCount", dvbt ? mDvbtCount : mTunerCount) + para("CurrentChannel", dvbt ? mDvbtChannel : mTunerChannel);
			} else if (dvbt && (name.equals("SwitchChannelUp") || name.equals("SwitchChannelDown"))) {
				int ch = Integer.parseInt(value);
				if (ch >= 0 && ch < mDvbtCount) {
					mDvbtChannel = ch;
				}
				answer = para("CurrentChannel", mDvbtChannel);
			} else if (target.equals("PMS_Command_Tuner") && name.equals("SwitchChannel")) {
				int ch = Integer.parseInt(value);
				if (ch >= 0 && ch < mTunerCount) {
					mTunerChannel = ch;
				}
				answer = para("CurrentChannel", mTunerChannel);
			} else if (target.equals("PMS_Command_Grabber") && name.equals("VideoSource")) {
				mGrabberSource = value;
				answer = para("VideoSource", value);
			} else {
				answer = "";
			}
			log("command " + target + " " + name + "=" + value + " -> " + answer);
			writeXml(s.getOutputStream(), "<command_response target=\"" + target + "\">" + answer + "</command_response>");
		}
	}

	private static String para(String name, Object value) {
		return "<para name=\"" + name + "\" type=\"OT_S32\">" + value + "</para>";
	}

	/************************************************************************/
	// ffmpeg and stream splitting
	/************************************************************************/

	private static String sEncoder;

	private static synchronized String encoder() throws IOException {
		if (sEncoder == null) {
			Process p = new ProcessBuilder("ffmpeg", "-hide_banner", "-encoders").redirectErrorStream(true).start();
			String list = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			sEncoder = list.contains(" libx264 ") ? "libx264" : list.contains(" libopenh264 ") ? "libopenh264" : "h264";
		}
		return sEncoder;
	}

	private Process ffmpeg(String... args) throws IOException {
		List<String> cmd = new ArrayList<String>(List.of("ffmpeg", "-hide_banner", "-loglevel", "error", "-nostdin"));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		synchronized (mOpen) {
			mChildren.add(p);
		}
		return p;
	}

	/** Splits an H.264 Annex B byte stream into access units, each NAL unit after 00 00 00 01. */
	static class AccessUnitReader {
		private final InputStream mIn;
		private byte[] mPending;
		private boolean mStarted;

		AccessUnitReader(InputStream in) {
			mIn = in;
		}

		/** The next NAL unit without start code, or null at the end of the stream. */
		private byte[] nextNal() throws IOException {
			ByteArrayOutputStream nal = new ByteArrayOutputStream();
			int zeros = 0, b;
			while ((b = mIn.read()) != -1) {
				if (b == 0) {
					zeros++;
				} else if (b == 1 && zeros >= 2) {
					if (mStarted) {
						return nal.toByteArray();
					}
					mStarted = true;
					zeros = 0;
				} else {
					for (; zeros > 0; zeros--) {
						nal.write(0);
					}
					nal.write(b);
				}
			}
			return nal.size() > 0 ? nal.toByteArray() : null;
		}

		/**
		 * A new access unit starts, after a slice, at an SEI, SPS, PPS or delimiter, or at a slice
		 * whose first_mb_in_slice is 0.
		 */
		byte[] next() throws IOException {
			ByteArrayOutputStream au = new ByteArrayOutputStream();
			boolean slice = false;
			while (true) {
				byte[] nal = mPending != null ? mPending : nextNal();
				mPending = null;
				if (nal == null) {
					return au.size() > 0 ? au.toByteArray() : null;
				}
				int type = nal[0] & 0x1F;
				boolean vcl = type == 1 || type == 5;
				if (slice && ((type >= 6 && type <= 9) || (vcl && nal.length > 1 && (nal[1] & 0x80) != 0))) {
					mPending = nal;
					return au.toByteArray();
				}
				au.write(new byte[] { 0, 0, 0, 1 });
				au.write(nal);
				slice |= vcl;
			}
		}
	}

	/************************************************************************/
	// Wire helpers
	/************************************************************************/

	private static Element readXml(DataInputStream in) throws Exception {
		byte[] head = new byte[6];
		in.readFully(head);
		byte[] xml = new byte[getShort(head, 4) & 0xFFFF];
		in.readFully(xml);
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
	}

	private static void writeXml(OutputStream out, String xml) throws IOException {
		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
		byte[] head = new byte[6];
		putShort(head, 0, 1);
		head[2] = 1;
		putShort(head, 4, body.length);
		out.write(head);
		out.write(body);
	}

	private static String text(Element e, String tag) {
		NodeList l = e.getElementsByTagName(tag);
		return l.getLength() > 0 ? l.item(0).getTextContent().trim() : "0";
	}

	private static int getShort(byte[] b, int off) {
		return (short) ((b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8);
	}

	private static void putShort(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
	}

	private static void putInt(byte[] b, int off, int v) {
		for (int i = 0; i < 4; i++) {
			b[off + i] = (byte) (v >> (8 * i));
		}
	}

	/************************************************************************/
	// Threads, sockets, logging
	/************************************************************************/

	private interface Task {
		void run() throws Exception;
	}

	private interface Handler {
		Task accepted(Socket s);
	}

	private void acceptLoop(ServerSocket server, Handler handler) {
		while (mRunning) {
			try {
				Socket s = server.accept();
				synchronized (mOpen) {
					mOpen.add(s);
				}
				Task task = handler.accepted(s);
				thread("client", () -> {
					try {
						task.run();
					} catch (Exception e) {
						if (mRunning) {
							log("connection failed: " + e);
						}
					} finally {
						close(s);
					}
				});
			} catch (IOException e) {
				if (mRunning) {
					log("accept: " + e);
				}
			}
		}
	}

	private static Thread thread(String name, Runnable r) {
		Thread t = new Thread(r, "PmpServer-" + name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static void close(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
	}

	private static void log(String msg) {
		System.out.println("[PmpServer] " + msg);
	}

	public static void main(String[] args) throws Exception {
		String name = "PMP Stand-in";
		int port = 6620, features = ALL_FEATURES, dvbt = 5, tuner = 3;
		for (int i = 0; i + 1 < args.length; i += 2) {
			String v = args[i + 1];
			switch (args[i]) {
			case "--name": name = v; break;
			case "--port": port = Integer.parseInt(v); break;
			case "--dvbt-channels": dvbt = Integer.parseInt(v); break;
			case "--tuner-channels": tuner = Integer.parseInt(v); break;
			case "--features":
				features = 0;
				for (String f : v.split(",")) {
					features |= Integer.parseInt(f.trim());
				}
				break;
			default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		PmpServer server = new PmpServer(name, port, features, dvbt, tuner);
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		Thread.currentThread().join();
	}
}
