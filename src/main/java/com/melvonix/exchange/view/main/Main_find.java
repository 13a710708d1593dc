/*
 * Fills its parent with a centred vertical column: an image that opens FindActivity when tapped,
 * and a bold white 18-size caption below it.
 */
package com.melvonix.exchange.view.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvonix.exchange.ui.FindActivity;
import com.melvonix.exchange.utils.Utils;

/**
 * 发现
 */
public class Main_find extends LinearLayout {

	public Main_find(Context context) {
		super(context);
		Init();
	}

	private void Init() {
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);

		TextView title = new TextView(getContext());
		title.setGravity(Gravity.CENTER);
		title.setText("发现另一种生活");
		title.setTextColor(Color.WHITE);
		title.setTextSize(18);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		// The 30dp top padding on the caption is the only gap between it and the image, which is
		// added first and so sits above.
		title.setPadding(0, Utils.dipTopx(getContext(), 30), 0, 0);

		ImageView image = new ImageView(getContext());
		image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getContext(),FindActivity.class);
				getContext().startActivity(intent);
			}
		});
		this.addView(image);
		this.addView(title);
	}
	
}
