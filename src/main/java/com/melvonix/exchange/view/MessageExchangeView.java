/*
 * Shows swap records in a pull-down list whose adapter adds one footer row after the last
 * SwapInfo. Each regular row shows the start and end media thumbnails, the swap time and the start
 * media's place, using fallback texts or a placeholder image when a value is missing. The public
 * isAll flag decides what the footer shows. A change to isAll or infos is drawn only after setData
 * or notifyDataSetChanged runs.
 */
package com.melvonix.exchange.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.pojos.SwapInfo;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MessageExchangeView extends RelativeLayout {
	Activity act;
	public boolean isAll = false;
	/**
	 * The adapter reads this list directly, and setData replaces it with the caller's list object.
	 */
	public List<SwapInfo> infos = new ArrayList<SwapInfo>();
	public PullDownListView list_layout;
	public MessageExchangeView(Activity act) {
		super(act);
		this.act = act;
		Init();
	}
	
	public void setData(List<SwapInfo> infos) {
		this.infos = infos;
		notifyDataSetChanged();
	}
	BaseAdapter adapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View layout;
			// The footer is the position one past the last record. With three records, positions 0
			// to 2 are swaps and position 3 is the footer. It is rebuilt on every call and ignores
			// convertView.
			if (position == infos.size()) {
				// footer row; tagged so it is never reused as a regular item
				LinearLayout layout2 = new LinearLayout(getContext());
				layout2.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				layout2.setOrientation(LinearLayout.VERTICAL);
				layout = layout2;
				layout.setTag(0);
				View line = new View(getContext());
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
				lp.leftMargin = Utils.dipTopx(getContext(), 13);
				lp.rightMargin = Utils.dipTopx(getContext(), 13);
				line.setLayoutParams(lp);
				line.setBackgroundColor(getResources().getColor(R.color.line));
				TextView text = new TextView(getContext());
				text.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.dipTopx(getContext(), 72)));
				text.setGravity(Gravity.CENTER);
				text.setTextColor(Color.WHITE);
				text.setTextSize(14);
				
				// When isAll is set, an empty list shows a no-data text and a non-empty list hides
				// the footer entirely. Otherwise the footer shows a prompt for earlier records.
				if (isAll) {
					if (infos.size() == 0) {
						text.setText("暂无数据");
					} else {
						layout2.setVisibility(View.GONE);
						text.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.dipTopx(getContext(), 1)));
					}
				} else {
					text.setText("查看之前的记录");
				}
				
				layout2.addView(text);
				layout2.addView(line);
			} else {
				// A recycled view is reused only when its tag is null, which only regular rows
				// have; a tagged footer view is never filled with swap data.
				if (convertView != null && convertView.getTag() == null) {
					layout = convertView;
				} else {
					layout = RelativeLayout.inflate(getContext(), R.layout.message_swap_item, null);
				}
				// Clearing the tag marks this view as a regular row for later reuse checks.
				layout.setTag(null);
				ImageView startMediaImage = (ImageView) layout.findViewById(R.id.img01);
				ImageView endMediaImage = (ImageView) layout.findViewById(R.id.img02);
				TextView place = (TextView) layout.findViewById(R.id.place);
				TextView time = (TextView) layout.findViewById(R.id.time);
				SwapInfo info = infos.get(position);
				if (info.date > 0) {
					time.setText(Utils.timeAmicable(info.date, "MM月dd  HH:mm"));
				} else {
					time.setText("未知的时间");
				}
				if (!Utils.isEmpty(info.start_media.address)) {
					place.setText(Utils.analyzeAddress(info.start_media.address));
				} else {
					place.setText("未知的位置");
				}
				// Each thumbnail URL is derived from the media path and cached under the media id
				// at 52dp square. An empty path shows the placeholder drawable instead.
				if (!Utils.isEmpty(info.start_media.path)) {
					String loadUrl =Utils.getThumbnailByUrl(info.start_media.path);
					final String savePath=UriConfig.getThumbnaiSavePath(info.start_media.id);
					AsyncLoadImage.getInstance(getContext()).loadImageSquare(startMediaImage, loadUrl, savePath, Utils.dipTopx(getContext(), 52),true);
				} else {
					startMediaImage.setImageResource(R.drawable.image_loading2);
				}
				if (!Utils.isEmpty(info.end_media.path)) {
					String loadUrl =Utils.getThumbnailByUrl(info.end_media.path);
					final String savePath=UriConfig.getThumbnaiSavePath(info.end_media.id);
					AsyncLoadImage.getInstance(getContext()).loadImageSquare(endMediaImage, loadUrl, savePath, Utils.dipTopx(getContext(), 52),true);
				} else {
					endMediaImage.setImageResource(R.drawable.image_loading2);
				}
			}
			return layout;
		}
		
		@Override
		public long getItemId(int arg0) {
			return 0;
		}
		
		@Override
		public Object getItem(int arg0) {
			return null;
		}
		
		@Override
		public int getCount() {
			// One extra position for the footer, so the count is at least 1 even with no records.
			return infos.size() + 1 ;
		}
	};
	
	private void Init() {
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		list_layout = new PullDownListView(act);
		ListView listView = list_layout.mListView;
		listView.setAdapter(adapter);
		addView(list_layout);
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		list_layout.setOnItemClickListener(listener);
	}
	public void notifyDataSetChanged(){
		adapter.notifyDataSetChanged();
	}
	
}
