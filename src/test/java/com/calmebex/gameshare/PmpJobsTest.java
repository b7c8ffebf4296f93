package com.calmebex.gameshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calmebex.hs602controller.Hs602Controller;
import com.pelmevex.pmplayer.PmpController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import pmp.PmpServer;

/** The PMP jobs as the app joins them, against the PMP stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PmpJobsTest {

	private PmpServer mServer;

	@Before
	public void setUp() {
		File dir = new File(GlobalData.SHARE_VIEW_DIR);
		dir.mkdirs();
		for (File f : dir.listFiles()) {
			f.delete();
		}
		Phone.onWifi();
	}

	@After
	public void tearDown() {
		Hs602Controller.stopScanning();
		PmpController.stopScanning();
		if (mServer != null) {
			mServer.stop();
		}
	}

	private void serve(int features, int dvbtChannels, int tunerChannels) throws Exception {
		PmpServer server = new PmpServer("Study PC", 0, features, dvbtChannels, tunerChannels);
		server.start();
		mServer = server;
	}

	/** The first PMP row once discovery has listed it. */
	private static View pmpRow(MainActivity main) {
		ListView list = (ListView) main.findViewById(R.id.lv_pmp_list);
		for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
			Phone.pump(100);
		}
		Adapter rows = list.getAdapter();
		assertEquals(1, rows.getCount());
		return rows.getView(0, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void mainScreenListsTheServerWithTheFeatureSavedBefore() throws Exception {
		serve(PmpServer.ALL_FEATURES, 5, 3);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View row = pmpRow(main);
		assertEquals("Study PC", text(row, R.id.tv_name));
		assertEquals("127.0.0.1", text(row, R.id.tv_ip));
		assertEquals("Webcam", text(row, R.id.tv_selected_feature));

		PmpController.writeFile("PMPSetting.txt", "Tuner", false);
		main.findViewById(R.id.ib_scan).performClick();
		assertEquals("Tuner", text(pmpRow(main), R.id.tv_selected_feature));
		assertEquals("Tuner", GlobalData.PMPlayerFeature);
	}

	@Test
	public void pmpSettingsFromTheRowRelabelTheRow() throws Exception {
		serve(PmpServer.ALL_FEATURES, 5, 3);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		int[] buttons = { R.id.rb_grabber_composite, R.id.rb_grabber_svideo };
		String[] labels = { "GrabberCo", "GrabberSV" };
		for (int i = 0; i < 2; i++) {
			pmpRow(main).findViewById(R.id.ib_pmp_settings).performClick();
			ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
			PmpSettingsActivity settings = Robolectric.buildActivity(PmpSettingsActivity.class, started.intent).setup().get();
			settings.findViewById(buttons[i]).performClick();
			settings.findViewById(R.id.btn_save_pmp_settings).performClick();
			assertTrue(settings.isFinishing());
			shadowOf(main).receiveResult(started.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
			assertEquals(labels[i], text(pmpRow(main), R.id.tv_selected_feature));
		}
	}
}
