package com.calmebex.gameshare;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResSmokeTest {
	@Test
	public void layoutsInflateAndSettingsScreensStart() {
		Activity a = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
		assertEquals("1.0", ((TextView) a.findViewById(R.id.versionString)).getText().toString());
		Robolectric.buildActivity(PmpSettingsActivity.class).setup();
		Robolectric.buildActivity(FileListActivity.class).setup();
		LayoutInflater li = a.getLayoutInflater();
		for (int l : new int[] { R.layout.activity_main, R.layout.activity_hs602_settings,
				R.layout.activity_pmp_or_hs602_play, R.layout.an_item_in_file_list, R.layout.hs602_list_item,
				R.layout.hs602_settings_spinner_item, R.layout.pmp_list_item, R.layout.scanning_dialog_view }) {
			li.inflate(l, null);
		}
	}
}
