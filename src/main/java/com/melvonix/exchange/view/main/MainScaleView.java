/*
 * Draws a page indicator made of one small green bar inside a left-aligned row, and slides the bar
 * sideways by changing this view's left padding. setPageSize installs the bar and records the page
 * count, and setScale then places the bar by that count while a page scroll is in progress. Before
 * any setPageSize call the count is 1.
 */
package com.melvonix.exchange.view.main;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvonix.exchange.utils.Utils;

public class MainScaleView extends LinearLayout {

	public MainScaleView(Context context) {
		super(context);
		Init();
	}

	public MainScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	private TextView line;
	private final int minWidth = Utils.dipTopx(getContext(),50);
	private void Init(){
		line = new TextView(getContext());
		line.setBackgroundColor(Color.rgb(112, 165, 90));
		line.setLayoutParams(new LinearLayout.LayoutParams(minWidth,Utils.dipTopx(getContext(),5)));
		line.setVisibility(View.INVISIBLE);
	}
	
	private int page = 1;
	/**
	 * The children are reset to just the bar unless exactly one child exists. With one page or
	 * fewer the bar is hidden. Otherwise the bar becomes 5dp square, centred in slot
	 * current_index. For a 1080px screen, 3 pages and index 1, the padding is 1080/3/2 - 2.5dp +
	 * 360, which is 540px minus 2.5dp.
	 */
	public void setPageSize(int page,int current_index){
		if(getChildCount()!=1){
			setGravity(Gravity.LEFT);
			removeAllViews();
			addView(line);
		}	
		
		
		if(page<=1){
			line.setVisibility(View.INVISIBLE);
		}else{
			line.setVisibility(View.VISIBLE);
			line.setLayoutParams(new LinearLayout.LayoutParams(Utils.dipTopx(getContext(),5),Utils.dipTopx(getContext(),5)));
			this.setPadding(Utils.getWidthPixels(getContext())/page/2-Utils.dipTopx(getContext(),2.5f)+Utils.getWidthPixels(getContext())/page*current_index, 0, 0, Utils.dipTopx(getContext(),7));
		}
		
		this.page = page;
	}
	
	public void setScale(int current_index,float scoll){
		// Pixel offset equals the whole slots passed plus the scrolled fraction of one slot, using
		// this view's width. For width 1080, 3 pages, index 0 and scoll 540, the offset is 0 +
		// 0.5*360 = 180. The base term on the next line uses the screen width instead.
		int sc = (int) ((getWidth()/page)*current_index + (scoll/getWidth())*(getWidth()/page));
		this.setPadding(Utils.getWidthPixels(getContext())/page/2-Utils.dipTopx(getContext(),2.5f)+sc, 0, 0, Utils.dipTopx(getContext(),7));
	}
	
}
