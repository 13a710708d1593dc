/*
 * Shows the user's liked photos grouped by like date, three to a row, and loads them 60 at a time
 * from the server. resolveResult stores each successful reply through ImDao, merges it into the
 * static exchanges list, and calls convertData. convertData flattens exchanges into data, a table
 * of four ints per row: a date-header slot followed by three photo slots. The adapter draws one
 * row per group of four. Tapping a photo opens ImageBrowserActivity with the paths of every liked
 * photo and the tapped index.
 */
package com.melvonix.exchange.ui;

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
import com.melvonix.exchange.pojos.params.RecordPraiseParams;
import com.melvonix.exchange.result.RecordPraiseResult;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.view.PullDownListView;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class RecordPraiseActivity extends BaseActivity {
	public static final String TAG = MyPhotoActvity.class.getSimpleName();
	private TextView title;
	/**
	 * Static, so it outlives this activity. It is replaced by a page-0 reply and extended by later
	 * pages.
	 */
	private static List<MediaInfo> exchanges = new ArrayList<MediaInfo>();
	/**
	 * Entries are indexes into exchanges, or -1 for an empty slot. After convertData the size is
	 * always a multiple of 4.
	 */
	private List<Integer> data = new ArrayList<Integer>();
	private PullDownListView list_layout;
	boolean praiseNextPage;
	/**
	 * Last requested page: reset by refresh, advanced by nextPage before sending, and stepped back
	 * after a failed reply for that page.
	 */
	int page;

	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.act_album);
		InitView();
		InitData();
	}

	private void InitView() {
		title = (TextView) findViewById(R.id.title_text);
		title.setText("赞过的照片");

		findViewById(R.id.action_layout).setVisibility(View.INVISIBLE);
		list_layout = new PullDownListView(mSelfAct);
		list_layout.setRefreshListioner(new PullDownListView.OnRefreshListioner() {

			public void onRefresh() {
				refresh();
			}

			@Override
			public void onLoadMore() {
				nextPage();
			}
		});
		ListView listView = list_layout.mListView;
		listView.setSelector(R.drawable.transblock);
		listView.setAdapter(adpater);
		LinearLayout gridLayout = (LinearLayout) findViewById(R.id.grid_layout);
		gridLayout.addView(list_layout, 0);
	}

	private void InitData() {
		findViewById(R.id.back_layout).setOnClickListener(clickListener);
		convertData();
		ImageView bgView = (ImageView) findViewById(R.id.bg);
		AsyncLoadImage.getInstance(mSelfAct).setHeadBg(bgView);
	}

	/**
	 * Example with A and B liked on one day and C on the next: A gives [0,0], B gives [0,0,1], and
	 * C pads to [0,0,1,-1] then adds [2,2]. The final pad gives [0,0,1,-1,2,2,-1,-1], which is two
	 * rows: one headed by A's date holding A and B, and one headed by C's date holding C. A fifth
	 * photo on the same day starts a row with -1, so that row has no header.
	 */
	private void convertData() {
		data.clear();
		String uDate = "";
		int index = 0;
		for (MediaInfo info : exchanges) {
			if (!Utils.timeToString(info.like_timestamp, "yyyy-MM-dd", false)
					.equals(uDate)) {
				// Closes the previous day's row so that a new date always begins a row.
				if (data.size() % 4 != 0) {
					int size = 4 - data.size() % 4;
					for (int i = 0; i < size; i++) {
						data.add(-1);
					}
				}
				data.add(index);
			}
			// A full row with no new date gets -1 in its header slot.
			if (data.size() % 4 == 0) {
				data.add(-1);
			}
			data.add(index);
			uDate = Utils.timeToString(info.like_timestamp, "yyyy-MM-dd", false);
			index++;
		}
		// The last row is padded so that getCount's division by 4 includes every photo.
		if (data.size() % 4 != 0) {
			int size = 4 - data.size() % 4;
			for (int i = 0; i < size; i++) {
				data.add(-1);
			}
		}

		adpater.notifyDataSetChanged();
	}

	/**
	 * Always requests the first page; the pull-down indicator is shown only when nothing is
	 * cached.
	 */
	@Override
	protected void hasBindActivity() {
		super.hasBindActivity();
		refresh();
		if (Utils.isEmpty(exchanges))
			list_layout.refresh();
	}

	@Override
	public void resolveResult(IQ iq) {
		if (iq instanceof RecordPraiseResult) {
			RecordPraiseResult medias = (RecordPraiseResult) iq;
			if (medias.result != 1) {
				if (medias.page > 0 && medias.page == page)
					page--;
				list_layout.onRefreshComplete();
				list_layout.setMore(false);
				return;
			} else {
				// Every successful reply is written to ImDao before it is merged, including empty
				// and stale pages.
				ImDao.getInstance(mSelfAct).addInterimMediaInfo(
						medias.info.medias);
				// Page 0 makes exchanges the reply's own list, then rebuilds the rows.
				if (medias.page == 0) {
					praiseNextPage = true;
					exchanges = medias.info.medias;
					convertData();
				} else {
					// Later pages count only if they match page. An empty one marks the end, so
					// nextPage stops.
					if (page == medias.page) {
						if (Utils.isEmpty(medias.info.medias)) {
							praiseNextPage = false;
						} else {
							// The reply's list is then pointed at the merged list.
							if (!Utils.isEmpty(exchanges)) {
								exchanges.addAll(medias.info.medias);
								medias.info.medias = exchanges;
								convertData();
							}
						}
					}
				}
				list_layout.onRefreshComplete();
				list_layout.setMore(false);
			}
		}
	}

	public void refresh() {
		if (App.getInstance().mIsConnected) {
			RecordPraiseParams params = new RecordPraiseParams();
			page = 0;
			params.page = page;
			params.count = 60;
			sendParamsMessage(params);
		}
	}

	public void nextPage() {
		if (App.getInstance().mIsConnected) {
			if (!Utils.isEmpty(exchanges)) {
				if (praiseNextPage) {
					list_layout.setMore(true);
					RecordPraiseParams params = new RecordPraiseParams();
					page++;
					params.page = page;
					params.count = 60;
					sendParamsMessage(params);
				}
			}
		}
	}

	BaseAdapter adpater = new BaseAdapter() {

		// Side length of each square: (screen width − 94dp) / 3. At 1080px wide and density 3 that
		// is (1080 − 282) / 3 = 266px. Size params are set only on freshly inflated views;
		// recycled views keep theirs. Rows that start a date get 26dp top padding and other rows
		// 8dp; the last row also gets 26dp bottom padding.
		public View getView(int position, View convertView, ViewGroup arg2) {
			View layout = convertView;
			TextView dayText, monthText, weekdayText;
			ImageView[] img = new ImageView[3];
			ImageView[] editImg = new ImageView[3];
			int[] indexs = new int[4];
			int padding = 0;
			int width = 0;
			width = (Utils.getWidthPixels(mSelfAct) - Utils
					.dipTopx(mSelfAct, 94)) / 3;

			if (convertView == null)
				layout = LayoutInflater.from(mSelfAct).inflate(
						R.layout.album_item, null);

			dayText = (TextView) layout.findViewById(R.id.time01);
			monthText = (TextView) layout.findViewById(R.id.time02);
			weekdayText = (TextView) layout.findViewById(R.id.time03);
			img[0] = (ImageView) layout.findViewById(R.id.img01);
			img[1] = (ImageView) layout.findViewById(R.id.img02);
			img[2] = (ImageView) layout.findViewById(R.id.img03);
			editImg[0] = (ImageView) layout.findViewById(R.id.img01_edit);
			editImg[1] = (ImageView) layout.findViewById(R.id.img02_edit);
			editImg[2] = (ImageView) layout.findViewById(R.id.img03_edit);
			if (convertView == null) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						width, width);
				img[0].setLayoutParams(params);
				img[1].setLayoutParams(params);
				img[2].setLayoutParams(params);
				editImg[0].setLayoutParams(params);
				editImg[1].setLayoutParams(params);
				editImg[2].setLayoutParams(params);
			}
			if (position == getCount() - 1) {
				padding = Utils.dipTopx(mSelfAct, 26);
			}

			if (data.get(position * 4) >= 0) {
				layout.setPadding(0, Utils.dipTopx(mSelfAct, 26), Utils
						.dipTopx(mSelfAct, 0), padding);
			} else {
				layout.setPadding(0, Utils.dipTopx(mSelfAct, 8), Utils
						.dipTopx(mSelfAct, 0), padding);
			}

			indexs[0] = data.get(position * 4);
			indexs[1] = data.get(position * 4 + 1);
			indexs[2] = data.get(position * 4 + 2);
			indexs[3] = data.get(position * 4 + 3);
			if (indexs[0] >= 0) {
				MediaInfo info = exchanges.get(indexs[0]);

				// A return of 1 shows the day, month and weekday. Any other value formats only the
				// day, with the last argument true, and hides month and weekday.
				int isYeaterday = Utils.isYeaterday(info.like_timestamp);
				if (isYeaterday == 1) {
					dayText.setText(Utils.timeToString(info.like_timestamp,
							"dd", false));
					monthText.setText(Utils.timeToString(info.like_timestamp,
							"MM月", false));
					weekdayText.setText(Utils.timeToString(info.like_timestamp, "E",
							false));
					monthText.setVisibility(View.VISIBLE);
					weekdayText.setVisibility(View.VISIBLE);
				} else {
					dayText.setText(Utils.timeToString(info.like_timestamp,
							"dd", true));
					monthText.setVisibility(View.GONE);
					weekdayText.setVisibility(View.GONE);
				}
				layout.findViewById(R.id.time).setVisibility(View.VISIBLE);
			} else {
				layout.findViewById(R.id.time).setVisibility(View.INVISIBLE);
			}
			for (int i = 1; i < 4; i++) {
				if (indexs[i] >= 0) {
					MediaInfo info = exchanges.get(indexs[i]);
					String loadUrl = info.getThumbnailPath();
					AsyncLoadImage.getInstance(mSelfAct).loadImageSquare(
							img[i - 1],
							loadUrl,
							UriConfig.getThumbnaiSavePath(info.id),
							width);
					img[i - 1].setVisibility(View.VISIBLE);
					// The tag is the photo's index in exchanges. clickListener uses it as the
					// position in the path list.
					img[i - 1].setTag(indexs[i]);
					img[i - 1].setOnClickListener(clickListener);
				} else {
					img[i - 1].setVisibility(View.INVISIBLE);
					// The edit overlays are only ever hidden here, in empty slots.
					editImg[i - 1].setVisibility(View.INVISIBLE);
				}
			}
			return layout;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public Object getItem(int arg0) {
			return null;
		}

		// Also toggles the empty hint, which is shown whenever data has no rows.
		public int getCount() {
			if (data.size() > 0) {
				findViewById(R.id.album_hint2).setVisibility(View.INVISIBLE);
			} else
				findViewById(R.id.album_hint2).setVisibility(View.VISIBLE);
			return data.size() / 4;
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (v == findViewById(R.id.action_layout2)) {
			} else if (v == findViewById(R.id.back_layout)) {
				finish();
			} else {
				// Only photo views reach this branch with an Integer tag. The paths follow the
				// order of exchanges, so the tag points at the tapped photo.
				int tag = (Integer) v.getTag();
				ArrayList<String> paths = new ArrayList<String>();
				for (MediaInfo info : exchanges) {
					paths.add(info.path);
				}

				Intent intent = new Intent(RecordPraiseActivity.this,
						ImageBrowserActivity.class);
				intent.putExtra("currentItem", tag);
				intent.putExtra("TITLE_DETAILED", true);
				intent.putExtra("PATHS", paths);
				startActivity(intent);
				overridePendingTransition(R.anim.act_in, R.anim.act_null);
			}
		}
	};
}
