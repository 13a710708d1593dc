package com.melvonix.exchange.view.main;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.result.UserInfoResult;
import com.melvonix.exchange.ui.MainActivity;
import com.melvonix.exchange.ui.UserEditActivity;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.PersistenceDataUtil;
import com.melvonix.exchange.utils.Utils;

/**
 * Side menu with a user header and three items; items 01 to 03 ask MainActivity to show pages 0, 1
 * and 2.
 */
public class MeunView extends LinearLayout {

	MainActivity act;

	public MeunView(MainActivity act) {
		super(act);
		this.act = act;
		Init();
		InitData();
	}

	TextView name;
	TextView place;
	ImageView head;

	private void Init() {
		setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		// Inflating with this view as root attaches menu_view's children directly here, which is
		// what lets the findViewById calls below find them.
		inflate(getContext(), R.layout.menu_view, this);

		name = (TextView) findViewById(R.id.name);
		place = (TextView) findViewById(R.id.place);
		head = (ImageView) findViewById(R.id.head);

		hint_text01 = (TextView) findViewById(R.id.hint_text01);
		hint_text02 = (TextView) findViewById(R.id.hint_text02);
		hint_text03 = (TextView) findViewById(R.id.hint_text03);

		findViewById(R.id.user_layout).setOnClickListener(onClickListener);
		findViewById(R.id.item01).setOnClickListener(onClickListener);
		findViewById(R.id.item02).setOnClickListener(onClickListener);
		findViewById(R.id.item03).setOnClickListener(onClickListener);
	}

	TextView hint_text01;
	TextView hint_text02;
	TextView hint_text03;

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks are told apart by identity against findViewById, so each of these ids must
			// appear once in menu_view.
			if (v == findViewById(R.id.user_layout)) {
				Intent intent = new Intent(getContext(), UserEditActivity.class);
				getContext().startActivity(intent);
			} else if (v == findViewById(R.id.item01)) {
				act.show(0);
			} else if (v == findViewById(R.id.item02)) {
				act.show(1);
			} else if (v == findViewById(R.id.item03)) {
				act.show(2);
			}
		}
	};

	public void InitData() {
		UserInfoResult res = App.getInstance().myInformation;
		// The "edit profile" prompt appears only when the nickname is empty and age is not
		// positive. With a positive age but no nickname, a "fill in your name" prompt shows
		// instead.
		if (Utils.isEmpty(res.nick) && res.age <= 0) {
			name.setText("编辑资料");
		} else {
			name.setText(Utils.isEmpty(res.nick) ? "请填写名字" : res.nick);
		}

		// An empty address shows "locating" placeholder text instead of a parsed place.
		if (!Utils.isEmpty(res.address)) {
			place.setText(Utils.analyzeAddress(res.address));
		} else {
			place.setText("正在获取位置");
		}

		// Without a portrait thumbnail, a transparent image sits over a background chosen by sex.
		// 1 gets the girl background and any other value the boy one.
		if (res == null || Utils.isEmpty(res.getPortraitThumbnail())) {
			head.setImageResource(R.drawable.transblock);
			if (res != null && res.sex == 1) {
				head.setBackgroundResource(R.drawable.girl_user_bj);
			} else {
				head.setBackgroundResource(R.drawable.boy_user_bj);
			}
		} else {
			String url = res.getPortraitThumbnail();
			// The cache file is named from the default portrait URL, while the image fetched is
			// the thumbnail URL. It is drawn rounded at 96 dp.
			String fileName = Utils.getIdByUrl(res.getPortraitDefault());
			String filePath = UriConfig.getThumbnaiSavePath(fileName);
			AsyncLoadImage.getInstance(getContext()).loadImageRounded(head,
					url, filePath, Utils.dipTopx(getContext(), 96), false);
		}
	}

	/**
	 * Resets all three items to menu_select, then tints the chosen one with translucent white
	 * (alpha 0x33). An index outside 0 to 2 leaves all three untinted.
	 */
	public void show(int whichChild) {
		findViewById(R.id.item01).setBackgroundResource(R.drawable.menu_select);
		findViewById(R.id.item02).setBackgroundResource(R.drawable.menu_select);
		findViewById(R.id.item03).setBackgroundResource(R.drawable.menu_select);

		switch (whichChild) {
		case 0:
			findViewById(R.id.item01).setBackgroundColor(0x33FFFFFF);
			break;
		case 1:
			findViewById(R.id.item02).setBackgroundColor(0x33FFFFFF);
			break;
		case 2:
			findViewById(R.id.item03).setBackgroundColor(0x33FFFFFF);
			break;
		}
	}

	/**
	 * Each badge shows 1 to 9 as a digit and 10 or more as "N", so 12 unread swaps show "N". Zero
	 * or less hides it with INVISIBLE, which keeps its space in the layout.
	 */
	public void setMessageUnread() {
		int noReadingSwap = PersistenceDataUtil
				.getMessageSwapUnread(getContext());
		if (noReadingSwap > 0) {
			hint_text02.setVisibility(View.VISIBLE);
			if (noReadingSwap < 10) {
				hint_text02.setText(String.valueOf(noReadingSwap));
			} else {
				hint_text02.setText("N");
			}
		} else {
			hint_text02.setVisibility(View.INVISIBLE);
		}

		int noReadingMessage = PersistenceDataUtil
				.getMessageUnread(getContext());
		if (noReadingMessage > 0) {
			hint_text03.setVisibility(View.VISIBLE);
			if (noReadingMessage < 10) {
				hint_text03.setText(String.valueOf(noReadingMessage));
			} else {
				hint_text03.setText("N");
			}
		} else {
			hint_text03.setVisibility(View.INVISIBLE);
		}

		// hint_text01 reads the in-memory App counter, while the other two badges read persisted
		// counts.
		if (App.getInstance().noReading > 0) {
			hint_text01.setVisibility(View.VISIBLE);
			if (App.getInstance().noReading < 10) {
				hint_text01.setText(String.valueOf(App.getInstance().noReading));
			} else {
				hint_text01.setText("N");
			}
		} else {
			hint_text01.setVisibility(View.INVISIBLE);
		}
	}
}
