/*
 * Shows a swipeable pager of images whose paths arrive in the launching intent, with a comment
 * list and a comment box under each image. Each page's media id comes from Utils.getNameByUrl on
 * its path. Selecting a page, or the activity binding, calls showMsg, which sends a media query
 * when ImDao has no MediaInfo and a comment query when commentCache has no entry. Replies come
 * back through resolveResult, which stores media info, merges comment pages into commentCache and
 * refreshes the page view whose id equals its position. Add, reply and delete requests go out as
 * CommentParams only while connected, and a successful CommentResult reloads the comments of the
 * page shown.
 */
package com.melvonix.exchange.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.Constants;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.db.ImDao;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos.MessageInfo;
import com.melvonix.exchange.pojos.params.CommentParams;
import com.melvonix.exchange.pojos.params.MediaCommentParams;
import com.melvonix.exchange.pojos.params.MediaParams;
import com.melvonix.exchange.result.CommentResult;
import com.melvonix.exchange.result.MediaCommentResult;
import com.melvonix.exchange.result.MediaResult;
import com.melvonix.exchange.pojos.UserInfo;
import com.melvonix.exchange.utils.CMessage;
import com.melvonix.exchange.utils.FileUtil;
import com.melvonix.exchange.utils.Log;
import com.melvonix.exchange.utils.PopupWindowUtil;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.view.BrowserImageView2;
import com.melvonix.exchange.view.FaceGrid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.packet.IQ;

/**
 * Relies on BaseActivity for mSelfAct, sendParamsMessage and the hasBindActivity and resolveResult
 * hooks that drive the request and reply cycle.
 */
public class ImageBrowserActivity extends BaseActivity {

	protected ViewPager viewPager;

	protected ImageAdapter imageAdapter;

	protected TextView title;

	/**
	 * Index into paths of the page shown; onPageSelected updates it, and setTitle, resolveResult,
	 * showMsg and saveImg all read it.
	 */
	protected int currentItem;

	/**
	 * Filled from the "PATHS" extra only while still null; every page, title and request derives
	 * its media id from this list.
	 */
	protected ArrayList<String> paths;

	/**
	 * When true, setTitle loads the poster's UserInfo even for images that are not the user's own.
	 */
	protected boolean isDetailedTitle;

	// cache
	public HashMap<String, ArrayList<MessageInfo>> commentCache = new HashMap<String, ArrayList<MessageInfo>>();

	private static final String TAG = ImageBrowserActivity.class.getSimpleName();

	private EditText comment_et;

	private Button comment_bt;

	private FaceGrid faceGrid;

	/**
	 * Intent extra key that InitView reads into isDetailedTitle.
	 */
	public static final String TITLE_DETAILED = "TITLE_DETAILED";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_image);
		// All setup is in InitView, which finishes the activity when the intent or its path list
		// is missing.
		InitView();
	}

	private void InitView() {
		Intent intent = getIntent();
		if (intent == null) {
			finish();
		} else {
			// Only reads the extra when no list is set yet, so an already assigned list is kept.
			if (paths == null) {
				paths = intent.getStringArrayListExtra("PATHS");
			}
			isDetailedTitle = intent.getBooleanExtra(TITLE_DETAILED, false);
			// An empty or missing list shows a toast and finishes before any view is wired, so the
			// other methods can assume paths has at least one entry.
			if (Utils.isEmpty(paths)) {
				CMessage.Show(this, "数据错误...");
				finish();
			} else {
				title = (TextView) findViewById(R.id.title_text);
				// 解决 无法 失去焦点问题
				title.setFocusableInTouchMode(true);
				title.setFocusable(true);
				title.requestFocus();

				comment_et = (EditText) findViewById(R.id.comment_et);
				comment_et.setHint("发表评论");
				comment_bt = (Button) findViewById(R.id.comment_bt);
				// The "currentItem" key wins over "CURRENT_ITEM", and 0 is the default; the nested
				// launch from a page tap uses "currentItem".
				currentItem = intent.getIntExtra("currentItem", intent.getIntExtra("CURRENT_ITEM", 0));
				viewPager = (ViewPager) findViewById(R.id.viewPager);
				imageAdapter = new ImageAdapter(this, paths);
				viewPager.setAdapter(imageAdapter);
				// The starting page is set before the listener is attached, so onPageSelected does
				// not fire for it; its data is loaded by hasBindActivity instead.
				viewPager.setCurrentItem(currentItem);
				viewPager.setOnPageChangeListener(new OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						// currentItem must be updated first because setTitle and the lookups in
						// resolveResult read it.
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
				findViewById(R.id.back_layout).setOnClickListener(onClickListener);
				findViewById(R.id.action_layout).setOnClickListener(onClickListener);
				findViewById(R.id.face_action).setOnClickListener(onClickListener);
				comment_bt.setOnClickListener(onClickListener);

				faceGrid = new FaceGrid(mSelfAct);
				faceGrid.setBackgroundColor(0xFFF3F3F3);
				faceGrid.setVisibility(View.GONE);
				faceGrid.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Appends the token "/face<position>;" covered by an ImageSpan of
						// Constants.FACE_IMGS[position], so the field shows the picture while
						// getText().toString() sends the token; tapping cell 3 appends "/face3;".
						ImageSpan imageSpan = new ImageSpan(mSelfAct, Constants.FACE_IMGS[position]);
						String str = "/face" + position + ";";
						SpannableString spannableString = new SpannableString(
								str);
						spannableString.setSpan(imageSpan, 0, str.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						comment_et.append(spannableString);
					}
				});
				comment_et.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// On finger up the keyboard is forced open, and if it reports being shown
						// the face grid is hidden so the two panels don't both appear.
						if (event.getAction() == MotionEvent.ACTION_UP) {
							InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							boolean keyStatus = inputMethodManager.showSoftInput(comment_et, InputMethodManager.SHOW_FORCED);
							if (keyStatus) {
								faceGrid.setVisibility(View.GONE);
							}
						}
						// Returning false lets the EditText still handle the touch, for example to
						// place the cursor.
						return false;
					}
				});
				LinearLayout bottom_layout = (LinearLayout) findViewById(R.id.main);
				// The face grid is added as the last child of the main layout and starts hidden.
				bottom_layout.addView(faceGrid);
				setTitle();
			}
		}
	}

	@Override
	protected void hasBindActivity() {
		super.hasBindActivity();
		// Loads media info and comments for the starting page, which the page listener never
		// reported.
		showMsg(currentItem);
	}

	@Override
	public void resolveResult(IQ iq) {
		// Media reply: without an id nothing is stored; otherwise it is saved and the page showing
		// it is refreshed if it is the current page or a neighbour.
		if (iq instanceof MediaResult) {
			MediaResult info = (MediaResult) iq;
			if (info == null || info.info == null) {
				Log.d(TAG, "我查询不到数据啊");
				return;
			}
			if (Utils.isEmpty(info.info.id))
				return;
			ImDao.getInstance(mSelfAct).addMediaInfo(info.info);

			notifyDataSetChanged(info.info.id);
			// setTitle always reads the current page, so the title updates even when the reply was
			// for a neighbour whose info now affects nothing shown.
			setTitle();
		} else if (iq instanceof MediaCommentResult) {
			MediaCommentResult info = (MediaCommentResult) iq;
			if (Utils.isEmpty(info.media_id))
				return;
			BrowserImageView2 imageView = null;
			// Only the current page and its two neighbours are searched, matching the pages the
			// pager keeps with its default offscreen limit; a reply for any other media id is
			// dropped. Pages are found by findViewById because instantiateItem sets each page's id
			// to its position.
			if (info.media_id.equals(Utils.getNameByUrl(paths.get(currentItem)))) {
				imageView = (BrowserImageView2) viewPager.findViewById(currentItem);
			} else if (currentItem - 1 >= 0 && info.media_id.equals(Utils.getNameByUrl(paths.get(currentItem - 1)))) {
				imageView = (BrowserImageView2) viewPager.findViewById(currentItem - 1);
			} else if (currentItem + 1 < paths.size() && info.media_id.equals(Utils.getNameByUrl(paths.get(currentItem + 1)))) {
				imageView = (BrowserImageView2) viewPager.findViewById(currentItem + 1);
			}
			if (imageView == null)
				return;
			// A failed reply only stops the refresh indicator and turns off loading more; the
			// cache is left unchanged.
			if (info.result != 1) {
				imageView.list_layout.onRefreshComplete();
				imageView.list_layout.setMore(false);
				return;
			}
			ArrayList<MessageInfo> cache = commentCache.get(info.media_id);
			// A positive max_comment_id marks a follow-on page. An empty page ends loading; with a
			// cache, the page is appended only if max_comment_id equals the id of the last cached
			// comment, so a cache ending at id 40 accepts max_comment_id 40 and drops 35. With no
			// cache the page is stored as is, and a non-positive max_comment_id replaces the
			// cached list outright.
			if (info.max_comment_id > 0) {
				if (Utils.isEmpty(info.info)) {
					imageView.list_layout.onRefreshComplete();
					imageView.list_layout.setMore(false);
					return;
				}
				if (!Utils.isEmpty(cache)) {
					if (info.max_comment_id != cache.get(cache.size() - 1).getId()) {
						imageView.list_layout.onRefreshComplete();
						imageView.list_layout.setMore(false);
						return;
					}
					cache.addAll(info.info);
					// After merging, info.info points at the cache list, so the put below stores
					// the same grown list.
					info.info = cache;
				}
			}
			commentCache.put(info.media_id, info.info);
			imageView.notifyDataSetChanged();
			// Copies the server's total into the stored MediaInfo so later reads of comment_count
			// match the reply.
			MediaInfo mediaInfo = ImDao.getInstance(mSelfAct).getMediaInfo(info.media_id);
			if (mediaInfo != null) {
				mediaInfo.comment_count = info.total;
				ImDao.getInstance(mSelfAct).addMediaInfo(mediaInfo);
			}
			imageView.list_layout.onRefreshComplete();
			imageView.list_layout.setMore(false);
		}
		// Checked separately from the chain above; any successful add, reply or delete reloads
		// comments for the page shown at the time the reply arrives.
		if (iq instanceof CommentResult) {
			CommentResult info = (CommentResult) iq;
			if (info.result == 1) {
				handleComment(Utils.getNameByUrl(paths.get(currentItem)));
			}
		}
	}

	/**
	 * Asks for up to 60 comments; while disconnected nothing is sent and no indicator is reset
	 * here.
	 */
	public void handleComment(String media_id) {
		if (App.getInstance().mIsConnected) {
			MediaCommentParams jParam = new MediaCommentParams();
			jParam.media_id = media_id;
			jParam.count = 60;
			sendParamsMessage(jParam);
		}
	}

	/**
	 * The input is cleared only when a request was actually sent, so offline text stays in the
	 * box.
	 */
	private void addComment(String media_id, String content) {
		if (App.getInstance().mIsConnected) {
			CommentParams jParam = new CommentParams();
			jParam.action = "add";
			jParam.media_id = media_id;
			jParam.content = content;
			sendParamsMessage(jParam);
			comment_et.setText("");
		}
	}

	/**
	 * reply_to receives the uid of the comment's author, as passed by replyDialog's callers.
	 */
	private void replyComment(String media_id, String content, String reply_to) {
		if (App.getInstance().mIsConnected) {
			CommentParams jParam = new CommentParams();
			jParam.action = "add";
			jParam.media_id = media_id;
			jParam.content = content;
			jParam.reply_to = reply_to;
			sendParamsMessage(jParam);
		}
	}

	public void deleteComment(String media_id, String comment_id) {
		if (App.getInstance().mIsConnected) {
			CommentParams jParam = new CommentParams();
			jParam.action = "delete";
			jParam.media_id = media_id;
			jParam.comment_id = comment_id;
			sendParamsMessage(jParam);
		}
	}

	/**
	 * Unlike the comment requests, this one is sent without checking the connection flag.
	 */
	public void handleImage(String imgeId) {
		MediaParams jParam = new MediaParams();
		jParam.id = imgeId;
		sendParamsMessage(jParam);
	}

	/**
	 * Resets the hint on every call so the own-image hint set below does not carry over to another
	 * user's image.
	 */
	public void setTitle() {
		comment_et.setHint("发表评论");
		String media_id = Utils.getNameByUrl(paths.get(currentItem));
		MediaInfo mediaInfo = ImDao.getInstance(mSelfAct).getMediaInfo(media_id);
		if (mediaInfo != null) {
			UserInfo info = null;
			// UserInfo is fetched only in detailed mode or for the user's own image; otherwise
			// Utils.getTitleText receives null for it.
			if (isDetailedTitle || App.getInstance().myUserInfo.uid.equals(mediaInfo.uid)) {
				info = ImDao.getInstance(mSelfAct).getUserInfo(mediaInfo.uid);
			}
			CharSequence text = Utils.getTitleText(mSelfAct, info, mediaInfo);
			title.setText(text);

			if (App.getInstance().myUserInfo.uid.equals(mediaInfo.uid)) {
				comment_et.setHint("回复所有人");
			}
		} else {
			// Without stored MediaInfo the title falls back to a counter; currentItem 2 in a list
			// of 5 shows "3/5".
			title.setText(String.valueOf(currentItem + 1) + "/" + paths.size());
		}
	}

	// Refreshes the page showing the given image, if it is the current page or a neighbour
	private void notifyDataSetChanged(String img_id) {
		if (img_id.equals(Utils.getNameByUrl(paths.get(currentItem)))) {
			notifyDataSetChanged(currentItem);
		} else if (currentItem - 1 >= 0 && img_id.equals(Utils.getNameByUrl(paths.get(currentItem - 1)))) {
			notifyDataSetChanged(currentItem - 1);
		} else if (currentItem + 1 < paths.size() && img_id.equals(Utils.getNameByUrl(paths.get(currentItem + 1)))) {
			notifyDataSetChanged(currentItem + 1);
		}
	}

	private void notifyDataSetChanged(int index) {
		// Finds the page by the id set in instantiateItem; a position that has no page yet gives
		// null and nothing is refreshed.
		BrowserImageView2 imageView = (BrowserImageView2) viewPager.findViewById(index);
		if (imageView != null) {
			imageView.notifyDataSetChanged();
		}
	}

	/**
	 * Builds one BrowserImageView2 per path; the list it counts and the outer paths it reads are
	 * the same list passed in InitView.
	 */
	public class ImageAdapter extends PagerAdapter {

		private ArrayList<String> fileBasesList;

		private Context mContext;

		public ImageAdapter(Context context, ArrayList<String> fileBasesList) {
			this.mContext = context;
			this.fileBasesList = fileBasesList;
		}

		@Override
		public int getCount() {
			return fileBasesList == null ? 0 : fileBasesList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Create the page for the given position. The adapter is responsible
		 * for adding the view to the container given here, although it only
		 * must ensure this is done by the time it returns from
		 * {@link #finishUpdate(View)}.
		 * 
		 * @param container
		 *            The containing View in which the page will be shown.
		 * @param position
		 *            The page position to be instantiated.
		 * @return Returns an Object representing the new page. This does not
		 *         need to be a View, but can be some other container of the
		 *         page.
		 */
		@Override
		public Object instantiateItem(View container, final int position) {
			final BrowserImageView2 imageView = new BrowserImageView2(ImageBrowserActivity.this, paths.get(position));
			// The id equals the position, which both notifyDataSetChanged(int) and resolveResult
			// rely on to locate pages.
			imageView.setId(position);
			imageView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int row, long arg3) {
					// Row 0 is the image itself, and comments start at row 1, hence msgs.get(row
					// - 1).
					if (row == 0/* 图片 */) {
						// Tapping the image opens another instance of this activity on the same
						// list and position, without TITLE_DETAILED, so that instance shows the
						// plain title.
						Intent intent = new Intent(mSelfAct, ImageBrowserActivity.class);
						intent.putExtra("PATHS", paths);
						intent.putExtra("currentItem", position);
						startActivity(intent);
						overridePendingTransition(R.anim.act_in, R.anim.act_null);
					} else {
						// 评论
						MessageInfo messageInfo = imageView.msgs.get(row - 1);
						// The menu shown depends on imageView.isFloorHost(); both menus ignore
						// taps when media info or the comment is missing.
						if (imageView.isFloorHost()) {
							showCommentMenuAsPoster(imageView.mediaInfo, messageInfo);
						} else {
							showCommentMenuAsVisitor(imageView.mediaInfo, messageInfo);
						}
					}
				}
			});
			((ViewPager) container).addView(imageView);
			return imageView;

		}

		/**
		 * Remove a page for the given position. The adapter is responsible for
		 * removing the view from its container, although it only must ensure
		 * this is done by the time it returns from {@link #finishUpdate(View)}.
		 * 
		 * @param container
		 *            The containing View from which the page will be removed.
		 * @param position
		 *            The page position to be removed.
		 * @param object
		 *            The same object that was returned by
		 *            {@link #instantiateItem(View, int)}.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public void finishUpdate(View arg0) {

		}

		@Override
		public int getItemPosition(Object object) {
			// Reports every page as changed, so whenever the adapter is notified the pager
			// destroys and recreates all pages.
			return POSITION_NONE;
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved, so nothing comes back through restoreState.
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}
	}

	/**
	 * Requests only what is missing: media info when ImDao has none, comments when commentCache
	 * lacks the id, so revisiting a page does not refetch cached comments.
	 */
	private void showMsg(int position) {
		if (Utils.isEmpty(paths))
			return;
		MediaInfo mediaInfo = ImDao.getInstance(mSelfAct).getMediaInfo(Utils.getNameByUrl(paths.get(position)));
		if (mediaInfo == null) {
			handleImage(Utils.getNameByUrl(paths.get(position)));
		}
		if (!commentCache.containsKey(Utils.getNameByUrl(paths.get(position)))) {
			handleComment(Utils.getNameByUrl(paths.get(position)));
		}
	}

	/**
	 * Builds a dialog with one text field; confirming sends a reply only when the text is not
	 * empty, and cancelling just dismisses.
	 */
	public void replyDialog(final String media_id, final String reply_to) {
		LinearLayout layout = new LinearLayout(mSelfAct);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(Utils.dipTopx(mSelfAct, 10), Utils.dipTopx(mSelfAct, 20), Utils.dipTopx(mSelfAct, 10), Utils.dipTopx(
				mSelfAct, 10));
		final EditText input = new EditText(mSelfAct);
		input.setHint("写评论...");
		input.setPadding(Utils.dipTopx(mSelfAct, 10), 0, Utils.dipTopx(mSelfAct, 10), Utils.dipTopx(mSelfAct, 15));
		layout.addView(input);
		AlertDialog.Builder builder = new AlertDialog.Builder(mSelfAct);
		builder.setView(layout);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (!Utils.isEmpty(input.getText().toString())) {
					replyComment(media_id, input.getText().toString(), reply_to);
				}
			}
		});
		builder.setNegativeButton("不", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();

		// After 200 ms a one-shot timer toggles the soft keyboard so it appears for the dialog's
		// field, then cancels itself.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				timer.cancel();
			}
		}, 200);
	}

	/**
	 * Chooses items by uid: the user's own comment offers only delete, a comment on the user's own
	 * image offers profile, reply and delete, and any other offers profile and reply. Each which
	 * value matches the item's index in its array.
	 */
	public void showCommentMenuAsPoster(final MediaInfo mediaInfo, final MessageInfo messageInfo) {
		if (mediaInfo == null || messageInfo == null)
			return;
		AlertDialog.Builder builder;
		if (App.getInstance().myUserInfo.uid.equals(messageInfo.uid)) {
			final String[] msg = new String[] { "删除评论" };
			builder = new AlertDialog.Builder(mSelfAct);
			builder.setItems(msg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						deleteComment(mediaInfo.id, messageInfo.id);
					}
				}
			});

		} else if (App.getInstance().myUserInfo.uid.equals(mediaInfo.uid)) {
			final String[] msg = new String[] { "查看资料", "回复评论", "删除评论" };
			builder = new AlertDialog.Builder(mSelfAct);
			builder.setItems(msg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						Intent intent = new Intent(mSelfAct, UserActivity.class);
						intent.putExtra("UID", messageInfo.uid);
						intent.putExtra("IMAGE_PATH", mediaInfo.path);
						intent.putExtra("IMAGE_ID", mediaInfo.id);
						mSelfAct.startActivity(intent);
					}
					if (which == 1) {
						replyDialog(mediaInfo.id, messageInfo.uid);
					}
					if (which == 2) {
						deleteComment(mediaInfo.id, messageInfo.id);
					}
				}
			});
		} else {
			final String[] msg = new String[] { "查看资料", "回复评论" };
			builder = new AlertDialog.Builder(mSelfAct);
			builder.setItems(msg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						Intent intent = new Intent(mSelfAct, UserActivity.class);
						intent.putExtra("UID", messageInfo.uid);
						intent.putExtra("IMAGE_PATH", mediaInfo.path);
						intent.putExtra("IMAGE_ID", mediaInfo.id);
						mSelfAct.startActivity(intent);
					}
					if (which == 1) {
						replyDialog(mediaInfo.id, messageInfo.uid);
					}
				}
			});
		}
		builder.create().show();
	}

	/**
	 * The user's own comment offers only delete, a comment whose reply_uid is the user offers
	 * profile and reply, and any other comment offers only reply.
	 */
	public void showCommentMenuAsVisitor(final MediaInfo mediaInfo, final MessageInfo messageInfo) {
		if (mediaInfo == null || messageInfo == null)
			return;
		AlertDialog.Builder builder;
		if (App.getInstance().myUserInfo.uid.equals(messageInfo.uid)) {
			final String[] msg = new String[] { "删除评论" };
			builder = new AlertDialog.Builder(mSelfAct);
			builder.setItems(msg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						deleteComment(mediaInfo.id, messageInfo.id);
					}
				}
			});
		} else if (App.getInstance().myUserInfo.uid.equals(messageInfo.reply_uid)) {
			final String[] msg = new String[] { "查看资料", "回复评论" };
			builder = new AlertDialog.Builder(mSelfAct);
			builder.setItems(msg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						Intent intent = new Intent(mSelfAct, UserActivity.class);
						intent.putExtra("UID", messageInfo.uid);
						intent.putExtra("IMAGE_PATH", mediaInfo.path);
						intent.putExtra("IMAGE_ID", mediaInfo.id);
						mSelfAct.startActivity(intent);
					}
					if (which == 1) {
						replyDialog(mediaInfo.id, messageInfo.uid);
					}
				}
			});
		} else {
			final String[] msg = new String[] { "回复评论" };
			builder = new AlertDialog.Builder(mSelfAct);
			builder.setItems(msg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						replyDialog(mediaInfo.id, messageInfo.uid);
					}
				}
			});
		}
		builder.create().show();
	}

	/**
	 * Shared by the back, action, face and send views; the source is matched by comparing against
	 * findViewById on each click.
	 */
	View.OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			if (view == findViewById(R.id.back_layout)) {
				finish();
			} else if (view == findViewById(R.id.action_layout)) {
				saveImg();
			} else if (view == findViewById(R.id.face_action)) {
				// Toggles the face grid, hiding the keyboard before showing it so the two panels
				// do not overlap.
				if (faceGrid.getVisibility() == View.VISIBLE) {
					faceGrid.setVisibility(View.GONE);
				} else {
					InputMethodManager imm = (InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(comment_et.getWindowToken(), 0);
					faceGrid.isReckonKeyPanel = false;
					faceGrid.setVisibility(View.VISIBLE);
				}
			} else if (view == comment_bt) {
				if (!Utils.isEmpty(comment_et.getText().toString())) {
					InputMethodManager imm = (InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(comment_et.getWindowToken(), 0);
					// The media id comes from viewPager.getCurrentItem() rather than the
					// currentItem field.
					addComment(Utils.getNameByUrl(paths.get(viewPager.getCurrentItem())), comment_et.getText().toString());
					faceGrid.setVisibility(View.GONE);
				}
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bool;
		// While the face grid is visible, any key just hides it and is consumed; otherwise the
		// menu key opens the save popup and the key still goes to the base class.
		if (faceGrid.getVisibility() == View.VISIBLE) {
			faceGrid.setVisibility(View.GONE);
			bool = true;
		} else {
			switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				saveImg();
				break;
			}
			bool = super.onKeyDown(keyCode, event);
		}
		return bool;
	}

	public void saveImg() {
		// Shows a one-item popup over the main layout at half the screen width and 64dp down; the
		// item's tag 0 triggers the save.
		PopupWindowUtil.showPopUp(mSelfAct, findViewById(R.id.main), new int[] { Utils.getWidthPixels(mSelfAct) / 2,
				Utils.dipTopx(mSelfAct, 64) }, new String[] { "保存图片" },
				new OnClickListener() {
						@Override
						public void onClick(View v) {
						int tag = (Integer) v.getTag();
						if (tag == 0) {
							// Copies the locally stored image for the current media id into the
							// save folder as "<media id>.jpg"; a copyFile result above 0 counts as
							// success.
							final String path = UriConfig.getTakeImageSavePath(Utils.getNameByUrl(paths.get(currentItem)));
							String savePath = UriConfig.getUnloadingSavePath();
							final String newPaht = savePath + Utils.getNameByUrl(paths.get(currentItem)) + ".jpg";
							if (FileUtil.copyFile(path, newPaht) > 0) {
								CMessage.Show(mSelfAct, "图片已成功保存至" + newPaht);
								// The connection is kept in msc so its callbacks can reach it: the
								// file is scanned once connected and the connection closed once
								// the scan completes.
								msc = new MediaScannerConnection(mSelfAct, new MediaScannerConnectionClient() {
									@Override
									public void onMediaScannerConnected() {
										msc.scanFile(newPaht, "image/jpeg");
									}

									public void onScanCompleted(String path,
											Uri uri) {
										msc.disconnect();
									}
								});
								msc.connect();
							} else {
								CMessage.Show(mSelfAct, "保存失败");
							}
						}
					}
			});
	}

	MediaScannerConnection msc;

	@Override
	public void finish() {
		super.finish();
		// The exit animation applies to every finish, including the early finishes in InitView.
		overridePendingTransition(R.anim.act_null, R.anim.act_out);
	}

}
