/*
 * A full-size layout showing one post as a header row followed by its comments in a pull-down
 * list. Comments are not fetched here. Refresh and load-more build CommentListParams with a page
 * size of 60 and pass them to CommentActivity.sendParamsMessage. notifyDataSetChanged then
 * re-reads the comment list from the activity's commentCache, keyed by media id, and the post from
 * ImDao. Adapter row 0 is always the header, and row n shows msgs at n-1. Voice comments play
 * through MediaPlayerUtil, and the list is redrawn when playback starts, stops or completes.
 */
package com.melvonix.exchange.view;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.db.ImDao;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos.MessageInfo;
import com.melvonix.exchange.pojos_v2.params.CommentListParams;
import com.melvonix.exchange.ui.CommentActivity;
import com.melvonix.exchange.ui.ImageBrowserActivity;
import com.melvonix.exchange.ui.UserActivity;
import com.melvonix.exchange.ui.UserEditActivity;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.ExpressionUtil;
import com.melvonix.exchange.utils.MediaPlayerUtil;
import com.melvonix.exchange.utils.PopupWindowUtil;
import com.melvonix.exchange.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CommentView extends RelativeLayout {

	/**
	 * May be the same list object held in act.commentCache, since it is assigned by reference
	 * rather than copied.
	 */
	public List<MessageInfo> msgs = new ArrayList<MessageInfo>();
	public MediaInfo mediaInfo;
	private String media_id;
	public PullDownListView list_layout;
	private CommentActivity act;

	protected Handler mHandler = new Handler();

	/**
	 * Posted by onSizeChanged; it only reloads the data and redraws the list.
	 */
	Runnable translateAnimation = new Runnable() {

		@Override
		public void run() {
			notifyDataSetChanged();
		}
	};

	public CommentView(CommentActivity context,
			String post_id) {
		super(context);
		this.act = context;
		this.media_id = post_id;

		Init();
	}

	private void Init() {
		// -1 is MATCH_PARENT for both width and height.
		setLayoutParams(new LayoutParams(-1, -1));

		// Can be null when ImDao has no record for the id; the header then loads an empty URL and
		// leaves its texts unset.
		mediaInfo = ImDao.getInstance(getContext()).getMediaInfo(media_id);

		if (null != mediaInfo){
			if (act.commentCache.containsKey(mediaInfo.id))
				msgs = act.commentCache.get(mediaInfo.id);
		}

		list_layout = new PullDownListView(act);

		list_layout.setRefreshListioner(new PullDownListView.OnRefreshListioner() {

			@Override
			public void onRefresh() {
				refresh();
			}

			@Override
			public void onLoadMore() {
				// Load-more requests a page only when the count is a whole multiple of the page
				// size 60. For example, 120 comments fetch another page, while 75 means the last
				// page came back short, so nothing is sent.
				if (msgs.size() > 0){
					// 余数为0，说明可能还有数据
					if (msgs.size() % 60 == 0)
						nextPage();
				}
			}
		});
		ListView listView = list_layout.mListView; 
		listView.setSelector(R.drawable.transblock);
		// adapter is a field initializer, so it is already set when the constructor calls Init.
		listView.setAdapter(adapter);

		addView(list_layout);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		list_layout.setOnItemClickListener(listener);
	}

	public void notifyDataSetChanged() {
			if (null != mediaInfo && act.commentCache.containsKey(mediaInfo.id)) {
				msgs = act.commentCache.get(mediaInfo.id);
			}else{
				msgs.clear();
			}
			
			list_layout.mListView.setAdapter(adapter);
			
			mediaInfo = ImDao.getInstance(getContext()).getMediaInfo(media_id);
			
			adapter.notifyDataSetChanged();
	}


	BaseAdapter adapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View contentView;
			// The header is inflated fresh each time and tagged 0. Comment rows treat any tagged
			// convertView as unusable, so a header view is never recycled as a comment.
			if (position == 0) {
				contentView = LayoutInflater.from(getContext())
						.inflate(R.layout.item_comment_head, null);
				contentView.setTag(Integer.valueOf(0));
				ImageView img = (ImageView) (contentView.findViewById(R.id.img));

				// Makes the image square to the screen: its height is the screen width minus 6dp.
				img.setLayoutParams(new LayoutParams(-1, Utils
						.getWidthPixels(getContext())
						- Utils.dipTopx(getContext(), 6)));

				String loadUrl = "";

				if (null != mediaInfo) {

					loadUrl = mediaInfo.path;
				}
				String savePath = UriConfig.getImageSavePath(loadUrl);
				AsyncLoadImage.getInstance(getContext()).loadImageSquare(img,
						loadUrl, savePath, Utils
								.getWidthPixels(getContext()), true);

				TextView time = (TextView) contentView.findViewById(R.id.time);

				TextView message = (TextView) contentView
						.findViewById(R.id.message);

				String placeAndTime = "";
				if (null != mediaInfo) {
		
					if (mediaInfo.media_type == MediaInfo.TYPE_VIDEO) {
						contentView.findViewById(R.id.video_img).setVisibility(
								View.VISIBLE);
					}

					// When both parts exist the header reads "place . time"; with no usable
					// address it shows only the time.
					if (!Utils.isEmpty(mediaInfo.address)
							&& !Utils.isEmpty(Utils
									.analyzeAddress(mediaInfo.address)))
						placeAndTime = Utils
								.analyzeAddressSimple(mediaInfo.address)
								+ " . ";

					if (mediaInfo.date > 0)
						placeAndTime += Utils.timeAmicable(mediaInfo.date,
								"MM月dd  HH:mm");

					time.setText(placeAndTime);

					if (!Utils.isEmpty(mediaInfo.desc)) {
						message.setText(mediaInfo.desc);
						message.setVisibility(View.VISIBLE);
					} else {
						message.setVisibility(View.GONE);
					}
				}
			} else {

				if (convertView == null || convertView.getTag() != null) {
					contentView = LayoutInflater.from(getContext())
							.inflate(R.layout.item_comment, null);
				} else {
					contentView = convertView;
				}
				// A null tag marks this view as a comment row that later calls may reuse.
				contentView.setTag(null);

				ImageView head = (ImageView) contentView
						.findViewById(R.id.head);

				final ImageView comment_img = (ImageView) contentView
						.findViewById(R.id.comment_img);
				
				final ImageView comment_voice = (ImageView) contentView
						.findViewById(R.id.comment_voice);

				TextView name = (TextView) contentView.findViewById(R.id.name);

				TextView time = (TextView) contentView.findViewById(R.id.time);

				TextView message = (TextView) contentView
						.findViewById(R.id.message);

				// The offset of one skips the header row.
				final MessageInfo info = msgs.get(position - 1);
				
				if (!Utils.isEmpty(info.user_info.getPortraitThumbnail())) {
					String loadUrl = info.user_info.getPortraitThumbnail();
					String savePath = UriConfig.getThumbnaiSavePath(info.user_info.getPortraitDefault());

					AsyncLoadImage.getInstance(getContext()).loadImageRounded(head, loadUrl, savePath, Utils.dipTopx(getContext(), 60), true);
				} else {
					// Without a portrait thumbnail, sex 1 gets miss_image and any other value gets
					// mr_image.
					if (info.user_info.sex == 1) {
						head.setImageResource(R.drawable.miss_image);
					} else {
						head.setImageResource(R.drawable.mr_image);
					}
				}
				if (!Utils.isEmpty(info.path_img)) {
					comment_img.setVisibility(View.VISIBLE);
					final String loadUrl = info.path_img;
					String savePath = UriConfig.getImageSavePath(loadUrl);
					AsyncLoadImage.getInstance(getContext()).loadImage(
							comment_img, loadUrl, savePath,
							Utils.dipTopx(getContext(), 1024) * 128, true);
					
					// Opens ImageBrowserActivity with a one-item list holding this image's URL
					// under "PATHS".
					comment_img.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ArrayList<String> paths = new ArrayList<String>();
							paths.add(loadUrl);
							
							Intent intent = new  Intent(act,ImageBrowserActivity.class);
							intent.putExtra("PATHS", paths);
							act.startActivity(intent);
						}
					});

				}else{
					comment_img.setVisibility(View.GONE);
				}
				
				if (!Utils.isEmpty(info.path_voice)){
					comment_voice.setVisibility(View.VISIBLE);
					
					// The icon reflects whether this clip is the one playing now; every redraw
					// re-evaluates it.
					if (MediaPlayerUtil.isPlaying(info.path_voice))
						comment_voice.setImageResource(R.drawable.icon_voice_stop);
					else
						comment_voice.setImageResource(R.drawable.icon_voice);
					
					comment_voice.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							// Tapping toggles playback, and each branch redraws the list so the
							// icons switch.
							if (MediaPlayerUtil.isPlaying(info.path_voice)){
								 MediaPlayerUtil.stop();
								 adapter.notifyDataSetChanged();
							}else{
								MediaPlayerUtil.play(getContext(), info.path_voice, new MediaPlayer.OnCompletionListener(){
	
									@Override
									public void onCompletion(MediaPlayer mp) {
										adapter.notifyDataSetChanged();
									}}, false);
								adapter.notifyDataSetChanged();
							}
						}
					});
				}else{
					comment_voice.setVisibility(View.GONE);
				}
				
				head.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Tapping your own avatar opens profile editing.
						if (App.getInstance().myUserInfo.uid
								.equals(info.user_info.uid)) {
							Intent intent = new Intent(getContext(),
									UserEditActivity.class);
							getContext().startActivity(intent);
						} else {

							// Others get a popup unless the viewer owns the post or this comment
							// replies to the viewer; in those cases their full profile opens.
							if (!isFloorHost()
									&& !App.getInstance().myUserInfo.uid
											.equals(info.reply_uid))
								PopupWindowUtil.showUserComment(getContext(),
										info.user_info);
							else {
								Intent intent = new Intent(getContext(),
										UserActivity.class);
								intent.putExtra("UID", info.user_info.uid);
								getContext().startActivity(intent);
							}
						}
					}
				});

				// Priority for the name label: post owner, then the viewer, then nickname, then a
				// parsed address, then "火星".
				if (info.media_info.uid.equals(info.user_info.uid)) {
					name.setTextColor(getResources().getColor(R.color.theme));
					name.setText("楼主");
				} else {
					name.setTextColor(getResources().getColor(
							R.color.theme_blue));
					if (App.getInstance().myUserInfo.uid
							.equals(info.user_info.uid))
						name.setText("自己");
					else {
						if (!Utils.isEmpty(info.user_info.nick))
							name.setText(info.user_info.nick);
						else {
							if (!Utils.isEmpty(info.user_info.address)
									&& !Utils.isEmpty(Utils
											.analyzeAddressSimple(info.user_info.address)))
								name.setText(Utils
										.analyzeAddress(info.user_info.address));
							else
								name.setText("火星");
						}

					}
				}

				if (!Utils.isEmpty(info.content)) {
					message.setVisibility(View.VISIBLE);
					info.content = info.content;
					try {
						// The pattern matches tokens such as /face12; with the digits captured,
						// and is passed with the text to ExpressionUtil.getExpressionString.
						String zhengze = "/face([0-9]+);";
						String content ;
						// A non-empty reply_uid prefixes the text with "回复", the replied-to name
						// and a full-width colon.
						if (!Utils.isEmpty(info.reply_uid)) {
							content = "回复" + info.reply_name + "：" + info.content;
						}else{
							content = info.content;
						}
						SpannableString spannableString = ExpressionUtil
								.getExpressionString(getContext(), content, zhengze,
										false);
						message.setText(spannableString);

						time.setVisibility(View.VISIBLE);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				} else {

					time.setVisibility(View.GONE);
					message.setVisibility(View.GONE);
				}

				// A positive timestamp makes the time visible even when the content branch hid it.
				// Otherwise "未知的时间" is set without changing visibility.
				if (info.timestamp > 0){
					time.setText(Utils.timeAmicable(info.timestamp, "MM月dd  HH:mm"));
					time.setVisibility(View.VISIBLE);
				}else{
					time.setText("未知的时间");
				}
			}
			return contentView;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public int getCount() {
			// One extra row for the header, so an empty comment list still shows the post.
			return msgs.size() + 1;
		}
	};

	private void refresh() {
		// Nothing is sent while offline. With no max_comment_id set, the request asks for the
		// first page.
		if (App.getInstance().mIsConnected) {
			CommentListParams params = new CommentListParams();
			params.post_id = this.media_id;

			params.count = 60;

			act.sendParamsMessage(params);
		}
	}

	private void nextPage() {
		if (App.getInstance().mIsConnected) {
			// Puts the list into its loading-more state before the request goes out.
			list_layout.setMore(true);

			CommentListParams params = new CommentListParams();
			params.post_id = this.media_id;

			params.count = 60;

			// The id of the last loaded comment is the paging cursor, so each request continues
			// after the rows already shown.
			if (!Utils.isEmpty(msgs))
				params.max_comment_id = msgs.get(msgs.size() - 1).id;

			act.sendParamsMessage(params);
		}
	}

	public boolean isFloorHost() {
		// The post owner is taken from the first comment's media_info, so with no comments this
		// returns false even for the owner.
		if (!Utils.isEmpty(msgs)) {
			String media_uid = msgs.get(0).media_info.uid;
			return App.getInstance().myUserInfo.uid.equals(media_uid);
		}
		return false;
	}

	// 高度变小时延迟刷新列表
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only a shrink between two real heights triggers a redraw 50ms later; the first layout,
		// where oldh is 0, and any growth are ignored.
		if (oldh > 0 && h > 0) {
			if (oldh > h)
				mHandler.postDelayed(translateAnimation, 50);
		}
	}

}
