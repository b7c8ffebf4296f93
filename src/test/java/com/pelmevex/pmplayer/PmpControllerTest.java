/*
 * Drives PmpController against local sockets. These are a port that was bound and closed again, a
 * ServerSocket that answers one authentication request with handwritten XML or not at all, and a
 * PmpServer for a full session. Each failure shows up as a false return, not an exception. After
 * closeAllChannels, reads and commands fail without reaching the server.
 */
package com.pelmevex.pmplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import pmp.PmpServer;

/** Error paths of PmpController. */
@RunWith(RobolectricTestRunner.class)
public class PmpControllerTest {

	private static PmpServerInfo target(int port) {
		PmpServerInfo info = new PmpServerInfo();
		info.ip = "127.0.0.1";
		info.port = port;
		return info;
	}

	private static ServerSocket listen() throws Exception {
		// Port 0 takes a free port, bound to the loopback address only.
		return new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
	}

	/**
	 * The port is freed as soon as the method returns, so a connection to it is refused.
	 */
	private static int closedPort() throws Exception {
		try (ServerSocket s = listen()) {
			return s.getLocalPort();
		}
	}

	/** Answers one authentication request with the given XML, or closes silently on null. */
	private static void answerAuth(ServerSocket server, String xml) {
		new Thread(() -> {
			try (Socket s = server.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] head = new byte[6];
				in.readFully(head);
				// The request header is 6 bytes with the payload length at offset 4. The whole
				// request is read before any answer.
				in.readFully(new byte[PmpProtocol.getShort(head, 4)]);
				if (xml != null) {
					byte[] body = xml.getBytes(StandardCharsets.UTF_8);
					OutputStream out = s.getOutputStream();
					// The header carries the body length, so the controller knows how much XML to
					// read.
					out.write(PmpProtocol.generateMessageHeader((short) 1, (byte) 1, (byte) 0, body.length));
					out.write(body);
				}
			} catch (Exception e) {
				// This only ends the helper thread. The test sees the failure through the
				// controller's result.
				throw new RuntimeException(e);
			}
		}).start();
	}

	@Test
	public void authenticationFailsOnAnUnreachableServerAndOnAnAnswerlessOne() throws Exception {
		assertFalse(new PmpController(target(closedPort())).authenticate(4, 310, 0x2000, 0, 0));

		try (ServerSocket server = listen()) {
			// The request is read and the socket closed without an answer, so authentication must
			// fail.
			answerAuth(server, null);
			assertFalse(new PmpController(target(server.getLocalPort())).authenticate(4, 310, 0x2000, 0, 0));
		}
	}

	@Test
	public void connectingFailsAndClosesTheAudioChannelWhenTheVideoPortRefuses() throws Exception {
		try (ServerSocket auth = listen(); ServerSocket audio = listen()) {
			PmpController ctrl = new PmpController(target(auth.getLocalPort()));
			// Before authentication no channel ports are known, so connecting fails.
			assertFalse(ctrl.connectAllChannels());

			// The audio port listens and the video port refuses.
			answerAuth(auth, "<auth_response><accept>0</accept><audio_port>" + audio.getLocalPort()
					+ "</audio_port><video_port>" + closedPort() + "</video_port></auth_response>");
			assertTrue(ctrl.authenticate(4, 310, 0x2000, 0, 0));
			assertFalse(ctrl.connectAllChannels());

			// Once the video connection fails, the audio connection the controller made must be
			// closed: read gives -1 (end of stream). The timeouts make a missing connection fail
			// rather than hang.
			audio.setSoTimeout(5000);
			try (Socket s = audio.accept()) {
				s.setSoTimeout(5000);
				assertEquals(-1, s.getInputStream().read());
			}
		}
	}

	@Test
	public void readsAndCommandsFailQuietlyOnceTheChannelsAreClosed() throws Exception {
		PmpServer server = new PmpServer("test", 0, PmpServer.ALL_FEATURES, 5, 3);
		server.start();
		try {
			PmpController ctrl = new PmpController(target(server.getPort()));
			assertTrue(ctrl.authenticate(32, 310, 0x2000, 0, 0));
			assertTrue(ctrl.connectAllChannels());
			PmpController.ChannelInfo info = new PmpController.ChannelInfo();
			assertTrue(ctrl.cmdGetChannelInfoDvbt(info));
			assertEquals(5, info.channelCount);

			ctrl.closeAllChannels();

			PmpController.MediaData data = new PmpController.MediaData(new byte[64 * 1024]);
			assertFalse(ctrl.readAudioData(data));
			assertFalse(ctrl.readVideoData(data));
			assertFalse(ctrl.cmdGetChannelInfoDvbt(info));
			assertFalse(ctrl.cmdSwitchDvbtChannel(1, true));
			// The channel is still 0, so the switch command never reached the server.
			assertEquals(0, server.getDvbtChannel());
		} finally {
			server.stop();
		}
	}

	@Test
	public void scanningDoesNotStartWithoutDhcpInfo() {
		try {
			// Robolectric's application has no DHCP information, so scanning must not start.
			// stopScanning runs anyway in case it did.
			assertFalse(PmpController.startScanning(RuntimeEnvironment.getApplication(), server -> { }));
		} finally {
			PmpController.stopScanning();
		}
	}
}
