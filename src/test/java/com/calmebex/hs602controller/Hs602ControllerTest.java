/*
 * Checks Hs602Controller against an Hs602Box on 127.0.0.1. Once the box stops, its commands report
 * failure as -1, false, {0, 0} or null, and the TS UDP channel delivers packets until it is
 * closed. Each test starts its own box, and mController is built from the application context for
 * each test instance.
 */
package com.calmebex.hs602controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hs602.Hs602Box;

import java.net.DatagramPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Hs602Controller's error paths and TS channel against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Hs602ControllerTest {

	private final Hs602Controller mController = new Hs602Controller(RuntimeEnvironment.getApplication(), "127.0.0.1");

	@Test
	public void lostBoxGivesMinusOneAndFalse() throws Exception {
		Hs602Box box = Hs602Box.start();
		assertTrue(mController.connect());
		assertEquals(0, mController.cmdGetRtmp());
		assertFalse(mController.cmdSetBrightness(256)); // refused by the box
		box.stop();
		// The first command after the box stops drops the connection, so isConnect is false and
		// the later commands fail too.
		assertEquals(-1, mController.cmdGetRtmp());
		assertFalse(mController.isConnect());
		assertEquals(-1, mController.cmdNewSetSource(3));
		assertEquals(-1, mController.cmdGetClientNumber());
		assertFalse(mController.cmdSetBitrate(3000));
		assertArrayEquals(new int[] { 0, 0 }, mController.cmdGetSize());
		assertFalse(mController.openTSUDPPort());
		assertNull(mController.receiveTsData());
	}

	@Test
	public void tsComesUntilTheChannelIsClosed() throws Exception {
		// The finally block stops the box even when an assert fails.
		Hs602Box box = Hs602Box.start("--size", "320x240", "--fps", "10", "--bitrate", "500");
		try {
			assertTrue(mController.openTSUDPPort());
			DatagramPacket p = mController.receiveTsData();
			// 1316 bytes is seven 188-byte MPEG-TS packets, and 0x47 is the sync byte that starts
			// the first one.
			assertEquals(1316, p.getLength());
			assertEquals(0x47, p.getData()[0]);
			mController.closeUdpStreamChannel();
			// receiveTsData gives null after closeUdpStreamChannel.
			assertNull(mController.receiveTsData());
		} finally {
			box.stop();
		}
	}
}
