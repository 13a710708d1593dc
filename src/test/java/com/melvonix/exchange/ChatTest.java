package com.melvonix.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Messenger;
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
import com.melvonix.exchange.db.MessageDao;
import com.melvonix.exchange.db.SessionDao;
import com.melvonix.exchange.pojos.ChatInfo;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos.SessionInfo;
import com.melvonix.exchange.pojos_v2.params.ModifyParams;
import com.melvonix.exchange.service.MessageService;
import com.melvonix.exchange.ui.ChatActivity;
import com.melvonix.exchange.ui.DoubanActvity;
import com.melvonix.exchange.ui.FriendActvity;
import com.melvonix.exchange.ui.FriendChooseActvity;
import com.melvonix.exchange.ui.MainActivity;
import com.melvonix.exchange.ui.SettingActivity;
import com.melvonix.exchange.ui.SettingUserActivity;
import com.melvonix.exchange.view.ChatView;
import com.aviary.android.feather.sdk.FeatherActivity;
import com.yixia.camera.demo.ui.record.MediaRecorderActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The chat jobs, between the device and a second account (Peer). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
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

	/** The peer's account (made before the device connects), then the device's first start. */
	private String start(String peerUid, String imei) throws Exception {
		peer = new Peer(peerUid, 1);
		device.signUp(imei, R.id.sex2);
		return App.getInstance().userName;
	}

	private static Map<String, Object> type(int chatType) {
		Map<String, Object> p = new HashMap<>();
		p.put("chat_type", chatType);
		return p;
	}

	private SessionInfo session(String uid) {
		for (SessionInfo s : App.getInstance().sessions) {
			if (s.isMate(uid)) {
				return s;
			}
		}
		return null;
	}

	/** The peer writes first; the device opens its conversation list (FriendActvity) from MainActivity. */
	private ListView openList(String me, String text) {
		peer.say(me, text, type(1));
		device.await(() -> session(peer.uid) != null && !session(peer.uid).chats.isEmpty(), 20000);
		device.front().findViewById(R.id.action_layout01).performClick();
		device.await(() -> device.front() instanceof FriendActvity, 10000);
		return list(device.front());
	}

	/** The device opens the conversation with the peer from its list. */
	private ChatActivity openChat(String me) {
		ListView list = openList(me, "hi");
		int row = App.getInstance().sessions.indexOf(session(peer.uid));
		list.performItemClick(list.getChildAt(row), row, 0);
		device.await(() -> device.front() instanceof ChatActivity && peer.uid.equals(ChatActivity.friendUid), 10000);
		return (ChatActivity) device.front();
	}

	private static ListView list(Activity activity) {
		return find(activity.getWindow().getDecorView(), ListView.class);
	}

	private static <T> void all(View v, Class<T> cls, List<T> out) {
		if (cls.isInstance(v)) {
			out.add(cls.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				all(((ViewGroup) v).getChildAt(i), cls, out);
			}
		}
	}

	private static <T> T find(View v, Class<T> cls) {
		List<T> out = new ArrayList<>();
		all(v, cls, out);
		return out.isEmpty() ? null : out.get(0);
	}

	/** The next message that reaches the peer, while the device runs. */
	private Message received() {
		return received(peer);
	}

	private Message received(Peer to) {
		device.await(() -> !to.messages.isEmpty(), 20000);
		return to.messages.poll();
	}

	/** A command to the device's MessageService, as BaseActivity sends it (4096 disconnect, 8192 reconnect). */
	private void command(int what) throws Exception {
		new Messenger(device.service(MessageService.class).onBind(null)).send(android.os.Message.obtain(null, what));
	}

	/** The page of the conversation with the given friend. */
	private static ChatView page(ChatActivity chat, String uid) {
		List<ChatView> pages = new ArrayList<>();
		all(chat.getWindow().getDecorView(), ChatView.class, pages);
		for (ChatView page : pages) {
			if (page.sessionInfo.isMate(uid)) {
				return page;
			}
		}
		return null;
	}

	/**
	 * A text with an emoji typed on the device reaches the peer with the app's chat_type; one
	 * sent while the connection is down shows the failure mark, and tapping it sends it again.
	 */
	@Test
	public void sendTextAndRetryReachPeer() throws Exception {
		String me = start("p7310001", "867310000000001");
		ChatActivity chat = openChat(me);
		chat.editText.setText("hello /face3;");
		chat.findViewById(R.id.chat_send).performClick();
		Message m = received();
		assertEquals("hello /face3;", m.getBody());
		assertEquals(1, m.getProperty("chat_type"));

		command(4096);
		device.await(() -> !App.getInstance().mIsConnected, 10000);
		chat.editText.setText("again");
		chat.findViewById(R.id.chat_send).performClick();
		ChatView page = page(chat, peer.uid);
		device.await(() -> failureMark(page) != null, 10000);
		command(8192);
		device.await(() -> App.getInstance().mIsConnected, 20000);
		device.run(2000);
		assertSame(chat, device.front()); // the finished LoginActivity did not log in again
		failureMark(page).performClick();
		confirm();
		assertEquals("again", received().getBody());
	}

	/** The visible failure mark (messages_shit02) of one of my messages on a page. */
	private static View failureMark(ChatView page) {
		List<View> marks = new ArrayList<>();
		all(page, View.class, marks);
		for (View v : marks) {
			if (v.getId() == R.id.messages_shit02 && v.getVisibility() == View.VISIBLE && v.isShown()) {
				return v;
			}
		}
		return null;
	}

	/** The stored session with the given friend, as the next start reads it. */
	private SessionInfo stored(String me, String uid) {
		for (SessionInfo s : SessionDao.getInstance(device.app).getSessions(me)) {
			if (s.isMate(uid)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * A message from the peer makes a stored session and a stored message, posts a
	 * notification, and the notification opens ChatActivity on that conversation, showing it.
	 */
	@Test
	public void receivedMessageIsStoredNotifiedAndShown() throws Exception {
		String me = start("p7360001", "867360000000001");
		peer.say(me, "你好 /face1;", type(1));
		NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		device.await(() -> shadowOf(nm).getNotification(peer.uid.hashCode()) != null, 20000);
		SessionInfo s = stored(me, peer.uid);
		assertEquals(1, s.noReading);
		assertEquals("你好 /face1;", MessageDao.getInstance(device.app).getChatInfos(s, null, 20).get(0).content);

		shadowOf(nm).getNotification(peer.uid.hashCode()).contentIntent.send();
		device.await(() -> device.front() instanceof ChatActivity, 10000);
		assertEquals(peer.uid, ChatActivity.friendUid);
		assertTrue(Device.texts(device.front()).contains("你好 /face1;"));
	}

	/** Messages sent while the device was off arrive when it starts again, with the time they were sent. */
	@Test
	public void offlineMessageArrivesAtLoginWithItsTime() throws Exception {
		String me = start("p7360002", "867360000000002");
		device.close();
		long before = System.currentTimeMillis();
		peer.say(me, "while you were away", type(1));
		Thread.sleep(3000);
		device = new Device();
		device.launch();
		device.await(() -> session(peer.uid) != null && !session(peer.uid).chats.isEmpty(), 30000);
		ChatInfo chat = session(peer.uid).chats.get(0);
		assertEquals("while you were away", chat.content);
		assertTrue(chat.time >= before / 1000 * 1000 && chat.time < before + 2000);
	}

	/** The conversation list shows the newest first, under the name fetched for a friend not yet stored. */
	@Test
	public void conversationsShowFetchedNameNewestFirst() throws Exception {
		String me = start("p7300001", "867300000000001");
		ModifyParams nick = new ModifyParams();
		nick.nick = "小七";
		peer.ask(nick);
		ListView list = openList(me, "在吗");
		device.await(() -> Device.texts(device.front()).contains("小七"), 20000);
		View first = list.getChildAt(0);
		assertEquals("小七", ((TextView) first.findViewById(R.id.title)).getText().toString());
		assertEquals("在吗", ((TextView) first.findViewById(R.id.msg)).getText().toString());
	}

	/** Confirms the dialog on screen; its button posts the click to the main looper. */
	private void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.run(200);
	}

	/** Picks an item of ChatActivity's menu and confirms it. */
	private void menu(ChatActivity chat, int item) {
		chat.findViewById(R.id.action_layout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		confirm();
	}

	/** Clearing the history empties the conversation and its stored messages; ending it removes the session. */
	@Test
	public void clearHistoryThenEndConversation() throws Exception {
		String me = start("p7370001", "867370000000001");
		ChatActivity chat = openChat(me);
		SessionInfo s = session(peer.uid);
		assertTrue(Device.texts(chat).contains("hi"));

		menu(chat, 1);
		assertTrue(MessageDao.getInstance(device.app).getChatInfos(s, null, 20).isEmpty());
		assertTrue(page(chat, peer.uid).chats.isEmpty());
		assertFalse(Device.texts(chat).contains("hi"));

		menu(chat, 2);
		assertNull(session(peer.uid));
		assertNull(stored(me, peer.uid));
		assertNull(page(chat, peer.uid));
	}

	/**
	 * A blocked user's message is dropped, but not one from a user whose uid ends the blocked
	 * uid; after unblocking everyone (SettingUserActivity's clear_shield) the next one arrives again.
	 */
	@Test
	public void blockedUserIsDroppedUntilUnblocked() throws Exception {
		Peer other = new Peer("7380001", 1);
		String me = start("p7380001", "867380000000001");
		ChatActivity chat = openChat(me);
		menu(chat, 3);
		assertNull(session(peer.uid));
		peer.say(me, "blocked", type(1));
		other.say(me, "not blocked", type(1));
		device.run(3000);
		device.await(() -> session(other.uid) != null && !session(other.uid).chats.isEmpty(), 20000);
		assertEquals("not blocked", session(other.uid).chats.get(0).content);
		other.close();
		assertNull(session(peer.uid));

		chat.findViewById(R.id.back_layout).performClick();
		device.await(() -> device.front() instanceof FriendActvity, 10000);
		device.front().findViewById(R.id.back_layout).performClick();
		device.await(() -> device.front() instanceof MainActivity, 10000);
		device.front().findViewById(R.id.action_layout03).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		device.await(() -> device.front() instanceof SettingActivity, 10000);
		device.front().findViewById(R.id.item01).performClick();
		device.await(() -> device.front() instanceof SettingUserActivity, 10000);
		device.front().findViewById(R.id.clear_shield).performClick();
		confirm();

		peer.say(me, "unblocked", type(1));
		device.await(() -> session(peer.uid) != null && !session(peer.uid).chats.isEmpty(), 20000);
		assertEquals("unblocked", session(peer.uid).chats.get(0).content);
	}

	/**
	 * A photo, a song and a movie the peer sent are forwarded (long press, FriendChooseActvity)
	 * to another conversation, which receives the photo with the same uploaded source_path and the
	 * song and the movie with their title.
	 */
	@Test
	public void forwardToAnotherConversation() throws Exception {
		Peer other = new Peer("p7350002", 2);
		try {
			String me = start("p7350001", "867350000000001");
			other.say(me, "hello", type(1));
			device.await(() -> session(other.uid) != null && !session(other.uid).chats.isEmpty(), 20000);
			String url = UriConfig.getHttpUrl() + "/files/photo7350.jpg";
			Map<String, Object> photo = type(3);
			photo.put("source_path", url);
			peer.say(me, "-1", photo);
			MediaInfo song = new MediaInfo(), movie = new MediaInfo();
			song.media_type = MediaInfo.TYPE_MUSIC;
			song.title = "夜行列车";
			song.author = "林小舟";
			movie.media_type = MediaInfo.TYPE_MOVIE;
			movie.title = "远山的回声";
			Map<String, Object> link = type(6);
			link.put("source_path", url);
			peer.say(me, song.buildMediaJSON(), link);
			peer.say(me, movie.buildMediaJSON(), link);
			ChatActivity chat = openChat(me);
			List<Message> got = new ArrayList<>();
			for (int i = 0; i < 3; i++) {
				ChatView page = page(chat, peer.uid);
				find(page, ListView.class).setSelection(i);
				device.run(100);
				List<View> rows = new ArrayList<>();
				all(page, View.class, rows);
				for (View v : rows) {
					if (v.getId() == R.id.content_layout01 && (Integer) v.getTag() == i) {
						v.performLongClick();
						break;
					}
				}
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
				device.await(() -> device.front() instanceof FriendChooseActvity, 10000);
				ListView list = list(device.front());
				int row = App.getInstance().sessions.indexOf(session(other.uid));
				list.performItemClick(list.getChildAt(row), row, 0);
				got.add(received(other));
			}
			assertEquals(3, got.get(0).getProperty("chat_type"));
			assertEquals(url, got.get(0).getProperty("source_path"));
			MediaInfo forwarded = new MediaInfo();
			forwarded.setContent(got.get(1).getBody());
			assertEquals("夜行列车", forwarded.title);
			forwarded.setContent(got.get(2).getBody());
			assertEquals("远山的回声", forwarded.title);
		} finally {
			other.close();
		}
	}

	/** A list on screen that shows rows. */
	private static ListView filled(Activity activity) {
		List<ListView> lists = new ArrayList<>();
		all(activity.getWindow().getDecorView(), ListView.class, lists);
		for (ListView l : lists) {
			if (l.getAdapter() != null && l.getAdapter().getCount() > 0 && l.getChildCount() > 0) {
				return l;
			}
		}
		return null;
	}

	/**
	 * A movie found through DoubanActvity is shared in the chat: the peer gets the media JSON
	 * (read as the receiving app reads it) and the cover the device uploaded.
	 */
	@Test
	public void shareMovieReachesPeer() throws Exception {
		String me = start("p7340001", "867340000000001");
		ChatActivity chat = openChat(me);
		chat.findViewById(R.id.menu_music).performClick();
		device.await(() -> device.front() instanceof DoubanActvity, 10000);
		Activity douban = device.front();
		((EditText) douban.findViewById(R.id.edit)).setText("远山");
		douban.findViewById(R.id.text_movie).performClick();
		device.run(1000);
		douban.findViewById(R.id.search).performClick();
		device.await(() -> filled(douban) != null, 20000);
		ListView results = filled(douban);
		results.performItemClick(results.getChildAt(0), 0, 0);
		Message m = received();
		assertEquals(6, m.getProperty("chat_type"));
		MediaInfo movie = new MediaInfo();
		movie.setContent(m.getBody());
		assertEquals("远山的回声", movie.title);
		assertTrue(((String) m.getProperty("source_path")).startsWith("http"));
	}

	/** A small JPEG file, as the gallery or camera would hand it over. */
	private File jpeg(String name) throws Exception {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		image.setRGB(10, 10, 0xff0000);
		File file = new File(device.app.getExternalCacheDir(), name);
		ImageIO.write(image, "jpg", file);
		return file;
	}

	/**
	 * A photo picked from the album goes through the editor (FeatherActivity) and is uploaded;
	 * the peer gets chat_type 3 with the uploaded image's URL.
	 */
	@Test
	public void sendAlbumPhotoReachesPeer() throws Exception {
		String me = start("p7330001", "867330000000001");
		ChatActivity chat = openChat(me);
		chat.findViewById(R.id.menu_photo).performClick();
		device.await(() -> !device.outside.isEmpty(), 10000);
		assertEquals(Intent.ACTION_GET_CONTENT, device.outside.get(0).getAction());
		device.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg("album.jpg"))));
		device.await(() -> device.front() instanceof FeatherActivity, 10000);
		find(device.front().getWindow().getDecorView(), Button.class).performClick();
		Message m = received();
		assertEquals(3, m.getProperty("chat_type"));
		String url = (String) m.getProperty("source_path");
		assertTrue(url.startsWith(UriConfig.getHttpUrl()));
		assertTrue(ImageIO.read(new URL(url)).getWidth() > 0);
	}

	private static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
	}

	/**
	 * A voice message recorded by press and hold is uploaded; the peer gets chat_type 4 with
	 * the uploaded clip's URL and its length, and the clip is the device's recording (3GPP).
	 */
	@Test
	public void sendVoiceReachesPeer() throws Exception {
		String me = start("p7320001", "867320000000001");
		ChatActivity chat = openChat(me);
		chat.findViewById(R.id.menu_voice).performClick();
		View button = chat.findViewById(R.id.voice_bt);
		touch(button, MotionEvent.ACTION_DOWN);
		device.await(() -> chat.findViewById(R.id.recorder_ing).getVisibility() == View.VISIBLE, 10000);
		device.run(3000);
		touch(button, MotionEvent.ACTION_UP);
		Message m = received();
		assertEquals(4, m.getProperty("chat_type"));
		assertTrue((Integer) m.getProperty("source_time") >= 1000);
		assertEquals("ftyp3gp4", header(new URL((String) m.getProperty("source_path"))));
	}

	/** The type and brand of an ISO media file (3GPP, MPEG-4) at the URL. */
	private static String header(URL url) throws Exception {
		try (InputStream in = url.openStream()) {
			return new String(in.readNBytes(12), 4, 8, "US-ASCII");
		}
	}

	/**
	 * A short video from the recorder (MediaRecorderActivity) is uploaded with its cover; the
	 * peer gets chat_type 5 with "cover,video" URLs, and the video is the device's recording.
	 */
	@Test
	public void sendVideoReachesPeer() throws Exception {
		String me = start("p7330002", "867330000000002");
		ChatActivity chat = openChat(me);
		chat.findViewById(R.id.menu_video).performClick();
		device.await(() -> device.front() instanceof MediaRecorderActivity, 10000);
		Activity recorder = device.front();
		Button record = find(recorder.getWindow().getDecorView(), Button.class);
		record.performClick();
		device.run(500);
		record.performClick();
		Message m = received();
		assertEquals(5, m.getProperty("chat_type"));
		String[] urls = ((String) m.getProperty("source_path")).split(",");
		assertTrue(ImageIO.read(new URL(urls[0])).getWidth() > 0);
		assertEquals("ftypmp42", header(new URL(urls[1])));
	}

	/**
	 * A message that arrives while its conversation is open shows on the open page and is
	 * stored, read: no notification, no unread count.
	 */
	@Test
	public void replyShowsOnTheOpenConversation() throws Exception {
		String me = start("p7360003", "867360000000003");
		ChatActivity chat = openChat(me);
		peer.say(me, "还在吗", type(1));
		device.await(() -> Device.texts(chat).contains("还在吗"), 20000);
		List<ChatInfo> stored = MessageDao.getInstance(device.app).getChatInfos(session(peer.uid), null, 20);
		assertEquals("还在吗", stored.get(stored.size() - 1).content);
		NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(peer.uid.hashCode()));
		assertEquals(0, stored(me, peer.uid).noReading);
	}

	/** Deleting a conversation from the list (long press in FriendActvity) removes its row and its stored session. */
	@Test
	public void deleteConversationFromList() throws Exception {
		String me = start("p7370002", "867370000000002");
		ListView list = openList(me, "hi");
		int row = App.getInstance().sessions.indexOf(session(peer.uid));
		int rows = list.getAdapter().getCount();
		list.getChildAt(row).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		device.run(200);
		assertEquals(rows - 1, list.getAdapter().getCount());
		assertNull(session(peer.uid));
		assertNull(stored(me, peer.uid));
	}
}
