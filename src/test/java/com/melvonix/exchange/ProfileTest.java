package com.melvonix.exchange;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.ui.MainActivity;
import com.melvonix.exchange.ui.UserEditActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The profile jobs 25-29: someone's profile, my profile, avatars and albums. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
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

	/** MainActivity's menu → "个人资料". */
	private UserEditActivity openMyProfile() {
		device.front().findViewById(R.id.action_layout03).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		device.await(() -> device.front() instanceof UserEditActivity, 10000);
		return (UserEditActivity) device.front();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void editMyProfileSavesAndComesBack() {
		device.signUp("866260000000001", R.id.sex2);
		UserEditActivity edit = openMyProfile();
		((EditText) edit.findViewById(R.id.introduce_name)).setText("Lin");
		((EditText) edit.findViewById(R.id.job)).setText("teacher");
		((EditText) edit.findViewById(R.id.autograph)).setText("hello");
		edit.findViewById(R.id.save_button).performClick();
		device.await(() -> device.front() instanceof MainActivity, 10000);

		UserEditActivity again = openMyProfile();
		device.await(() -> "Lin".equals(text(again, R.id.introduce_name)), 10000);
		assertEquals("teacher", text(again, R.id.job));
		assertEquals("hello", text(again, R.id.autograph));
		assertEquals("Lin", text(again, R.id.title_text));
		assertEquals("Lin", App.getInstance().myUserInfo.nick);
	}
}
