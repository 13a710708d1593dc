/*
 * Shows a swipeable guide whose first page is an empty placeholder, followed by three pages
 * inflated from guide_item and given an image and a caption. The pager starts invisible. It makes
 * itself invisible again whenever scrolling comes to rest on the placeholder, so swiping back past
 * the first guide page hides it. The three guide views are built once in init, which runs from
 * both constructors, and the adapter reuses them.
 */
package com.melvonix.exchange.view;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;

public class GuideView extends ViewPager {

	public GuideView(Context context) {
		super(context);
		init();
	}

	public GuideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * The guide pages are inflated once in init and reused as pages; the adapter's count is
	 * derived from this array's length.
	 */
	public RelativeLayout[] guide = new RelativeLayout[3];

	private void init() {
		setVisibility(View.INVISIBLE);
		setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// State 0 is the idle state, so this fires only after a swipe has settled.
				if (state == 0 && getCurrentItem() == 0)
					setVisibility(View.INVISIBLE);
			}
		});
		guide[0] = (RelativeLayout) inflate(getContext(), R.layout.guide_item,
				null);
		guide[1] = (RelativeLayout) inflate(getContext(), R.layout.guide_item,
				null);
		guide[2] = (RelativeLayout) inflate(getContext(), R.layout.guide_item,
				null);
		// setData must run after the three inflations above, because it looks up children inside
		// each guide view.
		setData();
		setAdapter(pagerAdapter);
	}

	private void setData() {
		String[] title = new String[] {
				"一张照片，你想换到什么？",
				"或许是此刻的心情\r\n或许是另一种生活态度...",
				"这是陌生人的信息交换平台\r\n而你要做的，就是分享此刻" };
		int[] imgs = { R.drawable.ic_launcher, R.drawable.ic_launcher,
				R.drawable.ic_launcher };
		for (int i = 0; i < guide.length; i++) {
			RelativeLayout view = guide[i];
			ImageView bg = (ImageView) view.findViewById(R.id.bg);
			bg.setImageResource(imgs[i]);
			TextView text = (TextView) view.findViewById(R.id.text);
			text.setText(title[i]);
		}
	}

	PagerAdapter pagerAdapter = new PagerAdapter() {

		@Override
		public int getCount() {
			// The extra page is the placeholder at position 0, giving 3 + 1 = 4 pages.
			return guide.length + 1;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}

		// page 0 is an empty placeholder; the guide pages follow it
		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			View view = null;
			switch (position) {
			case 0:
				view = new View(getContext());
				collection.addView(view);
				break;
			default:
				// Position 1 maps to guide[0] and position 3 maps to guide[2].
				collection.addView(guide[position - 1]);
				view = guide[position - 1];
				break;
			}

			return view;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}
	};
}
