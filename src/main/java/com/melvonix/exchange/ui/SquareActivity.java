/*
 * Shows the public square feed: a SquareView list with pull-to-refresh and load-more, a sector
 * menu, and header actions that open liked items and messages. Feed pages are requested with
 * SquareParams while connected. SquareResult replies come back through resolveResult, which
 * replaces or appends to the list cached in SquareView.medias. onActivityResult chains the posting
 * flow: a picked or captured photo goes to the Aviary editor and then to IssueActivity, a recorded
 * video goes straight to IssueActivity, and a finished post triggers a refresh. A receiver
 * registered in onCreate and unregistered in onDestroy keeps like counts and the unread badge
 * current.
 */
package com.melvonix.exchange.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.db.ImDao;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos_v2.params.SquareParams;
import com.melvonix.exchange.pojos_v2.result.SquareResult;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.AviaryUtil;
import com.melvonix.exchange.utils.PersistenceDataUtil;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.view.PullDownListView;
import com.melvonix.exchange.view.SectorMenuSquare;
import com.melvonix.exchange.view.SquareView;

import java.io.File;

import org.jivesoftware.smack.packet.Authentication;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;

public class SquareActivity extends BaseActivity{

	public static final String TAG = SquareActivity.class.getSimpleName();
	/**
	 * Feed view; its list_layout drives the refresh callbacks, and its static medias list is the
	 * cache read throughout this activity.
	 */
	private SquareView findView;

	/**
	 * Image being posted and whether it came from the camera path. Both are set when the source
	 * result arrives and read when the editor returns.
	 */
	private Uri uri;
	private boolean instant;

	private TextView no_reading;
	SmsBroadCastReceiver smsBroadCastReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_square);
		InitView();
		InitData();
		InitReceiver();
	}

	private void InitView () {
		((TextView)findViewById(R.id.title_text)).setText("广场");

		no_reading = (TextView)findViewById(R.id.no_reading02);
		RelativeLayout list_layou = (RelativeLayout)findViewById(R.id.list_layou);
		findView = new SquareView(this);
		findView.list_layout.setRefreshListioner(onRefreshListioner);
		list_layou.addView(findView);

		RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.main);
		SectorMenuSquare sectorMenu = new SectorMenuSquare(this);
		mainLayout.addView(sectorMenu);
	}

	private void InitData () {
		((ImageView)findViewById(R.id.action_img)).setImageResource(R.drawable.ab_icon_like);
		((ImageView)findViewById(R.id.action_img2)).setImageResource(R.drawable.ab_icon_notify);

		findViewById(R.id.action_layout2).setVisibility(View.VISIBLE);

		findViewById(R.id.back_layout).setOnClickListener(clickListener);
		findViewById(R.id.action_layout).setOnClickListener(clickListener);
		findViewById(R.id.action_layout2).setOnClickListener(clickListener);
	}

	@Override
	public void resolveResult(IQ iq) {
		// Replaces the list when the cache is empty. Otherwise it compares the id of the last
		// cached item with the id of the first returned one. With cached last 500 and returned
		// first 480, the batch is an older page and is appended; with returned first 900 it
		// replaces the list. Equal ids change nothing, and ids must parse as longs.
		if (iq instanceof SquareResult) {
			SquareResult result = (SquareResult)iq;
			if (result.isSucceed()) {
				if (!Utils.isEmpty (result.medias)) {
					if (Utils.isEmpty(SquareView.medias)) {
						findView.refresh(result.medias);
					} else {
						long old_first = Long.parseLong(SquareView.medias.get(SquareView.medias.size()-1).id);
						long old_last = Long.parseLong(SquareView.medias.get(SquareView.medias.size()-1).id);
						long new_first = Long.parseLong(result.medias.get(0).id);
						long new_last = Long.parseLong(result.medias.get(0).id);
						if (old_last > new_first) {
							findView.loadMore(result.medias);
						}else if (old_first < new_last) {
							findView.refresh(result.medias);
						}
					}
				}
			}
			// Runs on failure too, so the pull and load-more indicators always stop.
			findView.list_layout.onRefreshComplete();
			findView.list_layout.setMore(false);
		}
		
	}

	public void refreshFind() {
		if (App.getInstance().mIsConnected) {
			SquareParams params = new SquareParams();
			// Fetches the newest 30 items, with no cursor.
			params.count = 30;
			sendParamsMessage(params);
		}
	}

	public void nextPageFind() {
		if (App.getInstance().mIsConnected) {
			if (!Utils.isEmpty (SquareView.medias)) {
				// Shows the load-more indicator until resolveResult clears it.
				findView.list_layout.setMore(true);
				SquareParams params = new SquareParams();
				// The last cached id is the cursor for the next 30 items.
				params.max_post_id = SquareView.medias.get(SquareView.medias.size()-1).id;
				params.count = 30;
				sendParamsMessage(params);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is checked before requestCode. 1010 is a recorded video: its path and cover
		// image go with a type 2 MediaInfo to IssueActivity.
		if (resultCode == 1010) {
			String mVideoPath = data.getExtras().getString("VIDEO_PATH");
			String mCoverPath = data.getExtras().getString("VIDEO_IMG");

			MediaInfo mediaInfo = new MediaInfo();
			mediaInfo.media_type = 2;
			mediaInfo.post_type = "square";
			Intent mIntent = new Intent(mSelfAct, IssueActivity.class);
			mIntent.putExtra("MEDIA_INFO", mediaInfo);
			mIntent.setData(Uri.fromFile(new File (mCoverPath)));
			mIntent.putExtra("VIDEO_PATH", mVideoPath);
			mIntent.putExtra("VIDEO_IMG", mCoverPath);
			startActivityForResult(mIntent, 1013);
		}else if (resultCode == 1013) {
			refreshFind ();
			findView.list_layout.refresh();
		}else if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// 3022 reads the image from a fixed file and marks it instant, while 3021 uses the
				// picked image. Both open the editor, whose result comes back as 3023.
				case 3022:{
					uri = Uri.parse("file:///sdcard/TEMPIMG");
					instant = true;
					AviaryUtil.startAviary(mSelfAct, uri);
					break;
				}
				case 3021:{
					uri = data.getData();
					instant = false;
					AviaryUtil.startAviary(mSelfAct, uri);
					break;
				}
				case 3023:{
					if (data.getData() != null) {
						Bundle extra = data.getExtras();
						if (extra != null) {
							// The editor's uri replaces the stored one only when it reports a
							// changed bitmap; otherwise the source uri from 3021 or 3022 is
							// posted.
							boolean changed = extra.getBoolean("bitmap-changed");
							if (changed) {
								uri = data.getData();
							}
						}
						MediaInfo mediaInfo = new MediaInfo();
						mediaInfo.media_type = 1;
						mediaInfo.post_type = "square";
						mediaInfo.instant = instant;
						Intent mIntent = new Intent(this, IssueActivity.class);
						mIntent.setData(uri);
						mIntent.putExtra("MEDIA_INFO", mediaInfo);
						startActivityForResult(mIntent, 1013);
					}
					break;
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		InitHeadBg();
		// The badge and header background are refreshed each time the screen returns to the
		// foreground.
		notifyHint();
	}

	@Override
	protected void hasBindActivity() {
		super.hasBindActivity();
		// Loads the feed as soon as hasBindActivity is called, and again after a login that
		// returns a username without error.
		refreshFind();
	}

	@Override
	protected void resolveLoginResult(Authentication auth) {
		XMPPError mError = auth.getError();

		if (!Utils.isEmpty(auth.getUsername()) && mError == null) {
			refreshFind();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver ();
	}

	/**
	 * Badge rule: 1–9 unread shows the count, 10 or more shows N, and zero or fewer hides it.
	 */
	public void notifyHint () {
		int unread = PersistenceDataUtil.getMessageUnread(mSelfAct);
		if (unread > 0) {
			no_reading.setVisibility(View.VISIBLE);
			if (unread < 10) {
				no_reading.setText(String.valueOf(unread));
			}else {
				no_reading.setText("N");
			}
		}else {
			no_reading.setVisibility(View.INVISIBLE);
		}
	}

	PullDownListView.OnRefreshListioner onRefreshListioner = new PullDownListView.OnRefreshListioner() {
		@Override
		public void onRefresh() {
			refreshFind ();
		}

		@Override
		public void onLoadMore() {
			nextPageFind();
		}
	};


	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Matches the clicked view by identity against each header view.
			if (v == findViewById(R.id.back_layout)) {
				finish ();
			}else if (v == findViewById(R.id.action_layout)) {
				Intent mIntent = new Intent(SquareActivity.this, LikeListActivity.class);
				startActivity(mIntent);
			}else if (v == findViewById(R.id.action_layout2)) {
				Intent mIntent = new Intent(SquareActivity.this, MessageActivity.class);
				startActivity(mIntent);
			}
		}
	};

	private void InitReceiver() {
		smsBroadCastReceiver = new SmsBroadCastReceiver ();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.melvonix.message");
		intentFilter.addAction("android.melvonix.like");
		registerReceiver (smsBroadCastReceiver , intentFilter);
	}

	public class SmsBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A like broadcast carries a media id in DATA. The stored counts for that id are
			// copied onto the first matching cached item, and the list is redrawn. A message
			// broadcast only refreshes the badge.
			if ("android.melvonix.like".equals(intent.getAction())) {
				if (intent.getExtras() != null) {
					String id = intent.getExtras().getString("DATA");
					if (!Utils.isEmpty(id)) {
						MediaInfo mInfo = ImDao.getInstance(mSelfAct).getMediaInfo(id);
						if (mInfo != null) {
							for (MediaInfo media : SquareView.medias) {
								if (id.equals(media.id)) {
									media.like_count = mInfo.like_count;
									media.is_praised = mInfo.is_praised;
									media.comment_count = mInfo.comment_count;
									findView.notifyDataSetChanged();
									break;
								}
							}
						}
					}
				}
			}else if ("android.melvonix.message".equals(intent.getAction())) {
				notifyHint ();
			}
		}
	}

	/**
	 * Skips unregistering when no receiver was created.
	 */
	public void unregisterReceiver () {
		if(smsBroadCastReceiver != null){
			unregisterReceiver (smsBroadCastReceiver);
		}
	}
	
	/**
	 * Loads the header background image through AsyncLoadImage.
	 */
	protected void InitHeadBg() {
		ImageView bg = (ImageView)findViewById(R.id.bg);
		AsyncLoadImage.getInstance(mSelfAct).setHeadBg(bg);
	}
}
