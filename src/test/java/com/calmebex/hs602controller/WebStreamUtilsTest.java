/*
 * Runs WebStreamUtils calls against a local WebServices server that is started once for the class
 * and stopped after it. proxyThisJvm is called so that the requests WebStreamUtils makes reach
 * that server. Each string passed to WebServices defines one account: service, user, password,
 * then either a key, or an RTMP URL followed by show=token pairs or a live id. The tests cover
 * right and wrong passwords, form characters in credentials and a reply longer than one read.
 */
package com.calmebex.hs602controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import web.WebServices;

@RunWith(RobolectricTestRunner.class)
public class WebStreamUtilsTest {
	private static WebServices sWeb;
	// Long enough that its JSON reply takes more than one 512-byte read.
	private static final String LONG_TOKEN = "tok" + "0123456789abcdef".repeat(40);

	@BeforeClass
	public static void startWeb() throws Exception {
		// Each service's second account uses &, +, % and = in its user or password, so the
		// credentials must be encoded on the way to the server.
		sWeb = new WebServices(Arrays.asList(
				"twitch tw1 twpass live_1_key",
				"ustream us1 uspass rtmp://127.0.0.1/ustreamVideo/1 show-a=tokA show-b=tokB",
				"niconico nc1@mail.test ncpass rtmp://127.0.0.1/live lv1",
				"twitch tw2 p&ss+w%rd= live_2_key",
				"ustream us2 uspass rtmp://127.0.0.1/ustreamVideo/2 show-c=" + LONG_TOKEN,
				"niconico nc2+tag@mail.test n&c+p%= rtmp://127.0.0.1/live lv2"));
		sWeb.start(0);
		sWeb.proxyThisJvm();
	}

	@AfterClass
	public static void stopWeb() throws Exception {
		sWeb.stop();
	}

	@Test
	public void twitchGetKey_givesTheKeyOnlyForTheRightPassword() {
		assertEquals("live_1_key", WebStreamUtils.twitchGetKey("tw1", "twpass"));
		assertNull(WebStreamUtils.twitchGetKey("tw1", "wrong"));
	}

	@Test
	public void ustreamGetChannels_listsChannelsAndNoneForWrongPassword() {
		assertArrayEquals(new String[]{"show-a", "show-b"}, WebStreamUtils.ustreamGetChannels("us1", "uspass"));
		assertEquals(0, WebStreamUtils.ustreamGetChannels("us1", "wrong").length);
	}

	@Test
	public void ustreamGetUrlAndKey_sendsSha1PasswordAndFailsForWrongOne() {
		// show-b gives tokB, so the key follows the chosen channel, not the first one listed.
		assertArrayEquals(new String[]{"rtmp://127.0.0.1/ustreamVideo/1", "tokB"},
				WebStreamUtils.ustreamGetUrlAndKey("show-b", "us1", "uspass"));
		assertNull(WebStreamUtils.ustreamGetUrlAndKey("show-b", "us1", "wrong"));
	}

	@Test
	public void niconico_ticketGivesPublishStatusAndWrongPasswordNoTicket() {
		String ticket = WebStreamUtils.niconicoGetTicket("nc1@mail.test", "ncpass");
		String[] status = WebStreamUtils.niconicoGetUrlAndKey(ticket);
		assertEquals("lv1", status[1]);
		// The URL is the account's RTMP URL plus ? and 24 hex digits; only the form of that suffix
		// is checked.
		assertTrue(status[0].matches("rtmp://127\\.0\\.0\\.1/live\\?[0-9a-f]{24}"));
		assertNull(WebStreamUtils.niconicoGetTicket("nc1@mail.test", "wrong"));
	}

	@Test
	public void credentialsWithFormCharactersReachTheServerAsTyped() {
		assertEquals("live_2_key", WebStreamUtils.twitchGetKey("tw2", "p&ss+w%rd="));
		// Only that a ticket comes back is checked.
		assertNotNull(WebStreamUtils.niconicoGetTicket("nc2+tag@mail.test", "n&c+p%="));
	}

	@Test
	public void ustreamGetUrlAndKey_readsTheWholeReply() {
		// LONG_TOKEN is 3 + 40 × 16 = 643 characters, so its reply cannot fit in one 512-byte
		// read.
		assertArrayEquals(new String[]{"rtmp://127.0.0.1/ustreamVideo/2", LONG_TOKEN},
				WebStreamUtils.ustreamGetUrlAndKey("show-c", "us2", "uspass"));
	}
}
