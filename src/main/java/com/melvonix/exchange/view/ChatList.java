package com.melvonix.exchange.view;

import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.view.LayoutInflater;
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
import com.melvonix.exchange.ui.ChatActivity;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.ExpressionUtil;
import com.melvonix.exchange.utils.Utils;

import java.util.ArrayList;

/**
 * 聊天对应的list
 * 
 */
public class ChatList extends RelativeLayout {
	private ChatActivity act;

	private ListView listView;
	private ArrayList<SessionInfo> sessions = new ArrayList<SessionInfo>();

	private Drawable drawableVoice;

	private ImageView bgImage;// 背景

	public ChatList(ChatActivity act) {
		super(act);
		this.act = act;
		Init();
	}

	private void Init() {
		setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		bgImage = new ImageView(getContext());
		bgImage.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		bgImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(bgImage);
		AsyncLoadImage.getInstance(getContext()).setHeadBg(bgImage);

		ImageView shade = new ImageView(getContext());
		shade.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		shade.setBackgroundColor(0x99000000);
		addView(shade);

		listView = new ListView(getContext()) {
			@Override
			protected boolean overScrollBy(int deltaX, int deltaY,
					int scrollX, int scrollY, int scrollRangeX,
					int scrollRangeY, int maxOverScrollX,
					int maxOverScrollY, boolean isTouchEvent) {
				int dY;
				if (isTouchEvent) {
					dY = deltaY / 2;
				} else {
					dY = -scrollY / 5;
					if (dY == 0) {
						dY = -scrollY / 2;
					}
					if (Math.abs(scrollY) < 2) {
						dY = -scrollY;
					}
				}
				if (scrollY == 0 && !isTouchEvent) {
					return true;
				}
				return super.overScrollBy(deltaX, dY, scrollX, scrollY,
						scrollRangeX, scrollRangeY, maxOverScrollX,
						listView.getHeight() / 2, isTouchEvent);
			}
		};
		listView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		listView.setDividerHeight(0);
		listView.setFastScrollEnabled(true);
		listView.setFooterDividersEnabled(true);
		listView.setSelector(R.drawable.transblock);
		listView.setAdapter(adapter);
		addView(listView);

		drawableVoice = getResources().getDrawable(R.drawable.icon_sound_dim2);
		drawableVoice.setBounds(0, 0, drawableVoice.getIntrinsicWidth(),
				drawableVoice.getIntrinsicHeight());

		notifyDataSetChanged();
	}

	public void setOnItemClickListener(
			final AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				SessionInfo data = sessions.get(position);
				int sIndex = 0;
				for (SessionInfo si : App.getInstance().sessions) {
					if (data == si) {
						listener.onItemClick(parent, view, sIndex, id);
						break;
					}
					sIndex++;
				}
			}
		});
	}

	public void setOnItemLongClickListener(
			final AdapterView.OnItemLongClickListener listener) {
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				SessionInfo data = sessions.get(position);
				int sIndex = 0;
				for (SessionInfo si : App.getInstance().sessions) {
					if (data == si) {
						listener.onItemLongClick(parent, view, sIndex, id);
						break;
					}
					sIndex++;
				}
				return false;
			}
		});
	}

	public void notifyDataSetChanged() {
		sessions = new ArrayList<SessionInfo>();
		for (SessionInfo si : App.getInstance().sessions) {
			if (si.noReading > 0) {
				sessions.add(si);
			}
		}
		adapter.notifyDataSetChanged();
	}

	BaseAdapter adapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			SessionInfo sessionInfo = sessions.get(position);
			LinearLayout l_item;
			if (convertView == null) {
				l_item = (LinearLayout) LayoutInflater.from(getContext())
						.inflate(R.layout.chat_user_item, null);
			} else {
				l_item = (LinearLayout) convertView;
			}
			ImageView headImg = (ImageView) l_item.findViewById(R.id.head_img);
			TextView title = (TextView) l_item.findViewById(R.id.title);
			TextView msg = (TextView) l_item.findViewById(R.id.msg);
			TextView time = (TextView) l_item.findViewById(R.id.time);
			TextView no_reading = (TextView) l_item
					.findViewById(R.id.no_reading);

			if (sessionInfo.isOvert()) {
				UserInfo userInfoResult = ImDao.getInstance(act)
						.getUserInfo(sessionInfo.uid);
				if (userInfoResult == null
						|| Utils.isEmpty(userInfoResult.getPortraitThumbnail())) {
					if (userInfoResult != null && userInfoResult.sex == 1) {
						headImg.setImageResource(R.drawable.miss_image);
					} else {
						headImg.setImageResource(R.drawable.mr_image);
					}
				} else {
					String path = userInfoResult.getPortraitThumbnail();
					String fileName = UriConfig.getThumbnaiSavePath(Utils
							.getNameByUrl(userInfoResult.getPortraitDefault()));
					AsyncLoadImage.getInstance(getContext()).loadImageRounded(
							headImg, path, fileName, Utils.dipTopx(getContext(),
									58), true);
				}
			} else {
				MediaInfo mediaInfo = ImDao.getInstance(getContext()).getMediaInfo(
						sessionInfo.image_id);
				if (mediaInfo != null) {
					AsyncLoadImage.getInstance(getContext()).loadImageRounded(
							headImg, mediaInfo.path,
							UriConfig.getThumbnaiSavePath(sessionInfo.image_id),
							Utils.dipTopx(getContext(), 58));
				}
			}

			RenewTitle(title, position);
			
			if (sessionInfo.chats.isEmpty()) {
				msg.setVisibility(View.INVISIBLE);
			} else {
				ChatInfo chatInfo = sessionInfo.chats.get(sessionInfo.chats
						.size() - 1);
				msg.setVisibility(View.VISIBLE);
				if (chatInfo.getType() == 1) {
					msg.setCompoundDrawables(null, null, null, null);
					String content = chatInfo.getContent();
					String zhengze = "/face([0-9]+);";
					// 通过上面匹配得到的字符串来生成图片
					SpannableString spannableString;
					try {
						spannableString = ExpressionUtil
								.getExpressionString(getContext(), content,
										zhengze, false);
						msg.setText(spannableString);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				} else if (chatInfo.getType() == 4) {
					int startIndx = chatInfo.getContent().indexOf(",");
					String reSecond = chatInfo.getContent().substring(
							startIndx + 1);
					long second = Long.parseLong(reSecond);
					msg.setText(" " + (second / 1000 + 1) + "\" ");
					msg.setCompoundDrawables(drawableVoice, null, null,
							null);
				}

				if (chatInfo.getType() == 3) {
					msg.setText("[图片]");
					msg.setCompoundDrawables(null, null, null, null);
				} else if (chatInfo.type == 2){
					msg.setText("[涂鸦]");
					msg.setCompoundDrawables(null, null, null, null);
				}
			}
			if (sessionInfo.chats.isEmpty()) {
				time.setText(Utils.timeAmicable(sessionInfo.time, "yyyy-MM-dd"));
			} else {
				ChatInfo chatInfo = sessionInfo.chats.get(sessionInfo.chats
						.size() - 1);
				time.setText(Utils.timeAmicable(chatInfo.getTime(),
						"yyyy-MM-dd"));
			}
			if (sessionInfo.noReading > 0) {
				no_reading.setVisibility(View.VISIBLE);
				if (sessionInfo.noReading < 10) {
					no_reading.setText(String.valueOf(sessionInfo.noReading));
				} else {
					no_reading.setText("N");
				}
			} else {
				no_reading.setVisibility(View.INVISIBLE);
			}

			return l_item;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public int getCount() {
			return sessions.size();
		}

	};

	private void RenewTitle(final TextView textView, int position) {

		SessionInfo sessionInfo = getSessionByIndex(position);
		if (sessionInfo != null) {
			UserInfo userInfoResult = ImDao.getInstance(act).getUserInfo(sessionInfo.uid);
			if (userInfoResult == null && sessionInfo.isOvert()) {
				UserInfoParams params = new UserInfoParams();// 不存在时重新获取
				params.uid = sessionInfo.uid;
				params.type = 3;
				act.sendParamsMessage(params);
			}
			MediaInfo mediaInfo = null;
			if (!(userInfoResult != null && sessionInfo.isOvert())) {
				mediaInfo = ImDao.getInstance(act).getMediaInfo(sessionInfo.image_id);
				if (mediaInfo == null && !sessionInfo.isOvert()) {
					MediaParams mp = new MediaParams();// 获取照片信息
					mp.id = sessionInfo.image_id;
					act.sendParamsMessage(mp);
				}
			}
			textView.setText(Utils.getTitleText(act, sessionInfo.isOvert() ? userInfoResult : null, mediaInfo));
		}
	}

	public SessionInfo getSessionByIndex(int position) {
		return sessions.size() > position ? sessions.get(position) : null;
	}
}
