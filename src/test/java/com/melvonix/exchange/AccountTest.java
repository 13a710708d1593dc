package com.melvonix.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.ui.MainActivity;
import com.melvonix.exchange.utils.PersistenceDataUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account jobs: first start with registration, and a later start with the stored certificate. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private Device device;

	@Before
	public void setUp() throws Exception {
		Device.awaitBackend();
		device = new Device();
	}

	@After
	public void tearDown() {
		device.close();
	}

	@Test
	public void firstStartRegistersLogsInAndOpensMain() {
		device.signUp("860000000000101", R.id.sex2);
		String[] certificate = PersistenceDataUtil.getUserCertificate(device.app);
		assertNotNull(certificate);
		assertEquals(certificate[0], App.getInstance().userName);
		assertEquals(MainActivity.class, device.front().getClass());
	}
}
