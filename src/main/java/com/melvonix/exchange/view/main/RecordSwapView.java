/*
 * Shows a pull-down list of SwapInfo rows, each with a time and two rounded thumbnails for the
 * start and end media. It is built the same way as the comment list: an anonymous BaseAdapter on
 * the PullDownListView's inner ListView, fed by the swaps list. setData swaps the list and
 * refreshes. The page field is public, for callers to track paging.
 */
package com.melvonix.exchange.view.main;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.pojos.SwapInfo;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.view.PullDownListView;

import java.util.ArrayList;
import java.util.List;

public class RecordSwapView extends RelativeLayout {

	Activity act;
	public PullDownListView list_layout;
	public int page;
	public List<SwapInfo> swaps;

	public RecordSwapView(Activity act) {
		super(act);
		swaps = new ArrayList<SwapInfo>();
		this.act = act;
		Init();
	}

	/**
	 * Keeps the caller's list object itself, and getCount reads its size, so passing null would
	 * make the adapter throw.
	 */
	public void setData(List<SwapInfo> swaps) {
		this.swaps = swaps;
		notifyDataSetChanged();
	}

	private void Init() {
		setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));

		list_layout = new PullDownListView(act);
		ListView listView = list_layout.mListView;
		listView.setAdapter(adapter);
		addView(list_layout);
	}

	/**
	 * This initializer runs before the constructor body, so Init can attach the adapter.
	 */
	BaseAdapter adapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View layout = null;
			if (convertView != null) {
				layout = convertView;
			} else {
				// A new swap_item row is inflated only when no recycled view is offered.
				layout = inflate(getContext(), R.layout.swap_item, null);
			}

				ImageView startMediaImage = (ImageView) layout.findViewById(R.id.img01);
				ImageView endMediaImage = (ImageView) layout.findViewById(R.id.img02);
				TextView time = (TextView) layout.findViewById(R.id.time);

			SwapInfo swap = swaps.get(position);
			// A date of zero or less gets placeholder text, made INVISIBLE so the row height stays
			// the same.
			if(swap.date > 0){
				time.setText(Utils.timeAmicable(swap.date,"MM月dd  HH:mm"));
				time.setVisibility(View.VISIBLE);
			}else{
				time.setText("未知的时间");
				time.setVisibility(View.INVISIBLE);
			}
			// An empty path shows circle_blank. Setting it here also clears a thumbnail left over
			// when a recycled row is reused.
			if (!Utils.isEmpty(swap.start_media.path)) {
				// The URL comes from the media path, the cache file is named by the media id, and
				// the image is loaded rounded at 72dp.
				String url = Utils.getThumbnailByUrl(swap.start_media.path);
				String fileName = swap.start_media.id;
				String filePath = UriConfig.getThumbnaiSavePath(fileName);
				AsyncLoadImage.getInstance(getContext()).loadImageRounded(startMediaImage,
						url,filePath,Utils.dipTopx(getContext(), 72),true);
			} else{
				startMediaImage.setImageResource(R.drawable.circle_blank);
			}
			// The end media follows the same rule as the start media, including the blank
			// placeholder.
			if (!Utils.isEmpty(swap.end_media.path)) {
				String url = Utils.getThumbnailByUrl(swap.end_media.path);
				String fileName = swap.end_media.id;
				String filePath = UriConfig.getThumbnaiSavePath(fileName);
				AsyncLoadImage.getInstance(getContext()).loadImageRounded(endMediaImage,
						url,filePath,Utils.dipTopx(getContext(), 72),true);
			} else{
				endMediaImage.setImageResource(R.drawable.circle_blank);
			}

			return layout;
		}

		// Items and ids are not exposed, so click handlers read swaps by position directly.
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
			return swaps.size();
		}
	};

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		list_layout.setOnItemClickListener(listener);
	}

	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
	}
}
