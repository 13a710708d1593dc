package com.melvonix.exchange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start under Robolectric: opens the launcher that the manifest names and leaves it
 * running for -Dseconds (default 30), printing each screen that comes to the front. Not a test:
 * the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void run() {
		Device device = new Device();
		device.verbose = true;
		device.launch();
		device.run(Long.getLong("seconds", 30) * 1000);
		System.out.println("== end, front: " + (device.front() == null ? null : device.front().getClass().getName()));
	}
}
