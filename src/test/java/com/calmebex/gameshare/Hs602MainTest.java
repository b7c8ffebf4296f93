package com.calmebex.gameshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import hs602.Hs602Box;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** M1/M2: HS602 scan, row, firmware check, client count, box loss. */
@RunWith(RobolectricTestRunner.class)
public class Hs602MainTest {

	private Hs602Box mBox;
	private ActivityController<MainActivity> mMain;

	static void wifi(boolean on) {
		Context ctx = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(on ? info : null);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0xffffffff;
		shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
	}

	/** Runs the main looper while the app's threads work, until done or 8 s. */
	static boolean pump(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 160; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** The newest alert with a message showing over activity a (older tests' activities live on). */
	static AlertDialog dialog(Activity a) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			Context c = d.getContext();
			while (c instanceof ContextWrapper && c != a) {
				c = ((ContextWrapper) c).getBaseContext();
			}
			if (c == a && d.isShowing() && d instanceof AlertDialog && shadowOf((AlertDialog) d).getMessage() != null) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	static String dialogText(Activity a) {
		AlertDialog d = dialog(a);
		return d == null ? "" : shadowOf(d).getMessage().toString();
	}

	private String dialogText() {
		return dialogText(mMain.get());
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Before
	public void setUp() {
		if (GlobalData.GlobalHs602Controller != null) {
			GlobalData.GlobalHs602Controller.closeConnection();
		}
		GlobalData.GlobalHs602Controller = null;
		GlobalData.Client_Number = 0;
		GlobalData.Total_Client_Number = 0;
		wifi(true);
	}

	@After
	public void tearDown() {
		if (mMain != null) {
			mMain.get().StopScan();
		}
		if (mBox != null) {
			mBox.stop();
		}
	}

	private ListView list() {
		return (ListView) mMain.get().findViewById(R.id.lv_hs602_list);
	}

	@Test
	public void scanListsBoxCountsClientAndDropsLostBox() throws Exception {
		mBox = Hs602Box.start();
		mMain = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(pump(() -> list().getAdapter().getCount() == 1));
		final TextView count = (TextView) mMain.get().findViewById(R.id.ClientNumberTextView);
		assertTrue(pump(() -> count.getText().toString().equals("1/1")));
		assertEquals("127.0.0.1", GlobalData.GlobalHs602Controller.getTargetIP());
		assertEquals("", dialogText());

		// A box that stops answering during a scan is dropped.
		mMain.get().onClickScan(null);
		assertTrue(pump(() -> list().getAdapter().getCount() == 1));
		mBox.stop();
		assertTrue(pump(() -> list().getAdapter().getCount() == 0));
		mBox = null;
	}

	@Test
	public void oldFirmwareWarns() throws Exception {
		mBox = Hs602Box.start("--fw", "140101");
		mMain = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(pump(() -> !dialogText().isEmpty()));
		assertEquals(text(R.string.FW_NEED_UPDATE), dialogText());
		assertTrue(pump(() -> list().getAdapter().getCount() == 1));
	}

	@Test
	public void noWifiWarns() throws Exception {
		wifi(false);
		mMain = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(pump(() -> !dialogText().isEmpty()));
		assertEquals(text(R.string.Please_check_your_network_connection_), dialogText());
	}
}
