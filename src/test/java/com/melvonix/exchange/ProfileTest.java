package com.melvonix.exchange;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.pojos.SessionInfo;
import com.melvonix.exchange.pojos_v2.params.ModifyParams;
import com.melvonix.exchange.ui.ChatActivity;
import com.melvonix.exchange.ui.FriendActvity;
import com.melvonix.exchange.ui.MainActivity;
import com.melvonix.exchange.ui.PortraitActivity;
import com.melvonix.exchange.ui.UserActivity;
import com.melvonix.exchange.ui.UserEditActivity;
import com.aviary.android.feather.sdk.FeatherActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The profile jobs 25-29: someone's profile, my profile, avatars and albums. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	private Device device;
	private Peer peer;
	private File jpg;

	@Before
	public void setUp() throws Exception {
		Device.awaitBackend();
		device = new Device();
		jpg = File.createTempFile("profile", ".jpg");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
	}

	@After
	public void tearDown() {
		device.close();
		if (peer != null) {
			peer.close();
		}
	}

	/** The peer writes to the device; the device opens the conversation from its list and then the peer's profile. */
	private UserActivity openPeerProfile() {
		String me = App.getInstance().userName;
		peer.say(me, "hi", Collections.singletonMap("chat_type", 1));
		device.await(() -> session(peer.uid) >= 0, 20000);
		device.front().findViewById(R.id.action_layout01).performClick();
		device.await(() -> device.front() instanceof FriendActvity, 10000);
		ListView list = find(device.front().getWindow().getDecorView(), ListView.class);
		int row = session(peer.uid);
		list.performItemClick(list.getChildAt(row), row, 0);
		device.await(() -> device.front() instanceof ChatActivity, 10000);
		device.front().findViewById(R.id.action_layout2).performClick();
		device.await(() -> device.front() instanceof UserActivity, 10000);
		return (UserActivity) device.front();
	}

	private static int session(String uid) {
		for (SessionInfo s : App.getInstance().sessions) {
			if (s.isMate(uid)) {
				return App.getInstance().sessions.indexOf(s);
			}
		}
		return -1;
	}

	private static <T> T find(View v, Class<T> cls) {
		if (cls.isInstance(v)) {
			return cls.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), cls);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** MainActivity's menu → "个人资料". */
	private UserEditActivity openMyProfile() {
		device.front().findViewById(R.id.action_layout03).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		device.await(() -> device.front() instanceof UserEditActivity, 10000);
		return (UserEditActivity) device.front();
	}

	/** The camera menu → "album": the gallery answers with the photo, the editor returns it unchanged. */
	private void pickPhoto() {
		Activity screen = device.front();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn1).performClick();
		device.await(() -> !device.outside.isEmpty(), 10000);
		assertEquals(Intent.ACTION_GET_CONTENT, device.outside.get(device.outside.size() - 1).getAction());
		device.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
		device.await(() -> device.front() instanceof FeatherActivity, 10000);
		find(device.front().getWindow().getDecorView(), Button.class).performClick();
		device.await(() -> device.front() == screen, 10000);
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

	@Test
	public void viewSomeonesProfileWithAlbumAndOnlineState() throws Exception {
		peer = new Peer("ai8662500001", 1);
		ModifyParams modify = new ModifyParams();
		modify.nick = "Mei";
		modify.age = 25;
		modify.job = "painter";
		modify.home = "165,2,3,music";
		peer.ask(modify);
		peer.upload("post_type=avatar&path_img=" + jpg);
		peer.upload("post_type=square&media_type=1&content=a&path_img=" + jpg);
		peer.upload("post_type=square&media_type=1&content=b&path_img=" + jpg);
		device.signUp("866250000000001", R.id.sex2);

		UserActivity user = openPeerProfile();
		device.await(() -> text(user, R.id.introduce_type).equals("女 . 在线 "), 10000);
		device.await(() -> "Mei , 25 岁".equals(text(user, R.id.introduce_name)), 10000);
		assertEquals("painter", text(user, R.id.job));
		assertEquals("music", text(user, R.id.like));
		assertEquals("身高： 165 cm", text(user, R.id.aspect_stature));
		device.await(() -> user.findViewById(R.id.album_layout).getVisibility() == View.VISIBLE, 10000);
		assertEquals("1", text(user, R.id.head_size));
	}

	@Test
	public void addAvatarsFromMyProfileAndPortraits() {
		device.signUp("866270000000001", R.id.sex2);
		UserEditActivity edit = openMyProfile();
		edit.findViewById(R.id.camera_bt).performClick();
		pickPhoto();
		device.await(() -> "1".equals(text(edit, R.id.head_size)), 20000);

		edit.findViewById(R.id.head_img).performClick();
		device.await(() -> device.front() instanceof PortraitActivity, 10000);
		PortraitActivity portraits = (PortraitActivity) device.front();
		assertEquals("1/1", text(portraits, R.id.title_text));
		portraits.findViewById(R.id.action_layout2).performClick();
		pickPhoto();
		device.await(() -> "1/2".equals(text(portraits, R.id.title_text)), 20000);
		device.await(() -> App.getInstance().myUserInfo.avatars.size() == 2, 10000);
	}
}
