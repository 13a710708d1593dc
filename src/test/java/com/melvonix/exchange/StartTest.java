/*
 * Starts the program on a fresh Device, launches its manifest launcher, lets the device run, then
 * checks the app's bound connections and its first started service.
 */
package com.melvonix.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.service.MessageService;
import com.melvonix.exchange.ui.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The program's start: App, the launcher from the manifest, and its bound MessageService. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private Device device;

	@After
	public void tearDown() {
		// @After runs this after each test, whether or not its assertions passed.
		device.close();
	}

	@Test
	public void launcherOpensLoginAndBindsMessageService() {
		device = new Device();
		assertTrue(device.app instanceof App);
		Activity login = device.launch();
		assertEquals(LoginActivity.class, login.getClass());
		// Gives the launched screen time to bind and start its service before the checks below.
		device.run(500);
		// Exactly one bound connection is expected.
		assertEquals(1, shadowOf(device.app).getBoundServiceConnections().size());
		// Only the first started service is checked.
		assertEquals(new ComponentName(device.app, MessageService.class), device.startedServices.get(0).getComponent());
	}
}
