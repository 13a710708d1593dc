/*
 * Shows a black panel holding a seven-column grid of images, one per entry of Constants.FACE_IMGS,
 * and forwards item clicks to a caller-supplied listener. The grid overrides overScrollBy so that
 * dragging past an edge meets resistance and the grid eases back once released. On each layout the
 * panel checks whether its bottom sits well above the screen bottom, which it treats as the soft
 * keyboard being open, and then hides itself. The public isReckonKeyPanel flag can skip that check
 * for one layout.
 */
package com.melvonix.exchange.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.Constants;
import com.melvonix.exchange.utils.Utils;

public class FaceGrid extends LinearLayout {
	private GridView gridView;
	private void Init() {
		// The height is four cells of width screen/7 minus 16 dp. On a 1080-px screen that is 1080
		// / 7 = 154, times 4 = 616 px, before subtracting 16 dp.
		setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT,
				Utils.getWidthPixels(getContext()) / 7 * 4
						- Utils.dipTopx(getContext(), 16)));
		setBackgroundColor(Color.BLACK);
		gridView = new GridView(getContext()) {
			// damped over-scroll that springs back when not touched
			@Override
			protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
					int scrollY, int scrollRangeX, int scrollRangeY,
					int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

				// A drag moves the overscroll by half the finger delta. After release, each step
				// pulls back a fifth of the offset; if that rounds to 0 it pulls back half, and
				// below 2 px it pulls back the whole rest. For example, scrollY -40 gives 8,
				// scrollY -3 gives 1, and scrollY -1 gives 1.
				if (isTouchEvent)
					deltaY /= 2;
				else {
					deltaY = -scrollY / 5;
					if (deltaY == 0)
						deltaY = -scrollY / 2;
					if (Math.abs(scrollY) < 2)
						deltaY = -scrollY;
				}

				// Once back at zero with no touch, no further movement is requested.
				if (scrollY == 0 && !isTouchEvent)
					return true;
				// The vertical overscroll limit is replaced by half of the grid's own height.
				return super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
						scrollRangeX, scrollRangeY, maxOverScrollX,
						getHeight() / 2, isTouchEvent);
			}
		};

		gridView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		gridView.setNumColumns(7);
		gridView.setFastScrollEnabled(true);
		gridView.setGravity(Gravity.CENTER);
		gridView.setPadding(Utils.dipTopx(getContext(), 10), 0,
				Utils.dipTopx(getContext(), 10), 0);
		gridView.setSelector(R.drawable.bg_user_album);
		// The adapter is a field initialiser, so it already exists when the constructor calls
		// Init.
		gridView.setAdapter(adpater);
		addView(gridView, 0);
	}

	BaseAdapter adpater = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView img;
			if (convertView == null) {
				img = new ImageView(getContext());
				img.setPadding(0, Utils.dipTopx(getContext(), 7), 0,
						Utils.dipTopx(getContext(), 7));
			} else {
				img = (ImageView) convertView;
			}
			// The position indexes FACE_IMGS directly, and getCount returns its length, so it
			// stays in range.
			img.setImageResource(Constants.FACE_IMGS[position]);
			return img;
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
			return Constants.FACE_IMGS.length;
		}
	};

	public void setOnItemClickListener(AdapterView.OnItemClickListener mOnItemClickListener) {
		gridView.setOnItemClickListener(mOnItemClickListener);
	}

	public FaceGrid(Context context) {
		super(context);
		Init();
	}

	/**
	 * Setting this to false stops the next layout from hiding the panel; every layout sets it back
	 * to true.
	 */
	public boolean isReckonKeyPanel = true;
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (isOpenKeyPanel() && isReckonKeyPanel)
			this.setVisibility(View.GONE);
		isReckonKeyPanel = true;
	}

	public boolean isOpenKeyPanel() {
		int[] loc = new int[2];
		getLocationOnScreen(loc);
		// The result is true when the gap between the panel's bottom edge and the screen height
		// exceeds 50 dp.
		return Utils.getHeightPixels(getContext()) - getHeight() - loc[1] > Utils
				.dipTopx(getContext(), 50);
	}
}
