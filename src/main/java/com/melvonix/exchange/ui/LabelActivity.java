/*
 * Lets the user pick up to four labels, from 20 preset ones or typed in, and returns them joined
 * by commas. The starting selection comes from the "data" extra split on commas, and strs holds
 * the selection in order. renew shows one slot per entry: tapping a slot removes that entry, while
 * tapping a preset or pressing add appends one, unless it is a duplicate or four are already
 * chosen. The title-bar back returns the result with RESULT_CODE; the hardware back key with a
 * non-empty selection first asks whether to save.
 */
package com.melvonix.exchange.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.utils.CMessage;
import com.melvonix.exchange.utils.Utils;

import java.util.ArrayList;

public class LabelActivity extends BaseActivity
{
	private static final String TAG = LabelActivity.class.getSimpleName();
	/**
	 * Passed as the result code itself, not RESULT_OK, so the caller has to check for 1003.
	 */
	public static final int RESULT_CODE = 1003;

	/**
	 * Indexed by each preset view's tag, so entry i is the text of labTexts[i]; it needs at least
	 * 20 entries for the setup loop.
	 */
	String[] labelStrs = { "自拍", "旅行", "美食", "纪实", "摄影", "宝宝", "清新", "城市", "校园", "创意", "文艺", "短发", "宠物", "运动",
			"春季", "风景", "手绘", "多肉", "现场", "夜生活" };
	EditText ed_text;
	Button addBt;
	TextView[] labTexts = new TextView[20];
	/**
	 * One slot per selected label; its length of 4 matches the selection limit used everywhere
	 * below.
	 */
	TextView[] select_labs = new TextView[4];
	ArrayList<String> strs = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_label);
		InitView();
		InitData();
	}

	private void InitView() {
		String data = getIntent().getStringExtra("data");
		if (!Utils.isEmpty(data))
		{
			strs.clear();
			// E.g. "旅行,美食" gives two entries; split drops trailing empty strings, so "旅行," gives
			// one.
			String[] datas = data.split(",");
			for (String str : datas)
			{
				strs.add(str);
			}
		}

		findViewById(R.id.action_layout).setVisibility(View.GONE);
		ed_text = (EditText) findViewById(R.id.ed_text);
		addBt = (Button) findViewById(R.id.bt);
		((ImageView) findViewById(R.id.back_img)).setImageResource(R.drawable.title_change);
		TextView title = (TextView) findViewById(R.id.title_text);
		title.setText("完成");

		// Giving the title focus keeps the EditText from taking the initial focus.
		title.setFocusableInTouchMode(true);
		title.setFocusable(true);
		title.requestFocus();
	}

	private void InitData() {
		findViewById(R.id.back_layout).setOnClickListener(clickListener);
		addBt.setOnClickListener(clickListener);

		select_labs[0] = (TextView) findViewById(R.id.select_lab_01);
		select_labs[1] = (TextView) findViewById(R.id.select_lab_02);
		select_labs[2] = (TextView) findViewById(R.id.select_lab_03);
		select_labs[3] = (TextView) findViewById(R.id.select_lab_04);
		for (int i = 0; i < select_labs.length; i++)
		{
			// The tag is the slot index, and slot i shows strs[i]. The cast to Integer makes
			// remove(pos) remove by index, not by object.
			select_labs[i].setTag(i);
			select_labs[i].setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					int pos = (Integer) v.getTag();
					strs.remove(pos);
					renew();
				}
			});
		}
		labTexts[0] = (TextView) findViewById(R.id.lab_01);
		labTexts[1] = (TextView) findViewById(R.id.lab_02);
		labTexts[2] = (TextView) findViewById(R.id.lab_03);
		labTexts[3] = (TextView) findViewById(R.id.lab_04);
		labTexts[4] = (TextView) findViewById(R.id.lab_05);
		labTexts[5] = (TextView) findViewById(R.id.lab_06);
		labTexts[6] = (TextView) findViewById(R.id.lab_07);
		labTexts[7] = (TextView) findViewById(R.id.lab_08);
		labTexts[8] = (TextView) findViewById(R.id.lab_09);
		labTexts[9] = (TextView) findViewById(R.id.lab_10);
		labTexts[10] = (TextView) findViewById(R.id.lab_11);
		labTexts[11] = (TextView) findViewById(R.id.lab_12);
		labTexts[12] = (TextView) findViewById(R.id.lab_13);
		labTexts[13] = (TextView) findViewById(R.id.lab_14);
		labTexts[14] = (TextView) findViewById(R.id.lab_15);
		labTexts[15] = (TextView) findViewById(R.id.lab_16);
		labTexts[16] = (TextView) findViewById(R.id.lab_17);
		labTexts[17] = (TextView) findViewById(R.id.lab_18);
		labTexts[18] = (TextView) findViewById(R.id.lab_19);
		labTexts[19] = (TextView) findViewById(R.id.lab_20);
		for (int i = 0; i < labTexts.length; i++)
		{
			labTexts[i].setText(labelStrs[i]);
			labTexts[i].setTag(i);
			labTexts[i].setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					// The limit is checked before duplicates; a repeated preset is ignored
					// silently, while the add button shows a message.
					if (strs.size() < 4)
					{
						int pos = (Integer) v.getTag();
						String str = labelStrs[pos];
						for (int j = 0; j < strs.size(); j++)
						{
							if (str.equals(strs.get(j)))
							{
								return;
							}
						}
						strs.add(str);
						renew();
					} else
					{
						CMessage.Show(mSelfAct, "最多添加4个");
					}
				}
			});
		}
		renew();
	}

	public void renew() {
		// Every slot is hidden, then the first strs.size() are shown; e.g. 2 entries show slots 0
		// and 1 and hide 2 and 3.
		select_labs[0].setVisibility(View.INVISIBLE);
		select_labs[1].setVisibility(View.INVISIBLE);
		select_labs[2].setVisibility(View.INVISIBLE);
		select_labs[3].setVisibility(View.INVISIBLE);
		if (strs.size() >= 1)
		{
			select_labs[0].setVisibility(View.VISIBLE);
		}
		if (strs.size() >= 2)
		{
			select_labs[1].setVisibility(View.VISIBLE);
		}
		if (strs.size() >= 3)
		{
			select_labs[2].setVisibility(View.VISIBLE);
		}
		if (strs.size() >= 4)
		{
			select_labs[3].setVisibility(View.VISIBLE);
		}
		for (int i = 0; i < strs.size(); i++)
		{
			select_labs[i].setText(strs.get(i));
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			if (v == findViewById(R.id.back_layout))
			{
				// Joins with commas and cuts the trailing one: [自拍, 旅行] gives "自拍,旅行," and then
				// "自拍,旅行"; an empty selection returns "".
				String data = "";
				for (String str : strs)
				{
					data += (str + ",");
				}
				if (data.length() > 0)
				{
					data = data.substring(0, data.length() - 1);
				}
				Bundle bundle = new Bundle();
				bundle.putString("data", data);
				// The result is put on the launching intent and returned with it.
				setResult(RESULT_CODE, getIntent().putExtras(bundle));

				finish();
			} else if (addBt == v)
			{
				// Commas are stripped because they separate labels in the returned string, e.g.
				// "a,b" becomes "ab"; the text is then cut to 8 characters.
				String str = ed_text.getText().toString().replace(",", "");
				if (!Utils.isEmpty(str))
				{
					if (str.length() > 8)
					{
						str = str.substring(0, 8);
					}
					if (strs.size() < 4)
					{
						for (int i = 0; i < strs.size(); i++)
						{
							if (str.equals(strs.get(i)))
							{
								CMessage.Show(mSelfAct, "不能重复添加");
								return;
							}
						}
						strs.add(str);
						renew();
						ed_text.setText("");
					} else
					{
						CMessage.Show(mSelfAct, "最多添加4个");
					}
				}
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The save button reuses the back-area click path, so it returns the same result; with
		// nothing selected, the key goes to the superclass with no dialog.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (strs.size() > 0))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(mSelfAct);
			builder.setMessage("是否保存？");
			builder.setPositiveButton("保存", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					clickListener.onClick(findViewById(R.id.back_layout));
				}
			});
			builder.setNegativeButton("不", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					LabelActivity.this.finish();
				}
			});
			builder.create().show();
			return true;
		} else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
}
