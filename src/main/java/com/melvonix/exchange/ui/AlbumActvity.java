/*
 * Shows a user's album of photos and videos as a pull-down list, where each row holds an optional
 * date label and up to three thumbnails. Media are requested 60 at a time with UserMediasParams,
 * and the replies arrive in resolveResult, which merges pages into media_infos, stores them
 * through ImDao and rebuilds the row table with convertData. The adapter reads that table, four
 * ints per row: slot 0 is the media_infos index whose date the row shows, slots 1 to 3 are the
 * thumbnail indexes, and -1 marks an empty slot. A tap opens CommentActivity at the tapped item,
 * and a long press on one's own album asks to delete it, which sends MediaDeleteParams and reloads
 * on success.
 */
package com.melvonix.exchange.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.db.ImDao;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos.UserInfo;
import com.melvonix.exchange.pojos_v2.params.MediaDeleteParams;
import com.melvonix.exchange.pojos_v2.params.UserMediasParams;
import com.melvonix.exchange.pojos_v2.result.MediaDeleteResult;
import com.melvonix.exchange.pojos_v2.result.UserMediasResult;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.CMessage;
import com.melvonix.exchange.utils.Log;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.view.PullDownListView;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class AlbumActvity extends BaseActivity {

	public static final String TAG = AlbumActvity.class.getSimpleName();

	private PullDownListView list_layout;
	private UserInfo userInfo;

	private TextView title;

	private ProgressDialog waittingDialog;

	/**
	 * Replaced by the list in each successful result, so it always holds what the server last
	 * sent, merged across pages.
	 */
	private ArrayList<MediaInfo> media_infos = new ArrayList<MediaInfo>();

	/**
	 * After convertData its size is a multiple of 4, and getView reads entries position*4 to
	 * position*4+3.
	 */
	private ArrayList<Integer> data = new ArrayList<Integer>();

	BaseAdapter adpater = new BaseAdapter() {

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView dayText, monthText, weekdayText;
			ImageView[] img = new ImageView[3];
			ImageView[] img_videos = new ImageView[3];
			// Screen width minus 94dp, split into three square cells; for example, 1080px at
			// density 3 gives (1080 - 282) / 3 = 266px.
			int width = (Utils.getWidthPixels(mSelfAct) - Utils.dipTopx(mSelfAct, 94)) / 3;
			View layout;
			if (convertView == null) {
				layout = LayoutInflater.from(mSelfAct).inflate(R.layout.item_album, null);
			} else {
				layout = convertView;
			}
			dayText = (TextView) layout.findViewById(R.id.time01);

			monthText = (TextView) layout.findViewById(R.id.time02);

			weekdayText = (TextView) layout.findViewById(R.id.time03);

			img[0] = (ImageView) layout.findViewById(R.id.img01);
			img[1] = (ImageView) layout.findViewById(R.id.img02);
			img[2] = (ImageView) layout.findViewById(R.id.img03);

			img_videos[0] = (ImageView) layout.findViewById(R.id.img_video01);
			img_videos[1] = (ImageView) layout.findViewById(R.id.img_video02);
			img_videos[2] = (ImageView) layout.findViewById(R.id.img_video03);

			// 重置缩放比例
			if (convertView == null) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);
				img[0].setLayoutParams(params);
				img[1].setLayoutParams(params);
				img[2].setLayoutParams(params);
			}

			int padding = 0;
			// Only the last row gets the extra 26dp bottom padding.
			if (position == getCount() - 1) {
				padding = Utils.dipTopx(mSelfAct, 26);
			} else {
				padding = 0;
			}

			// The first row is pushed below the action bar, a row that starts a new date gets a
			// 26dp gap, and a continuation row gets 8dp.
			if (position == 0) {
				layout.setPadding(0, (int) getResources().getDimension(R.dimen.action_bar_heigth) + Utils.dipTopx(mSelfAct, 26), 0,
						padding);
			} else if (data.get(position * 4) >= 0) {
				layout.setPadding(0, Utils.dipTopx(mSelfAct, 26), 0, padding);
			} else {
				layout.setPadding(0, Utils.dipTopx(mSelfAct, 8), 0, padding);
			}

			int[] indexs = { data.get(position * 4), data.get(position * 4 + 1), data.get(position * 4 + 2), data.get(position * 4 + 3) };

			if (indexs[0] >= 0) {
				MediaInfo info = media_infos.get(indexs[0]);
				// When isYeaterday returns 1, day, month and weekday are shown; otherwise only the
				// day text is shown, with the final flag set to true.
				if (Utils.isYeaterday(info.date) == 1) {
					dayText.setText(Utils.timeToString(info.date, "dd", false));
					monthText.setText(Utils.timeToString(info.date, "MM月", false));
					weekdayText.setText(Utils.timeToString(info.date, "E", false));
					monthText.setVisibility(View.VISIBLE);
					weekdayText.setVisibility(View.VISIBLE);
				} else {
					dayText.setText(Utils.timeToString(info.date, "dd", true));
					monthText.setVisibility(View.GONE);
					weekdayText.setVisibility(View.GONE);
				}
				layout.findViewById(R.id.time).setVisibility(View.VISIBLE);
			} else {
				layout.findViewById(R.id.time).setVisibility(View.INVISIBLE);
			}

			// Slots 1 to 3 fill img[0] to img[2]; the tag stores the media_infos index that the
			// click handlers read back.
			for (int i = 1; i < 4; i++) {
				if (indexs[i] >= 0) {
					MediaInfo info = media_infos.get(indexs[i]);
					String loadUrl = info.getThumbnailPath();
					AsyncLoadImage.getInstance(mSelfAct).loadImageSquare(img[i - 1], loadUrl, UriConfig.getThumbnaiSavePath(info.path),
							width, true);
					img[i - 1].setVisibility(View.VISIBLE);
					img[i - 1].setTag(indexs[i]);
					img[i - 1].setOnClickListener(clickListener);
					img[i - 1].setOnLongClickListener(mOnLongClickListener);

					// media_type 2 is a video
					if (info.media_type == MediaInfo.TYPE_VIDEO) {
						img_videos[i - 1].setVisibility(View.VISIBLE);
					} else {
						img_videos[i - 1].setVisibility(View.INVISIBLE);
					}
				} else {
					img[i - 1].setVisibility(View.INVISIBLE);
					img_videos[i - 1].setVisibility(View.INVISIBLE);
				}
			}

			return layout;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public int getCount() {
			// As a side effect, each call shows the empty-album hint when there is no data.
			if (data.size() > 0) {
				findViewById(R.id.album_hint).setVisibility(View.INVISIBLE);
			} else {
				findViewById(R.id.album_hint).setVisibility(View.VISIBLE);
			}
			return data.size() / 4;
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// This listener serves both the back button and the thumbnails; only thumbnails carry
			// an Integer tag.
			if (v == findViewById(R.id.back_layout)) {
				finish();
			} else {
				int tag = (Integer) v.getTag();
				ArrayList<String> media_ids = new ArrayList<String>();
				for (MediaInfo info : media_infos) {
					media_ids.add(info.id);
				}
				// CURRENT_ITEM matches a position in MEDIA_IDS because both come from the same
				// media_infos order.
				ImDao.getInstance(mSelfAct).addInterimMediaInfo(media_infos);
				Intent intent = new Intent(AlbumActvity.this, CommentActivity.class);
				intent.putExtra("CURRENT_ITEM", tag);
				intent.putExtra("MEDIA_IDS", media_ids);
				intent.putExtra("TITLE_DETAILED", true);
				startActivity(intent);
			}
		}
	};
	private View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// Only the album owner may delete; returning false leaves the long press unhandled.
			if (userInfo.uid.equals(App.getInstance().myUserInfo.uid)) {
				final int tag = (Integer) v.getTag();
				AlertDialog.Builder builder = new AlertDialog.Builder(mSelfAct);
				builder.setMessage("确定要删除这张照片？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The tag is read when the user confirms, as an index into media_infos at
						// that moment.
						removeImage(media_infos.get(tag).id);
					}
				});
				builder.setNegativeButton("不", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				return true;
			}
			return false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_album);
		// A UID extra is required, and an unknown user closes the screen before any view is set
		// up.
		String uid = getIntent().getExtras().getString("UID");
		userInfo = ImDao.getInstance(mSelfAct).getUserInfo(uid);
		if (userInfo == null) {
			CMessage.Show(mSelfAct, "错误的用户信息");
			this.finish();
		} else {
			InitView();
			InitData();
		}

	}

	private void InitView() {
		title = (TextView) this.findViewById(R.id.title_text);
		title.setText("相册");

		findViewById(R.id.action_layout).setVisibility(View.INVISIBLE);
		list_layout = new PullDownListView(this.mSelfAct);
		list_layout.setRefreshListioner(new PullDownListView.OnRefreshListioner() {

			@Override
			public void onRefresh() {
				AlbumActvity.this.refresh();
			}

			@Override
			public void onLoadMore() {
				AlbumActvity.this.nextPage();
			}
		});

		ListView listView = list_layout.mListView;
		listView.setSelector(R.drawable.transblock);
		listView.setAdapter(adpater);
		LinearLayout gridLayout = (LinearLayout) findViewById(R.id.grid_layout);
		gridLayout.addView(list_layout, 0);
		waittingDialog = new ProgressDialog(this);
		waittingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waittingDialog.setIndeterminate(false);
		waittingDialog.setCancelable(true);
	}

	private void InitData() {
		findViewById(R.id.back_layout).setOnClickListener(clickListener);

		// With media_infos still empty at this point, the table ends up empty and the hint shows
		// until the first result arrives.
		convertData();
	}

	/**
	 * Items are laid out in date order, padding a row with -1 before each new date; for example,
	 * dates A,A,A,A,B give rows [0,0,1,2], [-1,3,-1,-1] and [4,4,-1,-1].
	 */
	private void convertData() {
		data.clear();
		int index = 0;

		String uDate = "";
		for (MediaInfo info : media_infos) {
			int needAddNull = 0;
			if (!Utils.timeToString(info.date, "yyyy-MM-dd", false).equals(uDate)) {
				if (data.size() % 4 != 0) {
					needAddNull = 4 - data.size() % 4;
					for (int i = 0; i < needAddNull; i++) {
						data.add(-1);
					}
				}
				data.add(index);
			}
			// A row that starts without a new date gets -1 in slot 0, so it shows no label.
			if (data.size() % 4 == 0) {
				data.add(-1);
			}
			data.add(index);
			index++;
			uDate = Utils.timeToString(info.date, "yyyy-MM-dd", false);
		}
		if (data.size() % 4 != 0) {
			int needAddNull = 4 - data.size() % 4;
			for (int i = 0; i < needAddNull; i++) {
				data.add(-1);
			}
		}
		adpater.notifyDataSetChanged();
	}

	@Override
	protected void hasBindActivity() {
		super.hasBindActivity();
		// Loads the first page once the activity is bound.
		refresh();
		list_layout.refresh();
	}

	@Override
	public void resolveResult(IQ iq) {
		if (iq instanceof UserMediasResult) {
			UserMediasResult medias = (UserMediasResult) iq;
			// Results for other users are ignored.
			if (userInfo.uid.equals(medias.uid)) {
				if (!medias.isSucceed()) {
					list_layout.onRefreshComplete();
					list_layout.setMore(false);

					waittingDialog.dismiss();
				} else {
					// A positive max_post_id marks a later page: an empty page keeps the current
					// list, a page whose max_post_id equals the last held item's getMediaId() is
					// appended, and any other page replaces the list.
					if (medias.max_post_id > 0) {
						ArrayList<MediaInfo> infos = media_infos;
						if (Utils.isEmpty(medias.medias)) {
							medias.medias = infos;
						} else if (!Utils.isEmpty(infos)) {
							if (medias.max_post_id == infos.get(infos.size() - 1).getMediaId()) {
								infos.addAll(medias.medias);
								medias.medias = infos;
							}
						}
					}
					media_infos = medias.medias;
					ImDao.getInstance(mSelfAct).addInterimMediaInfo(media_infos);
					convertData();

					list_layout.onRefreshComplete();
					// Loading more is switched off after every result; nextPage switches it on
					// again for the next request.
					list_layout.setMore(false);

					waittingDialog.dismiss();
				}
			}
		} else if (iq instanceof MediaDeleteResult) {
			MediaDeleteResult image = (MediaDeleteResult) iq;

			if (image != null && image.isSucceed()) {
				Log.d(TAG, "删除成功");
				// Uses removeId from removeImage, then reloads the first page, and the dialog is
				// dismissed when that reply arrives.
				ImDao.getInstance(mSelfAct).deleteMediaInfo(removeId);
				refresh();
			} else {
				Log.d(TAG, "删除失败");
				waittingDialog.dismiss();
			}
		}
	}

	private void refresh() {

		UserMediasParams params = new UserMediasParams();
		params.uid = userInfo.uid;
		// The page size here must match the 60 checked in nextPage.
		params.count = 60;
		sendParamsMessage(params);
	}

	private void nextPage() {
		List<MediaInfo> infos = media_infos;
		if (Utils.isEmpty(infos))
			return;
		// More is fetched only when the count is a multiple of 60, meaning the last page was full:
		// 120 items sends a request, 75 does not.
		if (infos.size() % 60 == 0) {
			list_layout.setMore(true);
			UserMediasParams params = new UserMediasParams();
			params.uid = userInfo.uid;
			params.count = 60;
			// The last item's id becomes the cursor for the next page.
			params.max_post_id = infos.get(infos.size() - 1).id;
			sendParamsMessage(params);
		}
	}

	/**
	 * Only one pending deletion is tracked, and a second delete before the reply overwrites it.
	 */
	String removeId;

	private void removeImage(String id) {
		removeId = id;
		waittingDialog.setMessage("正在删除,稍等...");
		waittingDialog.show();
		MediaDeleteParams params = new MediaDeleteParams();
		params.post_id = id;
		sendParamsMessage(params);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The header background is reloaded on every resume.
		InitHeadBg();
	}

	// 初始化背景图
	protected void InitHeadBg() {
		ImageView bgView = (ImageView) findViewById(R.id.bg);
		AsyncLoadImage.getInstance(mSelfAct).setHeadBg(bgView);
	}
}
