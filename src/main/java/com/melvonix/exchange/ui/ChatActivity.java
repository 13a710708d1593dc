/*
 * Chat screen that shows the app-wide session list as pages of a ViewPager, one ChatView per
 * session. It sends text, voice, image, video, link and exchange messages over XMPP, uploading
 * media first in background tasks. onCreate builds the views, click handlers and a broadcast
 * receiver, then InitIntent picks or creates the session for the UID extra. showCurrentPage runs
 * after each page change, resume and bind; it registers the peer, requests missing user info, and
 * refreshes the title, unread badge and notification. The static friendUid and newChatInfo are
 * shared between these paths, and voice recording coordinates a delayed worker thread with the
 * touch handler through a lock on the activity.
 */
package com.melvonix.exchange.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.Constants;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.db.ImDao;
import com.melvonix.exchange.db.MessageDao;
import com.melvonix.exchange.db.PlaceDao;
import com.melvonix.exchange.db.SessionDao;
import com.melvonix.exchange.lbs.MLocation;
import com.melvonix.exchange.pojos.ChatInfo;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos.SessionInfo;
import com.melvonix.exchange.pojos_v2.params.UserInfoParams;
import com.melvonix.exchange.pojos_v2.result.UserInfoResult;
import com.melvonix.exchange.utils.AnimationUtil;
import com.melvonix.exchange.utils.AviaryUtil;
import com.melvonix.exchange.utils.CMessage;
import com.melvonix.exchange.utils.HttpUtil;
import com.melvonix.exchange.utils.ImageUtils;
import com.melvonix.exchange.utils.Log;
import com.melvonix.exchange.utils.MediaPlayerUtil;
import com.melvonix.exchange.utils.MessageAnalyze;
import com.melvonix.exchange.utils.ObjectIO;
import com.melvonix.exchange.utils.PersistenceDataUtil;
import com.melvonix.exchange.utils.PopupWindowUtil;
import com.melvonix.exchange.utils.SoundMeter;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.view.ChatView;
import com.melvonix.exchange.view.FaceGrid;
import com.melvonix.exchange.view.ScaleView;
import com.melvonix.exchange.view.SectorMenuChat;
import com.melvonix.exchange.view.main.FirendList;
import com.melvonix.exchange.xml.BllUpload_v2;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.Authentication;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;

public class ChatActivity extends BaseActivity {

	/**
	 * Registered in InitReceiver and unregistered in onDestroy; it stays null when onCreate
	 * redirected to LoginActivity, so unregisterReceiver skips it then.
	 */
	SmsBroadCastReceiver smsBroadCastReceiver;

	private SoundMeter mSensor;
	private TextView no_reading, title, recorder_text;
	private View voice_layout, chat_layout, chat_send, voice_close;
	/**
	 * A copy of App's flag, taken once in onCreate; later callbacks use it to skip page refreshes
	 * and the session save on a screen that never initialized.
	 */
	private boolean dbIsLoadOver;
	private RelativeLayout chat_list;
	public EditText editText;
	public FaceGrid faceGrid;
	private ViewPager viewPager;
	private ScaleView scaleView;

	/**
	 * Milliseconds between volume-indicator updates in mPollTask while recording.
	 */
	private static final int POLL_INTERVAL = 100;
	/**
	 * Set to false on press and to true on release under the activity lock; mrecorderTask and its
	 * worker thread read it to skip or immediately stop a recording whose finger already lifted.
	 */
	private boolean flag;
	private ImageView recorder_img;
	private SectorMenuChat sectorMenuChat;
	/**
	 * Only the first successful createChatSessionResult sends an available presence; later results
	 * only log.
	 */
	protected boolean isfirstSetStatus = true;

	public static final String UID = "UID";
	public static final String TAG = ChatActivity.class.getSimpleName();
	/**
	 * Uid of the peer on screen, written by InitIntent from the UID extra and by showCurrentPage
	 * from the current page. Being static it is shared by every instance; the session.add receiver
	 * and resolveChatMessage read it.
	 */
	public static String friendUid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_chat);
		// When the database has not finished loading, the screen hands over to LoginActivity and
		// nothing else is initialized. onResume, hasBindActivity and onDestroy check this flag for
		// that reason.
		dbIsLoadOver = App.getInstance().dbIsLoadOver;
		if (!dbIsLoadOver) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
		} else {
			// The feedback agent and its default conversation are used only by feedback(), which
			// handles text sent to the uid "aiimoxin".
			agent = new FeedbackAgent(this);
			defaultConversation = agent.getDefaultConversation();
			InitView();
			InitData();
			InitReceiver();
			InitIntent(getIntent());
		}

	}

	private void InitView() {

		((ImageView) findViewById(R.id.action_img2))
				.setImageResource(R.drawable.ab_icon_menu_profile);
		findViewById(R.id.action_layout2).setVisibility(View.VISIBLE);

		no_reading = (TextView) findViewById(R.id.no_reading);
		voice_close = findViewById(R.id.voice_close);
		chat_send = findViewById(R.id.chat_send);
		chat_layout = findViewById(R.id.chat_layout);
		voice_layout = findViewById(R.id.voice_layout);
		chat_list = (RelativeLayout) findViewById(R.id.chat_list);
		editText = (EditText) findViewById(R.id.editText);
		title = (TextView) findViewById(R.id.title_text);
		title.setFocusableInTouchMode(true);
		title.setFocusable(true);
		title.requestFocus();
		recorder_img = (ImageView) findViewById(R.id.recorder_img);
		recorder_text = (TextView) findViewById(R.id.recorder_text);

		// getCount reads App's session list on every call, so any insert or removal in that list
		// has to be followed by notifyDataSetChanged (done in RenewUi) before the pager reflects
		// it.
		PagerAdapter pagerAdapter = new PagerAdapter() {

			@Override
			public int getCount() {

				return App.getInstance().sessions.size();
			}

			@Override
			public Object instantiateItem(ViewGroup collection, int position) {
				ChatView chatView = new ChatView(ChatActivity.this,
						getSessionByIndex(position));
				// The page view's id is its position; the rest of the class finds a session's
				// ChatView with viewPager.findViewById(index), which returns null for pages the
				// pager has not created or has destroyed.
				chatView.setId(position);
				collection.addView(chatView);
				return chatView;
			}

			@SuppressWarnings("deprecation")
			@Override
			public void destroyItem(View collection, int position,
									Object view) {
				((ViewPager) collection).removeView((View) view);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Parcelable saveState() {
				// No pager state is saved, and restoreState below ignores what it is given.
				return null;
			}

			@Override
			public void restoreState(Parcelable arg0, ClassLoader arg1) {
			}

			@Override
			public void startUpdate(View arg0) {
			}

			@Override
			public void finishUpdate(View arg0) {
			}

			@Override
			public int getItemPosition(Object object) {
				// POSITION_NONE makes every notifyDataSetChanged destroy and rebuild the created
				// pages, so after a session is inserted or removed no ChatView keeps showing the
				// session that used to sit at its position.
				return POSITION_NONE;
			}

		};

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(pagerAdapter);

		scaleView = (ScaleView) findViewById(R.id.scale_view);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {

				// showCurrentPage runs first so the new peer is registered and the title updated,
				// then the selected page's ChatView, if created, gets notifyEnd.
				showCurrentPage();
				if (viewPager.findViewById(viewPager.getCurrentItem()) != null) {
					ChatView chatView = (ChatView) viewPager
							.findViewById(viewPager.getCurrentItem());
					chatView.notifyEnd();
				}

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Moves the page indicator along with the drag offset.
				scaleView.setScale(position, positionOffsetPixels);
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		faceGrid = new FaceGrid(mSelfAct);
		faceGrid.setVisibility(View.GONE);
		faceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
									long arg3) {
				ImageSpan imageSpan = new ImageSpan(mSelfAct,
						Constants.FACE_IMGS[position]);
				// Inserts the token "/face<position>;", for example "/face3;" for position 3,
				// spanned with the face image, so the field shows a picture while the text later
				// read from editText still carries the token.
				String str = "/face" + position + ";";
				SpannableString spannableString = new SpannableString(str);
				spannableString.setSpan(imageSpan, 0, str.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				editText.append(spannableString);
			}
		});

		// The face grid is added to the bottom layout hidden; face_action and the back handling
		// toggle it.
		LinearLayout face_layout = (LinearLayout) findViewById(R.id.main);
		face_layout.addView(faceGrid);

		sectorMenuChat = new SectorMenuChat(this);
		RelativeLayout relative_layout = (RelativeLayout) findViewById(R.id.relative_layout);
		relative_layout.addView(sectorMenuChat);
	}

	/**
	 * All buttons share mOnClickListener, which tells them apart by comparing the clicked view.
	 */
	private void InitData() {

		voice_close.setOnClickListener(mOnClickListener);
		chat_send.setOnClickListener(mOnClickListener);
		findViewById(R.id.action_layout).setOnClickListener(mOnClickListener);
		findViewById(R.id.action_layout2).setOnClickListener(mOnClickListener);
		findViewById(R.id.no_reading_layout).setOnClickListener(
				mOnClickListener);
		findViewById(R.id.back_layout).setOnClickListener(mOnClickListener);
		findViewById(R.id.face_action).setOnClickListener(mOnClickListener);
		// Sets the unread badge from App's count before any page is shown.
		initNoReading();
		mSensor = new SoundMeter();
		findViewById(R.id.voice_bt).setOnTouchListener(touchListener);
	}

	@Override
	protected void hasBindActivity() {
		super.hasBindActivity();

		// showCurrentPage sends its user-info request only while isBinding is true, so running it
		// again once the base class has bound lets that request go out.
		if (dbIsLoadOver)
			this.showCurrentPage();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent comes first because InitIntent reads getIntent() rather than its parameter.
		setIntent(intent);
		this.InitIntent(getIntent());
	}

	/**
	 * 转发或外部调用返回由此解决
	 * 
	 * @param intent
	 */
	private void InitIntent(Intent intent) {

		try {
			// Without a UID extra friendUid keeps its previous value, so the peer of an earlier
			// visit is searched for again.
			if (getIntent().getExtras() != null) {
				friendUid = getIntent().getExtras().getString(UID);
			}
			// -1 means no session has been chosen yet.
			int index = -1;
			if (!Utils.isEmpty(friendUid)) {
				for (int i = 0; i < App.getInstance().sessions.size(); i++) {
					SessionInfo session = getSessionByIndex(i);
					if (session.isMate(friendUid)) {
						index = i;
						break;
					}
				}

				// An unknown friend gets a new session inserted at index 0, so it becomes the
				// first page; it is also stored through SessionDao and announced by broadcast.
				if (index == -1) {
					index = 0;
					SessionInfo temp = new SessionInfo();
					temp.friend_uid = friendUid;
					temp.my_uid = App.getInstance().userName;
					App.getInstance().sessions.add(index, temp);
					SessionDao.getInstance(App.getInstance())
							.addSessionInfo(temp);

					// 添加会话广播
					Intent intentBroadcast = new Intent();
					// InitReceiver ran before InitIntent, so this activity's own receiver also
					// gets this broadcast, calls RenewUi(false) and jumps to friendUid's page.
					intentBroadcast.setAction("android.melvonix.session.add");
					sendBroadcast(intentBroadcast);

					RenewUi(true);
				}

			}

			// When no UID matched: with no sessions at all the user is told and the screen closes;
			// otherwise the first page is shown.
			if (index == -1) {
				// 如果没有会话，则通知用户并返回
				if (App.getInstance().sessions.size() == 0 && index == -1) {
					CMessage.Show(mSelfAct, "没有会话");
					finish();
					return;
				}
				index = 0;
			}

			// chat_list must hold exactly one child, the FirendList. resolveResult and RenewUi check
			// getChildCount() == 1, and other code casts getChildAt(0).
			chat_list.removeAllViews();
			FirendList chatList = new FirendList(this);
			chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
										int position, long arg3) {

					// Fade time grows with the distance jumped: 250 ms plus 50 ms per page, capped
					// at 500. From page 1 to 4 gives 3*50+250 = 400 ms; from 0 to 8 gives 650, cut
					// to 500.
					int animationTime = Math.abs(viewPager.getCurrentItem()
							- position) * 50 + 250;
					if (animationTime > 500)
						animationTime = 500;
					// The list is hidden at once and faded out while the pager scrolls to the
					// tapped session.
					chat_list.setVisibility(View.INVISIBLE);
					chat_list
							.startAnimation(AnimationUtil.getAlphaAnimation(
									animationTime, 1f, 0f));

					viewPager.setCurrentItem(position, true);

				}
			});
			chatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
											   final int position, long arg3) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mSelfAct);
					builder.setMessage("确定要结束聊天吗？");
					builder.setTitle("结束聊天");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									dialog.dismiss();
									// position is used directly as an index into sessions. This relies
									// on the list rows being in session order.
									SessionInfo session = App.getInstance().sessions
											.get(position);
									// Ending a chat adds the friend to the blacklist and removes
									// the session from memory and the database; the badge is
									// recounted only when that session still had unread messages.
									PersistenceDataUtil
											.AddBlacklist(session.friend_uid);
									App.getInstance().sessions.remove(session);
									SessionDao.getInstance(mSelfAct)
											.deleteSessionInfo(session);

									if (session.noReading > 0) {
										ChatActivity.this.initNoReading();
									}

									RenewUi(true);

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
					// Consumes the long press, so the item's click does not also follow.
					return true;
				}
			});

			chat_list.addView(chatList);
			// The list starts hidden; tapping no_reading_layout shows it.
			chat_list.setVisibility(View.INVISIBLE);

			viewPager.setCurrentItem(index, true);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void createChatSessionResult(boolean ok, String jid) {
		// Sends presence once per activity instance, on the first successful chat session.
		if (ok && isfirstSetStatus) {
			isfirstSetStatus = false;
			Presence presence = new Presence(
					org.jivesoftware.smack.packet.Presence.Type.available);
			sendPacket(presence);
		}
		Log.d(TAG, "create char result: " + ok + ", jid: " + jid);
	}

	@Override
	protected void messageFailed() {
		// Only the last message handed to sendMsg or forwarded is tracked, so this marks that one
		// as failed, stores it and redraws the current page.
		if (newChatInfo != null) {
			// 4: 发送失败
			newChatInfo.setState(4);
			MessageDao.getInstance(mSelfAct).addMessageInfo(newChatInfo);
			ChatView chatView = (ChatView) viewPager.findViewById(viewPager
					.getCurrentItem());
			chatView.notifyDataSetChanged();
		}
	}

	/**
	 * Last outgoing message, set by sendMsg and by the forward path in onActivityResult;
	 * messageFailed and feedback's failure path update it.
	 */
	ChatInfo newChatInfo;

	/**
	 * Builds a type 1 message for the session on the current page, shows it in that page's
	 * ChatView, then stores and sends it through sendMsg.
	 */
	public void sendText(String content) {

		SessionInfo session = getSessionByIndex(viewPager.getCurrentItem());

		ChatInfo chatInfo = new ChatInfo();
		chatInfo.send_uid = App.getInstance().userName;
		chatInfo.receive_uid = session.friend_uid;
		chatInfo.session_id = session.session_id;
		chatInfo.setType(1);
		chatInfo.setContent(content);
		chatInfo.setTime(System.currentTimeMillis());

		// The session's image id travels with the message; an empty id becomes "-1", so sendMsg
		// always attaches an image_id property for messages built here.
		chatInfo.setImageId(session.image_id);
		if (Utils.isEmpty(chatInfo.getImageId()))
			chatInfo.setImageId("-1");
		try {
			ChatView chatView = (ChatView) viewPager.findViewById(viewPager
					.getCurrentItem());
			// If the current page has no ChatView yet, findViewById gives null, this call throws,
			// and the catch below skips sendMsg.
			chatView.sendMessage(chatInfo);

			sendMsg(chatInfo);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送媒体数据
	 * 
	 * @param chatInfo
	 */
	public void sendMedia(ChatInfo chatInfo) {

		// The caller has set type and source_path; this fills sender, receiver, session, time and
		// image id the same way as sendText before showing and sending it.
		SessionInfo session = getSessionByIndex(viewPager.getCurrentItem());

		chatInfo.send_uid = App.getInstance().userName;
		chatInfo.receive_uid = session.friend_uid;
		chatInfo.session_id = session.session_id;
		chatInfo.setTime(System.currentTimeMillis());

		chatInfo.setImageId(session.image_id);
		if (Utils.isEmpty(chatInfo.getImageId()))
			chatInfo.setImageId("-1");

		try {
			ChatView chatView = (ChatView) viewPager.findViewById(viewPager
					.getCurrentItem());
			chatView.sendMessage(chatInfo);

			sendMsg(chatInfo);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stores the message as sending (state 1) before anything else, so it exists even if its
	 * upload fails; the media branches store it again with state 3 on success or 4 on failure.
	 */
	public void sendMsg(ChatInfo chatInfo) {
		String content = chatInfo.getContent();
		final int type = chatInfo.getType();
		// Kept so messageFailed can mark this message if the send fails later.
		newChatInfo = chatInfo;

		// 1: 发送中
		chatInfo.setState(1);
		MessageDao.getInstance(mSelfAct).addMessageInfo(chatInfo);

		// Messages to the uid "aiimoxin" never go over XMPP: text goes to feedback(), and other
		// types are only stored.
		if ("aiimoxin".equals(chatInfo.getFriendUid())) {
			if (type == 1) {
				feedback(content);
			}
		} else {
			// The JID is the friend uid joined with "@" and the server host, e.g. uid "bob" with
			// host "h" gives "bob@h".
			final Message msg = new Message(chatInfo.getFriendUid() + "@"
					+ UriConfig.getServerUrl(), Message.Type.chat);

			if (!Utils.isEmpty(chatInfo.getImageId()))
				msg.setProperty("image_id", chatInfo.getImageId());
			msg.setProperty("chat_type", type);

			// 1: 文字, 4: 语音, 3: 图片, 5: 视频, 6: 链接, 2: 交换
			if (type == 1) {

				// Text is sent directly with its content as body; no later state change follows in
				// this method.
				msg.setBody(content);
				sendChatMessage(msg);

			} else if (type == 4) {

				// Voice path and duration are captured as finals for the task; the local file path
				// is what gets uploaded.
				final String voicePath = chatInfo.source_path;
				final int time = chatInfo.source_time;
				// 上传语音
				new AsyncTask<Object, Boolean, BllUpload_v2>() {
					@Override
					protected BllUpload_v2 doInBackground(Object... params) {
						return upload(null, voicePath, null);
					}

					@Override
					protected void onPostExecute(BllUpload_v2 result) {

						// On success the body is "-1", source_path carries the uploaded voice URL
						// and source_time the duration in ms; the stored message switches to the
						// remote URL. On null nothing is sent and the state becomes 4.
						if (result != null) {
							msg.setBody("-1");
							msg.setProperty("source_path", result.url_voice);
							msg.setProperty("source_time", time);
							sendChatMessage(msg);

							chatInfo.setSourcePath(result.url_voice);
							chatInfo.setState(3);
						} else {
							chatInfo.setState(4);
						}

						MessageDao.getInstance(mSelfAct).addMessageInfo(
								chatInfo);

						// The user may have paged away during the upload, so every created page
						// whose session matches the friend is refreshed, not only the current one.
						for (int i = 0; i < App.getInstance().sessions.size(); i++) {
							SessionInfo session = getSessionByIndex(i);
							if (session.isMate(chatInfo.getFriendUid())) {
								if (viewPager.findViewById(i) != null) {
									ChatView chatView = (ChatView) viewPager
											.findViewById(i);
									chatView.notifyDataSetChanged();
								}
							}
						}
					}

				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			} else if (type == 3) {

				// Image branch: same flow as voice, uploading only the image path and sending its
				// uploaded URL.
				final String imageSavePath = chatInfo.source_path;
				new AsyncTask<Object, Boolean, BllUpload_v2>() {

					@Override
					protected BllUpload_v2 doInBackground(Object... params) {

						return upload(imageSavePath, null, null);
					}

					@Override
					protected void onPostExecute(BllUpload_v2 result) {

						if (result != null) {
							msg.setBody("-1");
							msg.setProperty("source_path", result.url_img);
							sendChatMessage(msg);

							chatInfo.setSourcePath(result.url_img);
							chatInfo.setState(3);
						} else {
							chatInfo.setState(4);
						}

						MessageDao.getInstance(mSelfAct).addMessageInfo(
								chatInfo);
						for (int i = 0; i < App.getInstance().sessions.size(); i++) {
							SessionInfo session = getSessionByIndex(i);
							if (session.isMate(chatInfo.getFriendUid())) {
								if (viewPager.findViewById(i) != null) {
									ChatView chatView = (ChatView) viewPager
											.findViewById(i);
									chatView.notifyDataSetChanged();
								}
							}
						}
					}

				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			} else if (type == 5) {
				// Video source_path is "cover,video" as built for resultCode 1010, split at the
				// first comma: "/a/c.jpg,/a/v.mp4" gives "/a/c.jpg" and "/a/v.mp4". Without a
				// comma indexOf is -1 and substring throws, which sendMedia's catch prints after
				// the state 1 save.
				int start = chatInfo.source_path.indexOf(",");
				final String path_img = chatInfo.source_path.substring(0, start);
				final String path_video = chatInfo.source_path
						.substring(start + 1);
				new AsyncTask<Object, Boolean, BllUpload_v2>() {

					@Override
					protected BllUpload_v2 doInBackground(Object... params) {
						return upload(path_img, null, path_video);
					}

					@Override
					protected void onPostExecute(BllUpload_v2 result) {

						if (result != null) {
							msg.setBody("-1");
							// The two uploaded URLs are rejoined with a comma, the same format as
							// the local pair.
							msg.setProperty("source_path", result.url_img + ","
									+ result.url_video);
							sendChatMessage(msg);

							chatInfo.setSourcePath(result.url_img + ","
									+ result.url_video);
							chatInfo.setState(3);
						} else {
							chatInfo.setState(4);
						}

						MessageDao.getInstance(mSelfAct).addMessageInfo(
								chatInfo);
						for (int i = 0; i < App.getInstance().sessions.size(); i++) {
							SessionInfo session = getSessionByIndex(i);
							if (session.isMate(chatInfo.getFriendUid())) {
								if (viewPager.findViewById(i) != null) {
									ChatView chatView = (ChatView) viewPager
											.findViewById(i);
									chatView.notifyDataSetChanged();
								}
							}
						}
					}

				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			} else if (type == 6) {

				// Link branch: source_path is a remote image URL, downloaded into the interim
				// folder as "<url hashCode>.jpg" and then uploaded; a failed download returns null
				// and leads to state 4.
				new AsyncTask<Object, Boolean, BllUpload_v2>() {

					@Override
					protected BllUpload_v2 doInBackground(Object... params) {
						String url = chatInfo.source_path;
						String imageSavePath = UriConfig.getInterimSavePath()
								+ String.valueOf(url.hashCode()) + ".jpg";
						boolean b = HttpUtil.downFile(mSelfAct, url,
								imageSavePath);
						if (b) {
							return upload(imageSavePath, null, null);
						} else {
							return null;
						}
					}

					@Override
					protected void onPostExecute(BllUpload_v2 result) {

						// Success here also needs a non-empty uploaded image URL; the body is the
						// original content rather than "-1".
						if (result != null && !Utils.isEmpty(result.url_img)) {
							msg.setProperty("source_path", result.url_img);
							msg.setBody(content);
							sendChatMessage(msg);

							chatInfo.setSourcePath(result.url_img);
							chatInfo.setState(3);
						} else {
							chatInfo.setState(4);
						}

						MessageDao.getInstance(mSelfAct).addMessageInfo(
								chatInfo);
						for (int i = 0; i < App.getInstance().sessions.size(); i++) {
							SessionInfo session = getSessionByIndex(i);
							if (session.isMate(chatInfo.getFriendUid())) {
								if (viewPager.findViewById(i) != null) {
									ChatView chatView = (ChatView) viewPager
											.findViewById(i);
									chatView.notifyDataSetChanged();
								}
							}
						}
					}

				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			} else if (type == 2) {
				// Exchange messages put three comma-joined fields in the body, e.g. image id "-1"
				// and content "x" give "-1,2,x"; nothing is uploaded.
				msg.setBody(chatInfo.getImageId() + "," + type + "," + content);
				sendChatMessage(msg);
			}
		}
	}

	/**
	 * Copy of the message being forwarded, held while FriendChooseActvity is open;
	 * onActivityResult fills in the recipient and sends it.
	 */
	ChatInfo relayChat;

	public void relay(final ChatInfo chat) {
		// Only state 3 messages offer forwarding, so their source_path already holds uploaded URLs
		// and the forward needs no new upload.
		if (chat.state == 3) {

			AlertDialog alertDialog = new AlertDialog.Builder(mSelfAct)
					.setTitle("请选择操作")
					.setItems(
							new String[] { "转发" },
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int which) {
									dialog.dismiss();

									// Only type, state, content and media fields are copied; ids,
									// time, sender and receiver are set for the new recipient in
									// onActivityResult.
									relayChat = new ChatInfo();
									relayChat.type = chat.type;
									relayChat.state = chat.state;
									relayChat.content = chat.content;
									relayChat.source_path = chat.source_path;
									relayChat.source_time = chat.source_time;
									relayChat.download_times = chat.download_times;

									Intent intent = new Intent(mSelfAct,
											FriendChooseActvity.class);
									// Started with request code 1018, but onActivityResult
									// recognizes the answer by FriendChooseActvity.RESULT_CODE,
									// not by this code.
									mSelfAct.startActivityForResult(intent,
											1018);
								}
							}).setNegativeButton("取消", null).create();
			alertDialog.show();

		}
	}

	/**
	 * 上传文件
	 * 
	 * @param path_img
	 * @param path_voice
	 * @param path_video
	 */
	private BllUpload_v2 upload(String path_img, String path_voice,
								String path_video) {

		// Builds a query-style parameter string with only the non-empty paths, in the order image,
		// video, voice; an image alone gives "post_type=attachment&path_img=/x.jpg". It is called
		// only from doInBackground methods here.
		StringBuffer params = new StringBuffer();
		params.append("post_type=attachment");

		if (!Utils.isEmpty(path_img)) {
			params.append("&path_img=" + path_img);
		}
		if (!Utils.isEmpty(path_video)) {
			params.append("&path_video=" + path_video);
		}
		if (!Utils.isEmpty(path_voice)) {
			params.append("&path_voice=" + path_voice);
		}

		BllUpload_v2 bll = new BllUpload_v2();
		try {
			bll.GetData(mSelfAct, params.toString());
			// Success needs both a non-empty id and a succeeded result; anything else falls
			// through to return null, which callers treat as state 4.
			if (!Utils.isEmpty(bll.id) && bll.Result.isSucceed()) {
				Log.i(TAG, bll.id + "上传完成");
				return bll;
			} else {
				Log.i(TAG, bll.id + "上传失败");
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		// Reached after a failed result or an exception; logs the raw result text and returns
		// null.
		Log.d(TAG, "上传图片：" + bll.Result.Result);
		return null;
	}

	private FeedbackAgent agent;
	private Conversation defaultConversation;
	/**
	 * Starts at construction, so feedback sent within 3 seconds of opening the screen is rejected
	 * as well.
	 */
	private long feedbackTime = System.currentTimeMillis();

	/**
	 * 反馈
	 * 
	 * @param msg
	 */
	private void feedback(String msg) {
		// At most one feedback per 3000 ms, timed from the last successful one: after success at
		// t=10000, t=12000 is refused (2000 < 3000) and t=13000 goes through.
		if (System.currentTimeMillis() - feedbackTime < 3000L) {
			CMessage.Show(mSelfAct, "我处理很很吃力，稍微慢点发吧！");
			return;
		}
		try {
			// Attaches the user's uid, sex (1 gives "女", anything else "男") and, when known, the
			// last stored address to the feedback contact info.
			UserInfo info = agent.getUserInfo();
			if (info == null) {
				info = new UserInfo();
			}
			Map<String, String> contact = info.getContact();
			if (contact == null) {
				contact = new HashMap<String, String>();
			}
			contact.put("用户", App.getInstance().myUserInfo.uid);
			contact.put("性别", App.getInstance().myUserInfo.sex == 1 ? "女"
					: "男");

			MLocation uLocation = PlaceDao.getInstance(mSelfAct)
					.getLastLocation();
			if (uLocation != null) {
				contact.put("位置", uLocation.Address);
			}
			info.setContact(contact);
			agent.setUserInfo(info);

			defaultConversation.addUserReply(msg);
			// The reply is queued on the default conversation and synced with no callback, so a
			// failed sync is not seen here.
			defaultConversation.sync(null);

			feedbackTime = System.currentTimeMillis();

			String chatString = "感谢您的反馈\r\n因为您的支持，我们才能做得更好！";
			// Messages that start with "举报" get the report acknowledgment instead of the thanks
			// text.
			if (msg.startsWith("举报")) {
				chatString = "感谢您的举报，我们将对举报进行核实，依据实际情况作出相应处理。";
			}
			CMessage.Show(mSelfAct, chatString);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure messageFailed marks newChatInfo, which sendMsg set to this message before
			// calling feedback.
			CMessage.Show(mSelfAct, "发送失败，请稍后再试");
			messageFailed();
		}
	}

	/**
	 * Friend uid to the time of its last user-info request; showCurrentPage uses it to ask at most
	 * once per 10 s, and resolveResult removes the entry when the answer arrives.
	 */
	HashMap<String, Long> notificationUser = new HashMap<String, Long>();

	/**
	 * Only successful UserInfoResult packets for someone other than the current user are used: the
	 * info is stored, the list redrawn, and the current page reloaded when it belongs to that
	 * user.
	 */
	@Override
	public void resolveResult(IQ packet) {
		if (packet instanceof UserInfoResult) {
			UserInfoResult result = (UserInfoResult) packet;

			if (result != null && result.isSucceed()
					&& !result.userInfo.uid.equals(App.getInstance().myUserInfo.uid)) {
				ImDao.getInstance(mSelfAct).addUserInfo(result.userInfo);
				notificationUser.remove(result.userInfo.uid);

				// The list exists only after InitIntent added it, hence the child count check
				// before the cast.
				if (chat_list.getChildCount() == 1) {
					FirendList chatList = (FirendList) chat_list.getChildAt(0);
					chatList.notifyDataSetChanged();
				}

				SessionInfo session = getSessionByIndex(viewPager
						.getCurrentItem());
				if (session.isMate(result.userInfo.uid)) {
					showCurrentPage();
				}
			}
		}
	}

	/**
	 * When MessageAnalyze accepts the packet, the first created page of the sender's session is
	 * refreshed; a message from someone other than friendUid also refreshes a visible session list
	 * and the badge.
	 */
	@Override
	protected void resolveChatMessage(Message message) {

		Log.d(TAG,
				"ChatActivity received message: " + message.getBody()
						+ ", from: " + message.getFrom());

		ChatInfo chatInfo = new ChatInfo();
		if (MessageAnalyze.analyze(chatInfo, message)) {
			for (int i = 0; i < App.getInstance().sessions.size(); i++) {
				SessionInfo session = getSessionByIndex(i);
				if (session.isMate(chatInfo.getFriendUid())) {

					if (viewPager.findViewById(i) != null) {
						ChatView chatView = (ChatView) viewPager.findViewById(i);
						chatView.notifyChatInfo();
					}

					break;
				}
			}

			if (!friendUid.equals(chatInfo.getFriendUid())) {
				if (chat_list.getVisibility() == View.VISIBLE) {
					FirendList chatList = (FirendList) chat_list.getChildAt(0);
					chatList.notifyDataSetChanged();
				}

				this.initNoReading();
			}
		}
	}

	/*******************************************************************************************************
	 * UI操作
	 ******************************************************************************************************/

	private void initNoReading() {
		// Badge rule: 1 to 9 shows the number, 10 or more shows "N", 0 hides the badge while
		// keeping its space (INVISIBLE).
		int intNoReading = App.getInstance().getUnreadSession();
		if (intNoReading > 0) {
			findViewById(R.id.no_reading_layout).setVisibility(View.VISIBLE);
			if (intNoReading < 10) {
				no_reading.setText(String.valueOf(intNoReading));
			} else {
				no_reading.setText("N");
			}
		} else {
			findViewById(R.id.no_reading_layout).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Brings everything tied to the current page up to date; called on page selection, resume,
	 * bind, back from the list, RenewUi and user-info answers.
	 */
	private void showCurrentPage() {

		long startTime = System.currentTimeMillis();
		int currentIndex = viewPager.getCurrentItem();
		SessionInfo session = getSessionByIndex(currentIndex);
		if (session == null) {
			finish();
		} else {

			friendUid = session.friend_uid;
			// The current friend's JID is registered on each call, so the chat follows whichever
			// page is shown.
			registerChat(friendUid + "@" + UriConfig.getServerUrl());

			com.melvonix.exchange.pojos.UserInfo friendUserInfo = ImDao.getInstance(mSelfAct)
					.getUserInfo(session.friend_uid);

			/**
			 * 
			 * 请求朋友信息
			 */
			if (friendUserInfo == null
					&& (!notificationUser.containsKey(session.friend_uid) || System
					.currentTimeMillis()
					- notificationUser.get(session.friend_uid) > 10000)) {
				// A request goes out only when the friend is unknown locally and was not asked
				// within 10000 ms, and only while bound and connected; asked at t=0, a show at
				// t=4000 skips, one at t=12000 asks again.
				if (isBinding && App.getInstance().mIsConnected) {
					notificationUser.put(session.friend_uid,
							System.currentTimeMillis());
					// 请求用户信息
					UserInfoParams userInfoParams = new UserInfoParams();
					userInfoParams.uid = session.friend_uid;
					userInfoParams.type = 3;
					sendParamsMessage(userInfoParams);
				}
			}

			// The title is reset to white on every call so a previous themed color does not stick;
			// only "aiimoxin" gets the themed color.
			title.setTextColor(Color.WHITE);
			if ("aiimoxin".equals(session.friend_uid))
				title.setTextColor(getResources().getColor(
						R.color.theme_custom_servicer));
			title.setText(Utils.getTitleText(mSelfAct, friendUserInfo, null));

			if (viewPager.findViewById(currentIndex) != null) {
				ChatView chatView = (ChatView) viewPager
						.findViewById(currentIndex);
				chatView.notifyDataSetChanged();
				chatView.setBg();
			}
			this.scaleView.setPage(App.getInstance().sessions.size(),
					currentIndex);

			initNoReading();
			// Unread counts are cleared and stored only while the session list is hidden, i.e.
			// when the chat itself is on screen; the badge is recounted right after.
			if (chat_list.getVisibility() != View.VISIBLE
					&& session.noReading > 0) {
				session.noReading = 0;
				initNoReading();
				SessionDao.getInstance(App.getInstance()).addSessionInfo(
						session);
			}
			// While the list is open the title reads "会话" instead of the friend's name.
			if (chat_list.getVisibility() == View.VISIBLE) {
				title.setTextColor(Color.WHITE);
				title.setText("会话");
			}

			try {
				NotificationManager nm = (NotificationManager) App
						.getInstance().getSystemService(
								Context.NOTIFICATION_SERVICE);
				// Cancels the notification whose id is the friend uid's hashCode; any failure is
				// only printed.
				nm.cancel(session.friend_uid.hashCode());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Call after changing App's session list: redraws the list and pager, closes the screen when
	 * no session is left, and reloads the current page only when asked.
	 */
	private void RenewUi(boolean isRenewPage) {
		if (chat_list.getChildCount() == 1) {
			FirendList chatList = (FirendList) chat_list.getChildAt(0);
			chatList.notifyDataSetChanged();

		}
		viewPager.getAdapter().notifyDataSetChanged();

		if (App.getInstance().sessions.size() == 0)
			finish();
		else if (isRenewPage) {
			showCurrentPage();
		}

	}

	/**
	 * Hides keyboard and faces, then, unless already shown, slides the voice panel up from one own
	 * height below while the input bar fades and moves up by half its height.
	 */
	public void showVoice() {

		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);

		faceGrid.setVisibility(View.GONE);

		if (voice_layout.getVisibility() != View.VISIBLE) {

			voice_layout.setVisibility(View.VISIBLE);
			chat_layout.setVisibility(View.INVISIBLE);

			int offset = 0;
			Animation alphaAnimation0 = AnimationUtil.getAlphaAnimation(150,
					0f, 1f);
			Animation translateAnimation0 = AnimationUtil
					.getTranslateAnimationToSelf(150, 0f, 0f, 1f, 0f);
			AnimationUtil.startComposeAnimation(voice_layout, new Animation[] {
					alphaAnimation0, translateAnimation0 }, null, offset);

			Animation alphaAnimation1 = AnimationUtil.getAlphaAnimation(120,
					1f, 0f);
			Animation translateAnimation1 = AnimationUtil
					.getTranslateAnimationToSelf(150, 0f, 0f, 0f, -0.5f);
			AnimationUtil.startComposeAnimation(chat_layout, new Animation[] {
					alphaAnimation1, translateAnimation1 }, null, offset);
		}

	}

	/**
	 * Reverse of showVoice; the keyboard is toggled only after the input bar's animation ends, and
	 * editText takes focus right away.
	 */
	private void hintVoice() {

		voice_layout.setVisibility(View.INVISIBLE);
		int offset = 0;
		Animation alphaAnimation0 = AnimationUtil.getAlphaAnimation(120, 1f, 0f);
		Animation translateAnimation0 = AnimationUtil
				.getTranslateAnimationToSelf(150, 0f, 0f, 0f, 1f);
		AnimationUtil.startComposeAnimation(voice_layout, new Animation[] {
				alphaAnimation0, translateAnimation0 }, null, offset);

		chat_layout.setVisibility(View.VISIBLE);
		Animation alphaAnimation1 = AnimationUtil.getAlphaAnimation(150, 0f, 1f);
		Animation translateAnimation1 = AnimationUtil
				.getTranslateAnimationToSelf(150, 0f, 0f, -0.5f, 0f);
		AnimationUtil.startComposeAnimation(chat_layout, new Animation[] {
				alphaAnimation1, translateAnimation1 }, new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, offset);
		editText.requestFocus();

	}

	/*******************************************************************************************************
	 * 事件集合
	 ******************************************************************************************************/
	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Empty text is ignored; the field is cleared before sending so the text is not sent
			// twice by a quick second tap.
			if (v == voice_close) {
				hintVoice();
			} else if (v == chat_send) {
				String msg = editText.getText().toString();
				if (msg.length() > 0) {
					editText.setText("");
					sendText(msg);
				}
			} else if (v.equals(ChatActivity.this
					.findViewById(R.id.back_layout))) {
				// The back button follows the same layered close as the back key.
				if (!onkeyDown()) {
					finish();
				}
			} else if (v.equals(ChatActivity.this
					.findViewById(R.id.action_layout))) {
				// The menu acts on the current page, so it opens only while the session list is
				// hidden.
				if (chat_list.getVisibility() != View.VISIBLE) {

					PopupWindowUtil.showMenu(mSelfAct, new String[] { "个人资料",
							"清空消息", "结束聊天", "黑名单" },
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									final AlertDialog.Builder builder = new AlertDialog.Builder(
											mSelfAct);
									// Item order is 0 profile, 1 clear messages, 2 end chat, 3
									// shield, matching the labels passed to showMenu.
									switch (which) {
										case 0:
											final SessionInfo session = getSessionByIndex(viewPager
													.getCurrentItem());
											Intent landingIntent = new Intent(mSelfAct,
													UserActivity.class);
											landingIntent.putExtra("UID",
													session.friend_uid);
											startActivity(landingIntent);
											break;
										case 1:
											builder.setMessage("确定要清空聊天记录吗？");
											builder.setPositiveButton(
													"确定",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
															SessionInfo session = App
																	.getInstance().sessions
																	.get(viewPager
																			.getCurrentItem());
															// Clears the session's messages in memory and in the
															// database by session_id, then redraws.
															session.chats
																	.clear();
															MessageDao
																	.getInstance(
																			mSelfAct)
																	.deletMessages(
																			session.session_id);
															RenewUi(true);
														}
													});
											builder.setNegativeButton(
													"不",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
														}
													});
											builder.create().show();
											break;
										case 2:
											builder.setMessage("确定要结束此次会话吗？");
											builder.setPositiveButton(
													"确定",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {

															// Same ending as the list's long press, blacklisting
															// and removing the session, but without recounting
															// the badge.
															SessionInfo session = App
																	.getInstance().sessions
																	.get(viewPager
																			.getCurrentItem());
															// 添加到黑名单列表中
															PersistenceDataUtil
																	.AddBlacklist(session.friend_uid);

															App.getInstance().sessions
																	.remove(session);
															SessionDao
																	.getInstance(
																			mSelfAct)
																	.deleteSessionInfo(
																			session);

															RenewUi(true);
														}
													});
											builder.setNegativeButton(
													"不",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
														}
													});
											builder.create().show();
											break;

										case 3:
											builder.setMessage("确定要屏蔽此人？");
											builder.setPositiveButton(
													"确定",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
															// The uid "aiimoxin" cannot be shielded; only a
															// toast is shown and the session stays.
															if ("aiimoxin"
																	.equals(App.getInstance().sessions
																			.get(viewPager
																					.getCurrentItem()).friend_uid)) {
																CMessage.Show(
																		mSelfAct,
																		(App.getInstance().myUserInfo.sex == 1 ? "妹子,"
																				: "兄弟,")
																				+ "别开玩笑了...");
															} else {
																SessionInfo session = App
																		.getInstance().sessions
																		.get(viewPager
																				.getCurrentItem());
																PersistenceDataUtil
																		.addShield(
																				mSelfAct,
																				session.friend_uid);
																App.getInstance().sessions
																		.remove(session);
																SessionDao
																		.getInstance(
																				mSelfAct)
																		.deleteSessionInfo(
																				session);

																RenewUi(true);
																CMessage.Show(
																		mSelfAct,
																		"屏蔽成功");
															}

														}
													});
											builder.setNegativeButton(
													"不",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
														}
													});
											builder.create().show();
											break;

									}

								}
							});
				}
			} else if (v.equals(ChatActivity.this
					.findViewById(R.id.action_layout2))) {
				// Opens the friend's profile, only while the session list is hidden.
				if (chat_list.getVisibility() != View.VISIBLE) {

					final SessionInfo session = getSessionByIndex(viewPager
							.getCurrentItem());
					Intent landingIntent = new Intent(mSelfAct,
							UserActivity.class);
					landingIntent.putExtra("UID",
							session.friend_uid);
					startActivity(landingIntent);
				}
			} else if (v.equals(ChatActivity.this
					.findViewById(R.id.no_reading_layout))) {
				// Toggles the session list with a 200 ms fade; opening it also hides keyboard and
				// faces and redraws the list.
				if (chat_list.getVisibility() != View.VISIBLE) {

					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(
							editText.getWindowToken(), 0);
					faceGrid.setVisibility(View.GONE);

					chat_list.setVisibility(View.VISIBLE);

					FirendList chatList = (FirendList) chat_list.getChildAt(0);
					chatList.notifyDataSetChanged();

					chat_list
							.startAnimation(AnimationUtil.getAlphaAnimation(
									200, 0f, 1f));
				} else {
					chat_list.setVisibility(View.INVISIBLE);
					chat_list
							.startAnimation(AnimationUtil.getAlphaAnimation(
									200, 1f, 0f));
				}
			} else if (v.equals(ChatActivity.this
					.findViewById(R.id.face_action))) {

				// face_action
				if (faceGrid.getVisibility() == View.VISIBLE) {
					faceGrid.setVisibility(View.GONE);
				} else {
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(
							editText.getWindowToken(), 0);
					faceGrid.isReckonKeyPanel = false;
					faceGrid.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/**
	 * Never returns null: an index at or past the end gives an empty SessionInfo("", ""), e.g.
	 * size 2 and index 2; a negative index is passed to get and throws.
	 */
	public SessionInfo getSessionByIndex(int index) {
		return App.getInstance().sessions.size() > index ? App.getInstance().sessions
				.get(index) : new SessionInfo("", "");
	}

	// 处理返回键，返回是否已处理
	private boolean onkeyDown() {
		// Closes one layer per call, in the order faces, session list (then reloading the page),
		// voice panel; false means nothing was open.
		boolean onKeyDown = false;

		if (faceGrid.getVisibility() == View.VISIBLE) {
			faceGrid.setVisibility(View.GONE);
			onKeyDown = true;
		} else if (chat_list.getVisibility() == View.VISIBLE) {
			chat_list.setVisibility(View.INVISIBLE);
			chat_list.startAnimation(AnimationUtil.getAlphaAnimation(
					200, 1f, 0f));
			showCurrentPage();
			onKeyDown = true;
		} else if (voice_layout.getVisibility() == View.VISIBLE) {
			hintVoice();
			onKeyDown = true;
		}
		return onKeyDown;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed, closing a layer or finishing; the menu key opens the
		// action_layout menu but still returns false.
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!onkeyDown()) {
				finish();
			}
		} else {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				mOnClickListener.onClick(findViewById(R.id.action_layout));
			}
			result = false;
		}
		return result;
	}

	@Override
	public void finishActivity(int requestCode) {
		super.finishActivity(requestCode);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the page on each return to the screen, which also clears unread counts and
		// re-registers the peer.
		if (dbIsLoadOver)
			showCurrentPage();
	}

	@Override
	protected void resolveLoginResult(Authentication auth) {
		super.resolveLoginResult(auth);

		XMPPError error = auth.getError();
		// After a successful login the current page's peer is registered again; viewPager is null
		// when onCreate redirected, and the size check guards an empty list.
		if (auth.getUsername() != null && error == null) {

			if (viewPager != null
					&& App.getInstance().sessions.size() > viewPager
					.getCurrentItem()) {
				String uid = App.getInstance().sessions.get(
						viewPager.getCurrentItem()).friend_uid;
				Log.i(TAG, "登陆成功后注册--对话" + uid);
				registerChat(uid + "@" + UriConfig.getServerUrl());
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Calls the class's own overload, which does nothing when the receiver was never created.
		unregisterReceiver();

		MediaPlayerUtil.stop();
		// Saves the session list on a background thread, only when this screen initialized.
		if (dbIsLoadOver) {
			new Thread() {
				public void run() {
					ObjectIO.saveSession();
				};
			}.start();
		}
	}

	/**
	 * Reacts to the three actions from InitReceiver: music redraws the current page, session.add
	 * rebuilds the pages and jumps to friendUid's session, session.del rebuilds and reloads the
	 * page.
	 */
	public class SmsBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context con, Intent intent) {
			if ("android.melvonix.music".equals(intent.getAction())) {
				if (viewPager.findViewById(viewPager.getCurrentItem()) != null) {
					ChatView chatView = (ChatView) viewPager
							.findViewById(viewPager.getCurrentItem());
					chatView.notifyDataSetChanged();
				}
			}
			if ("android.melvonix.session.add".equals(intent.getAction())) {

				// friendUid is read before the pages are rebuilt, then used to find the session's
				// new index.
				String uid = ChatActivity.friendUid;
				RenewUi(false);
				if (!Utils.isEmpty(uid)) {

					for (int i = 0; i < App.getInstance().sessions.size(); i++) {
						SessionInfo session = getSessionByIndex(i);
						if (session.isMate(uid)) {
							viewPager.setCurrentItem(i, false);
							break;
						}
					}
				}
			}

			if ("android.melvonix.session.del".equals(intent.getAction())) {
				RenewUi(true);
			}
		}
	}

	private void InitReceiver() {
		smsBroadCastReceiver = new SmsBroadCastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.melvonix.session.add");
		intentFilter.addAction("android.melvonix.session.del");
		intentFilter.addAction("android.melvonix.music");
		registerReceiver(smsBroadCastReceiver, intentFilter);
	}

	public void unregisterReceiver() {
		if (smsBroadCastReceiver != null)
			unregisterReceiver(smsBroadCastReceiver);
	}

	// 按住录音，上滑取消
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// touchY is relative to the button. A negative value means the finger has slid above its
			// top edge, which cancels the recording.
			touchY = (int) event.getY();
			// Without external storage every touch only shows a toast and nothing is recorded.
			if (!Environment.getExternalStorageDirectory().exists()) {
				CMessage.Show(mSelfAct, "没有SD卡");
			} else {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					findViewById(R.id.recorder).setVisibility(View.VISIBLE);
					findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
					findViewById(R.id.recorder_ing).setVisibility(View.INVISIBLE);
					recorder_text.setText("向上滑动 , 取消录音");
					recorder_text.setTextColor(Color.WHITE);
					// Recording starts 200 ms after the press through mrecorderTask; a release
					// before then removes the task, so a short tap records nothing. startVoiceT =
					// 0 marks "not started".
					mHandler.postDelayed(mrecorderTask, 200);

					startVoiceT = 0;
					flag = false;
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					mHandler.removeCallbacks(mrecorderTask);
					findViewById(R.id.recorder).setVisibility(View.INVISIBLE);

					boolean started;
					// Shared with the recorder thread: if release comes first, started is false
					// and the thread stops itself on seeing flag; if the thread set startVoiceT
					// first, this branch stops. Either way one side stops the recorder.
					synchronized (ChatActivity.this) {
						flag = true;
						started = startVoiceT > 0;
					}

					if (started) {
						stop();
						endVoiceT = System.currentTimeMillis();
						// Sliding above the button deletes the file; otherwise the length decides
						// whether it is sent.
						File file = new File(voicePath);
						// 取消语音
						if (touchY < 0) {
							if (file.isFile() && file.exists()) {
								file.delete();
							}
						} else {
							// Duration in ms from confirmed start to release: 800 ms is too short
							// and the file is deleted; 2500 ms is sent as type 4 with source_time
							// 2500.
							int play_time = (int) (endVoiceT - startVoiceT);
							// 大于1000毫秒才有意义
							if (play_time < 1000) {
								CMessage.Show(mSelfAct, "录音太短");
								if (file.isFile() && file.exists()) {
									file.delete();
								}
							} else if (file.isFile() && file.exists()) {
								ChatInfo chatInfo = new ChatInfo();
								chatInfo.source_path = voicePath;
								chatInfo.type = 4;
								chatInfo.source_time = play_time;
								sendMedia(chatInfo);
							} else {
								CMessage.Show(mSelfAct, "录音失败");
							}
						}
					}
				}
			}
			// Returns false so the touch is not consumed here and the button still gets its own
			// handling.
			return false;
		}
	};

	private int touchY;
	/**
	 * startVoiceT stays 0 until the recorder thread confirms the start; both are milliseconds.
	 */
	private long startVoiceT, endVoiceT;
	private String voicePath;

	/**
	 * Runs on mHandler while recording: shows the cancel hint when the finger is above the button,
	 * otherwise maps half the amplitude, truncated, to one of six images; 7 gives 3.5, then 3 and
	 * volume_06, and 10 or more shows volume_10.
	 */
	private Runnable mPollTask = new Runnable() {
		public void run() {

			findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
			findViewById(R.id.recorder_ing).setVisibility(View.VISIBLE);
			if (touchY < 0) {
				recorder_text.setText("松开手指 , 取消发送");
				recorder_text.setTextColor(getResources().getColor(
						R.color.theme_custom_servicer));
				recorder_img.setImageResource(R.drawable.rcd_cancel_icon);
			} else {
				recorder_text.setText("向上滑动 , 取消录音");
				recorder_text.setTextColor(Color.WHITE);
				double amp = mSensor.getAmplitude() / 2.0;
				switch ((int) amp) {
					case 0:
						recorder_img
								.setImageResource(R.drawable.input_soundvolume_00);
						break;
					case 1:
						recorder_img
								.setImageResource(R.drawable.input_soundvolume_02);
						break;
					case 2:
						recorder_img
								.setImageResource(R.drawable.input_soundvolume_04);
						break;
					case 3:
						recorder_img
								.setImageResource(R.drawable.input_soundvolume_06);
						break;
					case 4:
						recorder_img
								.setImageResource(R.drawable.input_soundvolume_08);
						break;
					case 5:
						recorder_img
								.setImageResource(R.drawable.input_soundvolume_10);
						break;
					default:
						recorder_img
								.setImageResource(R.drawable.input_soundvolume_10);
						break;
				}
			}

			// Reschedules itself until stop() removes it from the handler.
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);
		}
	};

	/**
	 * Skips everything when the finger already lifted; otherwise names the file after the current
	 * millis and starts recording on a worker thread.
	 */
	private Runnable mrecorderTask = new Runnable() {
		public void run() {
			if (!flag) {
				voicePath = (UriConfig.getVoiceSavePath(String.valueOf(System
						.currentTimeMillis())));
				new Thread() {
					public void run() {
						// start posts mPollTask to mHandler, which was created with the activity,
						// so polling runs on that thread even though start is called here.
						ChatActivity.this.start(voicePath);
						synchronized (ChatActivity.this) {
							if (flag) {
								ChatActivity.this.stop();
							} else {
								startVoiceT = System.currentTimeMillis();
							}
						}
					}
				}.start();
			}
		}
	};

	/**
	 * Created with the activity; carries the delayed recorder start and the volume polling.
	 */
	private Handler mHandler = new Handler();

	private void start(String voicePaht) {
		mSensor.start(voicePaht);
		mHandler.postDelayed(mPollTask, 0);

	}

	/**
	 * Polling is removed before the sensor stops so no update reads a stopped meter.
	 */
	private void stop() {
		mHandler.removeCallbacks(mPollTask);
		mSensor.stop();
	}

	/**
	 * Holds the picked or captured image across results 3021/3022 and the editor result 3023.
	 */
	Uri uri = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Branches by resultCode first: forward done, link chosen, video recorded (1010); only
		// RESULT_OK is dispatched by requestCode.
		super.onActivityResult(requestCode, resultCode, data);
		// 1018: 转发选择好友返回
		if (resultCode == FriendChooseActvity.RESULT_CODE) {

			// relayChat was filled in relay() before the chooser opened; the chosen friend uid
			// arrives in the "DATA" extra.
			String receive_uid = data.getExtras().getString("DATA");
			relayChat._id = null;
			relayChat.setTime(System.currentTimeMillis());
			relayChat.send_uid = App.getInstance().userName;
			relayChat.receive_uid = receive_uid;
			// 注册jid
			registerChat(receive_uid + "@" + UriConfig.getServerUrl());

			// Lets messageFailed mark the forwarded message if sending fails.
			newChatInfo = relayChat;

			// Finds the recipient's session: a created page is shown and gets the message through
			// its ChatView; otherwise the message is added to the session and the pager scrolls
			// there. With no matching session nothing is shown and session_id stays unset.
			for (int i = 0; i < App.getInstance().sessions.size(); i++) {
				SessionInfo session = getSessionByIndex(i);
				if (session.isMate(relayChat.getFriendUid())) {
					relayChat.session_id = session.session_id;
					if (viewPager.findViewById(i) != null) {
						viewPager.setCurrentItem(i, false);
						final ChatView chatView = (ChatView) viewPager
								.findViewById(i);
						chatView.sendMessage(relayChat);
					} else {
						session.addChat(relayChat);
						viewPager.setCurrentItem(i, true);
					}
					break;
				}
			}

			MessageDao.getInstance(mSelfAct).addMessageInfo(relayChat);

			Message msg = new Message(relayChat.getFriendUid() + "@"
					+ UriConfig.getServerUrl(), Message.Type.chat);
			msg.setProperty("chat_type", relayChat.getType());
			// Forwarded media is sent with the already-uploaded URLs, so nothing is uploaded
			// again. A link carries its content as its body; the others carry "-1".
			msg.setBody(relayChat.getType() == 6 ? relayChat.getContent() : "-1");

			// Voice also carries its duration; image, video and link carry only the uploaded
			// source_path.
			if (relayChat.getType() == 4) {
				msg.setProperty("source_path", relayChat.source_path);
				msg.setProperty("source_time", relayChat.source_time);
			} else if (relayChat.getType() == 3) {
				msg.setProperty("source_path", relayChat.source_path);
			} else if (relayChat.getType() == 5) {
				msg.setProperty("source_path", relayChat.source_path);
			} else if (relayChat.getType() == 6) {
				msg.setProperty("source_path", relayChat.source_path);
			}
			sendChatMessage(msg);

		} else if (resultCode == DoubanActvity.RESULT_CODE) {

			// The chosen media's post_type is set before its JSON is built into the content; the
			// type 6 branch of sendMsg then downloads and re-uploads its image.
			MediaInfo mediaInfo = (MediaInfo) data.getExtras().get("DATA");
			mediaInfo.post_type = "exchange";
			final ChatInfo chatInfo = new ChatInfo();
			chatInfo.source_path = mediaInfo.douban_img;
			chatInfo.type = 6;
			chatInfo.content = mediaInfo.buildMediaJSON();
			sendMedia(chatInfo);

		} else if (resultCode == 1010) {

			String mVideoPath = data.getExtras().getString("VIDEO_PATH");
			String mCoverPath = data.getExtras().getString("VIDEO_IMG");
			final ChatInfo chatInfo = new ChatInfo();
			// Stored as "cover,video", the format the type 5 branch of sendMsg splits at the first
			// comma.
			chatInfo.source_path = mCoverPath + "," + mVideoPath;
			chatInfo.type = 5;
			sendMedia(chatInfo);

		} else if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// 3022 takes a camera capture from a fixed path and 3021 a gallery pick; both go
				// to the image editor, whose answer comes back as 3023.
				case 3022:
					uri = Uri.parse("file:///sdcard/TEMPIMG");
					AviaryUtil.startAviary(mSelfAct, uri);
					break;
				case 3021:
					uri = data.getData();
					AviaryUtil.startAviary(mSelfAct, uri);
					break;
				case 3023: {
					Bundle extras = data.getExtras();
					if (extras != null) {
						boolean isBitmapChanged = extras
								.getBoolean("bitmap-changed");
						// The editor's URI replaces the stored one only when it reports a changed
						// bitmap; otherwise the picked image in uri is used.
						if (isBitmapChanged) {
							uri = data.getData();
						}
					}
					String imageSavePath = UriConfig.getInterimSavePath()
							+ System.currentTimeMillis() + ".jpg";
					// Saved to a new interim file named by current millis; only a successful save
					// is sent as a type 3 message.
					boolean bool = ImageUtils.saveBitmapPost(mSelfAct, uri,
							2000, imageSavePath);
					if (bool) {
						final ChatInfo chatInfo = new ChatInfo();
						chatInfo.source_path = imageSavePath;
						chatInfo.type = 3;
						sendMedia(chatInfo);
					}
					break;
				}

				default:
					break;
			}

		}
	}

	@Override
	public void finish() {

		super.finish();

		// Starts MainActivity when MainActivity.isCreate is false, so closing the chat leads back
		// to the main screen.
		if (!MainActivity.isCreate) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}
	}

}
