/*
 * Shows a pull-down list of MessageInfo rows, each with a time, message text with face expressions
 * drawn in, and a square thumbnail. Init puts an anonymous BaseAdapter on the inner ListView of a
 * PullDownListView. setData swaps in a new list, and getCount reads its size, so the list must
 * never be null. Click handlers added through setOnItemClickListener index messageInfos by the
 * same row position the adapter uses.
 */
package com.melvonix.exchange.view.main;

import android.app.Activity;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.pojos.MessageInfo;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.ExpressionUtil;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.view.PullDownListView;

import java.util.ArrayList;

public class RecordCommentView extends RelativeLayout {

	Activity act;
	public PullDownListView list_layout;
	public boolean isAll;
	public ArrayList<MessageInfo> messageInfos;

	public RecordCommentView(Activity act) {
		super(act);
		isAll = false;
		messageInfos = new ArrayList<MessageInfo>();
		this.act = act;
		Init();
	}
	/**
	 * Keeps the caller's list object itself, so the caller's later edits show up on the next
	 * notifyDataSetChanged.
	 */
	public void setData(ArrayList<MessageInfo> messageInfos) {
		this.messageInfos = messageInfos;
		notifyDataSetChanged();
	}

	private void Init() {
		setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));

		// The visible list is PullDownListView.mListView, so the adapter goes on it rather than on
		// the wrapper.
		list_layout = new PullDownListView(act);
		ListView listView = list_layout.mListView;
		listView.setAdapter(adapter);
		addView(list_layout);
	}

	/**
	 * A field initializer runs after super(act) but before the rest of the constructor, so adapter
	 * is already set when Init attaches it.
	 */
	BaseAdapter adapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View layout = null;
			// Recycled rows already have the head view set up, so that setup is done only when a
			// row is first inflated.
			if (convertView != null) {
				layout = convertView;
			} else {
				layout = inflate(getContext(), R.layout.message_item,null);

				// INVISIBLE keeps the head's 14dp by 64dp space, which indents every row's content
				// by the same amount.
				layout.findViewById(R.id.head).setVisibility(View.INVISIBLE);
				layout.findViewById(R.id.head).setLayoutParams(
						new LinearLayout.LayoutParams(Utils.dipTopx(
								getContext(), 14), Utils.dipTopx(getContext(),
								64)));
			}

			ImageView take_picture = (ImageView) layout
					.findViewById(R.id.take_picture);

			TextView timeText = (TextView) layout.findViewById(R.id.time01);
			TextView messageText = (TextView) layout.findViewById(R.id.message01);

			MessageInfo quesInfo = messageInfos.get(position);
			// "<br>" becomes a line break before display, and before expression parsing so the
			// pattern sees the final text.
			String content =  quesInfo.content.replace("<br>", "\n");
			// Matches tokens such as "/face12;", and the digits are captured as a group.
			String zhengze = "/face([0-9]+);";
			// The plain text is set first, so the row still shows the content if expression
			// parsing throws one of the caught exceptions.
			messageText.setText(content);
			try {
            	// A timestamp of zero or less gets placeholder text but stays INVISIBLE, so the
            	// row keeps its height.
            	if(quesInfo.timestamp > 0){
            	timeText.setText(Utils.timeAmicable(quesInfo.timestamp,"MM月dd  HH:mm"));
            	timeText.setVisibility(View.VISIBLE);
            	}else{
            	timeText.setText("未知的时间");
            	timeText.setVisibility(View.INVISIBLE);
            	}

				SpannableString spannableString = ExpressionUtil
						.getExpressionString(getContext(), content, zhengze,false);
				messageText.setText(spannableString);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			// The thumbnail URL comes from media_path, the local cache file is named by media_id,
			// and the image is loaded square at 60dp.
			String url = Utils.getThumbnailByUrl(quesInfo.media_path);
			String fileName = quesInfo.media_id;
			String filePath = UriConfig.getThumbnaiSavePath(fileName);
			AsyncLoadImage.getInstance(getContext()).loadImageSquare(take_picture,
					url,filePath,Utils.dipTopx(getContext(), 60),true);
			return layout;
		}

		// No items or ids are given out, so listeners must look rows up in messageInfos by
		// position.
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
			return messageInfos.size();
		}
	};
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		list_layout.setOnItemClickListener(listener);
	}
	
	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
	}
}
