/*
 * Tests the settings screen and what it reaches: leaving the app, notification preferences,
 * clearing cached files, sharing, rating, help, update checks and feedback. Each test signs up a
 * new account on a fresh Device and opens settings through MainActivity's menu. Results are
 * checked where they land: the backend's presence text for the user, preferences read back after a
 * simulated restart, files on disk, the last intent sent out of the app, the stored update-check
 * time, and the feedback conversation's reply list. setUp waits for the backend before it builds
 * the Device, and tearDown closes whichever Device the field holds at the end.
 */
package com.melvonix.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.ui.ChatActivity;
import com.melvonix.exchange.ui.FriendActvity;
import com.melvonix.exchange.ui.MainActivity;
import com.melvonix.exchange.ui.SettingActivity;
import com.melvonix.exchange.ui.SettingNoticeActivity;
import com.melvonix.exchange.ui.SettingUserActivity;
import com.melvonix.exchange.ui.WebViewActvity;
import com.melvonix.exchange.utils.PersistenceDataUtil;
import com.umeng.fb.FeedbackAgent;
import com.yixia.camera.VCamera;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, update, feedback, share and help. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Built again for every test; the preferences test swaps in a second Device partway through,
	 * so tearDown closes that later one.
	 */
	private Device device;

	@Before
	public void setUp() throws Exception {
		// Sign-up and the presence queries below both need the backend to answer, so each test
		// waits for it first.
		Device.awaitBackend();
		device = new Device();
	}

	@After
	public void tearDown() {
		device.close();
	}

	/** MainActivity's menu (action_layout03), third row: the settings screen. */
	private void openSettings() {
		// The click shows an AlertDialog whose list is the menu. performItemClick needs a row
		// view, so one is built from the adapter for position 2, the third row, without a recycled
		// view.
		device.front().findViewById(R.id.action_layout03).performClick();
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 0);
		device.await(() -> device.front() instanceof SettingActivity, 10000);
	}

	/**
	 * Fetches the backend's presence text for one user from UriConfig's state URL and decodes it
	 * as UTF-8. The stream is closed even when the read throws.
	 */
	private static String state(String uid) throws Exception {
		try (InputStream in = new URL(UriConfig.getStateUrl(uid)).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void quitFromSettingsClosesTheConnection() throws Exception {
		// Once sign-up finishes the account is online, and the first assertion checks that before
		// quitting.
		device.signUp("868050000000001", R.id.sex2);
		String uid = App.getInstance().myUserInfo.uid;
		assertEquals("Available", state(uid));
		openSettings();
		// item08 quits the app; the wait ends once no activity is in front.
		device.front().findViewById(R.id.item08).performClick();
		device.await(() -> device.front() == null, 10000);
		// Gives the connection 500 ms to close before the presence is read again; without this
		// pause the backend could still report the user as online.
		device.run(500);
		assertEquals("Unavailable", state(uid));
		assertNull(device.front());
	}

	@Test
	public void notificationPreferencesAreReadBackAtTheNextStart() {
		device.signUp("868420000000001", R.id.sex2);
		openSettings();
		device.front().findViewById(R.id.item02).performClick();
		device.await(() -> device.front() instanceof SettingNoticeActivity, 10000);
		// Both of these rows start checked, so two clicks turn them off and leave the middle row,
		// cb02, on, as asserted after the restart.
		device.front().findViewById(R.id.item01).performClick();
		device.front().findViewById(R.id.item03).performClick();
		device.close();
		// the next start: a new process with the defaults, App's start, the launcher
		App app = App.getInstance();
		// Putting the three flags back to true first means any false value seen after onCreate
		// must come from stored preferences, not from memory left over from the first session.
		app.isNotify = app.isShake = app.isVoice = true;
		app.onCreate();
		device = new Device();
		device.launch();
		// A full launch goes through App's start and the launcher, so this wait is longer than the
		// others.
		device.await(() -> device.front() instanceof MainActivity, 30000);
		openSettings();
		device.front().findViewById(R.id.item02).performClick();
		device.await(() -> device.front() instanceof SettingNoticeActivity, 10000);
		assertFalse(((CheckBox) device.front().findViewById(R.id.cb01)).isChecked());
		assertTrue(((CheckBox) device.front().findViewById(R.id.cb02)).isChecked());
		assertFalse(((CheckBox) device.front().findViewById(R.id.cb03)).isChecked());
	}

	/**
	 * Writes a one-byte file, creating parent folders, and sets its modification time back by age
	 * milliseconds so that age-based clearing sees it as that old.
	 */
	private static File file(String path, long age) throws Exception {
		File f = new File(path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[] { 1 });
		f.setLastModified(System.currentTimeMillis() - age);
		return f;
	}

	@Test
	public void cachedFilesAreClearedWeeklyAndOnRequest() throws Exception {
		// 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; the old files are set one minute past that.
		long week = 7L * 24 * 60 * 60 * 1000;
		File interim = file(UriConfig.getInterimSavePath() + "a.jpg", 0);
		File oldImage = file(UriConfig.getTakeImageSavePath("old"), week + 60000);
		File newImage = file(UriConfig.getTakeImageSavePath("new"), 0);
		File oldVideo = file(VCamera.getVideoCachePath() + "old.mp4", week + 60000);
		File newVideo = file(VCamera.getVideoCachePath() + "new.mp4", 0);
		device.signUp("868430000000001", R.id.sex2);
		// Clearing starts with sign-up. The interim file is expected to go even though its age is
		// 0, while the new image and video must stay.
		device.await(() -> !interim.exists() && !oldImage.exists() && !oldVideo.exists(), 10000);
		assertTrue(newImage.exists() && newVideo.exists());
		openSettings();
		device.front().findViewById(R.id.item01).performClick();
		device.await(() -> device.front() instanceof SettingUserActivity, 10000);
		// Manual clearing asks for confirmation. The toast marks the end, and the asserts show
		// that it deletes the new image but leaves the video cache alone.
		device.front().findViewById(R.id.clear_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.await(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertFalse(newImage.exists());
		assertTrue(newVideo.exists());
	}

	@Test
	public void shareRateAndHelp() throws Exception {
		device.signUp("868440000000001", R.id.sex2);
		openSettings();
		device.front().findViewById(R.id.item03).performClick();
		device.run(100);
		// The last intent sent out of the app carries the share intent in its EXTRA_INTENT extra;
		// the test reads that inner intent.
		Intent share = device.outside.get(device.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("下载地址"));
		device.front().findViewById(R.id.item04).performClick();
		device.run(100);
		// Rating opens the market page for the app's own package.
		assertEquals("market://details?id=com.melvonix.exchange", device.outside.get(device.outside.size() - 1).getDataString());
		device.front().findViewById(R.id.item06).performClick();
		device.await(() -> device.front() instanceof WebViewActvity, 10000);
		assertEquals("帮助", ((TextView) device.front().findViewById(R.id.title_text)).getText().toString());
		WebView page = device.front().findViewById(R.id.webview);
		assertEquals("file:///android_asset/help.html", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void updateCheckAtStartAndFromSettings() {
		device.signUp("868040000000001", R.id.sex2);
		// The stored check time is nonzero once the check at start has run, so the test waits for
		// that before it saves the value.
		device.await(() -> PersistenceDataUtil.getUmengUpdateAgent(device.app) > 0, 5000);
		long checked = PersistenceDataUtil.getUmengUpdateAgent(device.app);
		openSettings();
		device.front().findViewById(R.id.item07).performClick();
		device.await(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()), 5000);
		// The update check from settings ends with a toast, and its dialog must not be left on
		// screen.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		device.front().findViewById(R.id.back_layout).performClick();
		device.await(() -> device.front() instanceof MainActivity, 5000);
		// Lets MainActivity's return run its startup checks; an unchanged stored time then shows
		// that no second check happened.
		device.run(200);
		// back within 10 minutes: no new check
		assertEquals(checked, PersistenceDataUtil.getUmengUpdateAgent(device.app));
	}

	@Test
	public void feedbackFromSettingsAndFromTheChat() {
		device.signUp("868410000000001", R.id.sex1);
		// This list is read again after each send, so the asserts rely on new replies showing up
		// in the list fetched here.
		List<String> replies = new FeedbackAgent(device.app).getDefaultConversation().getReplyList();
		openSettings();
		device.front().findViewById(R.id.item05).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's view is a ViewGroup whose first child is the text box.
		EditText input = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
		input.setText("设置里的意见");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.run(100);
		assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
		assertEquals("设置里的意见", replies.get(replies.size() - 1));
		// The contact map holds the sex chosen at sign-up (sex1 here).
		assertEquals("女", new FeedbackAgent(device.app).getUserInfo().getContact().get("性别"));
		// a second one within 3 seconds is refused
		device.front().findViewById(R.id.item05).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText("再来一条");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.run(100);
		// The refused send leaves the conversation's last reply unchanged, as the next line
		// checks.
		assertEquals("我处理很很吃力，稍微慢点发吧！", ShadowToast.getTextOfLatestToast());
		assertEquals("设置里的意见", replies.get(replies.size() - 1));
		device.front().findViewById(R.id.back_layout).performClick();
		device.await(() -> device.front() instanceof MainActivity, 5000);
		// the feedback session in the chat list
		device.front().findViewById(R.id.action_layout01).performClick();
		device.await(() -> device.front() instanceof FriendActvity, 5000);
		// The session ListView sits two levels down inside list_layou.
		ListView sessions = (ListView) ((ViewGroup) ((ViewGroup) device.front().findViewById(R.id.list_layou)).getChildAt(0)).getChildAt(0);
		// Looks for the feedback session in App's session list; if none is found, get throws and
		// the test fails. The index found is used as the list position, so list rows must follow
		// the order of App.sessions.
		int at = 0;
		while (!"aiimoxin".equals(App.getInstance().sessions.get(at).friend_uid)) {
			at++;
		}
		sessions.performItemClick(null, at, 0);
		device.await(() -> device.front() instanceof ChatActivity, 5000);
		// Waits 3.1 s, past the spacing that refused the second send, so the message from the chat
		// is accepted.
		device.run(3100);
		((EditText) device.front().findViewById(R.id.editText)).setText("聊天里的意见");
		device.front().findViewById(R.id.chat_send).performClick();
		device.run(100);
		// Only the start of the toast is compared.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("感谢您的反馈"));
		assertEquals("聊天里的意见", replies.get(replies.size() - 1));
	}
}
