/*
 * Shows a paged list of exchange records that arrive over the IQ message channel. refresh and
 * nextPage each send an ExchangeListParams asking for 60 records, and resolveResult either
 * replaces or appends to the static data depending on the loadingMore flag. The adapter reads data
 * directly. Pull-down triggers refresh, load-more triggers nextPage, and tapping a row opens
 * MomentActivity with that record. The first request is sent from hasBindActivity rather than
 * onCreate.
 */
package com.melvonix.exchange.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.info.ExchangeInfo;
import com.melvonix.exchange.pojos.UserInfo;
import com.melvonix.exchange.pojos_v2.params.ExchangeListParams;
import com.melvonix.exchange.pojos_v2.result.ExchangeListResult;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.view.PullDownListView;

import org.jivesoftware.smack.packet.IQ;

public class MomentListActivity extends BaseActivity{
	
	public static final String TAG = MomentListActivity.class.getSimpleName();
	
	/**
	 * Static, so a new instance's adapter reads whatever list an earlier instance left here until
	 * its own refresh result replaces it.
	 */
	private static ExchangeListResult data = new ExchangeListResult();
	
	private PullDownListView list_layout;
	
	/**
	 * True only while a nextPage request is outstanding. resolveResult uses it to choose between
	 * appending and replacing, and clears it after any ExchangeListResult.
	 */
	private boolean loadingMore = false;
	
	BaseAdapter adpater = new BaseAdapter() {
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ExchangeInfo info = data.infos.get(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(mSelfAct).inflate(
						R.layout.item_moment, null);
			}
			// The first row carries the 82dp top padding and the total header. Other rows clear
			// both, because convertView may be a recycled first row.
			if (position == 0) {
				convertView.setPadding(0, Utils.dipTopx(mSelfAct, 82), 0, 0);
				convertView.findViewById(R.id.totle_layout).setVisibility(View.VISIBLE);
			}else {
				convertView.setPadding(0, 0, 0, 0);
				convertView.findViewById(R.id.totle_layout).setVisibility(View.GONE);
			}
			TextView text_totle = (TextView) convertView.findViewById(R.id.text_totle);
			ImageView type_img = (ImageView) convertView.findViewById(R.id.type_img);
			ImageView head_img  = (ImageView) convertView.findViewById(R.id.head_img);
			TextView content_text = (TextView) convertView.findViewById(R.id.content_text);
			
			text_totle.setText("至今已遇见 "+data.total+" 人");
			
			// A record with end_timestamp above zero counts as ended. Zero or less shows the
			// beginning icon and, below, only the start date.
			if(info.end_timestamp>0) {
				type_img.setImageResource(R.drawable.activity_end);
			}else {
				type_img.setImageResource(R.drawable.activity_beginning);
			}
			
			// The partner's avatar appears only once both handclasp timestamps are positive;
			// otherwise the default picture is used.
			if(info.user1_handclasp_timestamp>0 && info.user2_handclasp_timestamp>0) {
				setHeadImg(info.user_info02, head_img);
			}else {
				head_img.setImageResource(R.drawable.people_default);
			}
			
			String end = "";
			if(info.end_timestamp>0) {
				end = " - "+Utils.timeToString(info.end_timestamp, "yyyy-MM-dd",false);
			}
			
			// For an ended record the text is the begin date, " - ", then the end date, both as
			// yyyy-MM-dd.
			content_text.setText(Utils.timeToString(info.begin_timestamp,"yyyy-MM-dd",false)+end);
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// Item and id are not provided; the click listener indexes data.infos by position
			// instead.
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public int getCount() {
			return data.infos.size();
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.act_moment_list);
		InitView();
		InitData();
	}
	
	private void InitView(){
		TextView title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText("时刻");
		findViewById(R.id.action_layout).setVisibility(View.INVISIBLE);
		// The pull-down list is built in code and inserted as the first child of the list_layout
		// container at the end of InitView.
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
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(mSelfAct, MomentActivity.class);
				// Passes the ExchangeInfo object itself as the DATA extra.
				intent.putExtra("DATA", data.infos.get(position));
				startActivity(intent);
			}
		});
		listView.setSelector(R.drawable.transblock);
		listView.setAdapter(adpater);
		LinearLayout gridLayout = (LinearLayout) findViewById(R.id.list_layout);
		gridLayout.addView(list_layout, 0);
	}
	
	private void InitData() {
		
		findViewById(R.id.back_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						finish();
					}
				});
	}

	
	@Override
	protected void hasBindActivity() {
		super.hasBindActivity();
		// The initial list request is issued here, so nothing is sent until this callback runs.
		refresh();
	}
	
	@Override
	public void resolveResult(IQ iq) {
		if(iq instanceof ExchangeListResult) {
			ExchangeListResult result = (ExchangeListResult) iq;
			// On failure the current list is kept, but the flag and the pull-down state are still
			// reset below.
			if (result.isSucceed()) {
				// A successful refresh replaces the whole list; a next-page result is appended.
				if (loadingMore) {
					if (!Utils.isEmpty(result.infos)) {
						data.infos.addAll(result.infos);
					}
					// The total comes from the newest page even when that page had no rows.
					data.total = result.total;
				} else {
					data = result;
				}
				adpater.notifyDataSetChanged();
			}
			
			loadingMore = false;
			list_layout.onRefreshComplete();
			list_layout.setMore(false);
		}
	}
	
	private void refresh() {
		loadingMore = false;
		ExchangeListParams params = new ExchangeListParams();
		params.count = 60;
		sendParamsMessage(params);
	}
	
	
	public void exchangeList(String min_exchange_id, String max_exchange_id, int count) {
	}
	
	private void nextPage(){
		// A next page is requested only when the list is non-empty and its size is a multiple of
		// 60. For example, 120 rows asks for more, while 75 rows means the last page was short and
		// nothing is sent.
		if(Utils.isEmpty(data.infos) ||data.infos.size()%60!=0) {
			return;
		}
		list_layout.setMore(true);
		loadingMore = true;
		ExchangeListParams params = new ExchangeListParams();
		// The id of the last shown row is the cursor, sent as max_exchange_id.
		params.max_exchange_id = data.infos.get(data.infos.size()-1).id;
		params.count = 60;
		sendParamsMessage(params);
	}
	
	
	public void setHeadImg(UserInfo userInfo, ImageView head_img) {
		// With a thumbnail, the image is loaded rounded at 48dp. Without one, sex 1 shows
		// miss_image and any other value shows mr_image.
		if(!Utils.isEmpty(userInfo.getPortraitThumbnail())){
			String loadUrl = userInfo.getPortraitThumbnail();
			// The local save path is derived from the default portrait, not from the thumbnail
			// URL.
			String savePath = UriConfig.getThumbnaiSavePath(userInfo.getPortraitDefault());
			AsyncLoadImage.getInstance(mSelfAct).loadImageRounded(head_img, loadUrl, savePath, Utils.dipTopx(mSelfAct, 48),true);
		}else{
			//头像
			if(userInfo.sex==1){
				head_img.setImageResource(R.drawable.miss_image);
			}else{
				head_img.setImageResource(R.drawable.mr_image);
			}
		}
	}
	
}
