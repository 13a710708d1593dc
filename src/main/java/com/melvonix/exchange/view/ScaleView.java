/*
 * Page indicator: up to 10 pages show as a row of dots with the current one highlighted, and more
 * than 10 as one bar whose width is the screen width divided by the page count, positioned by left
 * padding. setPage picks the mode and stores page and index, which setScale uses to slide the bar
 * during a swipe.
 */
package com.melvonix.exchange.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.utils.Utils;

public class ScaleView extends LinearLayout {
	private int index;
	private int page = 1;
	private TextView line;
	/**
	 * Starting width of the bar; bar mode replaces it with the screen width divided by the page
	 * count.
	 */
	private final int minWidth = Utils.dipTopx(getContext(), 50);

	public ScaleView(Context context) {
		super(context);
		Init();
	}

	public ScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	private void Init() {
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,Utils.dipTopx(getContext(), 20)));
		line = new TextView(getContext());
		line.setBackgroundColor(getResources().getColor(R.color.theme_click));
		line.setLayoutParams(new LayoutParams(minWidth, Utils.dipTopx(getContext(), 3)));
		line.setVisibility(INVISIBLE);

	}

	public void setPage(int page, int index) {
		// Zero pages clears the indicator and leaves page and index unchanged.
		if(page==0){
			removeAllViews();
		}else if (page > 10) {
			removeAllViews();
			setPageAsBar(page, index);
		} else {
			// Dots are rebuilt only when the count changes or the bar was shown before; otherwise
			// only the highlight moves from the stored index to the new one.
			if (getChildCount() != page || this.page > 10) {
				removeAllViews();
				for (int i = 0; i < page; i++) {
					LayoutParams lp = new LinearLayout.LayoutParams(
							Utils.dipTopx(getContext(), 8), Utils.dipTopx(getContext(), 8));

					ImageView img = new ImageView(getContext());

					int dp2 = Utils.dipTopx(getContext(), 2);
					int dp8 = Utils.dipTopx(getContext(), 8);
					lp.topMargin = dp8;
					lp.leftMargin = dp2;
					lp.rightMargin = dp2;
					img.setLayoutParams(lp);
					if (index == i)
						img.setBackgroundResource(R.drawable.chat_point_press);
					else
						img.setBackgroundResource(R.drawable.chat_point_default);

					addView(img);
				}
				setGravity(Gravity.CENTER_HORIZONTAL);
				setPadding(0, 0, 0, 0);
			} else {
				ImageView temp;
				temp = (ImageView) getChildAt(this.index);
				temp.setBackgroundResource(R.drawable.chat_point_default);
				temp = (ImageView) getChildAt(index);
				temp.setBackgroundResource(R.drawable.chat_point_press);
			}
			this.page = page;
			this.index = index;
		}
	}

	private void setPageAsBar(int page, int index) {
		if (page > 10) {
			if (getChildCount() != 1) {
				setGravity(Gravity.LEFT);
				removeAllViews();
				addView(line);
			}
			line.setVisibility(VISIBLE);
			// E.g. 1080 pixels with 12 pages gives a 90-pixel bar, and index 3 gives a left
			// padding of 270.
			LayoutParams lp2 = new LayoutParams(
					(Utils.getWidthPixels(getContext()) / page), Utils.dipTopx(getContext(), 3));
			line.setLayoutParams(lp2);
			float offset = (float) Utils.getWidthPixels(getContext()) / page;
			int padding = (int) (offset * index);
			setPadding(padding, 0, 0, 0);
		} else
			setPage(page, index);
		this.page = page;
		this.index = index;
	}

	public void setScale(int index, float scoll) {
		if (page > 10) {
			float width = Utils.getWidthPixels(getContext());
			// Adds the swiped fraction of one segment to the page's offset: width 1080, 12 pages,
			// index 2 and scoll 540 give 180 + 45 = 225.
			int scale = (int) ((width / page) * index + scoll / width * (width / page));
			setPadding(scale, 0, 0, 0);
		}
	}

}
