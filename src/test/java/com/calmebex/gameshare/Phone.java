package com.calmebex.gameshare;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * Gives the app what a phone on Wi-Fi would: a connected Wi-Fi network, and DHCP data whose
 * broadcast address is this machine's loopback, 127.0.0.1, so that discovery never leaves it.
 */
public class Phone {

	public static void onWifi() {
		Context ctx = RuntimeEnvironment.getApplication();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f; // 127.0.0.1, little-endian
		dhcp.netmask = 0xffffffff; // (ip & mask) | ~mask is the ip itself
		shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
	}

	/** A phone's H.264 and AAC decoders take whole frames; Robolectric's default takes 512 bytes. */
	public static void codecs() {
		for (String mime : new String[] { "video/avc", "audio/mp4a-latm" }) {
			ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(800000, 800000,
					(in, out) -> out.put(in)));
		}
	}

	/** Free space in mebibytes in the app's folder; StatFs reports none until it is given. */
	public static void freeSpace(int mib) {
		ShadowStatFs.registerStats(GlobalData.SHARE_VIEW_DIR, 1 << 20, mib * 256, mib * 256);
	}

	/** Runs the main looper's messages for ms milliseconds of real time while the app's threads work. */
	public static void pump(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static final List<ActivityController<MainActivity>> sMainScreens = new ArrayList<>();

	/** Opens the main screen; closeMainScreens() closes it when the test ends. */
	public static MainActivity mainScreen() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		sMainScreens.add(c);
		return c.get();
	}

	/** Closes the main screens that are still open, so that their poller and scan timeout end with the test. */
	public static void closeMainScreens() {
		for (ActivityController<MainActivity> c : sMainScreens) {
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
		sMainScreens.clear();
	}
}
