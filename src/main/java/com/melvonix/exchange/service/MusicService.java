/*
 * Plays one track at a time with MediaPlayer as a foreground service, keeps an ongoing
 * notification with play/pause and close buttons, and pauses when the phone call state leaves
 * idle. Requests arrive either through onStartCommand extras (an action string plus a serialized
 * MediaInfo) or as broadcasts from the notification buttons. Asking for the current track again
 * toggles play and pause, while a new track goes through play(). When play() has no stream URL, it
 * looks one up in the background, caches it in downloadMap by baidu_id and calls itself again.
 * Every state change ends in updateNotification, which writes App.isPlaying and broadcasts
 * BROADCAST_RECEIVER_MUSIC.
 */
package com.melvonix.exchange.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.ui.MusicActivity;
import com.melvonix.exchange.utils.CMessage;
import com.melvonix.exchange.utils.LifeShareUtil;
import com.melvonix.exchange.utils.Log;
import com.melvonix.exchange.utils.PersistenceDataUtil;
import com.melvonix.exchange.utils.Utils;

import java.util.HashMap;

public class MusicService extends Service {

	/**
	 * Sent after each notification rebuild and on destroy, so listeners can re-read App.isPlaying
	 * and App.musicId.
	 */
	public static final String BROADCAST_RECEIVER_MUSIC = "android.melvonix.music";
	private static final int PLAYING_NOTIFY_ID = 254542;
	public static final String MUSIC_ACTION = "action";
	public static final String MUSIC_INFO = "music_info";
	/**
	 * ACTION_PLAY and ACTION_STOP serve both as MUSIC_ACTION extra values and as broadcast action
	 * names for mIntentReceiver, while ACTION_PAUSE is only handled from onStartCommand.
	 */
	public static final String ACTION_PLAY = "play";
	public static final String ACTION_PAUSE = "pause";
	public static final String ACTION_STOP = "stop";

	/**
	 * True from the start of play() until the URL lookup returns or the player is prepared,
	 * completes or errors; while set, play() returns at once and the notification shows the
	 * not-playing state.
	 */
	boolean isPrepare;
	private MediaPlayer mMediaPlayer;

	private NotificationManager mNotificationManager = null;
	private MediaInfo mediaInfo = new MediaInfo();

	/**
	 * Stream URLs already resolved, keyed by baidu_id, so replaying a track skips the background
	 * lookup.
	 */
	private HashMap<String, String> downloadMap = new HashMap<String, String>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private TelephonyManager mTelephonyManager;
	private PhoneStateListener mPhoneStateListener;

	@Override
	public void onCreate() {

		mTelephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		mPhoneStateListener = new PhoneStateListener() {

			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				// Ringing and off-hook both pause; nothing resumes playback when the call ends.
				if (state != TelephonyManager.CALL_STATE_IDLE) {
					pause();
				}
			}
		};
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		mMediaPlayer = new MediaPlayer();
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction(ACTION_PLAY);
		intentfilter.addAction(ACTION_STOP);
		// Receives the broadcasts built by pause_PendingIntent and close_PendingIntent.
		registerReceiver(mIntentReceiver, intentfilter);
	}

	private void pause() {
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
		// Runs even when nothing was playing, so the notification always matches the player.
		updateNotification();
	}

	public void play() {
		if (isPrepare)
			return;

		// Set before loading so the receiver's toggle check treats this track as the current one.
		App.getInstance().musicId = mediaInfo.baidu_id;
		// 存储最后播放的音乐名称
		PersistenceDataUtil.setPlayMusic(MusicService.this, mediaInfo.title);
		try {
			isPrepare = true;
			// reset() returns the player to the idle state so setDataSource can be called again.
			mMediaPlayer.reset();
			// With no URL, the lookup runs off the main thread, and onPostExecute clears isPrepare
			// before calling play() again, because the guard at the top would otherwise stop the
			// retry; if the URL is still empty, nothing more happens.
			if (Utils.isEmpty(mediaInfo.download_url)) {
				new AsyncTask<Object, Object, Boolean>() {// 从百度获取mp3的真实地址
					public Boolean doInBackground(Object... params) {
						return LifeShareUtil.getMusicInfoByBaidu(mediaInfo, MusicService.this);
					}

					protected void onPostExecute(Boolean login) {
						isPrepare = false;
						if (!Utils.isEmpty(mediaInfo.download_url)) {
							downloadMap.put(mediaInfo.baidu_id, mediaInfo.download_url);
							play();
						}
					};
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				mMediaPlayer.setDataSource(mediaInfo.download_url); // 设置数据源
				mMediaPlayer.prepareAsync();
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						isPrepare = false;
						updateNotification();
					}
				});
				mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// Clears the track and swaps in a new player so later play() calls have a
						// usable instance; returning false lets MediaPlayer also invoke the
						// completion listener.
						CMessage.Show(MusicService.this, "无法播放");
						isPrepare = false;
						mediaInfo = new MediaInfo();
						try {
							mp.release();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// A fresh instance replaces the released one, as in play()'s catch.
						mMediaPlayer = new MediaPlayer();
						updateNotification();
						return false;
					}
				});
				mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// Looping makes the track repeat until it is paused or the service stops.
						mMediaPlayer.setLooping(true); // 循环播放
						mMediaPlayer.start();
						isPrepare = false;
						updateNotification();
					}
				});
			}
		} catch (Exception e) {
			// Synchronous failures from reset, setDataSource or prepareAsync get the same recovery
			// as onError.
			isPrepare = false;
			mediaInfo = new MediaInfo();
			try {
				mMediaPlayer.release();
			} catch (Exception e2) {
			}
			mMediaPlayer = new MediaPlayer();
			CMessage.Show(MusicService.this, "无法播放");
		}
		// Reached on every path, including just after async work starts, so the notification shows
		// the loading state at once.
		updateNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("MessageService", "服务onStartCommand");
		try {
			if (intent != null && intent.getExtras() != null) {
				String action = intent.getExtras().getString(MUSIC_ACTION);
				// stopSelfResult stops only if startId is the most recent start request.
				if (action.equals(ACTION_STOP)) {
					stopSelfResult(startId);
				}
				if (action.equals(ACTION_PLAY)) {
					MediaInfo media = (MediaInfo) intent.getExtras().getSerializable(MUSIC_INFO);
					// Same track toggles: a first request loads it, and a second one pauses it.
					if (media.baidu_id.equals(mediaInfo.baidu_id)) {
						if (mMediaPlayer.isPlaying()) {
							mMediaPlayer.pause();
						} else {
							mMediaPlayer.start();
						}
						this.updateNotification();
					} else {
						// Either the cached URL or null; null makes play() run the lookup.
						media.download_url = downloadMap.get(media.baidu_id);
						mediaInfo = media;
						play();
					}
				}
				if (action.equals(ACTION_PAUSE)) {
					pause();
				}
			}
		} catch (Exception e) {
			// Any failure here, such as a missing action extra, only refreshes the notification.
			this.updateNotification();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		unregisterReceiver(mIntentReceiver);
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		mMediaPlayer.release();
		App.getInstance().musicId = null;
		App.getInstance().isPlaying = false;
		// Sent after the globals are cleared, so receivers see the stopped state.
		App.getInstance().sendBroadcast(new Intent().setAction(BROADCAST_RECEIVER_MUSIC));
		stopForeground(true);
		super.onDestroy();
	}

	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_PLAY.equals(action)) {
				try {
					// Toggles only when App.musicId matches the loaded track; otherwise play()
					// loads mediaInfo.
					if (!Utils.isEmpty(App.getInstance().musicId) && App.getInstance().musicId.equals(mediaInfo.baidu_id)) {

						if (mMediaPlayer.isPlaying()) {
							mMediaPlayer.pause();
						} else {
							mMediaPlayer.start();
						}
						MusicService.this.updateNotification();
					} else {
						play();
					}
				} catch (Exception e) {
					updateNotification();
				}
			}
			if (ACTION_STOP.equals(action)) {
				stopSelf();
			}
		}
	};

	/**
	 * Rebuilds the whole notification on each call; when loading or paused, the button shows the
	 * play icon, and a player that throws on isPlaying counts as not playing.
	 */
	@SuppressWarnings("deprecation")
	private void updateNotification() {
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_music);
		views.setImageViewResource(R.id.icon, R.drawable.ic_launcher);
		views.setTextViewText(R.id.trackname, mediaInfo.title);
		views.setTextViewText(R.id.artistalbum, mediaInfo.author);
		Notification status = new Notification();
		int status_icon = android.R.drawable.ic_media_play;
		try {
			if (isPrepare || !mMediaPlayer.isPlaying()) {
				views.setImageViewResource(R.id.statusbar_pause, android.R.drawable.ic_media_play);
				status_icon = android.R.drawable.ic_media_pause;
				App.getInstance().isPlaying = false;
			} else {
				views.setImageViewResource(R.id.statusbar_pause, android.R.drawable.ic_media_pause);
				App.getInstance().isPlaying = true;
			}
		} catch (Exception e) {
			views.setImageViewResource(R.id.statusbar_pause, android.R.drawable.ic_media_play);
			status_icon = android.R.drawable.ic_media_pause;
			App.getInstance().isPlaying = false;
		}

		views.setOnClickPendingIntent(R.id.statusbar_pause, pause_PendingIntent());
		views.setOnClickPendingIntent(R.id.statusbar_close, close_PendingIntent());
		status.contentView = views;
		// Ongoing, so the user cannot swipe the notification away.
		status.flags |= Notification.FLAG_ONGOING_EVENT;
		status.icon = status_icon;
		Intent main = new Intent(MusicService.this, MusicActivity.class);

		status.contentIntent = PendingIntent.getActivity(MusicService.this, 0, main, 0);
		// Reusing PLAYING_NOTIFY_ID replaces the previous notification instead of adding another.
		startForeground(PLAYING_NOTIFY_ID, status);
		App.getInstance().sendBroadcast(new Intent().setAction(BROADCAST_RECEIVER_MUSIC));
	}

	private PendingIntent pause_PendingIntent() {

		// The pause button sends ACTION_PLAY, which mIntentReceiver handles as a play/pause
		// toggle.
		Intent pause = new Intent(ACTION_PLAY);
		PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, pause, 0);

		return pIntent;
	}

	private PendingIntent close_PendingIntent() {

		// Close leads to stopSelf, and onDestroy then removes the notification.
		Intent stop = new Intent(ACTION_STOP);
		PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, stop, 0);

		return pIntent;
	}

}
