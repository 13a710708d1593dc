package com.melvonix.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.pojos_v2.params.ExchangeExpressParams;
import com.melvonix.exchange.pojos_v2.params.ExchangePairParams;
import com.melvonix.exchange.pojos_v2.result.ExchangeExpressResult;
import com.melvonix.exchange.pojos_v2.result.ExchangePairResult;
import com.melvonix.exchange.ui.ChatActivity;
import com.melvonix.exchange.ui.DoubanActvity;
import com.melvonix.exchange.ui.IssueActivity;
import com.melvonix.exchange.ui.MainActivity;
import com.melvonix.exchange.ui.MomentActivity;
import com.melvonix.exchange.ui.MomentListActivity;
import com.melvonix.exchange.ui.SleepActvity;
import com.melvonix.exchange.ui.SquareActivity;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.view.PullDownListView;
import com.melvonix.exchange.view.SquareView;
import com.yixia.camera.demo.ui.record.DraftActivity;
import com.yixia.camera.demo.ui.record.MediaRecorderActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The exchange jobs: two accounts, the device and a partner, paired by the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {
	private Device device;
	/** The partner, another device on the stand-in. */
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

	private void awaitText(TextView view, String text) {
		device.await(() -> view.isShown() && text.equals(view.getText().toString()), 20000);
	}

	/** Whether a shown text of the front screen contains part. */
	private boolean shows(String part) {
		return Device.texts(device.front()).stream().anyMatch(t -> t.contains(part));
	}

	/** The views of the class under root, depth first. */
	static <T extends View> List<T> views(View root, Class<T> cls) {
		List<T> out = new ArrayList<>();
		if (cls.isInstance(root)) {
			out.add(cls.cast(root));
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			out.addAll(views(((ViewGroup) root).getChildAt(i), cls));
		}
		return out;
	}

	static <T extends View> T find(View root, Class<T> cls) {
		return views(root, cls).get(0);
	}

	/** Whether a text view under root shows the text. */
	static boolean has(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return true;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			if (has(((ViewGroup) root).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** A finger dragged over the view from y1 to y2 and lifted. */
	private void drag(View view, float y1, float y2) {
		long down = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y1, 0));
		for (int i = 1; i <= 10; i++) {
			device.run(20);
			view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y1 + (y2 - y1) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y2, 0));
	}

	/**
	 * The device queues and the partner pairs with it (state 0), then tells it with the chat_type
	 * 100 notice, as the app does; the device's timeline refreshes on it.
	 */
	private MainActivity pairAsFirst(String imei) {
		MainActivity main = (MainActivity) device.signUp(imei, R.id.sex2);
		TextView button = main.findViewById(R.id.button_search);
		awaitText(button, "开始匹配");
		button.performClick();
		awaitText(button, "取消排队");
		assertEquals(0, ((ExchangePairResult) peer.ask(new ExchangePairParams())).state);
		peer.say(App.getInstance().userName, null, Map.of("chat_type", 100));
		device.await(() -> shows("我们相遇"), 20000);
		return main;
	}

	/** Queue and cancel, then queue while the partner waits: paired, and the partner gets the chat_type 100 notice. */
	@Test
	public void queueCancelAndPair() throws Exception {
		peer = new Peer("peer406001", 1);
		MainActivity main = (MainActivity) device.signUp("864060000000001", R.id.sex2);
		TextView button = main.findViewById(R.id.button_search);
		awaitText(button, "开始匹配");
		button.performClick();
		awaitText(button, "取消排队");
		button.performClick();
		awaitText(button, "开始匹配");

		ExchangePairResult queued = peer.ask(new ExchangePairParams());
		assertEquals(3, queued.state);
		button.performClick();
		device.await(() -> !peer.messages.isEmpty(), 20000);
		Message notice = peer.messages.poll();
		assertEquals(100, notice.getProperty("chat_type"));
		assertEquals(App.getInstance().userName + "@chat.example/Exchange", notice.getFrom());
		device.await(() -> shows("我们相遇") && !button.isShown(), 20000);
	}

	/** The timeline refreshes on the partner's notice, on a pull down, and loads the next page at its end. */
	@Test
	public void timelineRefreshesAndLoadsMore() throws Exception {
		peer = new Peer("peer407001", 1);
		MainActivity main = pairAsFirst("864070000000001");
		for (int i = 1; i <= 31; i++) {
			peer.upload("post_type=exchange&is_instant=0&media_type=7&content=thought " + i);
		}
		PullDownListView list = find(main.getWindow().getDecorView(), PullDownListView.class);
		ListAdapter rows = list.mListView.getAdapter();
		drag(list, 100, 400);
		device.await(() -> shows("thought 31") && rows.getCount() == 32, 20000);
		for (int i = 0; i < 60 && rows.getCount() == 32; i++) {
			drag(list, 450, 20);
		}
		device.await(() -> rows.getCount() == 34, 20000);
	}

	/** The partner card that a tap on the timeline's header opens. */
	private Dialog card(PullDownListView list) {
		list.mListView.getChildAt(0).performClick();
		device.run(100);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * The partner shakes hands; a day later (the card's clock, which enables the choice) the
	 * device shakes hands too: friends, and the partner's card opens the chat with the partner.
	 */
	@Test
	@Config(instrumentedPackages = "com.melvonix.exchange.utils.PopupWindowUtil")
	public void mutualHandclaspOpensChat() throws Exception {
		peer = new Peer("peer408001", 1);
		MainActivity main = pairAsFirst("864080000000001");
		ExchangeExpressParams handclasp = new ExchangeExpressParams();
		handclasp.choice = 1;
		assertEquals(1, ((ExchangeExpressResult) peer.ask(handclasp)).result);

		ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - SystemClock.uptimeMillis() + 86400000L));
		PullDownListView list = find(main.getWindow().getDecorView(), PullDownListView.class);
		TextView shake = card(list).findViewById(R.id.bt02);
		assertEquals("握手", shake.getText().toString());
		assertTrue(shake.isEnabled());
		shake.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.await(() -> shows("好友"), 20000);

		TextView chat = card(list).findViewById(R.id.bt01);
		assertEquals("聊天", chat.getText().toString());
		chat.performClick();
		device.await(() -> device.front() instanceof ChatActivity, 20000);
		assertEquals(peer.uid, ChatActivity.friendUid);
	}

	/** Opens the main screen's fan menu and taps one of its items. */
	private void menu(MainActivity main, int item) {
		main.findViewById(R.id.chooser_button).performClick();
		main.findViewById(item).performClick();
	}

	/** A thought written in IssueActivity is uploaded to the exchange and shows on the timeline, whole even with a "&". */
	@Test
	public void postThought() throws Exception {
		peer = new Peer("peer409001", 1);
		MainActivity main = pairAsFirst("864090000000001");
		postThought(main, "今天下雨了");
		postThought(main, "下雨 & 刮风");
		// on a slow network the upload outlasts the screen's 30 s timeout, and only its own result is told
		String backend = System.getProperty("exchange.http.url");
		URI at = URI.create(backend);
		try (ServerSocket relay = new ServerSocket(0, 1, InetAddress.getByName(at.getHost()))) {
			relay.setSoTimeout(20000);
			System.setProperty("exchange.http.url", "http://" + at.getHost() + ":" + relay.getLocalPort());
			sendThought(main, "慢慢上传");
			try (Socket app = relay.accept(); Socket server = new Socket(at.getHost(), at.getPort())) {
				System.setProperty("exchange.http.url", backend);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
				assertTrue(ShadowDialog.getLatestDialog().isShowing());
				copy(app, server);
				copy(server, app);
				device.await(() -> device.front() == main && shows("慢慢上传"), 20000);
			}
		} finally {
			System.setProperty("exchange.http.url", backend);
		}
		assertFalse("上传失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Copies what one socket reads to the other, on a thread of its own, until either closes. */
	private static void copy(Socket from, Socket to) {
		Thread t = new Thread(() -> {
			try {
				from.getInputStream().transferTo(to.getOutputStream());
			} catch (IOException e) {
				// a socket closed
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** "go to sleep" posts media 9 and opens SleepActvity; its wake button posts media 10. */
	@Test
	public void sleepAndWake() throws Exception {
		peer = new Peer("peer413001", 1);
		MainActivity main = pairAsFirst("864130000000001");
		menu(main, R.id.menu_sleep);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		device.await(() -> device.front() instanceof SleepActvity, 20000);
		View wake = device.front().findViewById(R.id.wake_bt);
		device.await(wake::isShown, 20000);
		wake.performClick();
		device.await(() -> device.front() == main && shows("去睡觉") && shows("醒来了"), 20000);
	}

	/** Writes a thought through the fan menu and IssueActivity, back to the main screen. */
	private void postThought(MainActivity main, String text) {
		sendThought(main, text);
		device.await(() -> device.front() == main && shows(text), 20000);
	}

	/** Writes a thought through the fan menu and taps IssueActivity's send button. */
	private void sendThought(MainActivity main, String text) {
		menu(main, R.id.menu_thought);
		device.await(() -> device.front() instanceof IssueActivity, 20000);
		((TextView) device.front().findViewById(R.id.edit_text)).setText(text);
		device.front().findViewById(R.id.action_layout).performClick();
	}

	/** A finger held on the timeline row that shows the text, then lifted; the item dialog's first choice, then "确定". */
	private void longPressAndConfirm(PullDownListView list, String text) {
		View row = null;
		for (int i = 0; i < list.mListView.getChildCount(); i++) {
			if (has(list.mListView.getChildAt(i), text)) {
				row = list.mListView.getChildAt(i);
			}
		}
		long down = SystemClock.uptimeMillis();
		float y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, y, 0));
		device.run(1000);
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, y, 0));
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		device.run(100);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.run(100);
	}

	/** A long press deletes my own post from the timeline, and reports the partner's. */
	@Test
	public void deleteMineReportPartners() throws Exception {
		peer = new Peer("peer414001", 1);
		MainActivity main = pairAsFirst("864140000000001");
		peer.upload("post_type=exchange&is_instant=0&media_type=7&content=partner thought");
		postThought(main, "my thought");
		PullDownListView list = find(main.getWindow().getDecorView(), PullDownListView.class);
		device.await(() -> shows("partner thought"), 20000);
		longPressAndConfirm(list, "my thought");
		device.await(() -> !shows("my thought"), 20000);
		longPressAndConfirm(list, "partner thought");
		assertEquals("已举报", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The device says farewell through the partner's card, then
	 * browses its past exchanges: MomentListActivity, then MomentActivity with the partner's post.
	 */
	@Test
	public void farewellThenBrowseMoments() throws Exception {
		peer = new Peer("peer415001", 1);
		MainActivity main = pairAsFirst("864150000000001");
		peer.upload("post_type=exchange&is_instant=0&media_type=7&content=moment thought");
		PullDownListView timeline = find(main.getWindow().getDecorView(), PullDownListView.class);
		card(timeline).findViewById(R.id.bt01).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.await(() -> shows("我选择了 道别 ,交换结束了") && shows("moment thought"), 20000);
		assertEquals(101, peer.next().getProperty("chat_type"));

		main.findViewById(R.id.action_layout03).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 0);
		device.await(() -> device.front() instanceof MomentListActivity && shows("至今已遇见 1 人"), 20000);
		ListView moments = find(device.front().getWindow().getDecorView(), PullDownListView.class).mListView;
		moments.performItemClick(moments.getChildAt(0), 0, 0);
		device.await(() -> device.front() instanceof MomentActivity && shows("moment thought") && shows("我选择了 道别 ,交换结束了"), 20000);
	}

	/** The exchange notification 9528, or null. */
	private Notification exchangeNotification() {
		return shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9528);
	}

	/** Exchange news (the partner's farewell notice) that arrives while another screen is in front is notified; MainActivity clears it. */
	@Test
	public void exchangeNewsAwayFromMainIsNotified() throws Exception {
		peer = new Peer("peer416001", 1);
		MainActivity main = pairAsFirst("864160000000001");
		assertNull(exchangeNotification());
		menu(main, R.id.menu_thought);
		device.await(() -> device.front() instanceof IssueActivity, 20000);

		ExchangeExpressParams farewell = new ExchangeExpressParams();
		farewell.choice = 2;
		peer.ask(farewell);
		device.await(() -> exchangeNotification() != null, 20000);
		device.front().findViewById(R.id.back_layout).performClick();
		device.await(() -> device.front() == main && shows("对方选择了 道别 ,交换结束了"), 20000);
		assertNull(exchangeNotification());
	}

	/** A small JPEG at the path, as a camera writes it. */
	static void jpeg(File file) throws Exception {
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		image.createGraphics().fillRect(0, 0, 32, 24);
		ImageIO.write(image, "jpg", file);
	}

	/** Whether the timeline row that shows the text has its photo area shown. */
	private boolean rowWithPhoto(PullDownListView list, String text) {
		for (int i = 0; i < list.mListView.getChildCount(); i++) {
			View row = list.mListView.getChildAt(i);
			if (has(row, text) && row.findViewById(R.id.take_layout).getVisibility() == View.VISIBLE) {
				return true;
			}
		}
		return false;
	}

	/** The camera (3022) writes the photo, FeatherActivity (3023) hands it on, IssueActivity uploads it as an instant photo. */
	@Test
	public void postInstantPhoto() throws Exception {
		peer = new Peer("peer410001", 1);
		MainActivity main = pairAsFirst("864100000000001");
		device.mediaScanner();
		menu(main, R.id.menu_camera);
		device.await(() -> !device.outside.isEmpty(), 20000);
		Intent camera = device.outside.get(device.outside.size() - 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		device.answer(Activity.RESULT_OK, null);
		device.await(() -> device.front() instanceof FeatherActivity, 20000);
		find(device.front().getWindow().getDecorView(), Button.class).performClick();
		device.await(() -> device.front() instanceof IssueActivity, 20000);
		device.front().findViewById(R.id.action_layout).performClick();
		PullDownListView list = find(main.getWindow().getDecorView(), PullDownListView.class);
		device.await(() -> device.front() == main && rowWithPhoto(list, "拍了一张 照片"), 20000);
	}

	/** The button of the front screen that shows the text. */
	private Button button(String text) {
		return views(device.front().getWindow().getDecorView(), Button.class).stream()
				.filter(b -> text.equals(b.getText().toString())).findFirst().get();
	}

	/**
	 * A video recorded with MediaRecorderActivity (1010) is kept as a draft in IssueActivity,
	 * picked again through the recorder's drafts (DraftActivity), and posted with its cover.
	 */
	@Test
	public void postVideoThroughDraft() throws Exception {
		peer = new Peer("peer411001", 1);
		MainActivity main = pairAsFirst("864110000000001");
		menu(main, R.id.menu_video);
		device.await(() -> device.front() instanceof MediaRecorderActivity, 20000);
		button("录制").performClick();
		button("停止").performClick();
		device.await(() -> device.front() instanceof IssueActivity, 20000);
		String video = device.front().getIntent().getStringExtra("VIDEO_PATH");
		device.front().findViewById(R.id.action_layout2).performClick();
		assertEquals("已存入暂存箱", ShadowToast.getTextOfLatestToast());
		device.front().findViewById(R.id.back_layout).performClick();
		device.await(() -> device.front() == main, 20000);

		menu(main, R.id.menu_video);
		device.await(() -> device.front() instanceof MediaRecorderActivity, 20000);
		button("草稿箱").performClick();
		device.await(() -> device.front() instanceof DraftActivity, 20000);
		ListView drafts = device.front().findViewById(com.yixia.camera.demo.R.id.list);
		device.await(() -> drafts.getChildCount() == 1, 20000);
		drafts.performItemClick(drafts.getChildAt(0), 0, 0);
		device.await(() -> device.front() instanceof IssueActivity, 20000);
		assertEquals(video, device.front().getIntent().getStringExtra("VIDEO_PATH"));
		device.front().findViewById(R.id.action_layout).performClick();
		PullDownListView list = find(main.getWindow().getDecorView(), PullDownListView.class);
		device.await(() -> device.front() == main && rowWithPhoto(list, "拍了一段 视频"), 20000);
	}

	/** A song found through DoubanActvity (the Baidu stand-in) is shared with its cover through IssueActivity. */
	@Test
	public void shareMusic() throws Exception {
		peer = new Peer("peer412001", 1);
		MainActivity main = pairAsFirst("864120000000001");
		menu(main, R.id.menu_music);
		device.await(() -> device.front() instanceof DoubanActvity, 20000);
		((TextView) device.front().findViewById(R.id.edit)).setText("夜行列车");
		device.front().findViewById(R.id.search).performClick();
		ListView songs = (ListView) ((ViewGroup) device.front().findViewById(R.id.viewPager)).findViewById(0);
		device.await(() -> songs.getChildCount() > 0 && has(songs.getChildAt(0), "夜行列车"), 20000);
		songs.performItemClick(songs.getChildAt(0), 0, 0);
		device.await(() -> device.front() instanceof IssueActivity, 20000);
		ImageView cover = device.front().findViewById(R.id.img_content);
		// the downloaded cover, cut to 62dp, in place of the 64px image_loading (it may have come already)
		device.await(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == Utils.dipTopx(device.app, 62), 20000);
		device.front().findViewById(R.id.action_layout).performClick();
		device.await(() -> device.front() == main && shows("在听 林小舟 的《夜行列车》"), 20000);
	}

	/** On the square: "移除" on someone else's post hides it on this device (PersistenceDataUtil), also after a pull-down refresh. */
	@Test
	public void removeSomeoneElsesSquarePost() throws Exception {
		peer = new Peer("peer414002", 1);
		File photo = new File(device.app.getCacheDir(), "square.jpg");
		jpeg(photo);
		peer.upload("post_type=square&is_instant=0&media_type=1&content=square photo&path_img=" + photo.getPath());
		SquareView.medias.clear(); // a new process starts with an empty square, whatever earlier tests left in this JVM
		MainActivity main = (MainActivity) device.signUp("864140000000002", R.id.sex2);
		main.findViewById(R.id.action_layout02).performClick();
		device.await(() -> device.front() instanceof SquareActivity && shows("square photo"), 20000);
		views(device.front().getWindow().getDecorView(), View.class).stream().filter(v -> v.getId() == R.id.menu).findFirst().get().performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 0);
		device.await(() -> !shows("square photo"), 20000);
		PullDownListView square = find(device.front().getWindow().getDecorView(), PullDownListView.class);
		drag(square, 100, 400);
		assertTrue(square.mFirstChild.getTop() > -PullDownListView.MAX_LENGHT);
		device.await(() -> square.mFirstChild.getTop() == -PullDownListView.MAX_LENGHT, 20000);
		assertFalse(shows("square photo"));
	}
}
