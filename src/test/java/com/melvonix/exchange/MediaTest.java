/*
 * Tests the chat's media features end to end on a fresh Device per test: a Peer account, logged in
 * alongside, sends the device's user chat messages whose chat_type selects a song link, photo,
 * voice, video or doodle, and the device user opens them. openChat goes from MainActivity to the
 * session with that friend, and tapMessage clicks a message counted from the newest, so each test
 * first waits until all its messages have arrived and their order is fixed. The music test then
 * follows playback through MusicService's notification, MusicActivity and the service's shutdown.
 * The viewer test checks that each message opens its screen or player and that downloaded files
 * land at the app's save paths.
 */
package com.melvonix.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import android.support.v4.view.ViewPager;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.service.MusicService;
import com.melvonix.exchange.ui.ChatActivity;
import com.melvonix.exchange.ui.FriendActvity;
import com.melvonix.exchange.ui.ImageBrowserActivity;
import com.melvonix.exchange.ui.MusicActivity;
import com.melvonix.exchange.ui.PainActivity;
import com.melvonix.exchange.utils.LifeShareUtil;
import com.melvonix.exchange.utils.MediaPlayerUtil;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.view.PainView;
import com.yixia.camera.demo.ui.record.VideoPlayerActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Shared music and the media viewers. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	private Device device;
	private Peer peer;

	@Before
	public void setUp() throws Exception {
		// Waits for the backend before the Device is built, so a test never starts against a
		// server that is not up yet.
		Device.awaitBackend();
		device = new Device();
	}

	@After
	public void tearDown() {
		device.close();
		// The field stays null if the Peer constructor throws, and the device must still be closed
		// then.
		if (peer != null) {
			peer.close();
		}
	}

	/** MainActivity's chat button, then the session with that friend. */
	private void openChat(String friend) {
		device.front().findViewById(R.id.action_layout01).performClick();
		device.await(() -> device.front() instanceof FriendActvity, 5000);
		// The session's index in App.sessions is used as the row position in the friend list, so
		// the two orders must match; with no session for that friend, get throws
		// IndexOutOfBoundsException instead of looping forever.
		int at = 0;
		while (!friend.equals(App.getInstance().sessions.get(at).friend_uid)) {
			at++;
		}
		// The item click needs no row view, only the position, so rows that are not laid out can
		// still be opened.
		find(device.front().findViewById(R.id.list_layou), ListView.class).performItemClick(null, at, 0);
		device.await(() -> device.front() instanceof ChatActivity, 5000);
	}

	/** Taps a message of the open chat, counting back from the newest (1). */
	private void tapMessage(int back) {
		ViewPager pager = device.front().findViewById(R.id.viewPager);
		// Looks up the current page by a view id equal to its index, then takes the first ListView
		// inside it.
		ListView list = find(pager.findViewById(pager.getCurrentItem()), ListView.class);
		// Builds a fresh row from the adapter instead of reading an on-screen child, so off-screen
		// rows work too; with four messages, back 4 gives position 0, the oldest, and back 1 gives
		// position 3.
		View row = list.getAdapter().getView(list.getAdapter().getCount() - back, null, list);
		row.findViewById(R.id.content_layout01).performClick();
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> cls) {
		// Depth-first search that checks v itself before its children and returns the first match,
		// or null when nothing in the tree is of that class.
		if (cls.isInstance(v)) {
			return (T) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), cls);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void listenToMusicSharedInChat() throws Exception {
		device.signUp("868390000000001", R.id.sex2);
		// the friend's app finds a song and shares it as a link message (type 6)
		peer = new Peer("p8390001", 1);
		// The title is URL-encoded before the search; the first result is then filled in with its
		// details, including download_url and baidu_id, which are used later.
		MediaInfo song = LifeShareUtil.searchMusicByBaidu(device.app, URLEncoder.encode("夜行列车", "UTF-8")).get(0);
		LifeShareUtil.getMusicInfoByBaidu(song, device.app);
		Map<String, Object> properties = new HashMap<>();
		properties.put("chat_type", 6);
		properties.put("source_path", song.douban_img);
		peer.say(App.getInstance().userName, song.buildMediaJSON(), properties);
		peer.say(App.getInstance().userName, "-1", Map.of("chat_type", 3, "image_id", "-1", "source_path", UriConfig.getHttpUrl() + "/files/photo8390.jpg"));
		// Waiting for both chats fixes their order: the song is message 2 from the newest, and the
		// photo is message 1.
		device.await(() -> App.getInstance().sessions.stream().anyMatch(s -> peer.uid.equals(s.friend_uid) && s.chats.size() == 2), 10000);
		// the device's media player knows the song file: two seconds
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.download_url), new ShadowMediaPlayer.MediaInfo(2000, 100));
		openChat(peer.uid);
		tapMessage(2);
		device.await(() -> App.getInstance().isPlaying, 10000);
		// Tapping the song message starts playback and records that song's baidu_id as
		// App.musicId.
		assertEquals(song.baidu_id, App.getInstance().musicId);
		// with MusicService running (it binds nothing), a screen opened now still binds MessageService
		tapMessage(1);
		device.await(() -> device.front() instanceof ImageBrowserActivity, 5000);
		device.front().findViewById(R.id.back_layout).performClick();
		device.await(() -> device.front() instanceof ChatActivity, 5000);

		// The notification that MusicService placed in the foreground must also be listed by the
		// NotificationManager.
		MusicService music = device.service(MusicService.class);
		Notification shown = shadowOf(music).getLastForegroundNotification();
		NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getAllNotifications().contains(shown));
		// Inflates the notification's RemoteViews into a throwaway FrameLayout so that its buttons
		// can be read and clicked like ordinary views.
		View bar = shown.contentView.apply(device.app, new FrameLayout(device.app));
		assertEquals("夜行列车", ((TextView) bar.findViewById(R.id.trackname)).getText().toString());
		bar.findViewById(R.id.statusbar_pause).performClick();
		device.await(() -> !App.getInstance().isPlaying, 5000);

		// The notification's content intent opens MusicActivity, where play_bt reads 播放 while
		// paused and 暂停 while playing.
		shadowOf(music).getLastForegroundNotification().contentIntent.send();
		device.await(() -> device.front() instanceof MusicActivity, 5000);
		assertEquals("夜行列车", ((TextView) device.front().findViewById(R.id.track_text)).getText().toString());
		assertEquals("播放", ((TextView) device.front().findViewById(R.id.play_bt)).getText().toString());
		device.front().findViewById(R.id.play_bt).performClick();
		device.await(() -> App.getInstance().isPlaying, 5000);
		assertEquals("暂停", ((TextView) device.front().findViewById(R.id.play_bt)).getText().toString());
		bar = shadowOf(music).getLastForegroundNotification().contentView.apply(device.app, new FrameLayout(device.app));
		// The id and the player are taken before closing, because the service stops and they are
		// needed afterwards to check that the notification is gone and the player released.
		int id = shadowOf(music).getLastForegroundNotificationId();
		MediaPlayer player = ReflectionHelpers.getField(music, "mMediaPlayer");
		bar.findViewById(R.id.statusbar_close).performClick();
		device.await(() -> App.getInstance().musicId == null, 5000); // MusicService.onDestroy
		assertNull(shadowOf(nm).getNotification(id));
		// the stopped service has let its player go, and no longer hears the bar's buttons
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		// Clicking pause on the old bar after the stop must not restart anything, so musicId is
		// still null 500 ms later.
		bar.findViewById(R.id.statusbar_pause).performClick();
		device.run(500);
		assertNull(App.getInstance().musicId);
	}

	/** An attachment upload by the peer; the stand-in's file URLs in its reply. */
	private List<String> attach(String params) throws Exception {
		// Each url="prefix">names< pair in the reply yields one URL for each comma-separated name;
		// for example, prefix P with names a,b gives P+a and P+b.
		Matcher m = Pattern.compile("url=\"([^\"]*)\">([^<]*)<").matcher(peer.upload("post_type=attachment&" + params));
		List<String> urls = new ArrayList<>();
		while (m.find()) {
			for (String name : m.group(2).split(",")) {
				urls.add(m.group(1) + name);
			}
		}
		return urls;
	}

	private static File file(String suffix, byte[] data) throws Exception {
		// The file's path goes into upload parameters through File.toString.
		File f = File.createTempFile("media", suffix);
		Files.write(f.toPath(), data);
		return f;
	}

	@Test
	public void viewPhotoVideoVoiceAndDoodleFromChat() throws Exception {
		device.signUp("868400000000001", R.id.sex2);
		peer = new Peer("p8400001", 1);
		File jpg = File.createTempFile("media", ".jpg");
		// A blank 64×48 JPEG serves as the photo and the video thumbnail.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		String photo = attach("path_img=" + jpg).get(0);
		String voice = attach("path_voice=" + file(".amr", "#!AMR\n".getBytes())).get(0);
		// Uploading a photo with a video returns two URLs; the second is the one the video player
		// must get, and both are sent joined by a comma.
		List<String> video = attach("path_img=" + jpg + "&path_video=" + file(".mp4", new byte[64]));
		String to = App.getInstance().userName;
		peer.say(to, "-1", Map.of("chat_type", 3, "image_id", "-1", "source_path", photo));
		device.run(1100); // the same body within a second counts as a repeat
		peer.say(to, "-1", Map.of("chat_type", 4, "image_id", "-1", "source_path", voice, "source_time", 2));
		peer.say(to, null, Map.of("chat_type", 5, "image_id", "-1", "source_path", video.get(0) + "," + video.get(1)));
		// A type-2 doodle whose body the device replays into a PainView.
		peer.say(to, "-1,2,10,10,0,50,60,0,90,20,0,100,100", Map.of("chat_type", 2, "image_id", "-1"));
		// With four chats the order is fixed: tapMessage 4 is the photo, 3 the voice, 2 the video
		// and 1 the doodle.
		device.await(() -> App.getInstance().sessions.stream().anyMatch(s -> peer.uid.equals(s.friend_uid) && s.chats.size() == 4), 10000);
		openChat(peer.uid);

		tapMessage(4);
		device.await(() -> device.front() instanceof ImageBrowserActivity, 5000);
		assertEquals("1/1", ((TextView) device.front().findViewById(R.id.title_text)).getText().toString());
		// The browser saves the photo under the name taken from its URL.
		device.await(() -> new File(UriConfig.getTakeImageSavePath(Utils.getNameByUrl(photo))).exists(), 10000);
		device.front().findViewById(R.id.back_layout).performClick();
		device.await(() -> device.front() instanceof ChatActivity, 5000);

		// the device's media player knows the clip: two seconds
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(2000, 100));
		tapMessage(3);
		// Playback starts from the URL, and the clip is also downloaded to its voice save path.
		device.await(() -> MediaPlayerUtil.isPlaying(voice), 5000);
		device.await(() -> new File(UriConfig.getVoiceSavePath(voice)).exists(), 10000);

		tapMessage(2);
		device.await(() -> device.front() instanceof VideoPlayerActivity, 5000);
		assertEquals(video.get(1), shadowOf(find(device.front().getWindow().getDecorView(), VideoView.class)).getVideoPath());
		// The player screen is finished directly rather than through a back button.
		device.front().finish();
		device.await(() -> device.front() instanceof ChatActivity, 5000);

		tapMessage(1);
		device.await(() -> device.front() instanceof PainActivity, 5000);
		PainView doodle = device.front().findViewById(R.id.pain_view);
		// The doodle counts as shown once PainView's index reaches 3.
		device.await(() -> doodle.index == 3, 5000);
	}
}
