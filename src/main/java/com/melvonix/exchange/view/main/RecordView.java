/*
 * Builds a three-page ViewPager with swap records, praise media and comment records, titled
 * through a PagerTitleStrip. Each page takes its data from a static list on this class, so the
 * lists outlive any one RecordView and can be filled before it is built. Each page's
 * pull-to-refresh and load-more call back into RecordActivity. Item taps open ImageBrowserActivity
 * with a PATHS list of media paths. The same three page views are reused for the pager's whole
 * life.
 */
package com.melvonix.exchange.view.main;

import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.melvonix.exchange.R;
import com.melvonix.exchange.db.ImDao;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos.MessageInfo;
import com.melvonix.exchange.pojos.SwapInfo;
import com.melvonix.exchange.ui.ImageBrowserActivity;
import com.melvonix.exchange.ui.RecordActivity;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.view.FindView;
import com.melvonix.exchange.view.PullDownListView;

import java.util.ArrayList;
import java.util.List;

public class RecordView extends RelativeLayout {

	RecordActivity pearl;
	ViewPager viewPager;
	public FindView praiseView;
	public RecordSwapView swapView;
	public RecordCommentView commentView;

	/**
	 * Pages hold these list objects themselves. Editing a list in place and then notifying updates
	 * the page. Assigning a new list to a field does not reach a page that has already been built.
	 */
	public static List<MediaInfo> praiseInfo = new ArrayList<MediaInfo>();
	public static List<SwapInfo> swapInfo = new ArrayList<SwapInfo>();
	public static ArrayList<MessageInfo> commentInfo = new ArrayList<MessageInfo>();

	public RecordView(RecordActivity pearl) {
		super(pearl);
		this.pearl = pearl;
		InitView();
	}

	private void InitView() {

		// Inflating record_view into this must happen before findViewById looks up viewPager and
		// pagertab at the end.
		inflate(getContext(), R.layout.record_view, this);
		swapView = new RecordSwapView(pearl);
		// The static fields are public and could be set to null, so setData is skipped in that
		// case and the page keeps its own empty list.
		if (swapInfo != null) {
			swapView.setData(swapInfo);
		}
		swapView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				ArrayList<String> paths = new ArrayList<String>();
				// The lookup reads the list the adapter draws, so position matches the tapped row.
				SwapInfo swap = swapView.swaps.get(position);
				paths.add(swap.start_media.path);
				paths.add(swap.end_media.path);
				// Both media records are stored through ImDao before the browser opens.
				ImDao.getInstance(getContext()).addMediaInfo(swap.start_media);
				ImDao.getInstance(getContext()).addMediaInfo(swap.end_media);
				Intent intent = new Intent(pearl,
						ImageBrowserActivity.class);
				intent.putExtra("TITLE_DETAILED", false);
				// PATHS holds the start path then the end path. No currentItem is passed.
				intent.putExtra("PATHS", paths);
				pearl.startActivity(intent);
				pearl.overridePendingTransition(
						R.anim.act_in, R.anim.act_null);
			}
		});

		swapView.list_layout.setRefreshListioner(new PullDownListView.OnRefreshListioner() {
			@Override
			public void onRefresh() {
				pearl.swapRecord();
			}

			@Override
			public void onLoadMore() {
				pearl.swapNextPage();
			}
		});

		commentView = new RecordCommentView(pearl);
		if (commentInfo != null) {
			commentView.setData(commentInfo);
		}
		commentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				
				// All comment media paths are sent, with currentItem set to the tapped row.
				// Tapping the third row, for example, opens the browser at index 2 of the full
				// list.
				ArrayList<String> paths = new ArrayList<String>();
				ArrayList<MessageInfo> messages = commentView.messageInfos;
				for (MessageInfo mess : messages) {
					paths.add(mess.media_path);
				}
				Intent intent = new Intent(pearl, ImageBrowserActivity.class);
				intent.putExtra("currentItem", position);
				intent.putExtra("TITLE_DETAILED", false);
				intent.putExtra("PATHS", paths);
				pearl.startActivity(intent);
				pearl.overridePendingTransition(R.anim.act_in, R.anim.act_null);
			}
		});

		commentView.list_layout.setRefreshListioner(new PullDownListView.OnRefreshListioner() {
			@Override
			public void onRefresh() {
				pearl.commentRecord();
			}

			@Override
			public void onLoadMore() {
				pearl.commentNextPage();
			}
		});

		praiseView = new FindView(pearl);
		if (praiseInfo != null) {
			praiseView.setData(praiseInfo);
		}
		praiseView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				ArrayList<String> paths = new ArrayList<String>();
				// Only the tapped media's path is sent, so currentItem 0 is always that image.
				paths.add(praiseView.mediaInfo.get(position).path);
				Intent intent = new Intent(pearl, ImageBrowserActivity.class);
				intent.putExtra("currentItem", 0);
				intent.putExtra("PATHS", paths);
				pearl.startActivity(intent);
				pearl.overridePendingTransition(R.anim.act_in, R.anim.act_null);
			}
		});

		praiseView.list_layout.setRefreshListioner(new PullDownListView.OnRefreshListioner() {
			@Override
			public void onRefresh() {
				pearl.praiseRecord();
			}

			@Override
			public void onLoadMore() {
				pearl.praiseNextPage();
			}
		});

		PagerAdapter pagerAdapter = new PagerAdapter() {

			@Override
			public int getCount() {
				// The count is fixed at 3, matching positions 0 to 2 in instantiateItem and
				// getTitleText.
				return 3;
			}

			@Override
			public Object instantiateItem(ViewGroup collection, int position) {
				// Any position outside 0 to 2 falls back to swapView.
				View view = swapView;
				if (position == 0) {
					view = swapView;
				}
				if (position == 1) {
					view = praiseView;
				}
				if (position == 2) {
					view = commentView;
				}
				// The same view objects are reused, so one is removed first in case it is already
				// a child of the pager; this stops it being added twice.
				collection.removeView(view);
				collection.addView(view);
				return view;
			}

			@Override
			public void destroyItem(View collection, int position, Object view) {
				((ViewPager) collection).removeView((View) view);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself, so identity is enough to match a
				// page to its object.
				return view == object;
			}

			@Override
			public Parcelable saveState() {
				// No pager state is saved; the reused page views keep their own content.
				return null;
			}

			@Override
			public void restoreState(Parcelable arg0, ClassLoader arg1) {
			}

			@Override
			public void startUpdate(View container) {
			}

			@Override
			public void finishUpdate(View container) {
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getTitleText(position);
			}

			@Override
			public int getItemPosition(Object object) {
				// POSITION_NONE makes a pager-level notifyDataSetChanged rebuild every page
				// through instantiateItem.
				return POSITION_NONE;
			}
		};
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		PagerTitleStrip pagerTabStrip = ((PagerTitleStrip) findViewById(R.id.pagertab));
		// Text size (14.67dp, not sp) and white colour come from the layout record_view.
		pagerTabStrip.setBackgroundResource(R.drawable.pager_title_strip_bg);
		// The strip gets 2dp of padding on the left and right and 7dp on the top and bottom,
		// converted to pixels.
		pagerTabStrip.setPadding(Utils.dipTopx(getContext(), 2),
				Utils.dipTopx(getContext(), 7), Utils.dipTopx(getContext(), 2),
				Utils.dipTopx(getContext(), 7));
	}

	/**
	 * Positions outside 0 to 2 get an empty title.
	 */
	private String getTitleText(int position) {
		String title = "";
		switch (position) {
		case 0:
			title = "交换";
			break;
		case 1:
			title = "赞";
			break;
		case 2:
			title = "评论";
			break;
		default:
			break;
		}
		return title;
	}
}
