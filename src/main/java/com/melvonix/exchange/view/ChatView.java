/*
 * Shows one chat conversation as a full-screen list of message bubbles over a blurred-looking
 * background and keeps it in step with the session's data. The view copies the session's messages
 * into its own chats list, and that list backs the adapter. New outgoing messages come in through
 * sendMessage, and incoming ones through notifyChatInfo. Older pages are loaded from MessageDao
 * when the list comes to rest at the top. Each row is bound by type: text, drawing, image, voice,
 * video or media card. Taps on rows and avatars open viewers or profiles, or offer to resend, and
 * the activity that owns the view handles the actual sending and relaying.
 */
package com.melvonix.exchange.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.db.ImDao;
import com.melvonix.exchange.db.MessageDao;
import com.melvonix.exchange.pojos.ChatInfo;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos.SessionInfo;
import com.melvonix.exchange.pojos.UserInfo;
import com.melvonix.exchange.service.MusicService;
import com.melvonix.exchange.ui.ChatActivity;
import com.melvonix.exchange.ui.ImageBrowserActivity;
import com.melvonix.exchange.ui.PainActivity;
import com.melvonix.exchange.ui.UserActivity;
import com.melvonix.exchange.ui.UserEditActivity;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.CMessage;
import com.melvonix.exchange.utils.ExpressionUtil;
import com.melvonix.exchange.utils.FileUtil;
import com.melvonix.exchange.utils.MediaPlayerUtil;
import com.melvonix.exchange.utils.Utils;
import com.yixia.camera.demo.ui.record.VideoPlayerActivity;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Layers a background image, a shade colour and the list, in that order, so the list draws on top.
 */
public class ChatView extends RelativeLayout {

	private ListView listView;

	private Drawable drawableVoice;

	private Drawable drawableStop;

	public SessionInfo sessionInfo;

	/**
	 * The friend's profile, re-read from ImDao on every notify call so avatar and background
	 * changes are picked up.
	 */
	private UserInfo userInfo;

	private ImageView bgImage;

	/**
	 * Messages in display order, oldest first; the adapter reads only this list, so any change
	 * needs an adapter refresh.
	 */
	public ArrayList<ChatInfo> chats = new ArrayList<ChatInfo>();

	/**
	 * Ids of messages that were at the top of the list before an older page was prepended; these
	 * rows always show their date header.
	 */
	private HashSet<String> firstPositions = new HashSet<String>();

	ChatActivity act;

	/**
	 * setData must run before Init, because Init reads sessionInfo and userInfo through setBg and
	 * notifyEnd.
	 */
	public ChatView(ChatActivity act, SessionInfo sessionInfo) {
		super(act);
		this.act = act;
		setData(sessionInfo);
		Init();
	}

	public void setData(SessionInfo sessionInfo) {
		this.sessionInfo = sessionInfo;
		userInfo = ImDao.getInstance(getContext()).getUserInfo(
				sessionInfo.friend_uid);
		// Adds the session's messages after whatever chats already holds, keeping their order.
		for (ChatInfo info : sessionInfo.chats) {
			chats.add(info);
		}

	}

	/**
	 * Records the message on the session as well (when there is one) so the session and the view
	 * stay in step, then animates to the new last row.
	 */
	public void sendMessage(ChatInfo chatInfo) {
		if (sessionInfo != null) {
			sessionInfo.addChat(chatInfo);
		}
		chats.add(chatInfo);
		notifyEndSmoothScroll();
	}

	/**
	 * Adds messages from the session that are not from the current user, walking back from the
	 * newest and stopping at the first one already shown. Every insert goes in at the same index,
	 * so earlier messages land in front of later ones. For example, with 5 rows and new A then B,
	 * B goes in at 5 and then A goes in at 5, giving ..., A, B. The current user's own messages
	 * are skipped, since sendMessage has already added them.
	 */
	public void notifyChatInfo() {

		int insertAt = chats.size();
		for (int i = sessionInfo.chats.size() - 1; i >= 0; i--) {
			ChatInfo info = sessionInfo.chats.get(i);
			if (!info.send_uid.equals(App.getInstance().userName)) {
				if (chats.contains(info)) {
					break;
				} else {
					chats.add(insertAt, info);
				}
			}
		}

		notifyEndSmoothScroll();
	}

	/**
	 * Grows across successive non-touch calls so the spring-back speeds up, and is reset by any
	 * touch over-scroll.
	 */
	int overScrollOffset = 0;

	private void Init() {

		this.setLayoutParams(new LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT));
		bgImage = new ImageView(getContext());
		bgImage.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		bgImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(bgImage);
		ImageView shade = new ImageView(getContext());
		shade.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		shade.setBackgroundColor(getResources().getColor(R.color.bg_glass));
		addView(shade);
		listView = new ListView(getContext()) {
			// Damps touch over-scrolling and springs the list back afterwards
			@Override
			protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
					int scrollY, int scrollRangeX, int scrollRangeY,
					int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

				// While the finger drives the over-scroll, only half of each move is applied,
				// which gives a rubber-band feel.
				if (isTouchEvent) {
					deltaY = deltaY / 2;

					overScrollOffset = 0;
				} else if (scrollY > 0) {

					// Accelerating pull-back when scrolled past the bottom: the offset goes 0, 2,
					// 4, 6, 8, 10, 13 and so on, because the int cast drops the fraction each
					// step.
					overScrollOffset = (int) (overScrollOffset * 1.1f + 2);
					if (scrollY > 0) {
						deltaY = -overScrollOffset;
					} else {
						deltaY = overScrollOffset;
					}
					// Clamps the step so it stops exactly at scrollY 0 rather than passing it.
					if (deltaY > 0 && deltaY + scrollY > 0) {
						deltaY = -scrollY;
					} else if (deltaY < 0 && deltaY + scrollY < 0) {
						deltaY = -scrollY;
					}
				} else {
					// Past the top, each step recovers a fifth of the distance. A step that rounds
					// to zero uses half the distance instead, and under 2 pixels snaps straight to
					// 0. For example, scrollY -30 gives a step of 6, -4 gives 2 and -1 gives 1.
					deltaY = -scrollY / 5;
					if (deltaY == 0) {
						deltaY = -scrollY / 2;
					}
					if (Math.abs(scrollY) < 2) {
						deltaY = -scrollY;
					}
				}
				// Once back at rest with no touch, the call is consumed so the list does not
				// bounce again.
				if (scrollY == 0 && !isTouchEvent) {

					return true;
				}

				// Over-scroll is allowed up to half the list's height.
				return super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
						scrollRangeX, scrollRangeY, maxOverScrollX,
						listView.getHeight() / 2, isTouchEvent);
			}
		};
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Cached from onScroll so the idle callback knows whether the top row is showing.
			int firstVisibleItem;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Loads older messages when the list comes to rest at the top
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& firstVisibleItem == 0) {

					// With an empty list the id stays null, which asks MessageDao for the newest
					// page; otherwise it asks for up to 20 messages before the current first one.
					String _id = null;
					if (!Utils.isEmpty(chats)) {
						_id = chats.get(0)._id;
					}

					ArrayList<ChatInfo> data = MessageDao
							.getInstance(getContext()).getChatInfos(
									sessionInfo, _id, 20);
					if (data.size() > 0) {
						if (!Utils.isEmpty(_id)) {
							// Marks the old first message so it keeps its date header after it
							// stops being row 0.
							firstPositions.add(_id);
						}
						chats.addAll(0, data);
						adapter.notifyDataSetChanged();
						// Moves the view to the row that was on top before loading and offsets it
						// by the action bar height, so the prepended rows sit above without a
						// visible jump.
						listView.setSelectionFromTop(
								data.size(),
								(int) getResources().getDimension(
										R.dimen.action_bar_heigth));

					}

				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				this.firstVisibleItem = firstVisibleItem;
			}
		});
		listView.setLayoutParams(new LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT));
		listView.setDividerHeight(0);
		listView.setFastScrollEnabled(true);
		listView.setFooterDividersEnabled(true);
		listView.setSelector(R.drawable.transblock);

		listView.setAdapter(adapter);
		addView(listView);

		// Both voice icons get 5 dp extra on each bound so the play and stop states take the same
		// space in the bubble.
		drawableVoice = getResources().getDrawable(R.drawable.icon_voice);
		drawableVoice.setBounds(0, 0, drawableVoice.getIntrinsicWidth()
				+ Utils.dipTopx(getContext(), 5), drawableVoice
				.getIntrinsicHeight() + Utils.dipTopx(getContext(), 5));

		drawableStop = getResources().getDrawable(R.drawable.icon_voice_stop);
		drawableStop.setBounds(0, 0, drawableStop.getIntrinsicWidth()
				+ Utils.dipTopx(getContext(), 5), drawableStop
				.getIntrinsicHeight() + Utils.dipTopx(getContext(), 5));
		setBg();

		notifyEnd();

	}

	/**
	 * When the height shrinks (for example when a soft keyboard opens), the view waits 50 ms and
	 * then jumps to the last row. Removing the pending task first means a burst of resizes leads
	 * to only one jump.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);

		if (oldh > 0 && h > 0) {
			if (oldh > h) {
				mHandler.removeCallbacks(mNotifyTask);
				mHandler.postDelayed(mNotifyTask, 50);
			}
		}

	}

	private Runnable mNotifyTask = new Runnable() {

		@Override
		public void run() {
			notifyEnd();
		}
	};

	/**
	 * Delayed refresh posted after a resend, so the row's state can be redrawn once sending has
	 * had time to progress.
	 */
	private Runnable mNotifyTask2 = new Runnable() {

		@Override
		public void run() {
			notifyDataSetChanged();
		}
	};

	protected Handler mHandler = new Handler();

	/**
	 * Refreshes and jumps to the last row without animation; nothing is done when there are no
	 * messages.
	 */
	public void notifyEnd() {
		userInfo = ImDao.getInstance(getContext()).getUserInfo(
				sessionInfo.friend_uid);

		if (chats.size() > 0) {
			adapter.notifyDataSetChanged();
			listView.setSelection(chats.size() - 1);

		}

	}

	/**
	 * Animated form of notifyEnd, skipped once the activity is finishing.
	 */
	public void notifyEndSmoothScroll() {
		if (!act.isFinishing()) {
			userInfo = ImDao.getInstance(getContext()).getUserInfo(
					sessionInfo.friend_uid);

			if (chats.size() > 0) {
				adapter.notifyDataSetChanged();
				listView.smoothScrollToPosition(chats.size() - 1);

			}
		}

	}

	public void notifyDataSetChanged() {
		if (!act.isFinishing()) {
			userInfo = ImDao.getInstance(getContext()).getUserInfo(
					sessionInfo.friend_uid);
			if (sessionInfo != null) {

				adapter.notifyDataSetChanged();

			}
		}

	}

	/**
	 * Shows the default background at once and then replaces it asynchronously with the friend's
	 * portrait when one exists.
	 */
	public void setBg() {
		String portraitPath = null;
		if (userInfo != null) {
			portraitPath = userInfo.getPortraitDefault();
		}
		bgImage.setImageResource(R.drawable.bg_main);
		if (!Utils.isEmpty(portraitPath)) {
			AsyncLoadImage.getInstance(getContext()).setBg(bgImage,
					portraitPath);
		}
	}

	/**
	 * getItem and getItemId return placeholders; rows are identified by their position in chats,
	 * which the click listeners read from view tags.
	 */
	BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return chats.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View layout = convertView;

			// Rows are recycled, so every field below is reset or set for each message; a value
			// left unset would show a previous message's content.
			if (layout == null) {
				layout = inflate(getContext(), R.layout.item_chat, null);

			}

			View media_layout;
			ImageView media_img;
			ImageView music_img;
			TextView media_content;
			TextView media_desc;

			ImageView head;
			TextView time;
			TextView content;
			TextView timeVague;
			View content_layout;
			View content_bg;
			ImageView content_img;
			ImageView messages_shit;
			TextView content_voic;
			ImageView video_img;

			if (position < chats.size()) {

				final ChatInfo chat = chats.get(position);

				// Each row layout has a right half for the current user's messages and a left half
				// for everyone else. The view ids ending in 02 belong to the right half and those
				// ending in 01 to the left, and the hidden half is ignored.
				if (chat.send_uid.equals(App.getInstance().userName)) {
					layout.findViewById(R.id.item_right).setVisibility(
							View.VISIBLE);
					layout.findViewById(R.id.item_left).setVisibility(View.GONE);
					media_layout = layout.findViewById(R.id.media_layout02);
					media_img = (ImageView) layout
							.findViewById(R.id.media_img02);
					music_img = (ImageView) layout
							.findViewById(R.id.music_img02);
					media_content = (TextView) layout
							.findViewById(R.id.media_content02);
					media_desc = (TextView) layout
							.findViewById(R.id.media_desc02);

					head = (ImageView) layout.findViewById(R.id.head_img02);
					time = (TextView) layout.findViewById(R.id.time02);
					content = (TextView) layout.findViewById(R.id.content02);
					timeVague = (TextView) layout
							.findViewById(R.id.time_vague02);
					content_layout = layout.findViewById(R.id.content_layout02);
					content_bg = layout.findViewById(R.id.content_bg02);
					content_img = (ImageView) layout
							.findViewById(R.id.content_img02);
					messages_shit = (ImageView) layout
							.findViewById(R.id.messages_shit02);
					content_voic = (TextView) layout
							.findViewById(R.id.content_voic02);
					video_img = (ImageView) layout
							.findViewById(R.id.video_img02);
					setHeadImg(head, App.getInstance().myUserInfo);
				} else {
					layout.findViewById(R.id.item_right).setVisibility(
							View.GONE);
					layout.findViewById(R.id.item_left).setVisibility(
							View.VISIBLE);
					media_layout = layout.findViewById(R.id.media_layout01);
					media_img = (ImageView) layout
							.findViewById(R.id.media_img01);
					music_img = (ImageView) layout
							.findViewById(R.id.music_img01);
					media_content = (TextView) layout
							.findViewById(R.id.media_content01);
					media_desc = (TextView) layout
							.findViewById(R.id.media_desc01);

					head = (ImageView) layout.findViewById(R.id.head_img01);
					time = (TextView) layout.findViewById(R.id.time01);
					content = (TextView) layout.findViewById(R.id.content01);
					timeVague = (TextView) layout
							.findViewById(R.id.time_vague01);
					content_layout = layout.findViewById(R.id.content_layout01);
					content_bg = layout.findViewById(R.id.content_bg01);
					content_img = (ImageView) layout
							.findViewById(R.id.content_img01);
					messages_shit = (ImageView) layout
							.findViewById(R.id.messages_shit01);
					content_voic = (TextView) layout
							.findViewById(R.id.content_voic01);
					video_img = (ImageView) layout
							.findViewById(R.id.video_img01);
					setHeadImg(head, userInfo);

				}
				// Messages from this fixed sender id use a distinct bubble background.
				if (chat.send_uid.equals("aiimoxin")) {
					content_bg
							.setBackgroundResource(R.drawable.bubble_chat_custom_service);
				}
				// The sender id and the row position are stored as tags, so shared listeners can
				// find the user or the message.
				head.setTag(chat.send_uid);
				head.setOnClickListener(headImgClickListener);
				content_layout.setTag(position);
				content_layout.setOnClickListener(clickListener);

				// Images, voice, video and media cards can be relayed by long press. The press is
				// consumed only when the message state is 3; otherwise the normal click can still
				// follow.
				if (chat.getType() == 3 || chat.getType() == 4
						|| chat.getType() == 5
						|| chat.getType() == 6) {
					content_layout
							.setOnLongClickListener(new OnLongClickListener() {

								@Override
								public boolean onLongClick(View arg0) {

									act.relay(chat);

									return chat.state == 3;
								}
							});
				} else {
					content_layout.setOnLongClickListener(null);
				}

				// State 4 shows the resend marker; the position tag lets clickListener find the
				// message.
				if (chat.getState() == 4) {
					messages_shit.setVisibility(View.VISIBLE);
				} else {
					messages_shit.setVisibility(View.INVISIBLE);
				}
				messages_shit.setTag(position);
				messages_shit.setOnClickListener(clickListener);
				video_img.setVisibility(View.GONE);

				// All content views are hidden and the image cleared first, so that the type
				// branch below shows only its own view.
				content.setVisibility(View.GONE);
				content_voic.setVisibility(View.GONE);
				content_img.setVisibility(View.GONE);
				content_img.setImageResource(R.drawable.transblock);
				media_layout.setVisibility(View.GONE);

				if (chat.getType() == 1) {
					content.setVisibility(View.VISIBLE);
					String str = chat.getContent();
					// Face tokens of the form /face followed by digits and a semicolon are passed
					// to ExpressionUtil, which turns them into inline images.
					String zhengze = "/face([0-9]+);";
					try {
						SpannableString spannableString = ExpressionUtil
								.getExpressionString(getContext(), str,
										zhengze, true);

						content.setText(spannableString);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (chat.getType() == 4) {
					content_voic.setVisibility(View.VISIBLE);

					// The stop icon shows while this file is the one playing, so after any refresh
					// the icon matches the player state.
					if (MediaPlayerUtil.isPlaying(chat.getSourcePath())) {
						content_voic.setCompoundDrawables(drawableStop, null,
								null, null);
					} else {
						content_voic.setCompoundDrawables(drawableVoice, null,
								null, null);
					}
					if (!Utils.isEmpty(chat.getSourcePath())) {
						long time_str = chat.source_time;
						// source_time is in milliseconds and is shown as whole seconds rounded up
						// by one. For example, 2500 becomes 3, shown as " 3" ".
						content_voic.setText(" " + (time_str / 1000 + 1)
								+ "\" ");
					}

				} else if (chat.getType() == 3
						|| chat.getType() == 5) {
					content_img.setVisibility(View.VISIBLE);
					String loadUrl = chat.getSourcePath();
					String savePath = UriConfig.getImageSavePath(loadUrl);
					// For a video, only the thumbnail half of the source is loaded, and the play
					// overlay shows only when both halves are present.
					if (chat.getType() == 5) {
						if (!Utils.isEmpty(loadUrl)) {
							// Video source is "thumbnail,video"
							if (loadUrl.split(",").length == 2) {
								video_img.setVisibility(View.VISIBLE);
								loadUrl = loadUrl.split(",")[0];
							}

						}
					}
					// Remote sources are downloaded and cached under a save path derived from the
					// URL. Any other value is treated as a local file path and passed with an
					// empty URL.
					if (!Utils.isEmpty(loadUrl) && loadUrl.startsWith("http")) {
						savePath = UriConfig.getImageSavePath(loadUrl);
						AsyncLoadImage.getInstance(getContext()).loadImage(
								content_img,
								loadUrl,
								savePath,
								Utils.dipTopx(getContext(), 140),
								Utils.dipTopx(getContext(), 240), false);
					} else {

						AsyncLoadImage.getInstance(getContext()).loadImage(
								content_img, "", loadUrl,
								Utils.dipTopx(getContext(), 140),
								Utils.dipTopx(getContext(), 240), true);
					}
				} else if (chat.getType() == 2) {
					content_img.setVisibility(View.VISIBLE);
					String data = chat.getContent();
					// Rendered drawings are cached under the hash of their data, so each drawing
					// string is rendered only once.
					Bitmap bit = AsyncLoadImage.getInstance(getContext())
							.getBitmap(String.valueOf(data.hashCode()));
					if (bit != null) {

						content_img.setImageBitmap(bit);
					} else {
						short x[] = new short[PainView.MaxSize];
						short y[] = new short[PainView.MaxSize];
						short delays[] = new short[PainView.MaxSize];
						if (!Utils.isEmpty(data)) {

							// Drawing data: x,y,delay triples followed by width and height
							int w = 0, h = 0;
							String[] strs = data.split(",");
							// Everything except the last two fields is read as x, y, delay
							// triples, capped at PainView.MaxSize points. For example,
							// "10,20,0,30,40,5,200,100" has 8 fields, so values is 6: there are
							// two points, and w is 200 and h is 100.
							int values = Math.min(strs.length - 2,
									PainView.MaxSize * 3);
							if (values >= 0) {
								w = Integer.parseInt(strs[strs.length - 2]);
								h = Integer.parseInt(strs[strs.length - 1]);
							}

							for (int i = 0; i < values; i++) {
								switch ((i) % 3) {
								case 0:
									x[(i) / 3] = Short.parseShort(strs[i]);
									break;
								case 1:
									y[(i) / 3] = Short.parseShort(strs[i]);
									break;
								case 2:
									delays[(i) / 3] = Short.parseShort(strs[i]);
									break;
								default:
									break;
								}

							}

							// The scale fits the drawing to about 400 dp of width plus height,
							// then limits each side to half the screen width, and never scales up.
							// With a density of 2 and w + h = 300, the scale is 800/300, about
							// 2.67, which is then capped to 1.
							float scale = (float) Utils.dipTopx(getContext(),
									400) / (w + h);

							if (w * scale > Utils.getWidthPixels(getContext()) / 2) {
								scale = Utils.getWidthPixels(getContext()) / 2f
										/ w;

							}
							if (h * scale > Utils.getWidthPixels(getContext()) / 2) {
								scale = Utils.getWidthPixels(getContext()) / 2f
										/ h;

							}
							if (scale > 1) {
								scale = 1;
							}

							// A bitmap is built only for positive sizes; otherwise the loading
							// image is shown and nothing is cached.
							if (w > 0 && h > 0) {
								bit = new PainView(getContext()).getBitmap(
										(int) (w * scale), (int) (h * scale),
										values / 3, x, y, delays, scale);
							}
							if (bit != null) {
								content_img.setImageBitmap(bit);
								AsyncLoadImage.getInstance(getContext())
										.putBitmap(
												String.valueOf(data.hashCode()),
												bit);
							} else {
								content_img
										.setImageResource(R.drawable.image_loading);
							}

						}
					}

				} else if (chat.getType() == 6) {
					media_layout.setVisibility(View.VISIBLE);
					// The card's fields are parsed from the message content. The thumbnail comes
					// from the source path, either remote or local, just as for images.
					MediaInfo mediaInfo = new MediaInfo();
					mediaInfo.setContent(chat.getContent());
					setMediaText(media_content, media_desc, mediaInfo);
					if (!Utils.isEmpty(chat.getSourcePath())) {
						if (chat.getSourcePath().startsWith("http")) {
							String loadUrl = chat.getSourcePath();
							String savePath = UriConfig
									.getImageSavePath(loadUrl);
							AsyncLoadImage.getInstance(getContext())
									.loadImage(media_img, loadUrl, savePath,
											Utils.dipTopx(getContext(), 48),
											Utils.dipTopx(getContext(), 56),
											true);
						} else {
							AsyncLoadImage.getInstance(getContext())
									.loadImage(media_img, "",
											chat.getSourcePath(),
											Utils.dipTopx(getContext(), 48),
											Utils.dipTopx(getContext(), 56),
											true);
						}
					} else {
						media_img.setImageResource(R.drawable.image_loading);
					}

					// The music play or pause badge shows only on the card whose id matches the
					// track the app currently has loaded.
					if (mediaInfo.media_type == MediaInfo.TYPE_MUSIC) {
						if (!Utils.isEmpty(App.getInstance().musicId)
								&& !Utils.isEmpty(mediaInfo.baidu_id)
								&& App.getInstance().musicId
										.equals(mediaInfo.baidu_id)) {
							music_img.setVisibility(View.VISIBLE);
							if (App.getInstance().isPlaying) {
								music_img
										.setImageResource(R.drawable.note_music_pause);
							} else {
								music_img
										.setImageResource(R.drawable.note_music_play);
							}

						} else {
							music_img.setVisibility(View.GONE);
						}
					} else {
						music_img.setVisibility(View.GONE);
					}

				}

				time.setText(Utils.timeQuantum(chat.getTime())
						+ Utils.timeToString(chat.getTime(), "HH:mm", false));

				// A date header shows when the day differs from the previous row. Row 0 and rows
				// recorded in firstPositions always show their date.
				if (position > 0
						&& !firstPositions.contains(chat._id)) {
					if (!Utils.timeToString(chat.getTime(), "yyyy-MM-dd",
							true).equals(
							Utils.timeToString(chats.get(position - 1)
									.getTime(), "yyyy-MM-dd", true))) {
						timeVague.setVisibility(View.VISIBLE);
						timeVague.setText(Utils.timeToString(chat.getTime(),
								"yyyy-MM-dd", true));
					} else {
						timeVague.setVisibility(View.GONE);
					}
				} else {
					timeVague.setVisibility(View.VISIBLE);
					timeVague.setText(Utils.timeToString(chats
							.get(position).getTime(), "yyyy-MM-dd", true));
				}
				// The first row is padded by the action bar height so it is not hidden under the
				// bar, and the last row gets 90 dp below it. When there is only one row, only the
				// top padding applies.
				if (position == 0) {
					layout.setPadding(0,
							(int) getResources()
									.getDimension(R.dimen.action_bar_heigth),
							0, 0);
				} else {
					if (position == chats.size() - 1) {
						layout.setPadding(0, 0, 0,
								Utils.dipTopx(getContext(), 90));
					} else {
						layout.setPadding(0, 0, 0, 0);
					}
				}

			}

			return layout;
		}

	};

	/**
	 * The tag is the sender id: the user's own id opens profile editing, and any other id opens
	 * that user's profile.
	 */
	OnClickListener headImgClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			if (view.getTag().toString().equals(App.getInstance().myUserInfo.uid) ) {
				Intent intent = new Intent(getContext(), UserEditActivity.class);
				getContext().startActivity(intent);
			} else {

				Intent intent = new Intent(getContext(), UserActivity.class);
				intent.putExtra("UID", view.getTag().toString());
				getContext().startActivity(intent);
			}

		}
	};

	OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {

			// The tag holds the row position that getView stored on the view.
			int index = Integer.parseInt(view.getTag().toString());

			final ChatInfo chat = chats.get(index);

			// An ImageView target is taken to be the resend marker, so the user is asked to
			// confirm before the message is sent again.
			if (view instanceof ImageView) {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getContext());
				builder.setMessage("确定重发该消息？");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

								// Images and voice can only be resent if the file at the source
								// path still exists locally. For video, the second part of the
								// comma-separated source must exist.
								if (chat.getType() == 3
										|| chat.getType() == 4) {
									String imageSavePath = chat
											.getSourcePath();
									if (imageSavePath == null
											|| !FileUtil
													.isFileExist(imageSavePath)) {
										CMessage.Show(act, "资源不存在");
										return;
									}
								}
								if (chat.getType() == 5) {
									if (!Utils.isEmpty(chat.getSourcePath())) {
										if (chat.getSourcePath().split(",").length == 2) {
											String imageSavePath = chat
													.getSourcePath().split(",")[1];
											if (imageSavePath == null
													|| !FileUtil
															.isFileExist(imageSavePath)) {
												CMessage
														.Show(act, "资源不存在");
												return;
											}
										}
									}

								}

								act.sendMsg(chat);
								// The redraw is scheduled 2 seconds later, and any earlier pending
								// one is dropped.
								mHandler.removeCallbacks(mNotifyTask2);
								mHandler.postDelayed(mNotifyTask2, 2000);

							}
						});
				builder.setNegativeButton("不",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();

			} else if (chat.getType() == 4) {
				// Tapping a voice bubble toggles playback. The completion callback refreshes the
				// list so the icon goes back to play when the clip ends.
				if (MediaPlayerUtil.isPlaying(chat.getSourcePath())) {
					MediaPlayerUtil.stop();
					adapter.notifyDataSetChanged();
				} else {
					MediaPlayerUtil.play(getContext(), chat.getSourcePath(),
							new MediaPlayer.OnCompletionListener() {

								@Override
								public void onCompletion(MediaPlayer player) {
									adapter.notifyDataSetChanged();
								}
							}, false);
					adapter.notifyDataSetChanged();

				}

			} else if (chat.getType() == 3) {

				Intent intent = new Intent(getContext(),
						ImageBrowserActivity.class);
				ArrayList<String> data = new ArrayList<String>();
				if (!Utils.isEmpty(chat.getSourcePath())) {

					try {
						// Collects the source of every image message, in list order, and records
						// where the tapped one falls in that list. For example, with types
						// [3,1,3,3], tapping index 2 gives CURRENT_ITEM 1.
						for (int i = 0; i < chats.size(); i++) {
							ChatInfo chatInfo = chats.get(i);
							if (chatInfo.getType() == 3
									&& !Utils.isEmpty(chatInfo.getSourcePath())) {
								if (i == index) {
									intent.putExtra(
											"CURRENT_ITEM",
											data.size());
								}
								data.add(chatInfo.getSourcePath());

							}
						}
					} catch (Exception e) {

					}

				}

				if (!Utils.isEmpty(data)) {
					intent.putExtra("PATHS", data);
					act.startActivity(intent);
				}

			} else if (chat.getType() == 2) {

				if (!Utils.isEmpty(chat.getContent())) {
					try {
						Intent intent = new Intent(getContext(),
								PainActivity.class);
						intent.putExtra("DATA", chat.getContent());
						getContext().startActivity(intent);
					} catch (NumberFormatException e) {

					}
				}

			} else if (chat.getType() == 5) {
				if (!Utils.isEmpty(chat.getSourcePath())) {
					// The video player gets the second part of the "thumbnail,video" source, and
					// only when both parts are present.
					if (chat.getSourcePath().split(",").length == 2) {
						act.startActivity(new Intent(act,
								VideoPlayerActivity.class).putExtra(
								"MEDIA_PATH", chat.getSourcePath().split(",")[1]));
					}

				}

			} else if (chat.getType() == 6) {

				MediaInfo mediaInfo = new MediaInfo();
				mediaInfo.setContent(chat.getContent());
				// A card with a download URL is handed to MusicService to play. Otherwise a link,
				// if present, is opened with a VIEW intent.
				if (!Utils.isEmpty(mediaInfo.download_url)) {
					Intent i = new Intent(act, MusicService.class);
					i.putExtra("action", "play");

					i.putExtra("music_info", mediaInfo);
					act.startService(i);

				} else if (!Utils.isEmpty(mediaInfo.link)) {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(mediaInfo.link);
					intent.setData(content_url);

					act.startActivity(intent);
				}
			}

		}
	};

	/**
	 * The description line shows only for music, movie or book cards with a non-empty description.
	 * The main line is an HTML label with the title in bold inside book-title brackets.
	 */
	private void setMediaText(TextView content_text, TextView desc_text,
			final MediaInfo mediaInfo) {

		if ((mediaInfo.media_type == MediaInfo.TYPE_MUSIC)
				|| (mediaInfo.media_type == MediaInfo.TYPE_MOVIE)
				|| (mediaInfo.media_type == MediaInfo.TYPE_BOOK)) {
			if (Utils.isEmpty(mediaInfo.getMediaDesc())) {
				desc_text.setVisibility(View.GONE);

			} else {
				desc_text.setVisibility(View.VISIBLE);
				desc_text.setText(mediaInfo.getMediaDesc());
			}
		} else {
			desc_text.setVisibility(View.GONE);
		}
		switch (mediaInfo.media_type) {
		case MediaInfo.TYPE_BOOK:

			content_text
					.setText((Html
							.fromHtml("<font color=\"black\">在阅读</font><font color=\"black\"><b>《"
									+ mediaInfo.title + "》</b>")));

			// The author's name is added for books only when it is non-empty and at most 10
			// characters; otherwise the title-only label is kept.
			if (!Utils.isEmpty(mediaInfo.author)
					&& mediaInfo.author.length() <= 10) {
				content_text
						.setText((Html
								.fromHtml("<font color=\"black\">在阅读</font><font color=\"black\"> "
										+ mediaInfo.author
										+ " </font><font color=\"black\">的作品</font><font color=\"black\"><b>《"
										+ mediaInfo.title + "》</b>")));

			} else {
				content_text
						.setText((Html
								.fromHtml("<font color=\"black\">在阅读</font><font color=\"black\"><b>《"
										+ mediaInfo.title + "》</b>")));
			}

			break;
		case MediaInfo.TYPE_MOVIE:
			content_text
					.setText((Html
							.fromHtml("<font color=\"black\">在看电影</font><font color=\"black\"><b>《"
									+ mediaInfo.title + "》</b></font>")));

			break;
		case MediaInfo.TYPE_MUSIC:
			content_text
					.setText((Html
							.fromHtml("<font color=\"black\">在听</font><font color=\"black\"> "
									+ mediaInfo.author
									+ " </font><font color=\"black\">的</font><font color=\"black\"><b>《"
									+ mediaInfo.title + "》</b>")));

			break;
		default:
			break;
		}

	}

	/**
	 * With no user, or no portrait, a default image is chosen by sex, where 1 picks one drawable
	 * and any other value the other. Otherwise a rounded 48 dp thumbnail is loaded, cached under a
	 * path taken from the default portrait.
	 */
	private void setHeadImg(ImageView head, UserInfo userInfo) {

		if (userInfo == null || Utils.isEmpty(userInfo.getPortraitDefault())) {
			if (userInfo != null) {
				if (userInfo.sex == 1) {
					head.setImageResource(R.drawable.miss_image);
				} else {
					head.setImageResource(R.drawable.mr_image);
				}
			} else {
				head.setImageResource(R.drawable.mr_image);
			}

		} else {
			String url = userInfo.getPortraitThumbnail(); 
			String filePath = UriConfig.getThumbnaiSavePath(userInfo
					.getPortraitDefault());
			AsyncLoadImage.getInstance(getContext()).loadImageRounded(head, url,
					filePath, Utils.dipTopx(getContext(), 48), true);
		}

	}

}
