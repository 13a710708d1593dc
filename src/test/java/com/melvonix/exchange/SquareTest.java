/*
 * Tests the square and its posts with two accounts: the Device signed up in each test, and a Peer
 * that posts and comments through upload and ask so the device has someone else's content to show.
 * Shared helpers work the UI the way a user would. drag sends a finger pull to a PullDownListView,
 * row and commentRow find a shown row by its text, refresh pulls the square from the top and waits
 * for a new page, and postId looks up a post's id through the peer. setUp writes a small blank
 * JPEG to a temp file. Peer posts upload it, and album picks return it. tearDown closes the device
 * and the peer, if a test made one.
 */
package com.melvonix.exchange;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.db.ImDao;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos_v2.params.CommentParams;
import com.melvonix.exchange.pojos_v2.params.SquareParams;
import com.melvonix.exchange.pojos_v2.result.CommentResult;
import com.melvonix.exchange.pojos_v2.result.SquareResult;
import com.melvonix.exchange.ui.CommentActivity;
import com.melvonix.exchange.ui.IssueActivity;
import com.melvonix.exchange.ui.LikeListActivity;
import com.melvonix.exchange.ui.MainActivity;
import com.melvonix.exchange.ui.MessageActivity;
import com.melvonix.exchange.ui.SquareActivity;
import com.melvonix.exchange.view.CommentView;
import com.melvonix.exchange.view.MessageView;
import com.melvonix.exchange.view.PullDownListView;
import com.melvonix.exchange.view.SquareView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The square and its posts: the device's account and a peer's, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SquareTest {
	private Device device;
	/**
	 * Null unless a test creates it; tearDown checks before closing.
	 */
	private Peer peer;
	/**
	 * Used both as the peer's uploaded photo and as the album pick; its bytes are compared with
	 * the saved copy in savePostImageToPhone.
	 */
	private File jpg;

	@Before
	public void setUp() throws Exception {
		Device.awaitBackend();
		device = new Device();
		jpg = File.createTempFile("square", ".jpg");
		// A 64 by 48 RGB image is enough to give the posts a real image to upload and decode.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
	}

	@After
	public void tearDown() {
		device.close();
		if (peer != null) {
			peer.close();
		}
	}

	/** The peer posts a photo to the square with the given text. */
	private void post(String content) throws Exception {
		// The content goes into the request string unchanged, so the tests use only letters and
		// digits. Success is judged by the response containing a result of 1.
		assertTrue(peer.upload("post_type=square&media_type=1&content=" + content + "&path_img=" + jpg).contains("<result>1</result>"));
	}

	/** Opens the square from MainActivity. */
	private SquareActivity openSquare() {
		device.front().findViewById(R.id.action_layout02).performClick();
		device.await(() -> device.front() instanceof SquareActivity, 10000);
		return (SquareActivity) device.front();
	}

	/** A finger drag over the view, from one height to another, in small steps. */
	private void drag(View v, float fromY, float toY) {
		// Every event shares the down time as its gesture start. Ten moves 20 ms apart cover equal
		// steps; for example, from 20 to 400 each step moves 38 px.
		long down = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			device.run(20);
			v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
		}
		device.run(100); // the finger rests before it lifts, so the list does not fling on
		// A last move at the end point, stamped after the pause, so the lift follows a move with
		// no distance in it.
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, toY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, toY, 0));
		device.run(100);
	}

	@Test
	public void browseSquarePullToRefreshAndLoadMore() throws Exception {
		peer = new Peer("ai8651600001", 1);
		// 31 posts is one more than the page of 30 asserted below, so the oldest, p16old0, shows
		// only after loading more.
		for (int i = 0; i < 31; i++) {
			post("p16old" + i);
		}
		device.signUp("865160000000001", R.id.sex2);
		SquareActivity square = openSquare();
		device.await(() -> shows("p16old30"), 10000);
		PullDownListView list = squareList(square);
		assertEquals(30 + 1, list.mListView.getCount()); // a page of 30, and the load-more footer

		post("p16new");
		// Dragging down from the top of the list pulls to refresh.
		drag(list, 20, 400);
		device.await(() -> shows("p16new"), 10000);

		// Drags up at most 60 times, pausing 300 ms each time so load-more can finish; the loop
		// stops early once the oldest post shows, and the assert fails if 60 drags were not
		// enough.
		for (int i = 0; i < 60 && !shows("p16old0"); i++) {
			drag(list, 400, 20);
			device.run(300);
		}
		assertTrue(shows("p16old0"));
	}

	private boolean shows(String text) {
		// An exact match against the texts Device.texts collects from the front screen.
		return Device.texts(device.front()).contains(text);
	}

	private static PullDownListView squareList(SquareActivity square) {
		// The SquareView is the first child of list_layou, and its list_layout field holds the
		// pull list.
		return ((SquareView) ((ViewGroup) square.findViewById(R.id.list_layou)).getChildAt(0)).list_layout;
	}

	/** The shown square row whose text is the given one, or null. */
	private static View row(PullDownListView list, String text) {
		// Only rows that are laid out are searched, so a post scrolled out of view gives null even
		// when it is in the data.
		for (int i = 0; i < list.mListView.getChildCount(); i++) {
			TextView t = list.mListView.getChildAt(i).findViewById(R.id.text);
			if (t != null && text.contentEquals(t.getText())) {
				return list.mListView.getChildAt(i);
			}
		}
		return null;
	}

	/** Scrolls the square to the top, pulls it down and waits for the page that the stand-in sends again. */
	private void refresh(PullDownListView list) {
		// The wait compares references, so it ends when SquareView assigns a new list object, not
		// when the contents of this one change. Scrolling to row 0 first makes the drag a
		// pull-down at the top.
		List<MediaInfo> shown = SquareView.medias;
		list.mListView.setSelection(0);
		device.run(100);
		drag(list, 20, 400);
		device.await(() -> SquareView.medias != shown, 10000);
	}

	/** The like count on the row of the post with the given text, scrolled into view. */
	private String likes(PullDownListView list, String text) {
		// If more than one post has this text, the last one is selected. If the row is still not
		// laid out after the pause, row returns null and the lookup throws.
		for (int i = 0; i < SquareView.medias.size(); i++) {
			if (text.equals(SquareView.medias.get(i).desc)) {
				list.mListView.setSelection(i);
			}
		}
		device.run(100);
		return ((TextView) row(list, text).findViewById(R.id.like_count)).getText().toString();
	}

	@Test
	public void likeInSquareUnlikeInPost() throws Exception {
		peer = new Peer("ai8651800001", 1);
		post("p18");
		device.signUp("865180000000001", R.id.sex2);
		PullDownListView list = squareList(openSquare());
		device.await(() -> row(list, "p18") != null, 10000);
		row(list, "p18").findViewById(R.id.praise_layout).performClick();
		// The count updates on the row right after the tap.
		assertEquals("1", likes(list, "p18"));

		post("p18b"); // the square takes a page again only when it starts with a newer post
		refresh(list);
		// After a fresh page from the backend the count is still 1, so the like reached the server
		// and not just the row.
		assertEquals("1", likes(list, "p18"));

		row(list, "p18").performClick();
		// An empty comment cache means the post page has not loaded yet; the like button there is
		// used only after it loads.
		device.await(() -> device.front() instanceof CommentActivity && !((CommentActivity) device.front()).commentCache.isEmpty(), 10000);
		// Tapping like again on the post page takes the like back.
		device.front().findViewById(R.id.like).performClick();
		device.front().findViewById(R.id.back_layout).performClick();
		device.await(() -> device.front() instanceof SquareActivity, 10000);
		assertEquals("0", likes(list, "p18")); // from the like broadcast

		post("p18c");
		refresh(list);
		assertEquals("0", likes(list, "p18"));
	}

	/** The id of the square post with the given text, as the stand-in lists it to the peer. */
	private String postId(String content) {
		SquareParams params = new SquareParams();
		// Asks for 30 posts, so only a post among those returned can be found; otherwise null.
		params.count = 30;
		for (MediaInfo m : ((SquareResult) peer.ask(params)).medias) {
			if (content.equals(m.desc)) {
				return m.id;
			}
		}
		return null;
	}

	/** The peer comments on a post, or replies to a user there. */
	private void comment(String postId, String content, String replyTo) {
		CommentParams params = new CommentParams();
		params.action = "add";
		params.post_id = postId;
		params.content = content;
		// Null makes a plain comment; a uid makes it a reply to that user.
		params.reply_to = replyTo;
		assertTrue(((CommentResult) peer.ask(params)).isSucceed());
	}

	/** Opens the square post with the given text and waits until its comments are shown. */
	private CommentActivity openPost(String text) {
		PullDownListView square = squareList(openSquare());
		device.await(() -> row(square, text) != null, 10000);
		row(square, text).performClick();
		device.await(() -> device.front() instanceof CommentActivity && ((CommentActivity) device.front()).commentCache.size() > 0, 10000);
		// Gives the comment list time to lay out its rows after the cache fills.
		device.run(100);
		return (CommentActivity) device.front();
	}

	private static PullDownListView comments(CommentActivity post) {
		// The CommentView is the first child of the ViewPager.
		return ((CommentView) ((ViewGroup) post.findViewById(R.id.viewPager)).getChildAt(0)).list_layout;
	}

	@Test
	public void openPostWithCommentsAndLoadMore() throws Exception {
		peer = new Peer("ai8651900001", 1);
		post("p19");
		String id = postId("p19");
		// Enough comments to need a second page; c19x60 is the newest.
		for (int i = 0; i < 61; i++) {
			comment(id, "c19x" + i, null);
		}
		device.signUp("865190000000001", R.id.sex2);
		PullDownListView list = comments(openPost("p19"));
		assertTrue(shows("p19"));
		Set<String> seen = new HashSet<>();
		// Rows are recycled and only some show at once, so texts are gathered over up to 80 drags
		// until the oldest comment is seen.
		for (int i = 0; i < 80 && !seen.contains("c19x0"); i++) {
			drag(list, 300, 20);
			seen.addAll(Device.texts(device.front()));
		}
		assertTrue(seen.contains("c19x60")); // the first page, newest first
		assertTrue(seen.contains("c19x0")); // the next page
		assertEquals(61 + 2, list.mListView.getCount()); // with the post and the load-more footer
	}

	/** The row of the comment whose text ends with the given one, scrolled into view; null while there is none. */
	private View commentRow(CommentActivity post, String text) {
		// Comment i is at list position i + 1 because row 0 is the post itself. Rows are matched
		// with endsWith because the shown text can have a prefix: a reply shows "回复：r20", which
		// ends with "r20".
		CommentView view = (CommentView) ((ViewGroup) post.findViewById(R.id.viewPager)).getChildAt(0);
		for (int i = 0; i < view.msgs.size(); i++) {
			if (text.equals(view.msgs.get(i).content)) {
				view.list_layout.mListView.setSelection(i + 1);
				device.run(100);
				for (int j = 0; j < view.list_layout.mListView.getChildCount(); j++) {
					TextView t = view.list_layout.mListView.getChildAt(j).findViewById(R.id.message);
					if (t != null && t.getText().toString().endsWith(text)) {
						return view.list_layout.mListView.getChildAt(j);
					}
				}
			}
		}
		return null;
	}

	/** Picks a photo from the album for the screen in front and takes it through the photo editor. */
	private void pickPhoto() {
		// btn1 in the photo dialog picks from the album. The check reads the last intent sent out,
		// and answer returns the temp JPEG as the result.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn1).performClick();
		device.run(100);
		assertEquals(Intent.ACTION_GET_CONTENT, device.outside.get(device.outside.size() - 1).getAction());
		device.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
		device.await(() -> device.front() instanceof FeatherActivity, 10000);
		((ViewGroup) device.front().findViewById(android.R.id.content)).getChildAt(0).performClick();
		device.run(500);
	}

	@Test
	public void commentWithFaceReplyPhotoAndVoice() throws Exception {
		peer = new Peer("ai8652000001", 1);
		post("p20");
		comment(postId("p20"), "c20peer", null);
		device.signUp("865200000000001", R.id.sex2);
		CommentActivity post = openPost("p20");

		((EditText) post.findViewById(R.id.comment_et)).setText("c20text");
		post.findViewById(R.id.face_action).performClick();
		ViewGroup main = post.findViewById(R.id.main);
		// The face grid is the last child added to main, and the grid is its first child. The
		// pause before the click lets the grid lay out its children, so getChildAt(3) is not null.
		GridView faces = (GridView) ((ViewGroup) main.getChildAt(main.getChildCount() - 1)).getChildAt(0); // FaceGrid
		device.run(100);
		faces.performItemClick(faces.getChildAt(3), 3, 0);
		// Choosing face 3 adds "/face3;" to the text already typed.
		assertEquals("c20text/face3;", ((EditText) post.findViewById(R.id.comment_et)).getText().toString());
		post.findViewById(R.id.comment_bt).performClick();
		device.await(() -> commentRow(post, "c20text/face3;") != null, 10000);
		Spanned shown = (Spanned) ((TextView) commentRow(post, "c20text/face3;").findViewById(R.id.message)).getText();
		assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length); // the face as its image

		post.findViewById(R.id.discuss_layout01).findViewById(R.id.comment_img).performClick(); // the camera button, not a row's photo
		pickPhoto();
		// img_layout shows that a photo is waiting in the comment box.
		assertEquals(View.VISIBLE, post.findViewById(R.id.img_layout).getVisibility());
		((EditText) post.findViewById(R.id.comment_et)).setText("c20photo");

		// a reply while the photo and text wait in the comment box goes without them and keeps them
		tapComment(post, "c20peer");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 回复
		AlertDialog reply = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(reply).getView()).getChildAt(0)).setText("r20");
		reply.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.await(() -> commentRow(post, "r20") != null, 10000);
		assertEquals("回复：r20", ((TextView) commentRow(post, "r20").findViewById(R.id.message)).getText().toString());
		// The reply row carries no photo, and the next two asserts show the box still holds the
		// text and the photo.
		assertNotEquals(View.VISIBLE, commentRow(post, "r20").findViewById(R.id.comment_img).getVisibility());
		assertEquals("c20photo", ((EditText) post.findViewById(R.id.comment_et)).getText().toString());
		assertEquals(View.VISIBLE, post.findViewById(R.id.img_layout).getVisibility());

		post.findViewById(R.id.comment_bt).performClick();
		// Longer wait, since this send uploads the photo.
		device.await(() -> commentRow(post, "c20photo") != null, 20000);
		assertEquals(View.VISIBLE, commentRow(post, "c20photo").findViewById(R.id.comment_img).getVisibility());

		View voice = post.findViewById(R.id.voice_bt);
		// Holds the voice button for 1.2 s once recording shows, then lets go to end the clip.
		touch(voice, MotionEvent.ACTION_DOWN);
		device.await(() -> post.findViewById(R.id.recorder_ing).getVisibility() == View.VISIBLE, 10000);
		device.run(1200);
		touch(voice, MotionEvent.ACTION_UP);
		((EditText) post.findViewById(R.id.comment_et)).setText("c20voice");
		post.findViewById(R.id.comment_bt).performClick();
		device.await(() -> commentRow(post, "c20voice") != null, 20000);
		assertEquals(View.VISIBLE, commentRow(post, "c20voice").findViewById(R.id.comment_voice).getVisibility());
	}

	/** Taps a comment row, as the user would, to open its menu. */
	private void tapComment(CommentActivity post, String text) {
		View row = commentRow(post, text);
		ListView rows = comments(post).mListView;
		// The row's adapter position comes from getPositionForView, so the click matches the row
		// on screen.
		rows.performItemClick(row, rows.getPositionForView(row), 0);
	}

	@Test
	public void deleteMyCommentReportAnother() throws Exception {
		peer = new Peer("ai8652100001", 1);
		post("p21");
		comment(postId("p21"), "c21peer", null);
		device.signUp("865210000000001", R.id.sex2);
		CommentActivity post = openPost("p21");
		((EditText) post.findViewById(R.id.comment_et)).setText("c21mine");
		post.findViewById(R.id.comment_bt).performClick();
		device.await(() -> commentRow(post, "c21mine") != null, 10000);

		tapComment(post, "c21mine");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 删除
		// Deleting removes the row from the list, while the peer's comment stays, as the next line
		// checks.
		device.await(() -> commentRow(post, "c21mine") == null, 10000);
		assertTrue(commentRow(post, "c21peer") != null);

		tapComment(post, "c21peer");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 举报
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The report asks for confirmation first.
		assertEquals("确定要举报该内容吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.run(500);
		assertTrue(commentRow(post, "c21peer") != null); // a report hides nothing
	}

	@Test
	public void postsILiked() throws Exception {
		peer = new Peer("ai8652300001", 1);
		post("p23a");
		post("p23b");
		device.signUp("865230000000001", R.id.sex2);
		SquareActivity square = openSquare();
		PullDownListView list = squareList(square);
		device.await(() -> row(list, "p23b") != null, 10000);
		// Called only for its scrolling; the returned count is not used.
		likes(list, "p23a"); // scrolls its row into view
		row(list, "p23a").findViewById(R.id.praise_layout).performClick();

		square.findViewById(R.id.action_layout).performClick();
		// The wait ends once the liked-posts page has filled its first image slot.
		device.await(() -> device.front() instanceof LikeListActivity && device.front().findViewById(R.id.img01) != null
				&& device.front().findViewById(R.id.img01).getVisibility() == View.VISIBLE, 10000);
		assertEquals(View.INVISIBLE, device.front().findViewById(R.id.img02).getVisibility()); // one liked post
		device.front().findViewById(R.id.img01).performClick();
		device.await(() -> device.front() instanceof CommentActivity && shows("p23a"), 10000);
	}

	/** The unread badge of the front screen, or null while it is hidden. */
	private String badge() {
		// The front screen must have no_reading02, or this throws; MainActivity and SquareActivity
		// both do here.
		View v = device.front().findViewById(R.id.no_reading02);
		return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
	}

	@Test
	public void readNotificationsOpenThePost() throws Exception {
		peer = new Peer("ai8652400001", 1);
		device.signUp("865240000000001", R.id.sex2);
		post("p24");
		// Both uploads go to the device's own uid, which is why the badge shows 2 later on.
		comment(postId("p24"), "r24", App.getInstance().myUserInfo.uid); // the author replies to me
		assertTrue(peer.upload("post_type=comment&post_id=" + postId("p24") + "&reply_to=" + App.getInstance().myUserInfo.uid
				+ "&path_img=" + jpg).contains("<result>1</result>")); // and then with a photo alone

		// the user leaves the app and comes back: MainActivity asks for the newest 30 messages as it binds
		device.front().finish();
		device.run(200);
		device.launch();
		// The two replies also post a notification, checked by id.
		device.await(() -> device.front() instanceof MainActivity && "2".equals(badge()), 10000);
		NotificationManager notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(9527));

		SquareActivity square = openSquare();
		assertEquals("2", badge());
		square.findViewById(R.id.action_layout2).performClick();
		device.await(() -> device.front() instanceof MessageActivity && shows("回复我：r24"), 10000);
		// The author label and the placeholder for the photo-only reply.
		assertTrue(shows("楼主"));
		assertTrue(shows("[图片]"));
		// Opening the message list clears that notification.
		assertNull(shadowOf(notifications).getNotification(9527));

		ListView rows = ((MessageView) ((ViewGroup) device.front().findViewById(R.id.list_layou)).getChildAt(0)).list_layout.mListView;
		// The first row is the newest message; tapping it opens the post it belongs to.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		device.await(() -> device.front() instanceof CommentActivity && shows("p24"), 10000); // the post, as the stand-in details it
		device.front().findViewById(R.id.back_layout).performClick();
		device.await(() -> device.front() instanceof MessageActivity, 10000);
		device.front().findViewById(R.id.back_layout).performClick();
		device.await(() -> device.front() instanceof SquareActivity, 10000);
		// Back on the square, the badge is hidden because the messages were read.
		assertNull(badge());
	}

	private static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		// One event whose down and event times are equal, at (10, 10) inside the view.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
	}

	@Test
	public void postPhotoFromAlbumWithVoiceAndPlace() throws Exception {
		device.signUp("865170000000001", R.id.sex2);
		SquareActivity square = openSquare();
		// The chooser button reveals the menu, where album starts the pick; the photo then goes
		// through the editor to IssueActivity.
		square.findViewById(R.id.chooser_button).performClick();
		square.findViewById(R.id.menu_album).performClick();
		device.run(100);
		assertEquals(Intent.ACTION_GET_CONTENT, device.outside.get(device.outside.size() - 1).getAction());
		device.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
		device.await(() -> device.front() instanceof FeatherActivity, 10000);
		((ViewGroup) device.front().findViewById(android.R.id.content)).getChildAt(0).performClick();
		device.await(() -> device.front() instanceof IssueActivity, 10000);

		Activity issue = device.front();
		// Tapping the place text opens a dialog with a text box; the confirmed name is shown with
		// a prefix and suffix, and the row later shows it bare.
		issue.findViewById(R.id.plact_text).performClick();
		AlertDialog place = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(place).getView()).getChildAt(0)).setText("西湖");
		place.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.run(100);
		assertEquals("我在西湖...", ((TextView) issue.findViewById(R.id.plact_text)).getText().toString());
		View voice = issue.findViewById(R.id.voice_text);
		touch(voice, MotionEvent.ACTION_DOWN); // press and hold to record a voice clip
		device.await(() -> issue.findViewById(R.id.recorder_ing).getVisibility() == View.VISIBLE, 10000);
		device.run(1200);
		touch(voice, MotionEvent.ACTION_UP);
		assertEquals(View.VISIBLE, issue.findViewById(R.id.voice_layout).getVisibility());
		((EditText) issue.findViewById(R.id.edit_text)).setText("p17");
		issue.findViewById(R.id.action_layout).performClick();
		// Up to 20 s for the photo and voice upload and the return to the square.
		device.await(() -> device.front() instanceof SquareActivity && row(squareList(square), "p17") != null, 20000);
		View row = row(squareList(square), "p17");
		assertEquals("西湖", ((TextView) row.findViewById(R.id.place)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.voice_img).getVisibility());
	}

	@Test
	public void savePostImageToPhone() throws Exception {
		peer = new Peer("ai8652200001", 1);
		post("p22");
		device.signUp("865220000000001", R.id.sex2);
		CommentActivity post = openPost("p22");
		// The post's photo, cached under the path that ImDao stores for the post id, must be on
		// disk before saving can copy it.
		File cached = new File(UriConfig.getImageSavePath(ImDao.getInstance(device.app).getMediaInfo(postId("p22")).path));
		device.await(cached::exists, 10000); // the post's photo, as shown

		post.findViewById(R.id.action_layout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 保存图片
		device.run(200);
		String toast = ShadowToast.getTextOfLatestToast();
		// The text after the prefix is the saved file's path; comparing bytes shows the saved copy
		// matches the uploaded JPEG exactly.
		assertTrue(toast, toast.startsWith("图片已成功保存至"));
		assertArrayEquals(Files.readAllBytes(jpg.toPath()), Files.readAllBytes(new File(toast.substring("图片已成功保存至".length())).toPath()));
	}
}
