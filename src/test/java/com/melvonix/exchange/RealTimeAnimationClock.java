package com.melvonix.exchange;

import android.os.SystemClock;
import android.view.animation.AnimationUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's animation clock: Robolectric's clock stands still while the main looper idles, so a
 * Scroller that reposts itself until its time is up (PullDownListView's fling) would never end.
 * Here animation time also runs with real time, as on a device.
 */
@Implements(AnimationUtils.class)
public class RealTimeAnimationClock {
	private static final long START = System.nanoTime();

	@Implementation
	protected static long currentAnimationTimeMillis() {
		return SystemClock.uptimeMillis() + (System.nanoTime() - START) / 1000000;
	}
}
