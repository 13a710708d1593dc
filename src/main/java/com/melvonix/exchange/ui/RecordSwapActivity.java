/*
 * Shows the user's swap records as a pull-to-refresh list that is fetched from the server page by
 * page. refresh() and nextPage() send RecordSwapParams requests. resolveResult() takes the
 * RecordSwapResult, replaces or extends swaps, and calls convertData(), which rebuilds the flat
 * slot list data and the day-header set showTimeSet. The adapter reads data four slots per row and
 * turns each slot back into an index into swaps, so data and showTimeSet must be rebuilt whenever
 * swaps changes. Tapping an image opens ImageBrowserActivity with media paths.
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
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos.SwapInfo;
import com.melvonix.exchange.pojos.params.RecordSwapParams;
import com.melvonix.exchange.result.RecordSwapResult;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.view.PullDownListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class RecordSwapActivity extends BaseActivity {

	public static final String TAG = MyPhotoActvity.class.getSimpleName();
	private TextView title;
	/**
	 * Flat slot list with four entries per adapter row; each entry is an index into swaps, or -1
	 * for an empty slot.
	 */
	private List<Integer> data = new ArrayList<Integer>();
	/**
	 * Swap records in the order received; data and the image tags store indexes into this list, so
	 * any change to it must be followed by convertData().
	 */
	public List<SwapInfo> swaps = new ArrayList<SwapInfo>();
	private PullDownListView list_layout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_record_swap);
		InitView();
		InitData();
	}

	@Override
	protected void hasBindActivity() {
		// Once bound, requests the first page; if nothing is loaded yet, list_layout.refresh() is
		// called on the pull-down list as well.
		super.hasBindActivity();
		refresh();
		if (Utils.isEmpty(swaps)) {
			list_layout.refresh();
		}
	}

	private void InitView() {
		title = (TextView) findViewById(R.id.title_text);
		title.setText("换到的照片");
		findViewById(R.id.action_layout).setVisibility(View.INVISIBLE);

		// The pull-down list is built in code and inserted as the first child of grid_layout;
		// pulling calls refresh() and loading more calls nextPage().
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
		ListView listView2 = list_layout.mListView;
		listView2.setSelector(R.drawable.transblock);
		listView2.setAdapter(adpater);

		LinearLayout gridLayout = (LinearLayout) findViewById(R.id.grid_layout);
		gridLayout.addView(list_layout, 0);
	}

	private void InitData() {
		findViewById(R.id.back_layout).setOnClickListener(clickListener);
		convertData();
		ImageView bgView = (ImageView) this.findViewById(R.id.bg);
		AsyncLoadImage.getInstance(mSelfAct).setHeadBg(bgView);
	}

	/**
	 * Indexes into swaps whose start slot begins a new calendar day, by start_media date, and so
	 * shows a date header instead of the plain divider.
	 */
	HashSet<Integer> showTimeSet = new HashSet<Integer>();

	/**
	 * Lays the swaps out in rows of 4 slots: the start media index first, then
	 * up to 3 end media indexes; -1 marks an empty slot.
	 */
	private void convertData() {
		// Both collections are rebuilt from scratch, so calling this again after paging does not
		// duplicate entries.
		data.clear();
		showTimeSet.clear();
		String start_id = "";
		String uDate = "";
		int index = 0;
		// Worked example: swaps A to D share one start_media and E has another, giving rows
		// [0,0,1,2], [-1,3,-1,-1], [4,4,-1,-1]; D lands in a continuation row and E's group starts
		// on a fresh row.
		for (SwapInfo info : swaps) {
			int i;
			// Only a change from the previous swap's start_media id starts a group, so equal ids
			// that are not adjacent form separate groups; a group must begin at column 0, hence
			// the padding.
			if (!info.start_media.id.equals(start_id)) {
				if (data.size() % 4 != 0) {
					int size = 4 - data.size() % 4;
					for (i = 0; i < size; i++) {
						data.add(-1);
					}
				}
				data.add(index);
				// Dates are compared as day strings, so only the first group of each day enters
				// showTimeSet.
				if (!Utils.timeToString(info.start_media.date, "yyyy-MM-dd",
						false).equals(uDate)) {
					showTimeSet.add(index);
					uDate = Utils.timeToString(info.start_media.date,
							"yyyy-MM-dd", false);
				}

			}
			// When the current row is already full of end images, a continuation row is opened
			// with -1 in the start column.
			if (data.size() % 4 == 0) {
				data.add(-1);
			}
			data.add(index);
			index++;
			start_id = info.start_media.id;
		}

		// The final padding keeps data.size() a multiple of 4, so getCount() and getView() never
		// read past the end.
		if (data.size() % 4 != 0) {
			int size = 4 - data.size() % 4;
			for (int i = 0; i < size; i++) {
				data.add(-1);
			}
		}
		adpater.notifyDataSetChanged();
	}

	BaseAdapter adpater = new BaseAdapter() {

		@Override
		public View getView(final int position, View container,
				ViewGroup arg2) {
			ImageView img[] = new ImageView[3];
			// Image side length: screen width minus 126dp of fixed content, split over three
			// images.
			int width = (Utils.getWidthPixels(mSelfAct)
					- Utils.dipTopx(mSelfAct, 126.0f)) / 3;
			View layout;
			if (container == null) {
				layout = LayoutInflater.from(mSelfAct).inflate(
						R.layout.record_swap_item, null);
			} else {
				layout = container;
			}
			TextView dayText = ((TextView) layout.findViewById(R.id.time01));
			TextView monthText = ((TextView) layout.findViewById(R.id.time02));
			ImageView img_my = ((ImageView) layout.findViewById(R.id.img_my));
			img[0] = ((ImageView) layout.findViewById(R.id.img01));
			img[1] = ((ImageView) layout.findViewById(R.id.img02));
			img[2] = ((ImageView) layout.findViewById(R.id.img03));

			// Size params are applied only to freshly inflated rows; recycled views keep the ones
			// set earlier.
			if (container == null) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						width, width);
				params.weight = 1;
				img[0].setLayoutParams(params);
				img[1].setLayoutParams(params);
				img[2].setLayoutParams(params);
			}

			int[] indexs = new int[4];
			indexs[0] = data.get(position * 4);
			indexs[1] = data.get(position * 4 + 1);
			indexs[2] = data.get(position * 4 + 2);
			indexs[3] = data.get(position * 4 + 3);

			// A start slot of 0 or more means this row begins a group, so the start image is shown
			// along with either the date header or the divider.
			if (indexs[0] >= 0) {
				final SwapInfo info = swaps.get(indexs[0]);
				String loadUrl = info.start_media.getThumbnailPath();
				AsyncLoadImage.getInstance(mSelfAct).loadImageRounded(img_my,
						loadUrl, UriConfig.getThumbnaiSavePath(info.start_media.id), width, false);
				// Tapping the start image opens the browser with this one start_media path only.
				img_my.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						ArrayList<String> paths = new ArrayList<String>();
						paths.add(info.start_media.path);
						Intent intent = new Intent(RecordSwapActivity.this,
								ImageBrowserActivity.class);
						intent.putExtra("TITLE_DETAILED", true);
						intent.putExtra("PATHS", paths);
						startActivity(intent);
						overridePendingTransition(R.anim.act_in,
								R.anim.act_null);
					}

				});

				if (showTimeSet.contains(indexs[0])) {
					// A result of 1 selects the day-plus-month display; any other value shows the
					// day alone, formatted with the true flag, and hides the month.
					if (Utils.isYeaterday(info.date) == 1) {
						dayText.setText(Utils.timeToString(info.date, "dd",
								false));
						monthText.setText(Utils.timeToString(info.date, "MM月",
								false));
						monthText.setVisibility(View.VISIBLE);
					} else {
						dayText.setText(Utils.timeToString(info.date, "dd", true));
						monthText.setVisibility(View.GONE);
					}
					layout.findViewById(R.id.time).setVisibility(View.VISIBLE);
					layout.findViewById(R.id.pd).setVisibility(View.GONE);
				} else {
					layout.findViewById(R.id.time).setVisibility(View.GONE);
					layout.findViewById(R.id.pd).setVisibility(View.VISIBLE);
				}

				layout.findViewById(R.id.point).setVisibility(View.VISIBLE);
				img_my.setVisibility(View.VISIBLE);
			} else {
				layout.findViewById(R.id.time).setVisibility(View.GONE);
				layout.findViewById(R.id.point).setVisibility(View.INVISIBLE);
				layout.findViewById(R.id.time).setVisibility(View.GONE);
				img_my.setVisibility(View.INVISIBLE);
			}

			for (int i = 1; i < 4; i++) {
				if (indexs[i] >= 0) {
					SwapInfo swap = swaps.get(indexs[i]);
					MediaInfo info = swap.end_media;
					String loadUrl = info.getThumbnailPath();
					AsyncLoadImage.getInstance(mSelfAct).loadImageSquare(
							img[i - 1], loadUrl, UriConfig.getThumbnaiSavePath(info.id),
							width);
					img[i - 1].setVisibility(View.VISIBLE);
					// The tag is the index in swaps; clickListener passes it as currentItem into a
					// path list built from all swaps in the same order, so the positions line up.
					img[i - 1].setTag(indexs[i]);
					img[i - 1].setOnClickListener(clickListener);
				} else {
					img[i - 1].setVisibility(View.INVISIBLE);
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
			// Besides returning the row count, this toggles the empty hint, which is visible only
			// when data has no slots.
			if (data.size() > 0) {
				findViewById(R.id.album_hint2).setVisibility(View.INVISIBLE);
			} else {
				findViewById(R.id.album_hint2).setVisibility(View.VISIBLE);
			}
			return data.size() / 4;
		}

	};

	public void refresh() {
		if (App.getInstance().mIsConnected) {
			RecordSwapParams params = new RecordSwapParams();
			// Resets the paging state; every request asks for 120 records.
			page = 0;
			nextPage = true;
			params.page = 0;
			params.count = 120;
			sendParamsMessage(params);
		}
	}

	int page;
	boolean nextPage = true;

	public void nextPage() {
		// Load-more is skipped when offline, when nothing has been loaded yet, or after an empty
		// page has set nextPage to false.
		if (App.getInstance().mIsConnected && !Utils.isEmpty(swaps) && nextPage) {
			list_layout.setMore(true);
			RecordSwapParams params = new RecordSwapParams();
			// page is incremented before the response arrives; resolveResult steps it back if the
			// request fails.
			params.page = ++page;
			params.count = 120;
			sendParamsMessage(params);
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Clicks on action_layout2 are ignored; only back_layout and the end images, which
			// carry Integer tags, reach the branches below.
			if (v == findViewById(R.id.action_layout2)) {
				return;
			}
			if (v == findViewById(R.id.back_layout)) {
				finish();
			} else {

				// Only end images get an Integer tag in getView, and it is their index in swaps.
				int position = (Integer) v.getTag();
				ArrayList<String> paths = new ArrayList<String>();
				for (SwapInfo info : swaps) {
					paths.add(info.end_media.path);
				}
				Intent intent = new Intent(RecordSwapActivity.this,
						ImageBrowserActivity.class);
				intent.putExtra("currentItem", position);
				intent.putExtra("TITLE_DETAILED", true);
				intent.putExtra("PATHS", paths);
				startActivity(intent);
				overridePendingTransition(R.anim.act_in, R.anim.act_null);

			}
		}

	};

	@Override
	public void resolveResult(IQ iq) {
		if (iq instanceof RecordSwapResult) {
			final RecordSwapResult result = (RecordSwapResult) iq;
			if (result.result == 1) {
				// Page 0 replaces the whole list; a later page is appended only when it matches
				// the page currently requested, so stale responses are dropped.
				if (result.page == 0) {
					swaps = result.swaps;
					convertData();
				} else {
					if (result.page == page) {
						if (Utils.isEmpty(result.swaps)) {
							// An empty page means there is no more data; nextPage() then does
							// nothing until refresh() resets the flag.
							nextPage = false;
						}
						if (Utils.isEmpty(swaps)) {
						} else {
							if (Utils.isEmpty(swaps)) {
							} else {
								swaps.addAll(result.swaps);
								convertData();
							}
						}
					}
				}
				list_layout.onRefreshComplete();
				list_layout.setMore(false);
			} else {
				// On failure the page counter is stepped back, so the next load-more asks for the
				// same page again.
				if (result.page > 0 && result.page == page)
					page--;
				list_layout.onRefreshComplete();
				list_layout.setMore(false);
			}
		}
	}
}
