package com.melvonix.exchange;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.db.PlaceDao;
import com.melvonix.exchange.pojos_v2.params.UserInfoParams;
import com.melvonix.exchange.pojos_v2.result.UserInfoResult;
import com.melvonix.exchange.ui.LoginActivity;
import com.melvonix.exchange.ui.MainActivity;
import com.melvonix.exchange.utils.HttpUtil;
import com.melvonix.exchange.utils.PersistenceDataUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The account jobs: first start with registration, a later start with the stored certificate, and
 * the location upload.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private Device device;
	private Peer peer;

	@Before
	public void setUp() throws Exception {
		Device.awaitBackend();
		device = new Device();
	}

	@After
	public void tearDown() {
		device.close();
		if (peer != null) {
			peer.close();
		}
	}

	/** The stand-in's profile of a user, asked for as the app asks (all fields). */
	private UserInfoResult info(String uid) {
		UserInfoParams params = new UserInfoParams();
		params.uid = uid;
		return peer.ask(params);
	}

	@Test
	public void firstStartRegistersLogsInAndOpensMain() throws Exception {
		// the peer connects before the device does: ConnectionManager takes every XMPP connection
		// made in this JVM after its own (connectionCreated)
		peer = new Peer("p3100000000001", 1);
		TelephonyManager tm = (TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("860000000000101");
		device.launch();
		device.await(() -> device.front().findViewById(R.id.sex2) != null && device.front().findViewById(R.id.sex2).isShown(), 30000);
		// a fix reaches LBSUtil through the AMap stand-in before the gender tap
		device.locate(31.2317, 121.4726);
		device.await(() -> PlaceDao.getInstance(device.app).getLastLocation() != null, 5000);
		device.front().findViewById(R.id.sex2).performClick();
		device.await(() -> device.front() instanceof MainActivity, 30000);

		String[] certificate = PersistenceDataUtil.getUserCertificate(device.app);
		assertNotNull(certificate);
		assertEquals(certificate[0], App.getInstance().userName);
		UserInfoResult stored = info(certificate[0]);
		assertEquals(2, stored.userInfo.sex);
		assertEquals(31.2317, stored.userInfo.lat, 1e-6);
		assertEquals(121.4726, stored.userInfo.lon, 1e-6);
		// the AMap stand-in named the place of the fix (黄浦区, 上海市; the app drops the 市)
		assertEquals("上海", stored.userInfo.address);
	}

	@Test
	public void laterStartSignsInWithStoredCertificate() throws Exception {
		device.signUp("860000000000302", R.id.sex1);
		String[] certificate = PersistenceDataUtil.getUserCertificate(device.app);
		String status = UriConfig.getStateUrl(certificate[0]);
		device.close();
		for (int i = 0; i < 50 && !"Unavailable".equals(HttpUtil.getEntity(device.app, status)); i++) {
			Thread.sleep(200);
		}
		assertEquals("Unavailable", HttpUtil.getEntity(device.app, status));

		// the process's next start: App again, then the launcher
		App.getInstance().onCreate();
		device = new Device();
		Activity login = device.launch();
		assertTrue(login.isFinishing());
		device.await(() -> device.front() instanceof MainActivity, 10000);
		// MessageService signed in with the stored certificate; no gender picker, no registration
		device.await(() -> "Available".equals(HttpUtil.getEntity(device.app, status)), 20000);
		assertArrayEquals(certificate, PersistenceDataUtil.getUserCertificate(device.app));
		assertFalse(LoginActivity.isRegister);
	}

	@Test
	public void locationUploadReachesServer() throws Exception {
		peer = new Peer("p3100000000003", 1);
		LocationManager lm = (LocationManager) device.app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		device.signUp("860000000000303", R.id.sex2);
		String uid = App.getInstance().userName;
		// no fix within 10 s through the AMap stand-in: LBSUtil turns to the network provider, and
		// BllGeocode names the place of its fix; MainActivity.updateLocation uploads it
		device.await(() -> !App.getInstance().getMyLocationListenner().isOpen(), 20000);
		device.locate(39.9288, 116.4160);
		device.await(() -> "北京市".equals(info(uid).userInfo.address), 20000);
		assertEquals(39.9288, info(uid).userInfo.lat, 1e-6);
		assertEquals(116.4160, info(uid).userInfo.lon, 1e-6);

		// MessageService's half-hourly alarm: AlarmReceiver's update_location, a fix through AMap
		ShadowAlarmManager alarms = shadowOf((AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		device.await(() -> App.getInstance().getMyLocationListenner().isOpen(), 5000);
		// a coarse cell fix first (850 m, 深圳), which the app skips within 10 s of opening; the good
		// fix that follows on the same request reaches it
		long coarse = SystemClock.elapsedRealtime();
		device.locate(22.5431, 114.0579, 850);
		// the provider's next fix comes an interval (3 s) later, as the request asked
		device.await(() -> SystemClock.elapsedRealtime() - coarse >= 3000, 10000);
		device.locate(23.1291, 113.2644);
		device.await(() -> info(uid).userInfo.lat == 23.1291, 20000);
		assertEquals(113.2644, info(uid).userInfo.lon, 1e-6);
		assertEquals("广州", info(uid).userInfo.address);
	}
}
