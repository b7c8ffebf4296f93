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
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.calmebex.hs602controller.Hs602Controller;

import hs602.Hs602Box;

import java.lang.reflect.Field;

import java.net.Socket;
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

/** M1/M2: HS602 scan, row, firmware check, client count, box loss. */
@RunWith(RobolectricTestRunner.class)
public class Hs602MainTest {

	private Hs602Box mBox;
	private ActivityController<MainActivity> mMain;

	/** Runs the main looper while the app's threads work, until done or 8 s. */
	static boolean pump(BooleanSupplier done) {
		// 80 rounds of 100 ms make the 8 s bound. The first true check returns at once, and false
		// means the wait ran out.
		for (int i = 0; i < 80; i++) {
			Phone.pump(100);
			if (done.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	/** The newest alert with a message showing over activity a (older tests' activities live on). */
	static AlertDialog dialog(Activity a) {
		// Searches from the newest dialog. A dialog's context may wrap the activity, such as a
		// themed wrapper, so base contexts are unwrapped until a is reached or no wrapper is left.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			Context c = d.getContext();
			while (c instanceof ContextWrapper && c != a) {
				c = ((ContextWrapper) c).getBaseContext();
			}
			// Requiring isShowing and a message skips dismissed alerts and list-only dialogs,
			// whose getMessage() is null.
			if (c == a && d.isShowing() && d instanceof AlertDialog && shadowOf((AlertDialog) d).getMessage() != null) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	static String dialogText(Activity a) {
		AlertDialog d = dialog(a);
		// Gives "" when no such alert exists, so pump(() -> !dialogText().isEmpty()) waits until
		// one appears.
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
		// A connection left open by a previous test is closed before the reference is dropped, so
		// its socket is not left open.
		if (GlobalData.GlobalHs602Controller != null) {
			GlobalData.GlobalHs602Controller.closeConnection();
		}
		GlobalData.GlobalHs602Controller = null;
		// Reset so that the client place, total and RTMP state asserted later come from this
		// test's run only.
		GlobalData.Client_Number = 0;
		GlobalData.Total_Client_Number = 0;
		GlobalData.mRemoteRtmp = 0;
		Phone.onWifi();
		new java.io.File(GlobalData.SHARE_VIEW_DIR, "Setting.txt").delete(); // start from the defaults
	}

	@After
	public void tearDown() {
		// The screen goes before the box, so that its poller ends while the box still answers.
		if (mMain != null && !mMain.get().isDestroyed()) {
			// The scan test destroys its screen itself, so isDestroyed() guards against destroying
			// it twice.
			mMain.pause().stop().destroy();
		}
		if (mBox != null) {
			mBox.stop();
		}
	}

	/** Starts the stand-in with args, then the main screen, and waits for the box's row. */
	private void startMain(String... boxArgs) throws Exception {
		mBox = Hs602Box.start(boxArgs);
		mMain = Robolectric.buildActivity(MainActivity.class).setup();
		// With one box answering, the list must reach exactly one row.
		assertTrue(pump(() -> list().getAdapter().getCount() == 1));
	}

	private View row() {
		return list().getAdapter().getView(0, null, list());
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
		// "1/1" is the place and the count from GET_CLIENT: this client is the first of one.
		assertTrue(pump(() -> count.getText().toString().equals("1/1")));
		assertEquals("127.0.0.1", GlobalData.GlobalHs602Controller.getTargetIP());
		assertEquals("", dialogText());

		// A second box found later adds no row: only the first one is listed, and only once.
		Field discovered = MainActivity.class.getDeclaredField("mHs602DiscoveredCallback");
		// Reflection reaches the private discovery callback, which reports a second address
		// without a second box.
		discovered.setAccessible(true);
		((Hs602Controller.OnDiscoveredCallback) discovered.get(mMain.get())).onDiscovered("127.0.0.2");
		Phone.pump(1000);
		assertEquals(1, list().getAdapter().getCount());

		// A box that stops answering during a scan is dropped.
		mMain.get().onClickScan(null);
		assertTrue(pump(() -> list().getAdapter().getCount() == 1));
		mBox.stop();
		assertTrue(pump(() -> list().getAdapter().getCount() == 0));
		// Set to null so that tearDown does not stop the box a second time.
		mBox = null;

		// Closing the screen ends its poller.
		long pollers = pollers();
		mMain.pause().stop().destroy();
		assertTrue(pump(() -> pollers() == pollers - 1));
	}

	private static long pollers() {
		// Nested and anonymous classes are named "MainActivity$...", so this counts threads
		// running such classes.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().startsWith(MainActivity.class.getName() + "$")).count();
	}

	@Test
	public void oldFirmwareWarns() throws Exception {
		// --fw sets the GET_VERSION reply. This date must bring up FW_NEED_UPDATE, and the row
		// must still appear afterwards.
		mBox = Hs602Box.start("--fw", "140101");
		mMain = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(pump(() -> !dialogText().isEmpty()));
		assertEquals(text(R.string.FW_NEED_UPDATE), dialogText());
		assertTrue(pump(() -> list().getAdapter().getCount() == 1));
	}

	@Test
	public void tapPushesSettingsAndOpensPlay() throws Exception {
		// The box starts with other values. After the tap it must hold source 3 (HDMI), 640x480,
		// brightness 128, bitrate 3000 and the app's FPS, the values the app sends when
		// Setting.txt is gone.
		startMain("--size", "1280x720", "--brightness", "10", "--bitrate", "8000", "--fps", "60", "--src", "2");
		mMain.get().onClickHs602Item(row());
		// peek waits without using up the started intent; getNextStartedActivity then reads it.
		assertTrue(pump(() -> shadowOf(mMain.get()).peekNextStartedActivity() != null));
		assertEquals(Hs602PlayActivity.class.getName(),
				shadowOf(mMain.get()).getNextStartedActivity().getComponent().getClassName());
		assertEquals(3, mBox.source);
		assertEquals(640, mBox.width);
		assertEquals(480, mBox.height);
		assertEquals(128, mBox.brightness);
		assertEquals(3000, mBox.bitrate);
		assertEquals(GlobalData.mRemoteFPS, mBox.fps);
	}

	@Test
	public void tapWithoutSignalWarns() throws Exception {
		startMain("--no-signal-hdmi");
		// With no HDMI signal reported, the tap must warn and must not start the play screen.
		mMain.get().onClickHs602Item(row());
		assertTrue(pump(() -> !dialogText().isEmpty()));
		assertEquals(text(R.string.Please_check_the_input_of_HDMI_), dialogText());
		assertEquals(null, shadowOf(mMain.get()).getNextStartedActivity());
	}

	@Test
	public void liveSwitchStartsAndStopsStreaming() throws Exception {
		startMain();
		GlobalData.RTMPUrl = "rtmp://127.0.0.1/live";
		GlobalData.RTMPKey = "key12345";
		final Switch live = (Switch) mMain.get().findViewById(R.id.live_switch);
		live.performClick();
		// The switch must show checked only together with the box streaming. The URL and key set
		// above must have reached the box by then.
		assertTrue(pump(() -> mBox.rtmpOn && live.isChecked()));
		assertEquals("rtmp://127.0.0.1/live", mBox.rtmpUrl);
		assertEquals("key12345", mBox.rtmpKey);
		live.performClick();
		assertTrue(pump(() -> !mBox.rtmpOn && !live.isChecked()));
	}

	@Test
	public void liveNeedsUrlAndKey() throws Exception {
		startMain();
		GlobalData.RTMPUrl = "";
		GlobalData.RTMPKey = "key12345";
		mMain.get().onClickLive(null);
		assertTrue(pump(() -> !dialogText().isEmpty()));
		assertEquals(text(R.string.No_information_of_live_please_set), dialogText());
	}

	@Test
	public void liveRefusedWithHdcp() throws Exception {
		// With HDCP reported by the box, live streaming is refused with a warning and the box's
		// RTMP stays off.
		startMain("--hdcp");
		GlobalData.RTMPUrl = "rtmp://127.0.0.1/live";
		GlobalData.RTMPKey = "key12345";
		mMain.get().onClickLive(null);
		assertTrue(pump(() -> !dialogText().isEmpty()));
		assertEquals(text(R.string.Cannot_do_Live_Stream_with_HDCP_content_), dialogText());
		assertEquals(false, mBox.rtmpOn);
	}

	@Test
	public void secondClientIsNotController() throws Exception {
		mBox = Hs602Box.start();
		// This raw socket connects first, so the app's connection is the box's second and
		// GET_CLIENT gives place 2. try-with-resources keeps it open for the whole test.
		try (Socket first = new Socket("127.0.0.1", Hs602Box.COMMAND_PORT)) {
			mMain = Robolectric.buildActivity(MainActivity.class).setup();
			assertTrue(pump(() -> list().getAdapter().getCount() == 1));
			assertEquals(2, GlobalData.Client_Number);
			GlobalData.RTMPUrl = "rtmp://127.0.0.1/live";
			GlobalData.RTMPKey = "key12345";
			mMain.get().onClickLive(null);
			// Only the main looper is idled, so the refusal has to be shown without waiting on
			// background work.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(text(R.string.Only_the_1st_connected_ShareView_can_operate_this_), dialogText());
			mMain.get().onClickHs602Settings(row().findViewById(R.id.ib_hs602_settings));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(text(R.string.Only_the_1st_connected_ShareView_can_access_setting_page_), dialogText());
			assertEquals(null, shadowOf(mMain.get()).getNextStartedActivity());
			assertEquals(false, mBox.rtmpOn);
		}
	}

	@Test
	public void controllerOpensHs602Settings() throws Exception {
		startMain();
		mMain.get().onClickHs602Settings(row().findViewById(R.id.ib_hs602_settings));
		assertEquals(Hs602SettingsActivity.class.getName(),
				shadowOf(mMain.get()).getNextStartedActivity().getComponent().getClassName());
		// The address of the tapped row's box is kept in GlobalData for the settings screen.
		assertEquals("127.0.0.1", GlobalData.sSelectedHs602Ip);
	}
}
