package com.calmebex.gameshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AbsSeekBar;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import web.WebServices;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.stream.Stream;

/**
 * The start: runs the app in Robolectric as a phone on Wi-Fi would, from MainActivity, and does
 * what a user would. Left out of the plain test run; start it with
 *   mvn test -Dtest=Launcher [-Dlauncher.seconds=15] [-Dlauncher.do=STEP,STEP,...] [-Dlauncher.step=3]
 *       [-Dlauncher.web=stubs/web/accounts.txt] [-Dlauncher.storage=target/phone-storage]
 * The phone's storage outlasts the run: before MainActivity starts, the files in launcher.storage
 * are put into the app's folder (GlobalData.SHARE_VIEW_DIR), and when the run ends that folder
 * holds what the app's folder holds then (its settings files and recordings).
 * With launcher.web, the streaming sites' stand-in (stubs/web) runs in this JVM with those accounts,
 * and the JVM's https.proxyHost / https.proxyPort and trust store point at it.
 * It waits launcher.seconds, then does each step and waits launcher.step seconds after it. Steps:
 *   click:ID            click the view of that id on the screen or in the open dialog
 *   press:TEXT          click the view showing exactly TEXT (or its nearest clickable parent),
 *                       in the open dialog first, else on the screen
 *   row:LIST:N          tap row N of a list;  rowclick:LIST:N:ID  click a view in row N
 *   dialog:positive|negative|neutral   press an open dialog's button;  item:N  pick a dialog's item N
 *   text:ID:VALUE       type VALUE (all after the second colon) into a text field
 *   select:ID:N         choose item N of a spinner;  seek:ID:N  drag a seek bar to N
 *   touch:ID            touch a view;  back  press Back;  wait:N  wait N seconds more
 *   show                print the screen's texts, switches, spinners, lists and image buttons
 * It prints the app's log, each dialog, toast and screen it opens, and at the end the screen's texts
 * and lists.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	private final Deque<ActivityController<? extends Activity>> mScreens = new ArrayDeque<>();
	private final Deque<Integer> mRequestCodes = new ArrayDeque<>();
	private int mDialogsSeen;
	private int mToastsSeen;

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Phone.onWifi();
		Phone.codecs();
		Phone.freeSpace(4096);
		Path storage = Paths.get(System.getProperty("launcher.storage", "target/phone-storage")).toAbsolutePath();
		Path appFolder = Paths.get(GlobalData.SHARE_VIEW_DIR);
		mirror(storage, appFolder);
		say("== the app's folder starts with the files in " + storage);
		try {
			runApp();
		} finally {
			mirror(appFolder, storage);
			say("== the app's folder is kept in " + storage);
		}
	}

	private void runApp() throws Exception {
		if (System.getProperty("launcher.web") != null) {
			WebServices web = new WebServices(Files.readAllLines(Paths.get(System.getProperty("launcher.web"))));
			web.start(0);
			web.proxyThisJvm();
		}
		open(MainActivity.class, null, -1);
		pump(Integer.getInteger("launcher.seconds", 15));
		for (String step : System.getProperty("launcher.do", "").split(",")) {
			if (!step.isEmpty()) {
				say("> " + step);
				step(step.split(":", step.startsWith("press:") ? 2 : step.startsWith("rowclick:") ? 4 : 3));
				pump(Integer.getInteger("launcher.step", 3));
			}
		}
		printScreen();
	}

	/** Makes the folder to hold just the files that the folder from holds. */
	private static void mirror(Path from, Path to) throws IOException {
		Files.createDirectories(to);
		try (Stream<Path> old = Files.list(to)) {
			for (Path f : (Iterable<Path>) old::iterator) {
				if (Files.isRegularFile(f) && !Files.exists(from.resolve(f.getFileName()))) {
					Files.delete(f);
				}
			}
		}
		if (Files.isDirectory(from)) {
			try (Stream<Path> files = Files.list(from)) {
				for (Path f : (Iterable<Path>) files::iterator) {
					if (Files.isRegularFile(f)) {
						Files.copy(f, to.resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING,
								StandardCopyOption.COPY_ATTRIBUTES);
					}
				}
			}
		}
	}

	private Activity top() {
		return mScreens.peek().get();
	}

	private void open(Class<? extends Activity> cls, Intent intent, int requestCode) {
		say("== screen " + cls.getSimpleName());
		mScreens.push(Robolectric.buildActivity(cls, intent).setup());
		mRequestCodes.push(requestCode);
	}

	@SuppressWarnings("unchecked")
	private void pump(int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		do {
			Phone.pump(100);
			IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
			if (started != null && started.intent.getComponent() != null) {
				mScreens.peek().pause();
				open((Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName()),
						started.intent, started.requestCode);
			} else if (started != null) {
				say("== started " + started.intent.getAction() + " " + started.intent.getData() + " " + started.intent.getType());
			} else if (top().isFinishing() && mScreens.size() > 1) {
				Activity done = top();
				mScreens.pop().pause().stop().destroy();
				int requestCode = mRequestCodes.pop();
				say("== closed " + done.getClass().getSimpleName() + ", back to " + top().getClass().getSimpleName());
				if (requestCode >= 0) {
					shadowOf(top()).callOnActivityResult(requestCode, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
				}
				mScreens.peek().resume();
			}
			List<Dialog> dialogs = ShadowDialog.getShownDialogs();
			for (; mDialogsSeen < dialogs.size(); mDialogsSeen++) {
				Dialog d = dialogs.get(mDialogsSeen);
				if (d instanceof ProgressDialog || !(d instanceof AlertDialog)) {
					say("== dialog " + d.getClass().getSimpleName());
				} else {
					ShadowAlertDialog a = shadowOf((AlertDialog) d);
					say("== dialog \"" + a.getTitle() + "\": " + a.getMessage());
				}
			}
			if (ShadowToast.shownToastCount() > mToastsSeen) {
				mToastsSeen = ShadowToast.shownToastCount();
				say("== toast: " + ShadowToast.getTextOfLatestToast());
			}
		} while (System.currentTimeMillis() < end);
	}

	private View find(String name) {
		int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
		Dialog d = openDialog();
		View v = d != null ? d.findViewById(id) : null;
		return v != null ? v : top().findViewById(id);
	}

	/** The dialog open over the screen, or null. */
	private static Dialog openDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	private void step(String[] s) throws Exception {
		switch (s[0]) {
		case "click": find(s[1]).performClick(); break;
		case "row": case "rowclick": {
			ListView list = (ListView) find(s[1]);
			shadowOf(list).populateItems();
			int n = Integer.parseInt(s[2]);
			View row = list.getChildAt(n - list.getFirstVisiblePosition());
			if (s[0].equals("rowclick")) {
				row.findViewById(top().getResources().getIdentifier(s[3], "id", top().getPackageName())).performClick();
			} else if (row.hasOnClickListeners()) {
				row.performClick();
			} else {
				list.performItemClick(row, n, list.getItemIdAtPosition(n));
			}
			break;
		}
		case "dialog": {
			int which = s[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE
					: s[1].equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
			break;
		}
		case "item": shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Integer.parseInt(s[1])); break;
		case "press": {
			View v = openDialog() != null ? findText(openDialog().getWindow().getDecorView(), s[1]) : null;
			v = v != null ? v : findText(top().getWindow().getDecorView(), s[1]);
			while (v != null && !v.isClickable() && v.getParent() instanceof View) {
				v = (View) v.getParent();
			}
			if (v == null || !v.isClickable()) {
				throw new IllegalArgumentException("nothing to press shows \"" + s[1] + "\"");
			}
			v.performClick();
			break;
		}
		case "text": ((EditText) find(s[1])).setText(s[2]); break;
		case "seek": {
			// As a drag: the touch starts, the bar moves by the user's hand, the touch ends.
			SeekBar bar = (SeekBar) find(s[1]);
			ReflectionHelpers.callInstanceMethod(AbsSeekBar.class, bar, "onStartTrackingTouch");
			ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal",
					ClassParameter.from(int.class, Integer.parseInt(s[2])), ClassParameter.from(boolean.class, true),
					ClassParameter.from(boolean.class, false));
			ReflectionHelpers.callInstanceMethod(AbsSeekBar.class, bar, "onStopTrackingTouch");
			break;
		}
		case "select": ((Spinner) find(s[1])).setSelection(Integer.parseInt(s[2])); break;
		case "touch": {
			long now = SystemClock.uptimeMillis();
			find(s[1]).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
			break;
		}
		case "back":
			top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			break;
		case "wait": pump(Integer.parseInt(s[1])); break;
		case "show": printScreen(); break;
		default: throw new IllegalArgumentException("unknown step " + s[0]);
		}
	}

	/** The visible view under v whose text is exactly text, or null. */
	private static View findText(View v, String text) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = findText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private void printScreen() {
		say("== screen " + top().getClass().getSimpleName() + " shows:");
		printViews(top().getWindow().getDecorView());
	}

	private void printViews(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = v.getId() > 0 ? top().getResources().getResourceEntryName(v.getId()) : null;
		if (v instanceof ListView) {
			Adapter rows = ((ListView) v).getAdapter();
			say("   " + name + ": " + rows.getCount() + " row(s)");
			for (int i = 0; i < rows.getCount(); i++) {
				say("     " + rows.getItem(i));
			}
		} else if (v instanceof TextView && name != null && ((TextView) v).getText().length() > 0) {
			say("   " + name + " = " + ((TextView) v).getText() + (v instanceof Checkable
					? (((Checkable) v).isChecked() ? " (on)" : " (off)") : "") + (v.isEnabled() ? "" : " (disabled)"));
		} else if (v instanceof Spinner && name != null) {
			say("   " + name + " = " + ((Spinner) v).getSelectedItem() + (v.isEnabled() ? "" : " (disabled)"));
		} else if (v instanceof ImageButton && name != null) {
			say("   " + name + " (image button)" + (v.isEnabled() ? "" : " (disabled)"));
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printViews(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	private static void say(String line) {
		System.out.println(line);
	}
}
