/*
 * Shows the now-playing track with pause/resume and stop controls, while MusicService does the
 * playing. Taps either start MusicService with a MUSIC_ACTION extra (pause, stop) or send the
 * ACTION_PLAY broadcast (resume). The service's BROADCAST_RECEIVER_MUSIC broadcasts come back
 * through the receiver, which redraws from the shared App fields isPlaying and musicId and from
 * the stored track name. The receiver is registered in onCreate and unregistered in onDestroy, so
 * the screen listens only while it exists.
 */
package com.melvonix.exchange.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.service.MusicService;
import com.melvonix.exchange.utils.PersistenceDataUtil;

/**
 * 正在播放：MusicService通知栏打开的界面，显示当前歌曲，可暂停、继续和停止
 */
public class MusicActivity extends BaseActivity {

	private TextView track;
	private Button play;

	/**
	 * Redraws on every matching broadcast; it reads the current state rather than the intent, so
	 * any broadcast with that action refreshes the screen.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showState();
		}
	};

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == play) {
				// showState picks the button label from this same isPlaying flag, so the branch
				// taken matches what the button shows.
				if (App.getInstance().isPlaying) {
					Intent intent = new Intent(mSelfAct, MusicService.class);
					intent.putExtra(MusicService.MUSIC_ACTION, MusicService.ACTION_PAUSE);
					startService(intent);
				} else {
					sendBroadcast(new Intent(MusicService.ACTION_PLAY));
				}
			} else if (v == findViewById(R.id.stop_bt)) {
				Intent intent = new Intent(mSelfAct, MusicService.class);
				intent.putExtra(MusicService.MUSIC_ACTION, MusicService.ACTION_STOP);
				startService(intent);
			} else if (v == findViewById(R.id.back_layout)) {
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_music);
		((TextView) findViewById(R.id.title_text)).setText("正在播放");
		track = (TextView) findViewById(R.id.track_text);
		play = (Button) findViewById(R.id.play_bt);
		play.setOnClickListener(onClickListener);
		findViewById(R.id.stop_bt).setOnClickListener(onClickListener);
		findViewById(R.id.back_layout).setOnClickListener(onClickListener);
		// Registered only after track and play are assigned, because a broadcast that arrived
		// earlier would call showState with null views.
		registerReceiver(receiver, new IntentFilter(MusicService.BROADCAST_RECEIVER_MUSIC));
		showState();
	}

	private void showState() {
		track.setText(PersistenceDataUtil.getPlayMusic(this));
		play.setText(App.getInstance().isPlaying ? "暂停" : "播放");
		// With no musicId there is nothing to resume, so the button stays disabled.
		play.setEnabled(App.getInstance().musicId != null);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected boolean isNeedBindService() {
		return false;
	}
}
