package com.melvonix.exchange;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvonix.exchange.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start under Robolectric: opens the launcher that the manifest names and leaves it
 * running for -Dseconds (default 30), printing each screen that comes to the front. -Dtaps names
 * texts that the user taps, in order, once each shows (e.g. 我是男生); -Dstarts=2 starts the
 * program a second time on the same device after the first run. Not a test: the README's start
 * command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void run() {
		String[] taps = System.getProperty("taps", "").split(",");
		int next = 0;
		for (int start = 1; start <= Integer.getInteger("starts", 1); start++) {
			if (start > 1) {
				App.getInstance().onCreate();
			}
			System.out.println("== start " + start);
			Device device = new Device();
			device.verbose = true;
			device.launch();
			long end = System.currentTimeMillis() + Long.getLong("seconds", 30) * 1000;
			while (System.currentTimeMillis() < end) {
				device.run(200);
				if (next < taps.length && !taps[next].isEmpty() && device.front() != null
						&& tap(device.front().getWindow().getDecorView(), taps[next])) {
					System.out.println("== tapped " + taps[next++]);
				}
			}
			System.out.println("== end, front: " + (device.front() == null ? null : device.front().getClass().getName()));
			device.close();
		}
	}

	/** Taps the shown view whose text is the given one. */
	private static boolean tap(View v, String text) {
		if (v.isShown() && v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v.performClick();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (tap(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
