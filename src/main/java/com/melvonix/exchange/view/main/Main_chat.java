/*
 * Lists chat sessions over a translucent shade. The adapter reads App's shared sessions list
 * directly, so after that list changes notifyDataSetChanged must be called. Each row shows a
 * portrait or media thumbnail, a title, a preview of the last message, a time and an unread badge.
 * When user or media details are missing, RenewName requests them through the activity's
 * sendParamsMessage, at most once per id every 3 seconds, tracked in uploadTime; notifyDateAll
 * clears that limit. Highlighted rows are chosen by keys passed to setSelect.
 */
package com.melvonix.exchange.view.main;

import android.graphics.drawable.Drawable;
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
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.db.ImDao;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos.ChatInfo;
import com.melvonix.exchange.pojos.SessionInfo;
import com.melvonix.exchange.pojos.params.MediaParams;
import com.melvonix.exchange.pojos.params.UserInfoParams;
import com.melvonix.exchange.pojos.UserInfo;
import com.melvonix.exchange.ui.BaseActivity;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.ExpressionUtil;
import com.melvonix.exchange.utils.Utils;

import java.util.HashMap;
import java.util.HashSet;

public class Main_chat extends RelativeLayout {

	public Main_chat(BaseActivity context) {
		super(context);
		act = context;
		Init();
	}
	
	private ListView listView;
	private BaseActivity act;
	/**
	 * Time in milliseconds of the last request sent, keyed by uid for user info and by image_id
	 * for media info.
	 */
	private HashMap<String, Long> uploadTime = new HashMap<String, Long>();
	private Drawable drawableVoice;
	
	BaseAdapter adapter = new BaseAdapter() {
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SessionInfo info = App.getInstance().sessions.get(position);
			LinearLayout layout = null;
			if (convertView == null) {
				layout = (LinearLayout) inflate(getContext(),R.layout.chat_user_item, null);
			} else {
				layout = (LinearLayout) convertView;
			}
			
			// A selection key is uid and image_id joined by ":", and setSelect must supply keys in
			// that same form.
			if(selectSet.contains(info.uid+":"+info.image_id)){
				layout.findViewById(R.id.layout).setBackgroundColor(0x5AFED46D);
			}else{
				layout.findViewById(R.id.layout).setBackgroundResource(R.drawable.rectangle_select);
			}
			
			
			ImageView headImg = (ImageView) layout.findViewById(R.id.head_img);
			TextView title = (TextView) layout.findViewById(R.id.title);
			TextView msg = (TextView) layout.findViewById(R.id.msg);
			TextView time = (TextView) layout.findViewById(R.id.time);
			TextView no_reading = (TextView) layout.findViewById(R.id.no_reading);

			// Overt sessions show the partner's stored portrait. Without one, sex 1 gets
			// miss_image and anything else, including no stored user, gets mr_image. Other
			// sessions show the media thumbnail cached under image_id, or a blank circle.
			if(info.isOvert()){
				UserInfo userInfo = ImDao.getInstance(getContext()).getUserInfo(info.uid);
				if (userInfo != null && !Utils.isEmpty(userInfo.getPortraitThumbnail())) {
					String url = userInfo.getPortraitThumbnail();
					String filePath = UriConfig.getThumbnaiSavePath(Utils.getNameByUrl(userInfo.getPortraitDefault()));
					AsyncLoadImage.getInstance(getContext()).loadImageRounded(headImg, url, filePath, Utils.dipTopx(getContext(), 60),true);
				} else {
					if(userInfo!=null && userInfo.sex == 1){
						headImg.setImageResource(R.drawable.miss_image);
					} else {
						headImg.setImageResource(R.drawable.mr_image);
					}
				}
			}else{
				MediaInfo mediaInfo = ImDao.getInstance(getContext()).getMediaInfo(info.image_id);
				if(mediaInfo!=null){
					AsyncLoadImage.getInstance(getContext()).loadImageRounded(headImg,mediaInfo.path, UriConfig.getThumbnaiSavePath(info.image_id), Utils.dipTopx(getContext(),58));
				}else{
					headImg.setImageResource(R.drawable.circle_blank);
				}
			}
			
			// Besides setting the title, this may send a request for missing details.
			RenewName(title,position);
			
			if (info.chats.isEmpty()) {
				msg.setVisibility(View.INVISIBLE);
			} else {
				// The preview always comes from the newest chat, the last element.
				ChatInfo info2 = info.chats.get(info.chats.size() - 1);

				msg.setVisibility(View.VISIBLE);
				// Type 1 is text, where each /face<number>; token becomes an expression image. If
				// parsing throws, the error is logged and msg keeps whatever text it had before.
				if (info2.getType() == 1) {
					msg.setCompoundDrawables(null, null, null, null);
					String str = info2.getContent();
					String zhengze = "/face([0-9]+);";
					SpannableString spannableString;
					try {
						spannableString = ExpressionUtil.getExpressionString(getContext(), str, zhengze,false);
						msg.setText(spannableString);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}else if(info2.getType() == 4){
					// voice content is "<something>,<duration in ms>"
					int i = info2.getContent().indexOf(",");
					// The duration in seconds is computed by integer division plus one: 2500 ms
					// shows 3" and 3000 ms shows 4".
					long duration = Long.parseLong(info2.getContent().substring(i+1));
					msg.setText(" "+(duration/1000+1)+"\" ");
					msg.setCompoundDrawables(drawableVoice, null, null, null);
				}
				// This is a separate if, checked after the type 1 or 4 branch. Type 3 and type 2
				// get fixed labels and no icon.
				if (info2.getType() == 3) {
					msg.setText("[图片]");
					msg.setCompoundDrawables(null, null, null, null);
				}else if(info2.type == 2){
					msg.setText("[涂鸦]");
					msg.setCompoundDrawables(null, null, null, null);
				}
			}

			// The time comes from the newest chat, or from the session itself when it has no
			// chats.
			if (info.chats.isEmpty()) {
				time.setText(Utils.timeAmicable(info.time,"yyyy-MM-dd"));
			} else {
				ChatInfo info2 = info.chats.get(info.chats.size() - 1);
				time.setText(Utils.timeAmicable(info2.getTime(),"yyyy-MM-dd"));

			}

			// The badge shows 1 to 9 as digits, 10 or more as N, and hides at 0 or below.
			if (info.noReading > 0) {
				no_reading.setVisibility(View.VISIBLE);
				if (info.noReading < 10) {
					no_reading.setText(String.valueOf(info.noReading));
					
				} else {
					no_reading.setText("N");
					
				}
			} else {
				no_reading.setVisibility(View.INVISIBLE);
			}
			
			return layout;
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
			return App.getInstance().sessions.size();
		}
	};
	
	private HashSet<String> selectSet = new HashSet<String>();
	
	/**
	 * A null argument is ignored and the current set is kept. The set is stored as given, so later
	 * changes the caller makes show up on the next redraw.
	 */
	public void setSelect(HashSet<String> selectSet){
		if(selectSet!=null){
			this.selectSet = selectSet;
			notifyDataSetChanged();
		}
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		listView.setOnItemClickListener(onItemClickListener);
	}

	public void setOnItemLongClickListener(
			AdapterView.OnItemLongClickListener onLongClickListener) {
		listView.setOnItemLongClickListener(onLongClickListener);
	}

	/**
	 * Clears the request time limit so the redraw can ask again at once for any details still
	 * missing.
	 */
	public void notifyDateAll() {
		uploadTime.clear();
		adapter.notifyDataSetChanged();
	}
	public void notifyDataSetChanged(){
		adapter.notifyDataSetChanged();
	}

	private void Init() {
		setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		ImageView shade = new ImageView(getContext());
		shade.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		shade.setBackgroundColor(0x3c000000);
		this.addView(shade);
		// Custom overscroll. A touch drag overscrolls at half speed. Non-touch steps pull back
		// toward 0 by a fifth of the offset, by half when a fifth rounds to 0, and by the whole
		// remainder under 2px. So scrollY 12 gives -2, scrollY 3 gives -1, and scrollY 1 gives -1.
		// The overscroll limit is half the list height.
		listView = new ListView(getContext()){
			@Override
			protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
					int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
				if(isTouchEvent)
					deltaY /= 2;
				else{
					deltaY=-scrollY/5;
					if(deltaY==0)
						deltaY=-scrollY/2;
					if(Math.abs(scrollY)<2)
						deltaY=-scrollY;
				}
				// With no offset, non-touch overscroll is consumed here, so nothing bounces at
				// rest.
				if(scrollY==0 && !isTouchEvent)
					return true;
			return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
						listView.getHeight()/2, isTouchEvent);
			}
		};
		listView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		listView.setDividerHeight(0);
		listView.setFastScrollEnabled(true);
		listView.setFooterDividersEnabled(true);
		listView.setSelector(R.drawable.transblock);
		listView.setAdapter(adapter);
		this.addView(listView);
		
		// setCompoundDrawables draws using the drawable's bounds, so they are set once here to its
		// natural size.
		drawableVoice = getResources().getDrawable(R.drawable.icon_sound_dim2);
		drawableVoice.setBounds(0, 0, drawableVoice.getIntrinsicWidth(), drawableVoice.getIntrinsicHeight());
	}

	/**
	 * User info is requested, as type 3, only while connected, for an overt session with no stored
	 * user. Media info is requested for a non-overt session with no stored media, with no
	 * connection check. Both requests are limited per id by uploadTime to once every 3 seconds.
	 */
	private void RenewName(TextView name, int position) {
		SessionInfo sessionInfo = getSessionByIndex(position);
		if (sessionInfo != null) {
			UserInfo info = ImDao.getInstance(getContext()).getUserInfo(sessionInfo.uid);
			if (App.getInstance().mIsConnected && info == null && sessionInfo.isOvert() && (!uploadTime.containsKey(sessionInfo.uid)|| (System.currentTimeMillis() - uploadTime.get(sessionInfo.uid)) > 3000)) {
				uploadTime.put(sessionInfo.uid, System.currentTimeMillis());
				UserInfoParams userInfoParams = new UserInfoParams();
				userInfoParams.uid = sessionInfo.uid;
				userInfoParams.type = 3; 
				act.sendParamsMessage(userInfoParams);
			}
			MediaInfo mediaInfo = null;
			if(info==null ||!sessionInfo.isOvert() ){
				mediaInfo = ImDao.getInstance(getContext()).getMediaInfo(sessionInfo.image_id);
				if(mediaInfo==null && !sessionInfo.isOvert() && (!uploadTime.containsKey(sessionInfo.image_id)|| (System.currentTimeMillis() - uploadTime.get(sessionInfo.image_id)) > 3000)){
					uploadTime.put(sessionInfo.image_id,System.currentTimeMillis());
					MediaParams params = new MediaParams();
					params.id = sessionInfo.image_id;
					act.sendParamsMessage(params);
				}
			}
			// The user info is passed only for overt sessions. mediaInfo stays null when an overt
			// session already has stored user info.
			name.setText(Utils.getTitleText(getContext(), sessionInfo.isOvert()?info:null, mediaInfo));
		}
	}

	/**
	 * Returns null instead of throwing when position is at or past the end of the sessions list.
	 */
	public SessionInfo getSessionByIndex(int position) {
		SessionInfo info = null;
		if (App.getInstance().sessions.size() > position) {
			info = App.getInstance().sessions.get(position);
		}
		return info;
	}

	
}
