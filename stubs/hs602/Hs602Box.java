package hs602;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A plain stand-in for the HS602 capture box, on this machine's loopback (127.0.0.1) only.
 * It speaks the protocol described in com.calmebex.hs602controller.Hs602Controller: answers
 * discovery on UDP 6620, takes commands on TCP 6621, keeps the box state and, after OPEN_TS,
 * sends a live MPEG-TS made by Debian's ffmpeg (a test pattern and a tone, H.264 with an access
 * unit delimiter before each frame, and AAC) in 1316-byte datagrams to the client's UDP port.
 *
 * Run: java -cp target/test-classes hs602.Hs602Box [options]
 *   --src 2|3            source (2 YPbPr, 3 HDMI), default 3
 *   --res-hdmi N         resolution code of the HDMI input, default 11 (720p 60 Hz)
 *   --res-ypbpr N        resolution code of the YPbPr input, default 2 (480p 60 Hz)
 *   --no-signal-hdmi, --no-signal-ypbpr   that input has no signal (code 22)
 *   --hdcp               the input carries HDCP content
 *   --fw yymmdd          firmware date, default 141128
 *   --size WxH --bitrate KBPS --fps N --brightness/--contrast/--hue/--saturation 0..255
 *   --rtmp-url URL --rtmp-key KEY --rtmp-on
 * State changes are printed to stdout.
 */
public class Hs602Box {

	public static final int DISCOVERY_PORT = 6620;
	public static final int COMMAND_PORT = 6621;
	public static final int NO_SIGNAL = 22;
	private static final int TS_PACKET = 1316;

	public volatile int source = 3;
	public volatile int resHdmi = 11;
	public volatile int resYpbpr = 2;
	public volatile boolean hdcp;
	public volatile String fw = "141128";
	public volatile int width = 640, height = 480;
	public volatile int brightness = 128, contrast = 128, hue = 128, saturation = 128;
	public volatile int bitrate = 3000, fps = 30;
	public volatile String rtmpUrl = "", rtmpKey = "";
	public volatile boolean rtmpOn;

	private final InetAddress mLoopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
	private final List<Client> mClients = new ArrayList<Client>();
	private DatagramSocket mDiscoverySock;
	private ServerSocket mServerSock;
	private Thread mAcceptThread;
	private volatile boolean mRunning = true;

	public static void main(String[] args) throws IOException {
		final Hs602Box box = start(args);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				box.stop();
			}
		});
	}

	public static Hs602Box start(String... args) throws IOException {
		Hs602Box box = new Hs602Box();
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			String v = i + 1 < args.length ? args[i + 1] : "";
			switch (a) {
			case "--src": box.source = Integer.parseInt(v); i++; break;
			case "--res-hdmi": box.resHdmi = Integer.parseInt(v); i++; break;
			case "--res-ypbpr": box.resYpbpr = Integer.parseInt(v); i++; break;
			case "--no-signal-hdmi": box.resHdmi = NO_SIGNAL; break;
			case "--no-signal-ypbpr": box.resYpbpr = NO_SIGNAL; break;
			case "--hdcp": box.hdcp = true; break;
			case "--fw": box.fw = v; i++; break;
			case "--size":
				box.width = Integer.parseInt(v.split("x")[0]);
				box.height = Integer.parseInt(v.split("x")[1]);
				i++;
				break;
			case "--bitrate": box.bitrate = Integer.parseInt(v); i++; break;
			case "--fps": box.fps = Integer.parseInt(v); i++; break;
			case "--brightness": box.brightness = Integer.parseInt(v); i++; break;
			case "--contrast": box.contrast = Integer.parseInt(v); i++; break;
			case "--hue": box.hue = Integer.parseInt(v); i++; break;
			case "--saturation": box.saturation = Integer.parseInt(v); i++; break;
			case "--rtmp-url": box.rtmpUrl = v; i++; break;
			case "--rtmp-key": box.rtmpKey = v; i++; break;
			case "--rtmp-on": box.rtmpOn = true; break;
			default: throw new IllegalArgumentException("Unknown option " + a);
			}
		}
		box.open();
		return box;
	}

	private Hs602Box() throws IOException {
	}

	private void open() throws IOException {
		mDiscoverySock = new DatagramSocket(null);
		mDiscoverySock.setReuseAddress(true);
		mDiscoverySock.bind(new InetSocketAddress(mLoopback, DISCOVERY_PORT));
		mServerSock = new ServerSocket();
		mServerSock.setReuseAddress(true);
		mServerSock.bind(new InetSocketAddress(mLoopback, COMMAND_PORT));
		say("HS602 stand-in up on 127.0.0.1 (discovery UDP " + DISCOVERY_PORT + ", commands TCP " + COMMAND_PORT
				+ "): fw " + fw + ", source " + source + ", HDMI res " + resHdmi + ", YPbPr res " + resYpbpr
				+ ", HDCP " + hdcp + ", size " + width + "x" + height + ", bitrate " + bitrate + ", fps " + fps);

		new Thread("hs602-discovery") {
			@Override
			public void run() {
				DatagramPacket p = new DatagramPacket(new byte[64], 64);
				byte[] answer = ("HS602 " + COMMAND_PORT + "\n").getBytes();
				while (mRunning) {
					try {
						p.setLength(64);
						mDiscoverySock.receive(p);
						if (new String(p.getData(), 0, p.getLength()).startsWith("HS602_DISCOVER")
								&& p.getAddress().isLoopbackAddress()) {
							mDiscoverySock.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
						}
					} catch (IOException e) {
						break;
					}
				}
			}
		}.start();

		mAcceptThread = new Thread("hs602-accept") {
			@Override
			public void run() {
				while (mRunning) {
					try {
						Socket s = mServerSock.accept();
						if (!mRunning) {
							s.close();
							break;
						}
						Client c = new Client(s);
						int count;
						synchronized (Hs602Box.this) {
							mClients.add(c);
							count = mClients.size();
						}
						say("client " + count + " connected from " + s.getRemoteSocketAddress() + " (" + count + " clients)");
						c.start();
					} catch (IOException e) {
						break;
					}
				}
			}
		};
		mAcceptThread.start();
	}

	/** Closes every socket and stops every stream: to clients the box is gone. */
	public void stop() {
		mRunning = false;
		mDiscoverySock.close();
		try {
			mServerSock.close();
			mAcceptThread.join(1000);
		} catch (IOException | InterruptedException e) { }
		List<Client> clients;
		synchronized (this) {
			clients = new ArrayList<Client>(mClients);
		}
		for (Client c : clients) {
			c.close();
		}
		say("HS602 stand-in stopped");
	}

	public synchronized int clientCount() {
		return mClients.size();
	}

	/** Resolution code of the current source's input (22 = no signal). */
	public int resolution() {
		return source == 2 ? resYpbpr : resHdmi;
	}

	private static void say(String s) {
		System.out.println("[HS602] " + s);
	}

	private synchronized void restartStreams() {
		for (Client c : mClients) {
			if (c.mStream != null) {
				c.mStream.restart();
			}
		}
	}

	private static int number(String[] w, int i, int min, int max) {
		int v = Integer.parseInt(w[i]);
		if (v < min || v > max) {
			throw new IllegalArgumentException(v + " not in " + min + ".." + max);
		}
		return v;
	}

	/** Handles one request line and returns the reply line. */
	private synchronized String handle(Client c, String line) {
		String[] w = line.split(" ");
		String arg = line.indexOf(' ') > 0 ? line.substring(line.indexOf(' ') + 1) : "";
		switch (w[0]) {
		case "GET_VERSION":
			return fw;
		case "GET_CLIENT":
			return (mClients.indexOf(c) + 1) + " " + mClients.size();
		case "GET_RTMP":
			return rtmpOn ? "1" : "0";
		case "SET_RTMP":
			if (rtmpOn) {
				rtmpOn = false;
				say("live streaming stopped");
			} else if (rtmpUrl.isEmpty() || rtmpKey.isEmpty()) {
				say("live streaming refused: no RTMP URL or key");
			} else if (hdcp) {
				say("live streaming refused: HDCP content");
			} else if (resolution() == NO_SIGNAL) {
				say("live streaming refused: no input signal");
			} else {
				rtmpOn = true;
				say("live streaming started to " + rtmpUrl + " (key " + rtmpKey + ")");
			}
			return rtmpOn ? "1" : "0";
		case "SET_RTMP_URL":
			rtmpUrl = arg;
			say("RTMP URL " + arg);
			return "OK";
		case "SET_RTMP_KEY":
			rtmpKey = arg;
			say("RTMP key " + arg);
			return "OK";
		case "GET_HDCP":
			return hdcp ? "1" : "0";
		case "GET_RESOLUTION":
			return "" + resolution();
		case "NEW_SET_SOURCE":
		case "SET_SOURCE":
			int src = number(w, 1, 2, 3);
			if (src != source) {
				source = src;
				say("source " + (src == 2 ? "YPbPr" : "HDMI") + ", input resolution " + resolution());
				restartStreams();
			}
			return w[0].equals("SET_SOURCE") ? "OK" : "" + resolution();
		case "GET_SOURCE":
			return "" + source;
		case "SET_SIZE":
			int sw = number(w, 1, 16, 1920), sh = number(w, 2, 16, 1080);
			if (sw != width || sh != height) {
				width = sw & ~1;
				height = sh & ~1;
				say("size " + width + "x" + height);
				restartStreams();
			}
			return "OK";
		case "GET_SIZE":
			return width + " " + height;
		case "SET_BRIGHTNESS":
		case "SET_CONTRAST":
		case "SET_HUE":
		case "SET_SATURATION":
			int v = number(w, 1, 0, 255);
			int old = w[0].equals("SET_BRIGHTNESS") ? brightness : w[0].equals("SET_CONTRAST") ? contrast
					: w[0].equals("SET_HUE") ? hue : saturation;
			if (v != old) {
				if (w[0].equals("SET_BRIGHTNESS")) brightness = v;
				else if (w[0].equals("SET_CONTRAST")) contrast = v;
				else if (w[0].equals("SET_HUE")) hue = v;
				else saturation = v;
				say(w[0].substring(4).toLowerCase() + " " + v);
				restartStreams();
			}
			return "OK";
		case "SET_BITRATE":
			int b = number(w, 1, 100, 20000);
			if (b != bitrate) {
				bitrate = b;
				say("bitrate " + b + " kbps");
				restartStreams();
			}
			return "OK";
		case "SET_FPS":
			int f = number(w, 1, 1, 60);
			if (f != fps) {
				fps = f;
				say("fps " + f);
				restartStreams();
			}
			return "OK";
		case "OPEN_TS":
			int port = number(w, 1, 1, 65535);
			if (c.mStream != null) {
				c.mStream.close();
			}
			c.mStream = new Stream(c.mSock.getInetAddress(), port);
			c.mStream.start();
			say("client " + (mClients.indexOf(c) + 1) + ": TS to UDP port " + port);
			return "OK";
		case "CLOSE_TS":
			if (c.mStream != null) {
				c.mStream.close();
				c.mStream = null;
				say("client " + (mClients.indexOf(c) + 1) + ": TS stopped");
			}
			return "OK";
		default:
			return "ERR unknown request";
		}
	}

	/** One TCP command connection. */
	private class Client extends Thread {
		final Socket mSock;
		volatile Stream mStream;

		Client(Socket s) {
			mSock = s;
		}

		@Override
		public void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(mSock.getInputStream(), "US-ASCII"));
				OutputStream out = mSock.getOutputStream();
				String line;
				while ((line = in.readLine()) != null) {
					String reply;
					try {
						reply = handle(this, line.trim());
					} catch (RuntimeException e) {
						reply = "ERR " + e.getMessage();
					}
					out.write((reply + "\n").getBytes("US-ASCII"));
					out.flush();
				}
			} catch (IOException e) {
				// connection gone
			}
			close();
		}

		void close() {
			try {
				mSock.close();
			} catch (IOException e) { }
			if (mStream != null) {
				mStream.close();
			}
			synchronized (Hs602Box.this) {
				if (mClients.remove(this)) {
					say("client left (" + mClients.size() + " clients)");
				}
			}
		}
	}

	private static Boolean sHasX264;

	private static synchronized boolean hasX264() {
		if (sHasX264 == null) {
			sHasX264 = false;
			try {
				Process p = new ProcessBuilder("ffmpeg", "-hide_banner", "-encoders").redirectErrorStream(true).start();
				BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String line;
				while ((line = r.readLine()) != null) {
					if (line.contains(" libx264 ")) {
						sHasX264 = true;
					}
				}
				p.waitFor();
			} catch (Exception e) {
				say("cannot run ffmpeg: " + e);
			}
		}
		return sHasX264;
	}

	/** ffmpeg's live TS, sent to a loopback UDP port; restarted when the picture settings change. */
	private class Stream extends Thread {
		private final InetAddress mAddr;
		private final int mPort;
		private volatile boolean mOpen = true;
		private volatile Process mProc;

		Stream(InetAddress addr, int port) {
			mAddr = addr;
			mPort = port;
		}

		private List<String> command() {
			String pattern = resolution() == NO_SIGNAL ? "color=c=black" : source == 2 ? "smptebars" : "testsrc";
			String eq = String.format(java.util.Locale.ROOT, "eq=brightness=%.3f:contrast=%.3f:saturation=%.3f,hue=h=%.1f",
					(brightness - 128) / 128.0, contrast / 128.0, saturation / 128.0, (hue - 128) * 180 / 128.0);
			List<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-hide_banner", "-loglevel", "error",
					"-nostdin", "-re", "-f", "lavfi", "-i", pattern + "=size=" + width + "x" + height + ":rate=" + fps,
					"-re", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=48000", "-vf", eq,
					"-pix_fmt", "yuv420p", "-g", "" + fps, "-b:v", bitrate + "k", "-maxrate", bitrate + "k",
					"-bufsize", bitrate + "k"));
			if (hasX264()) {
				cmd.addAll(Arrays.asList("-c:v", "libx264", "-preset", "ultrafast", "-tune", "zerolatency",
						"-x264-params", "aud=1"));
			} else {
				cmd.addAll(Arrays.asList("-c:v", "h264", "-bsf:v", "h264_metadata=aud=insert"));
			}
			cmd.addAll(Arrays.asList("-c:a", "aac", "-b:a", "128k", "-ac", "2", "-f", "mpegts",
					"-flush_packets", "1", "pipe:1"));
			return cmd;
		}

		@Override
		public void run() {
			if (!mAddr.isLoopbackAddress()) {
				return;
			}
			try (DatagramSocket out = new DatagramSocket(new InetSocketAddress(mLoopback, 0))) {
				byte[] buf = new byte[TS_PACKET];
				while (mOpen) {
					Process p;
					synchronized (this) {
						if (!mOpen) {
							break;
						}
						p = new ProcessBuilder(command()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
						mProc = p;
					}
					InputStream in = p.getInputStream();
					int r = 0;
					while (r >= 0) {
						int n = 0;
						try {
							while (n < TS_PACKET && (r = in.read(buf, n, TS_PACKET - n)) > 0) {
								n += r;
							}
						} catch (IOException e) {
							r = -1; // ffmpeg ended by restart() or close()
						}
						if (n > 0) {
							out.send(new DatagramPacket(buf, n, mAddr, mPort));
						}
					}
					p.destroy();
					if (mOpen) {
						Thread.sleep(200);
					}
				}
			} catch (IOException | InterruptedException e) {
				if (mOpen) {
					say("TS stream ended: " + e);
				}
			}
			synchronized (this) {
				if (mProc != null) {
					mProc.destroy();
				}
			}
		}

		/** Ends the running ffmpeg; the loop starts it again with the current settings. */
		synchronized void restart() {
			if (mProc != null) {
				mProc.destroy();
			}
		}

		synchronized void close() {
			mOpen = false;
			if (mProc != null) {
				mProc.destroy();
			}
		}
	}
}
