/*
 * Shows one swap between two media items from the SwapInfo passed in the "DATA" extra: the start
 * image large, the end image small and rounded, plus the start item's time and place. Tapping
 * either image opens ImageBrowserActivity with just that image's path. The chat icon opens
 * ChatActivity with the start item's id, uid and path and the swap id. Views are bound only once
 * info has been read; without it the activity finishes.
 */
package com.melvonix.exchange.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.pojos.SwapInfo;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.CMessage;
import com.melvonix.exchange.utils.Utils;

import java.util.ArrayList;

public class ImageBrowserSwapActivity extends BaseActivity
{
	/**
	 * Set once in onCreate; every click handler and InitData read start_media and end_media from
	 * it.
	 */
	protected SwapInfo info;

	public ImageView swap_chat;
	public ImageView swap_img;
	public TextView swap_time;
	public TextView swap_place;
	public ImageView my_img;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_image_browser_swap);

		Intent intent = getIntent();
		if (intent == null)
		{
			finish();
		} else
		{
			// The swap arrives as a Serializable extra; without one, a message is shown and the
			// activity finishes before any view is bound.
			info = (SwapInfo) intent.getExtras().getSerializable("DATA");
			if (info == null)
			{
				CMessage.Show(this, "数据错误...");
				finish();
			} else
			{
				// InitView must run first, because InitData loads into the image and text fields
				// it assigns.
				InitView();
				InitData();
			}
		}
	}

	private void InitView() {
		swap_img = (ImageView) findViewById(R.id.swap_img);
		swap_img.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				ArrayList<String> paths = new ArrayList<String>();
				paths.add(info.start_media.path);
				Intent intent = new Intent(mSelfAct, ImageBrowserActivity.class);
				intent.putExtra("currentItem", 0);
				intent.putExtra("PATHS", paths);
				startActivity(intent);
				overridePendingTransition(R.anim.act_in, R.anim.act_null);
			}
		});
		swap_chat = (ImageView) findViewById(R.id.swap_chat);
		swap_chat.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mSelfAct, ChatActivity.class);
				intent.putExtra("IMAGE_ID", info.start_media.id);
				intent.putExtra("UID", info.start_media.uid);
				intent.putExtra("SWAP_ID", info.id);
				intent.putExtra("IMAGE_PATH", info.start_media.path);
				startActivity(intent);
			}
		});
		swap_time = (TextView) findViewById(R.id.swap_time);
		swap_place = (TextView) findViewById(R.id.swap_place);
		my_img = (ImageView) findViewById(R.id.my_img);
		my_img.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				ArrayList<String> paths = new ArrayList<String>();
				paths.add(info.end_media.path);
				Intent intent = new Intent(mSelfAct, ImageBrowserActivity.class);
				intent.putExtra("currentItem", 0);
				intent.putExtra("PATHS", paths);
				startActivity(intent);
				overridePendingTransition(R.anim.act_in, R.anim.act_null);
			}
		});
	}

	private void InitData() {
		findViewById(R.id.back_layout).setOnClickListener(clickListener);
		findViewById(R.id.action_img).setVisibility(View.INVISIBLE);
		TextView title = (TextView) findViewById(R.id.title_text);
		ImageView bgView = (ImageView) findViewById(R.id.bg);
		AsyncLoadImage.getInstance(mSelfAct).setHeadBg(bgView);

		AsyncLoadImage.getInstance(mSelfAct).loadImage(swap_img, info.start_media.path,
				UriConfig.getTakeImageSavePath(info.start_media.id), Utils.dipTopx(mSelfAct, 1024.0F) * 1024);
		AsyncLoadImage.getInstance(mSelfAct).loadImageRounded(my_img, info.end_media.path,
				UriConfig.getTakeImageSavePath(info.end_media.id), Utils.dipTopx(mSelfAct, 48.0F));

		swap_time.setText(Utils.timeAmicable(info.start_media.date, "MM月dd  HH:mm"));
		String str = Utils.analyzeAddressSimple(info.start_media.address);
		// sex 1 appends " · 女", any other positive value " · 男", and 0 or less adds nothing; e.g.
		// an address text plus sex 1 gives "<address> · 女". The same text goes to both the title
		// and the place line.
		if (info.start_media.sex > 0)
		{
			str += " · " + (info.start_media.sex == 1 ? "女" : "男");
		}
		title.setText(str);
		swap_place.setText(str);
	}

	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			// Only the back area is wired to this listener; the title's action image is hidden in
			// InitData.
			if (v == findViewById(R.id.back_layout))
			{
				finish();
			}
		}
	};
}
