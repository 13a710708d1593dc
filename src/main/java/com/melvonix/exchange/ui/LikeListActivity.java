/*
 * Shows the user's liked media as a paged list, grouped by like date into rows of up to three
 * thumbnails. refresh() asks for the first 60 items and nextPage() for the next page of 60.
 * resolveResult either replaces the loaded list or appends to it, then convertData rebuilds the
 * flat index list that the adapter reads four entries per row. Tapping a thumbnail stores all
 * loaded media through ImDao, then opens CommentActivity at that item with the full ordered id
 * list. The loaded media are held in a static list, so they outlive a single instance of the
 * activity.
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
import com.melvonix.exchange.pojos_v2.params.LikeListParams;
import com.melvonix.exchange.pojos_v2.result.LikeListResult;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.view.PullDownListView;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class LikeListActivity extends BaseActivity {
	public static final String TAG = LikeListActivity.class.getSimpleName();
	
	/**
	 * Being static, the list keeps its contents across instances of this activity. hasBindActivity
	 * starts the list's own refresh only when this list is empty.
	 */
	private static List<MediaInfo> media_infos = new ArrayList<MediaInfo>();
	private PullDownListView list_layout;
	private TextView title ;
	// rows of 4: a date-header index (or -1) followed by 3 media indexes (or -1)
	private List<Integer> data = new ArrayList<Integer>();

	BaseAdapter adpater = new BaseAdapter() {

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			// The list calls getCount whenever it redraws, so the empty-album hint is toggled here
			// to match the data. The division by 4 relies on convertData always padding data to a
			// multiple of 4.
			if (data.size() > 0) {
				findViewById(R.id.album_hint).setVisibility(View.INVISIBLE);
			} else {
				findViewById(R.id.album_hint).setVisibility(View.VISIBLE);
			}
			return data.size() / 4;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View layout;

			ImageView[] img = new ImageView[3];
			ImageView[] img_videos = new ImageView[3];

			// The screen width, minus a fixed 94 dp allowance, is split evenly between the three
			// thumbnail cells, and each cell is square.
			final int width = (Utils.getWidthPixels(mSelfAct) - Utils.dipTopx(
					mSelfAct, 94)) / 3;

			if (convertView == null) {
				layout = LayoutInflater.from(mSelfAct).inflate(
						R.layout.item_album, null);
			} else {
				layout = convertView;
			}

			TextView dayText = (TextView) layout.findViewById(R.id.time01);
			TextView monthText = (TextView) layout.findViewById(R.id.time02);
			TextView weekdayText = (TextView) layout.findViewById(R.id.time03);
			img[0] = (ImageView) layout.findViewById(R.id.img01);
			img[1] = (ImageView) layout.findViewById(R.id.img02);
			img[2] = (ImageView) layout.findViewById(R.id.img03);
			img_videos[0] = (ImageView) layout.findViewById(R.id.img_video01);
			img_videos[1] = (ImageView) layout.findViewById(R.id.img_video02);
			img_videos[2] = (ImageView) layout.findViewById(R.id.img_video03);
			

			// Size params are applied only to freshly inflated rows. Recycled rows keep the square
			// size they were given when first created.
			if (convertView == null) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						width, width);
				img[0].setLayoutParams(params);
				img[1].setLayoutParams(params);
				img[2].setLayoutParams(params);
			}

			int height = 0;

			// Only the last row gets bottom padding, and only the first row gets extra top space
			// to clear the action bar.
			if (position == getCount() - 1) {
				height = Utils.dipTopx(mSelfAct, 26);
			}

			if (position == 0) {
				layout.setPadding(0, (int) getResources().getDimension(R.dimen.action_bar_heigth)
						+ Utils.dipTopx(mSelfAct, 26), 0, height);
			} else {
				// Rows that start a new date, with a header index of 0 or more, get a 26 dp top
				// gap. Rows that continue the same date get 8 dp.
				if (data.get(position * 4) >= 0) {
					layout.setPadding(0, Utils.dipTopx(mSelfAct, 26),
							Utils.dipTopx(mSelfAct, 0), height);
				} else {
					layout.setPadding(0, Utils.dipTopx(mSelfAct, 8),
							Utils.dipTopx(mSelfAct, 0), height);
				}
			}

			// Entry 0 is the date-header media index; entries 1 to 3 are the thumbnail media
			// indexes; -1 marks an empty slot.
			int indexs[] = {
					data.get(position * 4),
					data.get(position * 4 + 1),
					data.get(position * 4 + 2),
					data.get(position * 4 + 3)
			};

			if (indexs[0] >= 0) {
				final MediaInfo info = media_infos.get(indexs[0]);

				// When Utils.isYeaterday returns 1, the header shows day, month and weekday. Any
				// other result shows only the day text, formatted with the last flag set to true.
				if (Utils.isYeaterday(info.like_timestamp) == 1) {
					dayText.setText(Utils.timeToString(info.like_timestamp, "dd",
							false));
					monthText.setText(Utils.timeToString(info.like_timestamp,
							"MM月", false));
					weekdayText.setText(Utils.timeToString(info.like_timestamp, "E",
							false));
					monthText.setVisibility(View.VISIBLE);
					weekdayText.setVisibility(View.VISIBLE);
				} else {
					dayText.setText(Utils.timeToString(info.like_timestamp, "dd",
							true));
					monthText.setVisibility(View.GONE);
					weekdayText.setVisibility(View.GONE);
				}

				layout.findViewById(R.id.time).setVisibility(View.VISIBLE);
			} else {
				layout.findViewById(R.id.time).setVisibility(View.INVISIBLE);
			}

			for(int i = 1 ; i < 4 ; i++){
				if (indexs[i] >= 0) {
					final MediaInfo info = media_infos.get(indexs[i]);
					
					String loadUrl = null;

					loadUrl = info.getThumbnailPath();

					AsyncLoadImage.getInstance(mSelfAct).loadImageSquare(img[i - 1], loadUrl,
							UriConfig.getThumbnaiSavePath(info.path), width, true);

					img[i - 1].setVisibility(View.VISIBLE);
					
					// The tag holds the item's index in media_infos. The click listener reads it
					// back and passes it on as CURRENT_ITEM.
					img[i - 1].setTag(indexs[i]);
					
					img[i - 1].setOnClickListener(clickListener);
					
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

	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == findViewById(R.id.action_layout2)) {
				
			} else if (v == findViewById(R.id.back_layout)) {
				finish();
			} else {
				// Any other clicked view is a thumbnail whose Integer tag was set in getView.
				int tag = (Integer) v.getTag();
				
				ArrayList<String> media_ids = new ArrayList<String>();
				
				for(MediaInfo info:media_infos){
					media_ids.add(info.id);
				}
				
				// media_ids is built in media_infos order, so the CURRENT_ITEM index points at the
				// same item within MEDIA_IDS.
				ImDao.getInstance(mSelfAct).addInterimMediaInfo(media_infos);
				
				Intent intent = new Intent(LikeListActivity.this,CommentActivity.class);
				intent.putExtra("CURRENT_ITEM", tag);
				intent.putExtra("TITLE_DETAILED", false);
				intent.putExtra("MEDIA_IDS", media_ids);
				startActivity(intent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_album);
		
		InitView();
		InitData();
	}
	
	private void InitView() {
		title = (TextView) findViewById(R.id.title_text);
		title.setText("赞记录");
		
		findViewById(R.id.action_layout).setVisibility(View.INVISIBLE);
		
		list_layout = new PullDownListView(mSelfAct);
		list_layout.setRefreshListioner(new PullDownListView.OnRefreshListioner() {
			@Override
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
	}
	
	/**
	 * Rebuilds data from media_infos, which must already be grouped by like date. Example: A and B
	 * on day 1 and C on day 2 give [0,0,1,-1, 2,2,-1,-1]. That is two rows: day 1's header with A
	 * and B, then day 2's header with C.
	 */
	private void convertData() {
		data.clear();

		String uDate = "";

		int index = 0;

		for (MediaInfo info : media_infos) {
			if (!Utils.timeToString(info.like_timestamp, "yyyy-MM-dd", false)
					.equals(uDate)) {

				// Pads the current row with -1 so that a new date always starts at the beginning
				// of a row.
				if (data.size() % 4 != 0) {
					int size = 4 - data.size() % 4;
					for (int i = 0; i < size; i++) {
						data.add(-1);
					}
				}

				data.add(index);
			}

			// When a date has more than three items, the next row starts with -1 in the header
			// slot, so no date is shown for it.
			if (data.size() % 4 == 0) {
				data.add(-1);
			}

			data.add(index);

			index++;

			uDate = Utils.timeToString(info.like_timestamp, "yyyy-MM-dd", false);
		}

		// The final padding keeps data.size() a multiple of 4, which getCount and the row indexing
		// in getView rely on.
		if (data.size() % 4 != 0) {
			int size = 4 - data.size() % 4;
			for (int i = 0; i < size; i++) {
				data.add(-1);
			}
		}

		adpater.notifyDataSetChanged();

	}
	
	@Override
	protected void hasBindActivity() {
		super.hasBindActivity();

		refresh();
		
		if (Utils.isEmpty(media_infos)) {
			list_layout.refresh();
		}
	}

	@Override
	public void resolveResult(IQ iq) {
		if (iq instanceof LikeListResult) {
			LikeListResult medias = (LikeListResult) iq;

			if (!medias.isSucceed()) {
				list_layout.onRefreshComplete();
				
				list_layout.setMore(false);
			} else {
				// Every received batch is stored through ImDao, even one that is then discarded
				// below.
				ImDao.getInstance(mSelfAct).addInterimMediaInfo(medias.medias);
				
				// The number of pages already loaded, rounded up: 120 items give 2 and 130 give 3.
				// A response is appended only when its page equals this number, which is the page
				// nextPage asks for. Other nonzero pages are dropped.
				int page = media_infos.size() / 60;
				if (media_infos.size() % 60 != 0) {
					page = media_infos.size() / 60 + 1;
				}
				
				// A response for page 0 replaces the whole list rather than appending to it.
				if (medias.page == 0) {
					media_infos = medias.medias;
					
					convertData();
				} else if (page == medias.page && 
						!Utils.isEmpty(medias.medias) &&
						!Utils.isEmpty(media_infos)){
					media_infos.addAll(medias.medias);
					
					convertData();
				}

				list_layout.onRefreshComplete();
				
				// Loading-more is switched off after every response; nextPage switches it on
				// before sending.
				list_layout.setMore(false);
			}
		}
	}

	public void refresh() {
		// Nothing is sent while disconnected, and the loaded list stays as it is.
		if (App.getInstance().mIsConnected) {
			LikeListParams params = new LikeListParams();
			// The page is not set here. resolveResult treats a page-0 response as a full
			// replacement. The count of 60 must match the page size used by nextPage and
			// resolveResult.
			params.count = 60;

			sendParamsMessage(params);
		}
	}

	public void nextPage() {
		
		if (App.getInstance().mIsConnected && !Utils.isEmpty(media_infos)) {
			list_layout.setMore(true);
			
			LikeListParams params = new LikeListParams();

			// The next page is the number of loaded items divided by 60, rounded up: 60 items
			// request page 1 and 61 request page 2.
			if (media_infos.size() % 60 == 0) {
				params.page = media_infos.size() / 60;
			} else {
				params.page = media_infos.size() / 60 + 1;
			}

			params.count = 60;

			sendParamsMessage(params);
			
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		InitHeadBg();
	}
	
	protected void InitHeadBg() {
		ImageView bgView = (ImageView) findViewById(R.id.bg);
		AsyncLoadImage.getInstance(mSelfAct).setHeadBg(bgView);
	}
}
