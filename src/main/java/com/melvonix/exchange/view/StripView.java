/*
 * Draws a page indicator: a grey bar one screen-width / page wide, moved horizontally by changing
 * this layout's left padding. setPage fixes the bar width and jumps to a page. setScale slides the
 * bar during a scroll, using the page count last passed to setPage, or 3 before any call.
 */
package com.melvonix.exchange.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

public class StripView extends LinearLayout {

	private View stripView;
	private int paddingLeft;
	private int page = 3;

	public StripView(Context context) {
		super(context);
		Init();
	}

	public StripView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	private void Init() {
		stripView = new View(getContext());
		stripView.setBackgroundColor(0xc8989898);
		this.addView(stripView);
	}

	/**
	 * 设置幕数量和当前位置
	 * */
	public void setPage(int page, int index) {
		paddingLeft = 0;
		// The bar is one page slot wide, for example 1080 / 3 = 360 px. paddingLeft is reset to 0
		// just above, so the subtraction has no effect.
		stripView.setLayoutParams(new LayoutParams(StripView.getWidthPixels(getContext()) / page - paddingLeft * 2, -1));
		setPadding((int) ((float) StripView.getWidthPixels(getContext()) / page * index) + paddingLeft, 0, 0, 0);
		this.page = page;
	}

	/**
	 * 根据滚动偏移实时设置指示条位置
	 * */
	public void setScale(int idx, float Xoffset) {
		float width = StripView.getWidthPixels(getContext());
		// The pixel scroll offset is turned into a fraction of the screen, then scaled to one
		// slot. For example, on 1080 px with 3 pages, idx 1 and offset 540 gives 360 + 0.5 × 360 =
		// 540 px of padding.
		int toLeft = (int) (((width / page) * idx) + paddingLeft + (Xoffset / width) * (width / page));
		this.setPadding(toLeft, 0, 0, 0);
	}

	/**
	 * 获取屏幕宽度，像素单位
	 * */
	public static int getWidthPixels(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		return context.getResources().getDisplayMetrics().widthPixels;
	}

}
