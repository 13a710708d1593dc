/*
 * Shows one image, identified by a path or numeric id, above a pull-down list of its comments,
 * with a like toggle and a like counter. The comments come from the hosting activity's
 * commentCache keyed by the media id, and the image's details from ImDao. The list uses one of two
 * adapters, picked by whether the current user owns the media. refresh and nextPage ask the
 * activity for comment pages of 60. notifyDataSetChanged, also run after the view's height
 * shrinks, re-reads the cache and the database and rebuilds the list and like state.
 */
package com.melvonix.exchange.view;

import android.content.Intent;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.melvonix.exchange.pojos.params.MediaCommentParams;
import com.melvonix.exchange.ui.ImageBrowserActivity;
import com.melvonix.exchange.ui.UserActivity;
import com.melvonix.exchange.ui.UserEditActivity;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.ExpressionUtil;
import com.melvonix.exchange.utils.SendParamsUtil;
import com.melvonix.exchange.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class BrowserImageView2 extends RelativeLayout {

	public PullDownListView list_layout;
	/**
	 * After a cache hit this is the same list object stored in act.commentCache, not a copy, so
	 * clearing it also empties that cache entry.
	 */
	public List<MessageInfo> msgs = new ArrayList<MessageInfo>();
	public MediaInfo mediaInfo;
	public BaseAdapter adapter;
	private ImageBrowserActivity act;
	private String path;
	private ImageView likeImage;
	private TextView like_count;

	protected Handler mHandler = new Handler();

	/**
	 * Posted from onSizeChanged; all it does is run notifyDataSetChanged on the main handler.
	 */
	Runnable translateAnimation = new Runnable() {
		@Override
		public void run() {
			notifyDataSetChanged();
		}
	};

	public BrowserImageView2(ImageBrowserActivity context, String path) {
		super(context);
		this.act = context;
		this.path = path;
		Init();
	}

	private void Init() {
		this.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		// The lookup key is the name part of path; null when the database has no record, and every
		// later use checks for null.
		mediaInfo = ImDao.getInstance(getContext()).getMediaInfo(Utils.getNameByUrl(path));
		if (mediaInfo != null && act.commentCache.containsKey(mediaInfo.id)) {
			msgs = act.commentCache.get(mediaInfo.id);
		}
		View view = inflate(getContext(), R.layout.image_list, null);
		RelativeLayout layou = (RelativeLayout) view.findViewById(R.id.list_layou);
		likeImage = (ImageView) view.findViewById(R.id.like);
		like_count = (TextView) view.findViewById(R.id.like_count);

		// 点赞
		if (mediaInfo != null && mediaInfo.appraise)
			likeImage.setImageResource(R.drawable.sns_praised);
		else
			likeImage.setImageResource(R.drawable.sns_no_praise);
		setLikeCount();
		view.findViewById(R.id.like_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The like state and count change locally first; the icon, animation and counter
				// update before SendParamsUtil.appraise is called.
				if (mediaInfo != null) {
					if (!mediaInfo.appraise) {
						mediaInfo.like_count++;
						mediaInfo.appraise = true;
						likeImage.setImageResource(R.drawable.sns_praised);
					} else {
						mediaInfo.like_count--;
						mediaInfo.appraise = false;
						likeImage.setImageResource(R.drawable.sns_no_praise);
					}
					Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.zoom);
					likeImage.startAnimation(shake);
					setLikeCount();
					SendParamsUtil.appraise(act, mediaInfo);
				}
			}

		});

		list_layout = new PullDownListView(act);
		list_layout.setRefreshListioner(new PullDownListView.OnRefreshListioner() {
			@Override
			public void onRefresh() {
				refresh();
			}

			@Override
			public void onLoadMore() {
				// Pages hold 60 comments, so only a full multiple of 60 means more may exist: 120
				// loaded asks for a third page, while 75 or 0 asks for nothing.
				if (msgs.size() > 0 && msgs.size() % 60 == 0)
					nextPage();
			}
		});
		ListView listView = list_layout.mListView;
		listView.setBackgroundColor(0xffeeeeee);
		// The choice depends on msgs, which was just filled from the cache; notifyDataSetChanged
		// repeats it whenever the data changes.
		if (isFloorHost()) {
			adapter = adapter1;
		} else {
			adapter = adapter2;
		}
		listView.setAdapter(adapter);
		layou.addView(list_layout);
		this.addView(view);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		list_layout.setOnItemClickListener(listener);
	}

	BaseAdapter adapter1 = new BaseAdapter() {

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
			// Row 0 is the image header and comments follow, so 3 messages give 4 rows and row 2
			// shows msgs.get(1).
			return msgs.size() + 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (position == 0) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.image_list_item_head, null);
				// The header is tagged 0 and comment rows are tagged null. The comment branch
				// reuses convertView only when its tag is null, so a header view is never reused
				// as a comment row.
				view.setTag(0);
				ImageView img = (ImageView) view.findViewById(R.id.img);
				// The image height equals the screen width, giving a square image across the full
				// width.
				img.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getWidthPixels(getContext()) * 1));
				String loadUrl = path;
				// A purely numeric path is treated as an id and turned into a download URL; the
				// cache file name always comes from the name part of path.
				if (Utils.IsNumeric(path))
					loadUrl = UriConfig.getImageDownloadUrl(path);
				String savePath = UriConfig.getTakeImageSavePath(Utils.getNameByUrl(path));
				AsyncLoadImage.getInstance(getContext()).loadImageSquare(img, loadUrl, savePath, Utils.getWidthPixels(getContext()), false);
				TextView time = (TextView) view.findViewById(R.id.time);
				TextView message = (TextView) view.findViewById(R.id.message);
				TextView place = (TextView) view.findViewById(R.id.place);
				if (mediaInfo != null) {
					view.findViewById(R.id.details).setVisibility(View.VISIBLE);
					if (mediaInfo.date > 0) {
						time.setText(Utils.timeAmicable(mediaInfo.date, "MM月dd  HH:mm"));
						time.setVisibility(View.VISIBLE);
					} else {
						// INVISIBLE keeps the time's space in the layout, while an empty
						// description below uses GONE and takes none.
						time.setVisibility(View.INVISIBLE);
					}
					// The place is shown only when both the raw address and its analysed form are
					// non-empty.
					if (!Utils.isEmpty(mediaInfo.address) && !Utils.isEmpty(Utils.analyzeAddress(mediaInfo.address))) {
						place.setText(Utils.analyzeAddressSimple(mediaInfo.address) + " . ");
						place.setVisibility(View.VISIBLE);
					} else {
						place.setVisibility(View.INVISIBLE);
					}
					if (!Utils.isEmpty(mediaInfo.desc)) {
						message.setText(mediaInfo.desc);
						message.setVisibility(View.VISIBLE);
					} else {
						message.setVisibility(View.GONE);
					}
				} else {
					view.findViewById(R.id.details).setVisibility(View.GONE);
				}
			} else {
				// A recycled header (tag 0) or no view at all means a fresh discuss_item inflate.
				if (convertView == null || convertView.getTag() != null) {
					view = inflate(getContext(), R.layout.discuss_item, null);
				} else
					view = convertView;
				view.setTag(null);
				ImageView head = (ImageView) view.findViewById(R.id.head);
				TextView name = (TextView) view.findViewById(R.id.name);
				TextView timeText = (TextView) view.findViewById(R.id.time01);
				TextView messageText = (TextView) view.findViewById(R.id.message01);
				final MessageInfo info = msgs.get(position - 1);
				if (!Utils.isEmpty(info.u_head_path)) {
					String loadUrl = Utils.getThumbnailByUrl(info.u_head_path);
					String savePath = UriConfig.getThumbnaiSavePath(info.u_head_id);
					AsyncLoadImage.getInstance(getContext()).loadImageRounded(head, loadUrl, savePath, Utils.dipTopx(getContext(), 60), true);
				} else {
					// Without an avatar URL the placeholder depends on u_sex: 1 picks miss_image,
					// any other value mr_image.
					if (info.u_sex == 1)
						head.setImageResource(R.drawable.miss_image);
					else
						head.setImageResource(R.drawable.mr_image);
				}
				head.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Tapping your own avatar opens the profile editor; anyone else's opens
						// their profile with their uid and this image's path and id.
						if (App.getInstance().myUserInfo.uid.equals(info.uid)) {
							Intent intent = new Intent(getContext(), UserEditActivity.class);
							getContext().startActivity(intent);
						} else {
							Intent intent = new Intent(getContext(), UserActivity.class);
							intent.putExtra("UID", info.uid);
							intent.putExtra("IMAGE_PATH", info.media_path);
							intent.putExtra("IMAGE_ID", info.media_id);
							getContext().startActivity(intent);
						}
					}
				});
				// Comments by the media owner get a fixed label instead of a name. Others use
				// u_name, then the analysed u_address, then a fixed anonymous label.
				if (info.media_uid.equals(info.uid)) {
					name.setText("楼主");
				} else {
					if (!Utils.isEmpty(info.u_name))
						name.setText(info.u_name);
					else {
						if (!Utils.isEmpty(info.u_address) && !Utils.isEmpty(Utils.analyzeAddress(info.u_address)))
							name.setText(Utils.analyzeAddress(info.u_address));
						else
							name.setText("匿名用户");
					}
				}

				if (!Utils.isEmpty(info.content)) {
					// This rewrites the stored message itself, so later getView calls find no
					// "<br>" left to replace.
					info.content = info.content.replace("<br>", "\n");
					try {
						// Matches face tokens such as "/face12;", capturing the digits for
						// ExpressionUtil.
						String zhengze = "/face([0-9]+);";
						String content;
						if (!Utils.isEmpty(info.reply_uid))
							content = "回复" + info.reply_name + "：" + info.content;
						else
							content = info.content;
						SpannableString spannableString = ExpressionUtil.getExpressionString(getContext(), content, zhengze, false);
						// The colour span covers the whole string, reply prefix included, because
						// its end is content.length().
						if (info.media_uid.equals(info.uid))
							spannableString.setSpan(new ForegroundColorSpan(0xff85b236), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						messageText.setText(spannableString);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				} else {
					messageText.setText("");
				}
				if (info.timestamp > 0) {
					timeText.setText(Utils.timeAmicable(info.timestamp, "MM月dd  HH:mm"));
					timeText.setVisibility(View.VISIBLE);
				} else
					timeText.setText("未知的时间");

			}
			return view;
		}
	};

	BaseAdapter adapter2 = new BaseAdapter() {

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
			return msgs.size() + 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (position == 0) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.image_list_item_head, null);
				view.setTag(0);
				ImageView img = (ImageView) view.findViewById(R.id.img);
				img.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getWidthPixels(getContext()) * 1));
				String loadUrl = path;
				if (Utils.IsNumeric(path))
					loadUrl = UriConfig.getImageDownloadUrl(path);
				String savePath = UriConfig.getTakeImageSavePath(Utils.getNameByUrl(path));
				AsyncLoadImage.getInstance(getContext()).loadImageSquare(img, loadUrl, savePath, Utils.getWidthPixels(getContext()), false);
				TextView time = (TextView) view.findViewById(R.id.time);
				TextView message = (TextView) view.findViewById(R.id.message);
				TextView place = (TextView) view.findViewById(R.id.place);
				if (mediaInfo != null) {
					view.findViewById(R.id.details).setVisibility(View.VISIBLE);
					if (mediaInfo.date > 0) {
						time.setText(Utils.timeAmicable(mediaInfo.date, "MM月dd  HH:mm"));
						time.setVisibility(View.VISIBLE);
					} else {
						time.setVisibility(View.INVISIBLE);
					}
					if (!Utils.isEmpty(mediaInfo.address) && !Utils.isEmpty(Utils.analyzeAddress(mediaInfo.address))) {
						place.setText(Utils.analyzeAddressSimple(mediaInfo.address) + " . ");
						place.setVisibility(View.VISIBLE);
					} else {
						place.setVisibility(View.INVISIBLE);
					}
					if (!Utils.isEmpty(mediaInfo.desc)) {
						message.setText(mediaInfo.desc);
						message.setVisibility(View.VISIBLE);
					} else {
						message.setVisibility(View.GONE);
					}
				} else {
					view.findViewById(R.id.details).setVisibility(View.GONE);
				}
			} else {
				if (convertView == null || convertView.getTag() != null) {
					view = inflate(getContext(), R.layout.discuss_item2, null);
				} else
					view = convertView;
				view.setTag(null);
				ImageView head = (ImageView) view.findViewById(R.id.head);
				TextView timeText = (TextView) view.findViewById(R.id.time01);
				TextView messageText = (TextView) view.findViewById(R.id.message01);
				// As in adapter1, comment rows are shifted by one for the header row.
				final MessageInfo info = msgs.get(position - 1);
				if (!Utils.isEmpty(info.content)) {
					info.content = info.content.replace("<br>", "\n");
					try {
						String zhengze = "/face([0-9]+);";
						String content;
						// A reply to the current user gets one prefix, a reply to anyone else a
						// generic one, and a non-reply none.
						if (App.getInstance().myUserInfo.uid.equals(info.reply_uid))
							content = "回复我：" + info.content;
						else if (!Utils.isEmpty(info.reply_uid))
							content = "回复：" + info.content;
						else
							content = info.content;
						SpannableString spannableString = ExpressionUtil.getExpressionString(getContext(), content, zhengze, false);
						if (info.media_uid.equals(info.uid)) {
							int color = getResources().getColor(R.color.theme_green);
							spannableString.setSpan(new ForegroundColorSpan(color), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						messageText.setText(spannableString);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				} else {
					messageText.setText("");
				}
				if (info.timestamp > 0) {
					// The owner's and the current user's comments get a fixed label before the
					// time; others show only the time.
					if (info.media_uid.equals(info.uid))
						timeText.setText("楼主 . " + Utils.timeAmicable(info.timestamp, "MM月dd  HH:mm"));
					else if (App.getInstance().myUserInfo.uid.equals(info.uid))
						timeText.setText("自己 . " + Utils.timeAmicable(info.timestamp, "MM月dd  HH:mm"));
					else
						timeText.setText(Utils.timeAmicable(info.timestamp, "MM月dd  HH:mm"));
					timeText.setVisibility(View.VISIBLE);
				} else
					timeText.setText("未知的时间");
				// Owner comments always show the floor_host drawable, even when an avatar URL
				// exists.
				if (info.media_uid.equals(info.uid))
					head.setImageResource(R.drawable.floor_host);
				else if (!Utils.isEmpty(info.u_head_path)) {
					String loadUrl = Utils.getThumbnailByUrl(info.u_head_path);
					String savePath = UriConfig.getThumbnaiSavePath(info.u_head_id);
					// The current user's avatar and everyone else's differ only in the final flag
					// passed to loadImageRounded.
					if (App.getInstance().myUserInfo.uid.equals(info.uid))
						AsyncLoadImage.getInstance(getContext()).loadImageRounded(head, loadUrl, savePath, Utils.dipTopx(getContext(), 60), true, false);
					else
						AsyncLoadImage.getInstance(getContext()).loadImageRounded(head, loadUrl, savePath, Utils.dipTopx(getContext(), 60), true, true);
				} else {
					if (info.u_sex == 1)
						head.setImageResource(R.drawable.miss_image);
					else
						head.setImageResource(R.drawable.mr_image);
				}
			}
			return view;
		}

	};

	public void notifyDataSetChanged() {
		// msgs must be reloaded before isFloorHost runs, because that check reads the first
		// message.
		if (mediaInfo != null && act.commentCache.containsKey(mediaInfo.id)) {
			msgs = act.commentCache.get(mediaInfo.id);
		} else
			msgs.clear();
		if (isFloorHost()) {
			adapter = adapter1;
		} else {
			adapter = adapter2;
		}
		// Setting the adapter again lets the list switch between the two layouts when ownership
		// changes.
		list_layout.mListView.setAdapter(adapter);

		// mediaInfo is read again from the database so the like icon and count match what was
		// stored.
		mediaInfo = ImDao.getInstance(getContext()).getMediaInfo(Utils.getNameByUrl(path));
		if (mediaInfo != null && mediaInfo.appraise)
			likeImage.setImageResource(R.drawable.sns_praised);
		else
			likeImage.setImageResource(R.drawable.sns_no_praise);
		setLikeCount();
		adapter.notifyDataSetChanged();
	}

	public void setLikeCount() {
		if (mediaInfo != null) {
			// Above 1000 the count shows in thousands with one decimal: 2340 becomes 2.34 and
			// prints as "2.3k". Exactly 1000 still prints "1000".
			if (mediaInfo.like_count > 1000) {
				DecimalFormat df = new DecimalFormat("#.#");
				double value = (double) mediaInfo.like_count / (double) 1000;
				like_count.setText(df.format(value) + "k");
			} else
				like_count.setText(String.valueOf(mediaInfo.like_count));
		} else
			like_count.setText(String.valueOf(0));
	}

	/** 下拉刷新 */
	private void refresh() {
		// Nothing is sent while offline. This request has no max_comment_id, unlike nextPage.
		if (App.getInstance().mIsConnected) {
			MediaCommentParams params = new MediaCommentParams();
			params.media_id = Utils.getNameByUrl(path);
			// Must match the 60 that onLoadMore checks, or further pages would never be requested.
			params.count = 60;
			act.sendParamsMessage(params);
		}
	}

	private void nextPage() {
		if (App.getInstance().mIsConnected) {
			// The list is marked as loading more before the request goes out.
			list_layout.setMore(true);
			MediaCommentParams params = new MediaCommentParams();
			params.media_id = Utils.getNameByUrl(path);
			params.count = 60;
			// The last loaded comment's id is the paging cursor; the isEmpty check stops
			// msgs.get(-1) on an empty list.
			if (!Utils.isEmpty(msgs))
				params.max_comment_id = msgs.get(msgs.size() - 1).id;
			act.sendParamsMessage(params);
		}
	}

	public boolean isFloorHost() {
		boolean isFloorHost = false;
		// With no comments loaded this returns false, so adapter2 is used.
		if (!Utils.isEmpty(msgs)) {
			String media_uid = msgs.get(0).media_uid;
			isFloorHost = App.getInstance().myUserInfo.uid.equals(media_uid);
		}
		return isFloorHost;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Reload when the view shrinks in height
		if (oldh > 0 && h > 0) {
			if (oldh > h) {
				// The 50 ms delay lets the new size settle before the list and like state are
				// rebuilt.
				mHandler.postDelayed(translateAnimation, 50);
			}
		}
	}

}
