/*
 * Shows four swipeable watermark overlays for the camera screen, each a Mark that displays a city,
 * the current time and a caption. The marks array is built once in InitView before the adapter is
 * set, and the adapter, getBitmap, setVisibility and the caption dialog all work on those same
 * four instances. The msg field is the shared caption: each Mark reads it when built, and the edit
 * dialog replaces it and pushes it to every page. Making the pager visible refreshes the city and
 * time, and getBitmap renders the current page for use as a watermark.
 */
package com.melvonix.exchange.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.lbs.MLocation;
import com.melvonix.exchange.db.PlaceDao;
import com.melvonix.exchange.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 拍照界面水印
 * 
 */
public class CameraWatermark extends ViewPager {
	/**
	 * Fixed at four pages, and getCount returns this length, so the page count follows the array
	 * size.
	 */
	private Mark[] marks = new Mark[4];
	/**
	 * Default caption, shown in every Mark when it is built and prefilled into the edit dialog.
	 */
	private String msg = "我在这里\r\n你在哪?";

	/**
	 * Hands the pager the prebuilt Mark views instead of inflating new ones, so a page keeps its
	 * edited text when it is removed and added back.
	 */
	PagerAdapter pagerAdapter = new PagerAdapter() {
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key, so an identity check is
			// enough here.
			return view == object;
		}

		@Override
		public int getCount() {
			return marks.length;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public Object instantiateItem(ViewGroup vp, int position) {
			vp.addView(marks[position]);
			return marks[position];
		}

		@Override
		public void destroyItem(View container, int arg1, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// Nothing is saved, because the pages are always rebuilt from the marks array and msg.
			return null;
		}

	};

	public CameraWatermark(Context context, AttributeSet attrs) {
		super(context, attrs);
		InitView();
	}

	public CameraWatermark(Context context) {
		super(context);
		InitView();
	}

	/**
	 * The marks must be filled before setAdapter, because the adapter reads them in getCount and
	 * instantiateItem.
	 */
	private void InitView() {
		setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		marks[0] = new Mark(getContext(), 1);
		marks[1] = new Mark(getContext(), 2);
		marks[2] = new Mark(getContext(), 3);
		marks[3] = new Mark(getContext(), 4);
		setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int page) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		setAdapter(pagerAdapter);
	}

	/**
	 * Returns the drawing cache of the page currently shown, so the bitmap matches whatever page
	 * the user swiped to.
	 */
	public Bitmap getBitmap() {
		View v = marks[getCurrentItem()];
		v.setDrawingCacheEnabled(true);
		return v.getDrawingCache();
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// The refresh runs only when the pager becomes visible, so the time shown is the moment of
		// showing, not of capture.
		if (visibility == View.VISIBLE) {
			MLocation uLocation = PlaceDao.getInstance(getContext())
					.getLastLocation();
			for (Mark mark : marks) {
				// The city row is hidden when there is no stored location or its City is empty.
				if (uLocation != null && !Utils.isEmpty(uLocation.City)) {
					mark.placeLayou.setVisibility(View.VISIBLE);
					mark.place.setText(uLocation.City);
				} else {
					mark.placeLayou.setVisibility(View.GONE);
				}
				// The pattern gives the date, four spaces and the time to the minute.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd    HH:mm");
				String todayStr = simpleDateFormat.format(new Date());
				mark.time.setText(todayStr);
			}
		}
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		// super is not called, so the listener is attached to each Mark page rather than to the
		// pager itself.
		for (Mark mark : marks) {
			mark.setOnClickListener(listener);
		}
	}

	
	public class Mark extends RelativeLayout {
		private View mark_layout;
		private RelativeLayout.LayoutParams placeParams;
		private View placeLayou;
		private TextView place;
		private TextView time;
		private TextView text;

		/**
		 * type only selects a layout, and every case, including the default, picks mark1.
		 */
		public Mark(Context context, int type) {
			super(context);
			InitView(type);
		}

		private void InitView(int type) {
			setLayoutParams(new RelativeLayout.LayoutParams(
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT)));

			int mark_id;
			switch (type) {
			case 1:
				mark_id = R.layout.mark1;
				break;
			case 2:
				mark_id = R.layout.mark1;
				break;
			case 3:
				mark_id = R.layout.mark1;
				break;
			case 4:
				mark_id = R.layout.mark1;
				break;
			default:
				mark_id = R.layout.mark1;
				break;
			}
			mark_layout = LayoutInflater.from(getContext()).inflate(mark_id,
					null);
			placeParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Padding of 20dp left, 50dp top and 40dp bottom, converted to pixels.
			mark_layout.setPadding(Utils.dipTopx(getContext(), 20), Utils.dipTopx(getContext(), 50), 0, Utils.dipTopx(getContext(), 40));
			addView(mark_layout, placeParams);
			placeLayou = mark_layout.findViewById(R.id.place_layout);
			place = (TextView) mark_layout.findViewById(R.id.place);
			time = (TextView) mark_layout.findViewById(R.id.time);
			text = (TextView) mark_layout.findViewById(R.id.text);
			// If msg is empty, the caption keeps the layout's own visibility.
			if (!Utils.isEmpty(msg)) {
				text.setVisibility(View.VISIBLE);
				text.setText(msg);
			}
			mark_layout.setOnClickListener(markClickListener);
		}

	}

	/**
	 * Opens a one-field input dialog prefilled with the current caption.
	 */
	OnClickListener markClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			final EnterWindow mEnterWindow = new EnterWindow(getContext());
			mEnterWindow.addTitle("输入文本");
			mEnterWindow.addEditText("", "", msg, false);
			mEnterWindow.addEnterButton(new String[] { "取消", "确定" },
					new EnterWindow.EnterClickListener() {

						@Override
						public void onClick(ArrayList<String> editText,
								ArrayList<Boolean> isCheck,
								ArrayList<Integer> radioGroup, int clickType) {
							mEnterWindow.dismiss();
							// Only clickType 1 applies the entry. Any other value just closes the
							// dialog.
							if (clickType == 1) {
								msg = editText.get(0);
								for (Mark mark : marks) {
									if (msg.length() > 0) {
										// Trimmed text is written back to msg on the first pass.
										// For example, 35 characters become 26 plus "..." for 29,
										// so later marks see 29 characters and are not trimmed
										// again.
										if (msg.length() > 30) {
											msg = msg.substring(0, 26) + "...";
										}
										mark.text.setVisibility(View.VISIBLE);
										mark.text.setText(msg);
									} else {
										// An empty entry hides the caption on every page.
										mark.text.setVisibility(View.GONE);
									}
								}
							}
						}
					});
			mEnterWindow.show();
		}
	};
}
