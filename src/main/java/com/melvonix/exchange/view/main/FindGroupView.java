/*
 * Shows three swipeable media lists, in the order new, nearby and hot, each a FindView filled from
 * a static list so that data loaded once is reused by any later FindGroupView. The pager adapter
 * hands out the three pre-built views and answers POSITION_NONE, so every notifyDataSetChanged
 * rebuilds the pages from the current data. Selecting a page whose list is still null starts a
 * refresh through MainActivity. Pull-down refresh and load-more on every list also call
 * MainActivity. renewHint swaps the title strip for an unread-message banner while unread messages
 * exist.
 */
package com.melvonix.exchange.view.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.pojos.AlbumInfo;
import com.melvonix.exchange.ui.ImageBrowserActivity;
import com.melvonix.exchange.ui.MainActivity;
import com.melvonix.exchange.ui.MessageActivity;
import com.melvonix.exchange.utils.PersistenceDataUtil;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.view.FindView;
import com.melvonix.exchange.view.PullDownListView;

import java.util.ArrayList;
import java.util.List;

public class FindGroupView extends RelativeLayout {

	public FindGroupView(MainActivity act) {
		super(act);
		this.act = act;
		InitView();
	}
	/**
	 * Static lists, one per page. Null means that page was never loaded, and onPageSelected uses
	 * that as its cue to request a refresh.
	 */
	public static List<AlbumInfo.MediaInfo> data_new;//最新
	public FindView view_new;
	
	public static List<AlbumInfo.MediaInfo> data_nearby;//附近
	public FindView view_nearby;
	
	public static List<AlbumInfo.MediaInfo> data_hot;//热门
	public FindView view_hot;
	
	MainActivity act;
	private static String type = "new";
	
	
	/**
	 * The layout is inflated first because every findViewById below depends on it. All three lists
	 * share the same item-click and refresh listeners, so those handlers use getCurrentView to
	 * tell which list fired.
	 */
	private void InitView(){
		inflate(getContext(),R.layout.record_view, this);
		
		view_new = new FindView(act);
		if(data_new!=null)
			view_new.setData(data_new);
		view_new.setOnItemClickListener(onItemClickListener);
		view_new.list_layout.setRefreshListioner(onRefreshListioner);
		
		view_nearby = new FindView(act);
		if(data_nearby!=null)
			view_nearby.setData(data_nearby);
		view_nearby.setOnItemClickListener(onItemClickListener);
		view_nearby.list_layout.setRefreshListioner(onRefreshListioner);
		
		view_hot = new FindView(act);
		if(data_hot!=null)
			view_hot.setData(data_hot);
		view_hot.setOnItemClickListener(onItemClickListener);
		view_hot.list_layout.setRefreshListioner(onRefreshListioner);
		
		PagerAdapter pagerAdapter = new PagerAdapter() {

			@Override 
			public int getCount() { 
				return 3; 
			} 

			@Override 
			public Object instantiateItem(ViewGroup collection, int position) { 
				
				// Starts at view_new, so a position outside 0..2 still gets a view.
				FindView view = view_new;
				if(position == 0)
					view = view_new;
				if(position == 1)
					view = view_nearby;
				if(position == 2)
					view = view_hot;
				
				// The same view object is added again each time a page is built, and addView
				// throws if the view already has a parent, so it is detached first.
				collection.removeView(view);
				collection.addView(view); 
				view.notifyDataSetChanged();
				return view; 
			} 

			@Override 
			public void destroyItem(View collection, int position, Object view) { 
				((ViewPager) collection).removeView((View) view); 
			} 

			@Override 
			public boolean isViewFromObject(View view, Object object) { 
				return view == object; 
			} 

			@Override 
			public void startUpdate(View container) { 
			} 

			@Override 
			public void finishUpdate(View container) { 
			} 

			// Nothing is saved; the pages are rebuilt from the static lists and the persistent
			// FindView objects.
			@Override 
			public Parcelable saveState() { 
				return null; 
			} 

			@Override 
			public void restoreState(Parcelable state, ClassLoader loader) { 
			} 
			
			@Override
			public CharSequence getPageTitle(int position) {
				return getTitleText(position);
			}
			
			
			// POSITION_NONE makes the pager drop and rebuild every page on each
			// notifyDataSetChanged, which reruns instantiateItem and its notifyDataSetChanged on
			// the list.
			@Override 
			public int getItemPosition(Object paramObject) { 
				return POSITION_NONE; 
			}


		}; 
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(pagerAdapter); 		
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				List<AlbumInfo.MediaInfo> data = null;
				if(position==0)
					data = data_new;
				else if(position==1)
					data = data_nearby;
				else if(position==2)
					data = data_hot;
				// A refresh starts only when the page has no data and its list is not already
				// refreshing. For example, a first visit to page 1 with data_nearby null calls
				// refreshFind once, and swiping back and forth during that refresh adds no more
				// requests.
				if(data==null && !getCurrentView().list_layout.isRefresh){
					act.refreshFind();
					getCurrentView().list_layout.refresh();
				}					
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});

        PagerTitleStrip pagerTabStrip = (PagerTitleStrip) findViewById(R.id.pagertab);
        pagerTabStrip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        pagerTabStrip.setTextColor(Color.WHITE);
        pagerTabStrip.setBackgroundResource(R.drawable.pager_title_strip_bg);
        pagerTabStrip.setPadding(
        		Utils.dipTopx(getContext(), 2),
        		Utils.dipTopx(getContext(), 5),
        		Utils.dipTopx(getContext(), 2),
        		Utils.dipTopx(getContext(), 5)
        		);
        // Tapping the title strip scrolls the visible page's list back to its first row.
        pagerTabStrip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (viewPager.getCurrentItem()) {
				case 0:
					view_new.list_layout.mListView.setSelection(0);
					break;
				case 1:
					view_nearby.list_layout.mListView.setSelection(0);
					break;
				case 2:
					view_hot.list_layout.mListView.setSelection(0);
					break;

				default:
					break;
				}
				
			}
		});
        
        // The message banner opens MessageActivity with a MESSAGE extra.
        findViewById(R.id.msg_layout).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(),MessageActivity.class);
				intent.putExtra("MESSAGE", "MESSAGE");
				act.startActivity(intent);
			}
		});
	}
	
	ViewPager viewPager;
	/**
	 * Reads the stored unread count. At 0 or below, the banner is hidden and the title strip
	 * shown. Above 0, the banner replaces the strip and shows the count, so 3 gives "您有 3 条未读评论".
	 * The visibility checks make each animation play only on an actual change, not on every call.
	 */
	public void renewHint(){
		int mNumber = PersistenceDataUtil.getMessageUnread(getContext());
		TextView hint_text = (TextView)findViewById(R.id.msg_text);
		if(mNumber<=0){
			if(findViewById(R.id.msg_layout).getVisibility()==View.VISIBLE){
				findViewById(R.id.msg_layout).setVisibility(View.INVISIBLE);
				findViewById(R.id.msg_layout).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.act_out));
			}	
			findViewById(R.id.pagertab).setVisibility(View.VISIBLE);
		}else{
			if(findViewById(R.id.msg_layout).getVisibility()==View.INVISIBLE){
				findViewById(R.id.msg_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.msg_layout).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.act_in));
			}	
			findViewById(R.id.pagertab).setVisibility(View.INVISIBLE);
			
			hint_text.setText("您有 "+mNumber+" 条未读评论");
		}
	}
	
	public int getCurrentItem(){
		return viewPager.getCurrentItem();
	}
	
	/**
	 * Any page index other than 0, 1 or 2 falls back to view_new.
	 */
	public FindView getCurrentView(){
		switch (viewPager.getCurrentItem()) {
		case 0:
			return view_new;
		case 1:
			return view_nearby;
		case 2:
			return view_hot;
		}
		
		return view_new;
	}
	
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The clicked row is looked up in the visible page's data. The image browser gets a
			// one-element path list and starts at index 0.
			FindView current_view = getCurrentView();
			ArrayList<String> paths = new ArrayList<String>();
			paths.add(current_view.mediaInfo.get(position).path);
			Intent intent = new Intent(act,ImageBrowserActivity.class);
			intent.putExtra("currentItem", 0);
			intent.putExtra("PATHS", paths);
			act.startActivity(intent);
			act.overridePendingTransition(R.anim.act_in, R.anim.act_null);
		}
	};
	
	PullDownListView.OnRefreshListioner onRefreshListioner = new PullDownListView.OnRefreshListioner() {
		@Override
		public void onRefresh() {
			act.refreshFind();
		}
		@Override
		public void onLoadMore() {
			act.nextPageFind();
		}
	};
	
	/**
	 * Page 0, 1 and 2 map to new, nearby and hot, and any other index gives new. The local
	 * variable hides the static type field, so that field is neither read nor changed here.
	 */
	public String getType(){
		String type = "new";
		switch (viewPager.getCurrentItem()) {
		case 0:
			type = "new";
			break;
		case 1:
			type = "nearby";
			break;
		case 2:
			type = "hot";
			break;			
		}
		return type;
	}
	
	/**
	 * Page titles in the same order as getType; an unknown position gives an empty title.
	 */
	private String getTitleText(int position){
		String text = "";
		switch (position) {
		case 0:
			text = "最新";
			break;
		case 1:
			text = "附近";
			break;
		case 2:
			text = "热门";
			break;
		}
		return text;
	}
}
