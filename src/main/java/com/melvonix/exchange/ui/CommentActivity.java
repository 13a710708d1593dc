/*
 * Shows a swipeable pager of media items, one CommentView per item listing its comments, with a
 * bottom bar for posting text, emoji, image or voice comments. Page changes call setTitle and
 * showMsg, which send detail and comment-list request packets. resolveResult takes the
 * MediaDetailResult, CommentListResult and CommentResult replies, stores media in ImDao and
 * comment lists in commentCache, and refreshes the page whose view id equals its position.
 * Attachments wait in img_uri (set by onActivityResult) and voicePath (set by the voice touch
 * listener) until addComment uploads them or sends a CommentParams packet.
 */
package com.melvonix.exchange.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.Constants;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.db.ImDao;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos.MessageInfo;
import com.melvonix.exchange.pojos.UserInfo;
import com.melvonix.exchange.pojos_v2.params.CommentListParams;
import com.melvonix.exchange.pojos_v2.params.CommentParams;
import com.melvonix.exchange.pojos_v2.params.MediaDetailParams;
import com.melvonix.exchange.pojos_v2.params.ReportCommentParams;
import com.melvonix.exchange.pojos_v2.result.CommentListResult;
import com.melvonix.exchange.pojos_v2.result.CommentResult;
import com.melvonix.exchange.pojos_v2.result.MediaDetailResult;
import com.melvonix.exchange.utils.AviaryUtil;
import com.melvonix.exchange.utils.CMessage;
import com.melvonix.exchange.utils.FileUtil;
import com.melvonix.exchange.utils.HttpUtil;
import com.melvonix.exchange.utils.ImageUtils;
import com.melvonix.exchange.utils.Log;
import com.melvonix.exchange.utils.MediaPlayerUtil;
import com.melvonix.exchange.utils.PopupWindowUtil;
import com.melvonix.exchange.utils.SendParamsUtil;
import com.melvonix.exchange.utils.SoundMeter;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.view.CommentView;
import com.melvonix.exchange.view.FaceGrid;
import com.melvonix.exchange.xml.BllUpload_v2;
import com.yixia.camera.demo.ui.record.VideoPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.packet.IQ;

/**
 * Requires a non-empty MEDIA_IDS string list in the launching intent; without it InitView shows an
 * error and finishes before any view is bound.
 */
public class CommentActivity extends BaseActivity {
	private static final String TAG = CommentActivity.class.getSimpleName();
	/**
	 * Delay in milliseconds between two runs of mPollTask while recording, so the volume icon is
	 * refreshed about ten times a second.
	 */
	private static final int POLL_INTERVAL = 100;
	
	/**
	 * Intent extra key for the ArrayList<String> of media ids. Each id becomes one pager page, in
	 * list order.
	 */
	public static final String MEDIA_IDS = "MEDIA_IDS";
	/**
	 * 初始显示第几个媒体，默认0
	 */
	public static final String CURRENT_ITEM = "CURRENT_ITEM";
	/**
	 * 是否显示详细标题
	 */
	public static final String TITLE_DETAILED = "TITLE_DETAILED";
	
	/**
	 * 媒体集合
	 */
	protected ArrayList<String> media_ids;
	/**
	 * 当前显示的媒体位置
	 */
	protected int currentItem;
	/**
	 * 是否显示详细标题
	 */
	protected boolean isDetailedTitle;
	/**
	 * 评论缓冲池
	 */
	public HashMap<String, ArrayList<MessageInfo>> commentCache = new HashMap<String, ArrayList<MessageInfo>>();

	//标题
	protected TextView title;
	/**
	 * Heart icon whose image and click handler are rebuilt by setTitle for whichever media item is
	 * on screen.
	 */
	protected ImageView likeImage;
	//图片集合
	protected ViewPager viewPager;
	/**
	 * Its pages are CommentViews whose view id is set to their position, which is what
	 * viewPager.findViewById(position) relies on elsewhere.
	 */
	protected ImageAdapter imageAdapter;
	
	private View discuss_layout01;
	/**
	 * onKeyDown checks its visibility so that Back acts on this panel before it leaves the screen.
	 */
	private View discuss_layout02;
	private View channe_recreat01;//相机
	/**
	 * Its branch in onClickListener is empty. The direct onClick(channe_recreat02) calls in
	 * onKeyDown, onActivityResult and the touch listener therefore reach that empty branch.
	 */
	private View channe_recreat02;
	private EditText comment_et;
	private View comment_bt;//评论按钮
	private ImageView comment_img;//拍照按钮
	private ImageView img_voice;//语音按钮
	private ImageView img_carrier;//图片缩略图
	/**
	 * Emoji grid built in code rather than inflated, and appended to the R.id.main layout at the
	 * end of InitView. It starts hidden.
	 */
	private FaceGrid faceGrid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_comment);
		// All view lookups and listeners are set up here. The first network requests wait for
		// hasBindActivity.
		InitView();
	}
	
	/**
	 * Order matters: the dialog and extras come first, then the views, then the pager. setTitle
	 * runs last because it reads comment_et, viewPager, likeImage and title, which must already be
	 * bound.
	 */
	private void InitView() {
		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}
		
		// Created before the media_ids check so addComment and the CommentResult branch can always
		// show and dismiss it.
		waittingDialog = new ProgressDialog(this);
		waittingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waittingDialog.setIndeterminate(false);
		waittingDialog.setCancelable(true);
		
		media_ids = intent.getStringArrayListExtra(MEDIA_IDS);
		isDetailedTitle = intent.getBooleanExtra(TITLE_DETAILED, false);
		
		// An empty or missing id list would make every later media_ids.get call fail, so the
		// screen closes here.
		if (Utils.isEmpty(media_ids)) {
			CMessage.Show(this, "数据错误...");
			finish();
			return;
		}
		
		title=(TextView) findViewById(R.id.title_text);
		// Giving the title focus keeps the comment EditText from being focused when the screen
		// opens.
		title.setFocusableInTouchMode(true);
		title.setFocusable(true);
		title.requestFocus();
		
		likeImage=(ImageView) findViewById(R.id.like);
		
		//播放语音
		findViewById(R.id.voice_layout).setOnClickListener(onClickListener);
		//编辑图片
		findViewById(R.id.img_layout).setOnClickListener(onClickListener);
		//关闭语音
		findViewById(R.id.voice_close).setOnClickListener(onClickListener);
		//关闭图片
		findViewById(R.id.img_close).setOnClickListener(onClickListener);
					
		discuss_layout01=findViewById(R.id.discuss_layout01);
		discuss_layout02=findViewById(R.id.discuss_layout02);
		channe_recreat01=findViewById(R.id.channe_recreat01);
		channe_recreat02=findViewById(R.id.channe_recreat02);
		comment_img=(ImageView)findViewById(R.id.comment_img);
		img_voice=(ImageView)findViewById(R.id.img_voice);
		img_carrier=(ImageView)findViewById(R.id.img_carrier);
		comment_et=(EditText)findViewById(R.id.comment_et);
		comment_et.setHint("写评论...");
		comment_bt=findViewById(R.id.comment_bt);
		
		
		// Starting page, 0 when the extra is absent. It is copied into currentItem, which
		// resolveResult and addComment use to pick the page and the media id.
		currentItem = intent.getIntExtra(CURRENT_ITEM, 0);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		imageAdapter = new ImageAdapter();
		viewPager.setAdapter(imageAdapter);
		viewPager.setCurrentItem(currentItem);
		// currentItem is updated before setTitle and showMsg, so the neighbour checks in
		// resolveResult use the new position.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentItem = position;
				setTitle();
				showMsg(position);
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		//返回
		findViewById(R.id.back_layout).setOnClickListener(onClickListener);
		//更多操作
		findViewById(R.id.action_layout).setOnClickListener(onClickListener);
	
		
		//表情
		findViewById(R.id.face_action).setOnClickListener(onClickListener);
		//通道1(拍照等选择)
		channe_recreat01.setOnClickListener(onClickListener);
		//通道2
		channe_recreat02.setOnClickListener(onClickListener);
		//拍照
		comment_img.setOnClickListener(onClickListener);
		//发送评论
		comment_bt.setOnClickListener(onClickListener);
				
		recorder_img=(ImageView) findViewById(R.id.recorder_img);
		recorder_text=(TextView) findViewById(R.id.recorder_text);
		
		mSensor = new SoundMeter();
		//语音
		findViewById(R.id.voice_bt).setOnTouchListener(touchListener);
		
		faceGrid=new FaceGrid(mSelfAct);
		faceGrid.setBackgroundColor(Color.TRANSPARENT);
		faceGrid.setVisibility(View.GONE);
		faceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Each emoji is inserted as the text token "/face<position>;" drawn as an
				// ImageSpan. Position 3 appends "/face3;" shown as Constants.FACE_IMGS[3], and the
				// plain token is what getText().toString() sends.
				ImageSpan imageSpan = new ImageSpan(mSelfAct, Constants.FACE_IMGS[position]);
				String text="/face"+position+";";
				SpannableString spannableString = new SpannableString(text);
				spannableString.setSpan(imageSpan, 0, text.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				comment_et.append(spannableString);
			}
		});
		comment_et.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On finger-up the keyboard is requested with flag 2,
				// InputMethodManager.SHOW_FORCED. The emoji grid is hidden only if the keyboard
				// actually opened.
				if(event.getAction()==MotionEvent.ACTION_UP){
					InputMethodManager inputMethodManager=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					boolean is=inputMethodManager.showSoftInput(comment_et, 2);
					if(is){
					  faceGrid.setVisibility(View.GONE);
					}
				}
				// Returning false lets the EditText still handle the touch itself, for example
				// placing the cursor.
				return false;
			}
		});
		
		// The emoji grid is added as the last child of the main layout, so it appears below the
		// existing content.
		LinearLayout bottom_layout =(LinearLayout) findViewById(R.id.main);
		bottom_layout.addView(faceGrid);
		setTitle();
	}
	
	/**
	 * The first detail and comment requests for the starting page are issued here, not in
	 * InitView.
	 */
	@Override
	protected void hasBindActivity() {
		super.hasBindActivity();
		showMsg(currentItem);
	}
	
	/**
	 * Single entry point for the server replies this screen sends requests for. Each packet type
	 * is routed by instanceof.
	 */
	@Override
	public void resolveResult(IQ packet) {
		if (packet instanceof MediaDetailResult) {
			MediaDetailResult result = (MediaDetailResult) packet;
			
			// A failed or empty detail reply is only logged. The page keeps whatever ImDao already
			// held.
			if (!result.isSucceed() || result.info == null) {
				Log.d(TAG, "我查询不到数据啊");
				return;
			}
			
			// The media is saved to ImDao before the page refresh, so CommentView and setTitle
			// read the new data.
			if (!Utils.isEmpty(result.info.id)) {
				Log.d(TAG, "查询图片结果处理");
				ImDao.getInstance(mSelfAct).addMediaInfo(result.info);
				notifyDataSetChanged(result.info.id);
				setTitle();
			}
		} else if (packet instanceof CommentListResult) {
			CommentListResult result = (CommentListResult) packet;
			if (Utils.isEmpty(result.media_id))
				return;
			
			// Only the current page and its two neighbours are looked up, since those are the
			// pages ViewPager keeps by default. Their ids equal their positions. Results for any
			// other media are dropped and not cached.
			CommentView commentView = null;
			if (result.media_id.equals(media_ids.get(currentItem))) {
				commentView = (CommentView) viewPager.findViewById(currentItem);
			} else if (currentItem - 1 >= 0 && result.media_id.equals(media_ids.get(currentItem - 1))) {
				commentView = (CommentView) viewPager.findViewById(currentItem - 1);
			} else if (currentItem + 1 < media_ids.size() && result.media_id.equals(media_ids.get(currentItem + 1))) {
				commentView = (CommentView) viewPager.findViewById(currentItem + 1);
			}
			
			if (commentView == null)
				return;
			
			// On failure the pull-to-refresh spinner is stopped and "more" is disabled, but the
			// cache is left untouched.
			if (!result.isSucceed()) {
				commentView.list_layout.onRefreshComplete();
				commentView.list_layout.setMore(false);
				return;
			}
			
			// Merge rule: when max_comment_id > 0 the reply is a next page and is appended only if
			// the cached list ends with that id. A cache ending at id 57 with max_comment_id 57 is
			// extended. The same cache with 60 is ignored. Otherwise the reply replaces the cached
			// list.
			ArrayList<MessageInfo> msgs = commentCache.get(result.media_id);
			
			if (result.max_comment_id > 0) {
				if (Utils.isEmpty(result.info)) {
					commentView.list_layout.onRefreshComplete();
					commentView.list_layout.setMore(false);
					return;
				}
				
				if (!Utils.isEmpty(msgs)) {
					// A mismatch means the page does not continue the cached list, so it is
					// discarded instead of leaving a gap.
					if (result.max_comment_id != msgs.get(msgs.size()-1).getId()) {
						commentView.list_layout.onRefreshComplete();
						commentView.list_layout.setMore(false);
						return;
					}
					
					msgs.addAll(result.info);
					result.info = msgs;
				}
			}
			
			commentCache.put(result.media_id, result.info);
			commentView.notifyDataSetChanged();
			
			// Keeps the stored comment_count in line with the server total, so other screens
			// reading ImDao see the new count.
			MediaInfo info = ImDao.getInstance(mSelfAct).getMediaInfo(result.media_id);
			if (info != null) {
				info.comment_count = result.total;
				ImDao.getInstance(mSelfAct).addMediaInfo(info);
			}
			
			commentView.list_layout.onRefreshComplete();
			commentView.list_layout.setMore(false);
		}
		else if(packet instanceof CommentResult){
			// This branch handles replies to both add and delete requests, since both are sent as
			// CommentParams. The dialog is dismissed either way.
			CommentResult result = (CommentResult) packet;
			waittingDialog.dismiss();
			if(result.isSucceed()){
				// Only a top-level comment clears the bottom bar's text and attachments. A reply
				// came from replyDialog's own input, so the bar keeps what the user typed.
				if(!replySent){
					img_uri=null;
					voicePath=null;
					comment_et.setText("");
					findViewById(R.id.voice_layout).setVisibility(View.GONE);
					findViewById(R.id.img_layout).setVisibility(View.GONE);
				}
				// Reloads the comments of the page now on screen, which is the media the bar posts
				// to.
				freshenComment(media_ids.get(currentItem));
			}
		}
	}
	
	/**
	 * One shared spinner for every blocking request on this screen.
	 */
	private ProgressDialog waittingDialog;
	/**
	 * Set only by the text branch of addComment and read by the CommentResult branch. The upload
	 * branch never changes it.
	 */
	private boolean replySent;
	/**
	 * 添加评论
	 */
	private void addComment(final String media_id, final String content, final String reply_to) {
		// Nothing is queued while offline: the user gets a notice and the input is kept.
		if (!App.getInstance().mIsConnected) {
			CMessage.Show(mSelfAct, "正在连接服务器");
			return;
		}
		
		waittingDialog.setMessage("正在提交,稍等...");
		waittingDialog.show();
		
		// A comment (not a reply) with an image or voice attachment is uploaded in the background
		// through BllUpload_v2. A text-only comment or a reply is sent as a CommentParams packet.
		if(Utils.isEmpty(reply_to) && (img_uri!=null ||!Utils.isEmpty(voicePath))){
			// Runs on THREAD_POOL_EXECUTOR so the upload is not queued behind other AsyncTasks on
			// the serial executor.
			new AsyncTask<Object, Object, Boolean>() {
				@Override
				protected Boolean doInBackground(Object... params) {
					// Builds a query-style string for BllUpload_v2. Only content is URL-encoded;
					// the file paths are appended as they are.
					StringBuffer stringBuffer=new StringBuffer();
					stringBuffer.append("post_type=comment");
					stringBuffer.append("&post_id=" + media_id);
					if (!Utils.isEmpty(content))
						stringBuffer.append("&content=" + HttpUtil.encodeParam(content));
					
					if(img_uri!=null){
						// The selected image is written to a new timestamped .jpg under the
						// interim save path, and that copy is what gets uploaded.
						String path =UriConfig.getInterimSavePath()+System.currentTimeMillis()+".jpg";
						ImageUtils.saveBitmapPost(mSelfAct, img_uri, 1280,path);
						stringBuffer.append("&path_img=" + path);
					}
					if(!Utils.isEmpty(voicePath)){
						stringBuffer.append("&path_voice=" + voicePath);
					}
					BllUpload_v2 XmlApi= new BllUpload_v2();
					try{
						XmlApi.GetData(mSelfAct, stringBuffer.toString());
						// Success needs both a non-empty returned id and a successful Result. An
						// exception falls through to return false.
						if(!Utils.isEmpty(	XmlApi.id)  &&	XmlApi.Result.isSucceed()){
							Log.i(TAG, XmlApi.id+"上传完成");
							return true;
						}
						Log.i(TAG, XmlApi.id+"上传失败");
					}catch(Exception e){
						e.printStackTrace();
					}
					
					Log.d(TAG, "上传图片："+XmlApi.Result.Result);
					return false;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// Runs on the UI thread. On success it clears the same state the CommentResult
					// branch clears, then reloads the current page's comments.
					waittingDialog.dismiss();
					if(result){
						img_uri=null;
						voicePath=null;
						comment_et.setText("");
						freshenComment(media_ids.get(currentItem));
						findViewById(R.id.voice_layout).setVisibility(View.GONE);
						findViewById(R.id.img_layout).setVisibility(View.GONE);
					}else{
						CMessage.Show(mSelfAct, "上传失败");
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			// Text-only comments and all replies go through the packet channel; their outcome
			// comes back as a CommentResult.
			CommentParams sendPacket = new CommentParams();
			sendPacket.action = "add";
			sendPacket.post_id = media_id;
			sendPacket.content = content;
			if (!Utils.isEmpty(reply_to))
				sendPacket.reply_to = reply_to;
			// Recorded so the CommentResult branch knows whether to clear the bottom bar.
			replySent = !Utils.isEmpty(reply_to);
			sendParamsMessage(sendPacket);
			// For text-only comments the box is cleared before the server replies. Replies leave
			// it as it is. The CommentResult branch of resolveResult then reloads the list.
			if (!replySent)
				comment_et.setText("");
		}
	}
	
	/**
	 * 刷新评论
	 */
	public void freshenComment(String media_id) {
		// Silently does nothing offline, so a page without cached comments stays empty until the
		// next showMsg.
		if (!App.getInstance().mIsConnected)
			return;

		CommentListParams sendPacket = new CommentListParams();
		sendPacket.post_id = media_id;
		// Asks for up to 60 comments. No max_comment_id is set here, and resolveResult only
		// appends when max_comment_id is greater than 0.
		sendPacket.count = 60;
		sendParamsMessage(sendPacket);
	}
	
	/**
	 * 删除评论
	 */
	public void deleteComment(final String media_id, final String comment_id) {
		// No spinner and no local removal: the list changes only when the resulting CommentResult
		// succeeds and triggers freshenComment.
		if (!App.getInstance().mIsConnected)
			return;
		
		CommentParams sendPacket = new CommentParams();
		sendPacket.action = "delete";
		sendPacket.post_id = media_id;
		sendPacket.comment_id = comment_id;
		
		sendParamsMessage(sendPacket);
	}
	
	/**
	 * 举报
	 */
	public void reportComment(final String comment_id) {
		// The request is sent only after confirmation, and the connection is checked at confirm
		// time, not when the dialog opens.
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setMessage("确定要举报该内容吗？");
		builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
				if (!App.getInstance().mIsConnected) {
					return;
				}
				ReportCommentParams sendPacket= new ReportCommentParams();
				sendPacket.comment_id = comment_id;
				sendParamsMessage(sendPacket);
			}
		});
		builder.setNegativeButton("不", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * 获取媒体详细信息
	 */
	public void handleImage(String post_id) {
		// Sends without a connection check. The reply is stored by the MediaDetailResult branch of
		// resolveResult.
		MediaDetailParams sendPacket = new MediaDetailParams();
		sendPacket.post_id = post_id;
		sendParamsMessage(sendPacket);
	}
	
	/**
	 * 加载并设置标题
	 */
	public void setTitle() {
		// The hint is reset first because only the media owner's branch below changes it.
		comment_et.setHint("写评论...");
		// Uses the pager's own current item rather than currentItem. After a page change both hold
		// the same value.
		String media_id = media_ids.get(viewPager.getCurrentItem());
		final MediaInfo mediaInfo = ImDao.getInstance(mSelfAct).getMediaInfo(media_id);
		if (mediaInfo != null) {
			// The heart shows the stored praised state. With no stored media the old icon and
			// listener stay in place.
			if(mediaInfo.is_praised){
				likeImage.setImageResource(R.drawable.photo_icn_emo_heart_big);
			}else{
				likeImage.setImageResource(R.drawable.photo_icn_emo_big);
			}
			likeImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mediaInfo != null) {
						if (!mediaInfo.is_praised) {
							// The toggle is applied locally at once and then sent through
							// SendParamsUtil.appraise. A praised item with like_count 5 becomes
							// unpraised with 4 before any server reply.
							mediaInfo.like_count += 1;
							mediaInfo.is_praised = true;
							likeImage.setImageResource(R.drawable.photo_icn_emo_heart_big);
						} else {
							mediaInfo.like_count -= 1;
							mediaInfo.is_praised = false;
							likeImage.setImageResource(R.drawable.photo_icn_emo_big);
						}
						Animation scaleanim =AnimationUtils.loadAnimation(mSelfAct,R.anim.zoom);
						likeImage.startAnimation(scaleanim);
						SendParamsUtil.appraise(mSelfAct, mediaInfo);
			
						// Broadcasts the media id under the like action string so that other
						// components can update their copy.
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("DATA", mediaInfo.id);
						intent.putExtras(bundle);
						intent.setAction("android.melvonix.like");
						App.getInstance().sendBroadcast(intent);
					}
				}
			});
			// The owner's UserInfo is loaded only for detailed titles or for the viewer's own
			// media. Otherwise getTitleText receives null.
			UserInfo user = null;
			if (isDetailedTitle
					|| App.getInstance().myUserInfo.uid.equals(mediaInfo.uid))
				user = ImDao.getInstance(mSelfAct).getUserInfo(mediaInfo.uid);
			
			String str = Utils.getTitleText(mSelfAct, user, mediaInfo);
			title.setText(str);
			
			if (App.getInstance().myUserInfo.uid.equals(mediaInfo.uid))
				comment_et.setHint("回复所有人");
		} else {
			// Fallback when the media is not stored yet: position 2 of 10 ids shows "3/10".
			title.setText(String.valueOf(currentItem+1) + "/" + media_ids.size());
		}
	}
	
	/**
	 * Uses the same current-or-neighbour window as resolveResult, since pages farther away are not
	 * attached.
	 */
	private void notifyDataSetChanged(String img_id){
		if (img_id.equals(media_ids.get(currentItem))) {
			notifyDataSetChanged(currentItem);
		} else if (currentItem - 1 >= 0 && img_id.equals(media_ids.get(currentItem - 1))) {
			notifyDataSetChanged(currentItem - 1);
		} else if (currentItem + 1 < media_ids.size() && img_id.equals(media_ids.get(currentItem + 1))) {
			notifyDataSetChanged(currentItem + 1);
		}
	}
	
	private void notifyDataSetChanged(int item) {
		// Relies on the page id being its position. A page that is not attached returns null and
		// is skipped.
		CommentView view = (CommentView) viewPager.findViewById(item);
		if (view == null)
			return;
		view.notifyDataSetChanged();
	}
	
	/**
	 * 调取媒体详信息或者刷新评论
	 */
	private void showMsg(int item) {
		// Detail is fetched only if ImDao lacks it. Comments are fetched only if the cache has no
		// entry, and entries persist for the life of the activity, so revisiting a page does not
		// reload them.
		if (Utils.isEmpty(media_ids))
			return;
			
		MediaInfo info = ImDao.getInstance(mSelfAct).getMediaInfo(media_ids.get(item));
		if (info == null)
			handleImage(media_ids.get(item));
		if (!commentCache.containsKey(media_ids.get(item)))
			freshenComment(media_ids.get(item));
	}
	
	/**
	 * reply_to is the uid of the commenter being answered. Empty input is dropped without a
	 * request.
	 */
	public void replyDialog(int position, final String media_id, final String reply_to) {
		LinearLayout layout = new LinearLayout(mSelfAct);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(Utils.dipTopx(mSelfAct, 10.0F), Utils.dipTopx(mSelfAct, 20.0F), Utils.dipTopx(mSelfAct, 10.0F),
				Utils.dipTopx(mSelfAct, 10.0F));
		final EditText input = new EditText(mSelfAct);
		input.setHint("回复评论...");
		input.setPadding(Utils.dipTopx(mSelfAct, 10.0F), 0,
				Utils.dipTopx(mSelfAct, 10.0F), Utils.dipTopx(mSelfAct, 15.0F));
		layout.addView(input);
	
		AlertDialog.Builder dialog = new AlertDialog.Builder(mSelfAct);
		dialog.setView(layout);
		dialog.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (!Utils.isEmpty(input.getText().toString()))
				    addComment(media_id, input.getText().toString(), reply_to);
			}
		});
		dialog.setNegativeButton("不",new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
		
		// The keyboard is requested 200 ms later, after the dialog is on screen. The one-shot
		// Timer cancels itself after running once.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() { 
            public void run() { 
                InputMethodManager inputManager =  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
                inputManager.showSoftInput(input, 0); 
                timer.cancel();
            } 
        }, 200); 
	}
	
	/*
	 * 楼主评论操作
	 */
	public void showCommentMenuAsPoster(final int position, final MediaInfo mediaInfo, final MessageInfo messageInfo) {
		// The menu depends on the viewer: on their own comment, only delete; as owner of the
		// media, profile, reply, report and delete; anyone else, profile, reply and report. The
		// which index follows the array order.
		if(mediaInfo== null || messageInfo == null)
			return;
		
		if(App.getInstance().myUserInfo.uid.equals(messageInfo.user_info.uid)){
			 String[] msg = { "删除"};
			AlertDialog.Builder builder = new AlertDialog.Builder(mSelfAct);
			builder.setItems(msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 删除
					if (which == 0) {
						deleteComment(mediaInfo.id, messageInfo.id);
					}
				}
			});
			builder.create().show();
		}else if(App.getInstance().myUserInfo.uid.equals(mediaInfo.uid)){
			String[] msg = { "对方资料","回复", "举报", "删除"};
			AlertDialog.Builder builder = new AlertDialog.Builder(mSelfAct);
			builder.setItems(msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						Intent intent= new Intent(mSelfAct, UserActivity.class);
						intent.putExtra("UID", messageInfo.user_info.uid);
			  	        mSelfAct.startActivity(intent);
					}
					if (which == 1) {
						// 回复
						replyDialog(position, mediaInfo.id, messageInfo.user_info.uid);
					}
					if (which == 2) {
						// 举报
						reportComment(messageInfo.id);
					}
					// 删除
					if (which == 3) {
						deleteComment(mediaInfo.id, messageInfo.id);
					}
				}
			});
			builder.create().show();
		}else{
			String[] msg = { "对方资料","回复", "举报"};
			AlertDialog.Builder builder = new AlertDialog.Builder(mSelfAct);
			builder.setItems(msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						Intent intent= new Intent(mSelfAct, UserActivity.class);
						intent.putExtra("UID", messageInfo.user_info.uid);
			  	        mSelfAct.startActivity(intent);
					}
					if (which == 1) {
						// 回复
						replyDialog(position, mediaInfo.id, messageInfo.user_info.uid);
					}
					if (which == 2) {
						// 举报
						reportComment(messageInfo.id);
					}
				}
			});
			builder.create().show();
		}
	}
	
	/*
	 * 楼中楼评论操作
	 */
	public void showCommentMenuAsVisitor(final int position, final MediaInfo mediaInfo,
			final MessageInfo messageInfo) {
		// A fixed uid first gets a delete/report menu. The method then still goes on to one of the
		// three menus below, chosen by whether the viewer wrote the comment, was the one replied
		// to, or neither.
		if (mediaInfo == null || messageInfo == null)
			return;
		
		if (App.getInstance().myUserInfo.uid.equals("example_admin")) {
			String[] msg = { "删除", "举报" };
			AlertDialog.Builder builder = new AlertDialog.Builder(mSelfAct);
			builder.setItems(msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 删除
					if (which == 0) {
						deleteComment(mediaInfo.id, messageInfo.id);
					}
					// 举报
					if (which == 1) {
						reportComment(messageInfo.id);
					}
				}
			});
			builder.create().show();
		}

		if (App.getInstance().myUserInfo.uid.equals(messageInfo.user_info.uid)) {
			String[] msg = { "删除" };
			AlertDialog.Builder builder = new AlertDialog.Builder(mSelfAct);
			builder.setItems(msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 删除
					if (which == 0) {
						deleteComment(mediaInfo.id, messageInfo.id);
					}
				}
			});
			builder.create().show();
		} else if (App.getInstance().myUserInfo.uid.equals(messageInfo.reply_uid)) {
			String[] msg = { "对方资料", "回复", "举报" };
			AlertDialog.Builder builder = new AlertDialog.Builder(mSelfAct);
			builder.setItems(msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						Intent intent= new Intent(mSelfAct, UserActivity.class);
						intent.putExtra("UID", messageInfo.user_info.uid);
			  	        mSelfAct.startActivity(intent);
					}
					if (which == 1) {
						// 回复
						replyDialog(position, mediaInfo.id,messageInfo.user_info.uid);
					}
					if (which == 2) {
						// 举报
						reportComment(messageInfo.id);
					}
				}
			});
			builder.create().show();
		} else {
			// Here index 0 is reply, because this menu has no profile entry.
			String[] msg = { "回复", "举报" };
			AlertDialog.Builder builder = new AlertDialog.Builder(mSelfAct);
			builder.setItems(msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						// 回复
						replyDialog(position, mediaInfo.id, messageInfo.user_info.uid);
					}
					if (which == 1) {
						// 举报
						reportComment(messageInfo.id);
					}
				}
			});
			builder.create().show();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent eve) {
		// Back first closes the emoji grid, then the second panel; only when neither is visible
		// does it reach the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(faceGrid.getVisibility()==View.VISIBLE){
				faceGrid.setVisibility(View.GONE);
				return true;
			}else if(discuss_layout02.getVisibility()==View.VISIBLE){
				onClickListener.onClick(channe_recreat02);
				return true;
			}
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Menu opens the report/save popup but still falls through to super.onKeyDown.
			saveImg();
		}
		return super.onKeyDown(keyCode, eve);
	}
	
	/**
	 * Popup offering a report on the current media, or copying its cached image file out to the
	 * unloading save path.
	 */
	public void saveImg(){
		PopupWindowUtil.showMenu(mSelfAct, new String[]{ "举报", "保存图片"}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					SendParamsUtil.report(mSelfAct, media_ids.get(currentItem),"report");
				}
				if(which == 1){
					MediaInfo info=ImDao.getInstance(mSelfAct).getMediaInfo(media_ids.get(currentItem));
					if(info!=null){
						String oldPath=UriConfig.getImageSavePath(info.path);
						final String newPaht=UriConfig.getUnloadingSavePath()+Utils.getNameByUrl(info.path)+".jpg";
						// A copy result greater than 0 is treated as success. A media item not in
						// ImDao does nothing, with no message.
						if(FileUtil.copyFile(oldPath, newPaht)>0){
							CMessage.Show(mSelfAct, "图片已成功保存至"+newPaht);
							// A scan is requested so the copied file is added to the media store.
							// The field holds the connection because its callbacks need it to scan
							// and then disconnect.
							mediaScanner = new MediaScannerConnection(mSelfAct, new MediaScannerConnection.MediaScannerConnectionClient() {
									@Override
									public void onMediaScannerConnected() {
										mediaScanner.scanFile(newPaht, "image/jpeg");
									}

									@Override
									public void onScanCompleted(String path, Uri uri) {
										mediaScanner.disconnect();
									}
							});
							mediaScanner.connect();
						}else{
							CMessage.Show(mSelfAct, "保存失败");
						}
					}
				}
			}
		});
	}
	/**
	 * Set on each successful save and read by the scanner callbacks above.
	 */
	MediaScannerConnection mediaScanner;
	
	/**
	 * 图片适配器
	 */
	public class ImageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// One page per media id, including ids whose detail has not loaded yet.
			return media_ids.size();
		}
		
		@Override
		public Object instantiateItem(View collection, final int position) {
			// Each page loads its own media and comments. The id assignment below is what lets
			// findViewById(position) find it.
			final CommentView view = new CommentView(CommentActivity.this,media_ids.get(position));
			view.setId(position);
			view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView,
						int position2, long id) {
					// Row 0 is the media header and the comments start at row 1, so row 3 maps to
					// msgs.get(2).
					if (position2 == 0) {
						MediaInfo info = ImDao.getInstance(mSelfAct).getMediaInfo(media_ids.get(position));
						if (info == null)
							return;
						if (info.media_type == MediaInfo.TYPE_VIDEO) {
							startActivity(new Intent(mSelfAct,VideoPlayerActivity.class).putExtra("MEDIA_PATH",info.path_video));
						} else if (info.media_type == MediaInfo.TYPE_IMG) {
							// The path list stays parallel to media_ids, with "" for items not
							// stored, so CURRENT_ITEM still indexes the tapped image.
							ArrayList<String> paths = new ArrayList<String>();
							for (String media_id : media_ids) {
								MediaInfo info2 = ImDao.getInstance(mSelfAct).getMediaInfo(media_id);
								if (info2 != null)
									paths.add(info2.path);
								else
									paths.add("");
							}
							Intent intent = new Intent(mSelfAct,ImageBrowserActivity.class);
							intent.putExtra("PATHS", paths);
							intent.putExtra("CURRENT_ITEM",position);
							startActivity(intent);
						}
					} else {
						MessageInfo messageInfo = view.msgs.get(position2 - 1);
						// The page decides which menu applies. Both menus receive the comment
						// index, not the list row.
						if (view.isFloorHost())// 楼主评论操作
							showCommentMenuAsPoster(position2 - 1, view.mediaInfo, messageInfo);
						else
							showCommentMenuAsVisitor(position2 - 1, view.mediaInfo,messageInfo);
					}
				}
			});
			((ViewPager) collection).addView(view);
			return view;
		}
		
		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public Parcelable saveState() {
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
		
		/**
		 * 告诉适配器数据是否有变化，如果变化（即item不在了），就重绘
		 */
		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes ViewPager recreate every page whenever the adapter's
			// notifyDataSetChanged is called.
			return POSITION_NONE;
		}
	}
	
	/*****************************************handleImg***************************************************************************************/
	private Uri img_uri;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results leave img_uri and the bottom bar unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 3021:// 相册
				// The picked image is remembered, then opened in the editor, whose result comes
				// back under 3023.
				img_uri = data.getData();
				AviaryUtil.startAviary(mSelfAct, img_uri);
				break;
			case 3022:// 拍照
				 // The camera result is read from this fixed file uri, not from the returned
				 // intent.
				 img_uri = Uri.parse("file:///sdcard/TEMPIMG");
				 AviaryUtil.startAviary(mSelfAct, img_uri);
				break;
			case 3023://编辑
				Uri uri = data.getData();
				if(uri != null){
					Bundle extras = data.getExtras();
					// img_uri is replaced only when extras exist and report bitmap-changed. With
					// no extras, or an unchanged bitmap, the previously chosen uri stays.
					boolean changed = true;
					if (extras != null) {
						changed = extras.getBoolean("bitmap-changed");
						if(changed)
							 img_uri=data.getData();
					}
					onClickListener.onClick(channe_recreat02);
					findViewById(R.id.img_layout).setVisibility(View.VISIBLE);
					// The preview is decoded from img_uri, not from the edited uri, so it matches
					// what will be uploaded.
					img_carrier.setImageBitmap(ImageUtils.getBitmap(mSelfAct, img_uri, Utils.dipTopx(mSelfAct, 1024.0F)*256));
				}
				break;
			default:
				break;
			}
		}
	}
	
	/*******************************************语音*************************************************************************************************/
	private ImageView recorder_img;
	private TextView recorder_text;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops playback so a voice preview does not keep playing after the screen is gone.
		MediaPlayerUtil.stop();
	}
	
	/**
	 * Shared click handler. Views are matched by identity, using findViewById for the ones with no
	 * stored field.
	 */
	View.OnClickListener onClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v==findViewById(R.id.back_layout)){
				finish();
			}else if(v==findViewById (R.id.action_layout)){
				saveImg();
			}else if (v == findViewById(R.id.img_layout)) {
				if(img_uri!=null) AviaryUtil.startAviary(mSelfAct, img_uri);
			} else if (v == findViewById(R.id.voice_layout)) {
				if (voicePath != null) {
					// Tapping the voice preview toggles playback, and the icon shows the stop
					// image while it plays.
					if (MediaPlayerUtil.isPlaying(voicePath)) {
						MediaPlayerUtil.stop();
						img_voice.setImageResource(R.drawable.icon_voice);
					} else {
						MediaPlayerUtil.play(mSelfAct, voicePath,
								new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer arg0) {
										// On completion the icon follows whether MediaPlayerUtil
										// still reports this file as playing.
										if (MediaPlayerUtil.isPlaying(voicePath))
											img_voice.setImageResource(R.drawable.icon_voice_stop);
										else
											img_voice.setImageResource(R.drawable.icon_voice);
									}
								}, false);
						img_voice.setImageResource(R.drawable.icon_voice_stop);
					}
				}
			} else if (v == findViewById(R.id.img_close)) {
				findViewById(R.id.img_layout).setVisibility(View.GONE);
				img_uri=null;
			} else if (v == findViewById(R.id.voice_close)) {
				findViewById(R.id.voice_layout).setVisibility(View.GONE);
				voicePath = null;
			} else if (v == (View) comment_img) {
				PopupWindowUtil.showCamera(mSelfAct);
			}else if(v==channe_recreat02){
				// 通道2不做处理
			}else if(v==channe_recreat01){//拍照弹窗
				PopupWindowUtil.showCamera(mSelfAct);
			}else  if(v==comment_bt){
				// Sending is allowed with any one of text, image or voice. With none of them the
				// user is asked for content.
				if(!Utils.isEmpty(comment_et.getText().toString())|| img_uri!=null || voicePath!=null){
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		            imm.hideSoftInputFromWindow(comment_et.getWindowToken(), 0);
		            
					addComment(media_ids.get(viewPager.getCurrentItem()), comment_et.getText().toString(), null);
					faceGrid.setVisibility(View.GONE);
				}else{
					CMessage.Show(mSelfAct, "请输入内容");
				}
			}else if(v==findViewById(R.id.face_action)){
				if(faceGrid.getVisibility()==View.VISIBLE){
					faceGrid.setVisibility(View.GONE);
				}else{
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		            imm.hideSoftInputFromWindow(comment_et.getWindowToken(), 0);
		            // Cleared before the grid is shown.
		            faceGrid.isReckonKeyPanel = false;
		            faceGrid.setVisibility(View.VISIBLE);
				}
			}
		}
	};
	
	/**
	 * startVoiceT stays 0 until the recorder thread has really started, which is how release
	 * decides whether there is anything to stop.
	 */
	private long startVoiceT,endVoiceT; 
	private String vPath,voicePath;
	private SoundMeter mSensor;  
	private int touchY;  
	/**
	 * True once the finger is lifted. Read under the activity's lock by the recorder thread, so a
	 * start that races with the release is stopped.
	 */
	private boolean flag;
	
	private Handler mHandler = new Handler();
	
	/**
	 * Runs on the main looper's Handler and posts itself again every POLL_INTERVAL until stop
	 * removes it.
	 */
	private Runnable mPollTask = new Runnable() {
		@Override
		public void run() {
			findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
			findViewById(R.id.recorder_ing).setVisibility(View.VISIBLE);
			// A negative touchY means the finger has moved above the top of the button, so the UI
			// switches to the release-to-cancel state.
			if(touchY<0){
				recorder_text.setText("松开手指 , 取消录音");
				recorder_text.setTextColor(getResources().getColor(R.color.theme_custom_servicer));
				recorder_img.setImageResource(R.drawable.rcd_cancel_icon);
			}else{
				recorder_text.setText("向上滑动 , 取消录音");
				recorder_text.setTextColor(Color.WHITE);
				// The amplitude is halved and truncated to pick an icon. An amplitude of 7 gives
				// 3.5, which selects case 3; 12 and above fall to the default, the top icon.
				double ratio = mSensor.getAmplitude()/2;
				switch ((int) ratio) {
				 	case 0 :recorder_img.setImageResource(R.drawable.input_soundvolume_00);break;  
				 	case 1 :recorder_img.setImageResource(R.drawable.input_soundvolume_02);break;  
				 	case 2 :recorder_img.setImageResource(R.drawable.input_soundvolume_04);break;  
				 	case 3 :recorder_img.setImageResource(R.drawable.input_soundvolume_06);break;  
				 	case 4 :recorder_img.setImageResource(R.drawable.input_soundvolume_08);break;  
				 	case 5 :recorder_img.setImageResource(R.drawable.input_soundvolume_10);break; 
				 	default: recorder_img.setImageResource(R.drawable.input_soundvolume_10);break;
				}
			}
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);
		}
	};
	private View.OnTouchListener touchListener=new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Updated on every event, so the ACTION_UP position decides cancel versus keep.
			touchY=(int)event.getY();
			if (!Environment.getExternalStorageDirectory().exists()) {  
				CMessage.Show(mSelfAct, "没有SD卡");
		    }else{
		        if (event.getAction() == MotionEvent.ACTION_DOWN) {  
		        	findViewById(R.id.recorder).setVisibility(View.VISIBLE);
		        	findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
			        findViewById(R.id.recorder_ing).setVisibility(View.INVISIBLE);
		        	recorder_text.setText("向上滑动 , 取消录音");
			        recorder_text.setTextColor(Color.WHITE); 
		            // Recording starts only 200 ms after the press. A quicker release removes the
		            // pending task before any file is created.
		            mHandler.postDelayed(mrecorderTask, 200);
		            startVoiceT = 0;  
		            flag=false;
		        }else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {  
		        	mHandler.removeCallbacks(mrecorderTask);
		        	findViewById(R.id.recorder).setVisibility(View.INVISIBLE);
		        	boolean started;
		        	// flag is set and startVoiceT read under the same lock the recorder thread
		        	// uses. Either the thread has already started and is stopped here, or it will
		        	// see flag and stop itself.
		        	synchronized (CommentActivity.this) {
		        		flag=true;
		        		started = startVoiceT > 0;
		        	}
		        	if (started) {  
		        		stop();
		                endVoiceT = System.currentTimeMillis();
		                File file=new File(vPath);
		                // Released above the button: the recording is deleted and nothing is
		                // attached.
		                if(touchY<0){
		                	if(file.isFile() && file.exists())
		    			    	file.delete();
		    			    return false;
		                }
		                // The difference is in milliseconds despite the name. 800 is rejected as
		                // too short, while 1500 is kept.
		                int seconds = (int) (endVoiceT - startVoiceT);
		                if(seconds<1000){//录音小于一秒
		                	CMessage.Show(mSelfAct, "录音太短");
		                	if(file.isFile() && file.exists())
			                    file.delete();
		                }else{
		                	if (file.isFile() && file.exists()){
		    			    	// Only a recording that exists on disk becomes the attachment that
		    			    	// addComment will send.
		    			    	voicePath=vPath;
		    			    	onClickListener.onClick(channe_recreat02);
		    			    	findViewById(R.id.voice_layout).setVisibility(View.VISIBLE);
			                }else{
			                	CMessage.Show(mSelfAct, "录音失败");
			                }
		                }
		            }  
		        }  
		    }
			return false;
		}
	};
		
	/**
	 * Skips starting entirely if the finger was already released. Each press gets a new
	 * timestamped .amr path.
	 */
	private Runnable mrecorderTask = new Runnable() {
	    public void run() { 
	        if(!flag){
	        	vPath=UriConfig.getInterimSavePath()+String.valueOf(System.currentTimeMillis())+".amr";
		        new Thread(){
		    		@Override
		    		public void run() {
		    			CommentActivity.this.start(vPath);
		    			// After start returns, a release that happened meanwhile is honoured by
		    			// stopping at once. Otherwise the start time is recorded so release will
		    			// stop and keep the recording.
		    			synchronized (CommentActivity.this) {
		    				if(flag){
		            			CommentActivity.this.stop();
			            	}else{
			            		startVoiceT = System.currentTimeMillis();
			            	}
		    			}
		    		}
		        }.start();
	        }
	    }
	};
	
	/**
	 * Called from the recorder thread. Posting to mHandler hands mPollTask to the main thread,
	 * where the views can be updated.
	 */
	private void start(String voicePaht) {
        mSensor.start(voicePaht);  
        mHandler.postDelayed(mPollTask, 0);
    }

    /**
     * Removes the pending poll first so the volume UI stops updating, then stops the meter.
     */
    private void stop() {
        mHandler.removeCallbacks(mPollTask);  
        mSensor.stop();
    }
}
