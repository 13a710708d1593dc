/*
 * Tests the profile screens on a fresh Device per test, with a Peer where another user is needed.
 * Data is staged through HTTP uploads as the device's account or the peer's, and through
 * ModifyParams sent by the peer; the tests then navigate menus and wait for texts, counts and
 * titles. pickPhoto answers the gallery request that the app sends outside through device.answer,
 * then presses the editor's button, and expects the same screen instance back. Wherever a new
 * profile arrives, a reference to the old UserInfo is compared, so that the test waits for the
 * replacement object rather than the stale one.
 */
package com.melvonix.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.pojos.SessionInfo;
import com.melvonix.exchange.pojos.UserInfo;
import com.melvonix.exchange.pojos_v2.params.ModifyParams;
import com.melvonix.exchange.ui.AlbumActvity;
import com.melvonix.exchange.ui.ChatActivity;
import com.melvonix.exchange.ui.CommentActivity;
import com.melvonix.exchange.ui.FriendActvity;
import com.melvonix.exchange.ui.MainActivity;
import com.melvonix.exchange.ui.PortraitActivity;
import com.melvonix.exchange.ui.UserActivity;
import com.melvonix.exchange.ui.UserEditActivity;
import com.melvonix.exchange.utils.HttpUtil;
import com.aviary.android.feather.sdk.FeatherActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile jobs: someone's profile, my profile, avatars and albums. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	private Device device;
	private Peer peer;
	private File jpg;

	@Before
	public void setUp() throws Exception {
		Device.awaitBackend();
		device = new Device();
		// One 64×48 JPEG per test serves as the gallery pick and as every uploaded image.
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
		// A chat_type 1 text message is enough to create a session on the device.
		peer.say(me, "hi", Collections.singletonMap("chat_type", 1));
		device.await(() -> session(peer.uid) >= 0, 20000);
		device.front().findViewById(R.id.action_layout01).performClick();
		device.await(() -> device.front() instanceof FriendActvity, 10000);
		ListView list = find(device.front().getWindow().getDecorView(), ListView.class);
		// The session's index is used both as the child view and as the item position, so the list
		// order must match App.sessions.
		int row = session(peer.uid);
		list.performItemClick(list.getChildAt(row), row, 0);
		device.await(() -> device.front() instanceof ChatActivity, 10000);
		// In a chat, action_layout2 opens the other user's profile.
		device.front().findViewById(R.id.action_layout2).performClick();
		device.await(() -> device.front() instanceof UserActivity, 10000);
		return (UserActivity) device.front();
	}

	/**
	 * Returns the index of the first session whose isMate accepts the uid, or -1 while no such
	 * session exists.
	 */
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
		// Kept so that the final wait checks that the same instance comes back, not a recreated
		// screen.
		Activity screen = device.front();
		// btn1 of the most recent dialog is the album choice.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn1).performClick();
		// Intents the app sends outside are recorded in device.outside, and the latest must be a
		// content request.
		device.await(() -> !device.outside.isEmpty(), 10000);
		assertEquals(Intent.ACTION_GET_CONTENT, device.outside.get(device.outside.size() - 1).getAction());
		device.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
		device.await(() -> device.front() instanceof FeatherActivity, 10000);
		// The first Button found in the editor's view tree returns the photo.
		find(device.front().getWindow().getDecorView(), Button.class).performClick();
		device.await(() -> device.front() == screen, 10000);
	}

	/** An HTTP upload as the device's account (name and session of its login), for what a test needs in place. */
	private void upload(String params) throws Exception {
		// Unlike Peer.upload, this passes the app as context and uses the name and session from
		// App, so posts belong to the device's account.
		try (InputStream in = HttpUtil.postData(device.app, UriConfig.getUploadUrl2(),
				params + "&path_img=" + jpg + "&name=" + App.getInstance().userName + "&session=" + App.getInstance().session, null)) {
			// A reply without <result>1</result> fails the test before anything is staged on a
			// rejected upload.
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<result>1</result>"));
		}
	}

	/** A finger drag over the view, from one height to another, in small steps. */
	private void drag(View v, float fromY, float toY) {
		// Every event shares one down time; ten moves follow, 20 ms apart, each a tenth of the
		// way, so dragging from 400 to 20 visits 362, 324, and so on, down to 20, at the view's
		// horizontal centre.
		long down = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			device.run(20);
			v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, toY, 0));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void editMyProfileSavesAndComesBack() {
		device.signUp("866260000000001", R.id.sex2);
		UserEditActivity edit = openMyProfile();
		((EditText) edit.findViewById(R.id.introduce_name)).setText("Lin");
		((EditText) edit.findViewById(R.id.job)).setText("teacher");
		((EditText) edit.findViewById(R.id.autograph)).setText("hello");
		// Saving returns to MainActivity, and the profile is then opened afresh.
		edit.findViewById(R.id.save_button).performClick();
		device.await(() -> device.front() instanceof MainActivity, 10000);

		UserEditActivity again = openMyProfile();
		// The reopened screen fills in after it loads, so the first field is awaited and the rest
		// asserted; the title and App.myUserInfo.nick also show the new nick.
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
		// Going by the asserts below, the first field of home appears as the height and the last
		// as the likes.
		modify.home = "165,2,3,music";
		peer.ask(modify);
		// One avatar and two square posts, all made before the device signs up.
		peer.upload("post_type=avatar&path_img=" + jpg);
		peer.upload("post_type=square&media_type=1&content=a&path_img=" + jpg);
		peer.upload("post_type=square&media_type=1&content=b&path_img=" + jpg);
		device.signUp("866250000000001", R.id.sex2);

		UserActivity user = openPeerProfile();
		// The expected line pairs the peer's sex 1 with 女 and shows 在线 while its connection is up.
		device.await(() -> text(user, R.id.introduce_type).equals("女 . 在线 "), 10000);
		device.await(() -> "Mei , 25 岁".equals(text(user, R.id.introduce_name)), 10000);
		assertEquals("painter", text(user, R.id.job));
		assertEquals("music", text(user, R.id.like));
		assertEquals("身高： 165 cm", text(user, R.id.aspect_stature));
		device.await(() -> user.findViewById(R.id.album_layout).getVisibility() == View.VISIBLE, 10000);
		// head_size counts avatars: the one upload.
		assertEquals("1", text(user, R.id.head_size));

		user.findViewById(R.id.album).performClick();
		device.await(() -> device.front() instanceof AlbumActvity, 10000);
		ListView album = find(device.front().findViewById(R.id.grid_layout), ListView.class);
		device.await(() -> album.getAdapter().getCount() == 1 + 1, 10000); // one row (the day's date beside both posts), and the footer
		// Long-clicks the first thumbnail of the first row.
		album.getChildAt(0).findViewById(R.id.img01).performLongClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog()); // only the owner may delete
		device.front().findViewById(R.id.back_layout).performClick();
		device.await(() -> device.front() == user, 10000);

		user.findViewById(R.id.head_img).performClick();
		device.await(() -> device.front() instanceof PortraitActivity, 10000);
		// One avatar gives the portrait title 1/1.
		assertEquals("1/1", text(device.front(), R.id.title_text));
	}

	@Test
	public void addAvatarsFromMyProfileAndPortraits() {
		device.signUp("866270000000001", R.id.sex2);
		UserEditActivity edit = openMyProfile();
		// camera_bt opens the dialog that pickPhoto uses; the upload then raises head_size to 1.
		edit.findViewById(R.id.camera_bt).performClick();
		pickPhoto();
		device.await(() -> "1".equals(text(edit, R.id.head_size)), 20000);

		edit.findViewById(R.id.head_img).performClick();
		device.await(() -> device.front() instanceof PortraitActivity, 10000);
		PortraitActivity portraits = (PortraitActivity) device.front();
		assertEquals("1/1", text(portraits, R.id.title_text));
		// The profile sent after the upload is a new object, so identity tells it apart from this
		// one.
		UserInfo before = App.getInstance().myUserInfo;
		portraits.findViewById(R.id.action_layout2).performClick();
		pickPhoto();
		device.await(() -> "1/2".equals(text(portraits, R.id.title_text)), 20000);
		// the profile that the stand-in sends after the upload
		device.await(() -> App.getInstance().myUserInfo != before && App.getInstance().myUserInfo.avatars.size() == 2, 10000);
	}

	@Test
	public void deleteAnAvatarAndNoMoreThanTen() throws Exception {
		device.signUp("866280000000001", R.id.sex2);
		// Ten avatar uploads reach the cap, so the add button on the portrait screen shows a toast
		// instead of the photo dialog.
		for (int i = 0; i < 10; i++) {
			upload("post_type=avatar");
		}
		UserEditActivity edit = openMyProfile();
		device.await(() -> App.getInstance().myUserInfo.avatars.size() == 10, 10000);
		edit.findViewById(R.id.head_img).performClick();
		device.await(() -> device.front() instanceof PortraitActivity, 10000);
		PortraitActivity portraits = (PortraitActivity) device.front();
		portraits.findViewById(R.id.action_layout2).performClick();
		assertEquals("头像够多了,歇会吧...", ShadowToast.getTextOfLatestToast());

		UserInfo before = App.getInstance().myUserInfo;
		// action_layout deletes the avatar on screen, the first, after the dialog is confirmed,
		// leaving the title at 1/9.
		String first = before.avatars.get(0).id;
		portraits.findViewById(R.id.action_layout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		device.await(() -> "1/9".equals(text(portraits, R.id.title_text)), 10000);
		// the profile that the stand-in sends after the delete
		device.await(() -> App.getInstance().myUserInfo != before && App.getInstance().myUserInfo.avatars.size() == 9, 10000);
		// The deleted id must be absent from the new profile's avatars.
		assertTrue(App.getInstance().myUserInfo.avatars.stream().noneMatch(a -> a.id.equals(first)));
	}

	@Test
	public void browseMyAlbumLoadMoreOpenAPostAndDeleteOne() throws Exception {
		device.signUp("866290000000001", R.id.sex2);
		// Sixty-one posts, album0 through album60.
		for (int i = 0; i < 61; i++) {
			upload("post_type=square&media_type=1&content=album" + i);
		}
		UserEditActivity edit = openMyProfile();
		// album_hint becomes INVISIBLE once the album has posts.
		device.await(() -> edit.findViewById(R.id.album_hint).getVisibility() == View.INVISIBLE, 10000);
		edit.findViewById(R.id.album).performClick();
		device.await(() -> device.front() instanceof AlbumActvity, 10000);
		AlbumActvity album = (AlbumActvity) device.front();
		ListView list = find(album.findViewById(R.id.grid_layout), ListView.class);
		// a day's first row starts with its date; three thumbnails a row, and the load-more footer
		device.await(() -> list.getAdapter().getCount() == 20 + 1, 10000);
		// Drags upward up to 40 times, stopping as soon as the count changes; 20 rows of three
		// hold 60 posts, so the 61st needs the next page and adds row 21.
		for (int i = 0; i < 40 && list.getAdapter().getCount() == 20 + 1; i++) {
			drag(list, 400, 20);
			device.run(300);
		}
		assertEquals(21 + 1, list.getAdapter().getCount());

		list.setSelection(0);
		device.run(100);
		// After scrolling back to the top, the first thumbnail is the newest post, album60.
		list.getChildAt(0).findViewById(R.id.img01).performClick();
		device.await(() -> device.front() instanceof CommentActivity && Device.texts(device.front()).contains("album60"), 10000);
		device.front().findViewById(R.id.back_layout).performClick();
		device.await(() -> device.front() == album, 10000);

		list.getChildAt(0).findViewById(R.id.img01).performLongClick();
		// Deleting album60 leaves 60 posts, which fit in 20 rows again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// the page that the stand-in sends after the delete
		device.await(() -> list.getAdapter().getCount() == 20 + 1, 10000);
	}
}
