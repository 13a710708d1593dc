/*
 * Shows a full-screen, centred column with a tappable image above a bold white title. Tapping the
 * image starts SwapActivity with an "action" extra set to MediaStore.ACTION_IMAGE_CAPTURE. The
 * view never gives the image a drawable, so the public image field is left for the owner to fill.
 */
package com.melvonix.exchange.view.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvonix.exchange.ui.SwapActivity;
import com.melvonix.exchange.utils.Utils;

public class Main_swap extends LinearLayout {

	public Main_swap(Context context) {
		super(context);
		Init();
	}

	public ImageView image;

	private void Init() {
		// -1 is MATCH_PARENT, so the view fills its parent in both width and height.
		setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);

		TextView title = new TextView(getContext());
		title.setGravity(Gravity.CENTER);
		title.setText("交换照片");
		title.setTextColor(0xffffffff);
		title.setTextSize(18);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		// Utils.dipTopx turns 30dp into pixels, which keeps the gap above the title the same on
		// any screen density.
		title.setPadding(0, Utils.dipTopx(getContext(), 30), 0, 0);

		image = new ImageView(getContext());
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getContext(), SwapActivity.class);
				// Only the action string travels in the extra; SwapActivity decides what to do
				// with it.
				intent.putExtra("action", MediaStore.ACTION_IMAGE_CAPTURE);
				getContext().startActivity(intent);
			}
		});
		
		// Views are added in this order, so the image sits above the title in the vertical layout.
		addView(image);
		addView(title);

	}
}
