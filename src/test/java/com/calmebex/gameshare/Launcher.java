package com.calmebex.gameshare;

import android.widget.Adapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the app in Robolectric as a phone would, from MainActivity, for
 * -Dlauncher.seconds (default 15), then prints both device lists. Left out of the plain test run;
 * start it with: mvn test -Dtest=Launcher [-Dlauncher.seconds=N]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void run() {
		ShadowLog.stream = System.out;
		Phone.onWifi();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Phone.pump(1000L * Integer.getInteger("launcher.seconds", 15));
		printRows("HS602", (ListView) main.findViewById(R.id.lv_hs602_list));
		printRows("PMP", (ListView) main.findViewById(R.id.lv_pmp_list));
	}

	private static void printRows(String name, ListView list) {
		Adapter rows = list.getAdapter();
		System.out.println("== " + name + " list: " + rows.getCount() + " row(s)");
		for (int i = 0; i < rows.getCount(); i++) {
			System.out.println("   " + rows.getItem(i));
		}
	}
}
