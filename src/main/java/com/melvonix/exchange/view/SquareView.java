/*
 * Renders a scrolling feed of media posts in a pull-down list drawn over a thin vertical guide
 * line. The adapter builds each row from the static medias list, which refresh replaces and
 * loadMore appends to; both then notify the adapter. Row controls play voice clips and videos,
 * toggle likes, and open the comment screen. A per-row menu deletes, reports or hides a post. Each
 * of these updates the shared list and item objects locally first, then sends a params message
 * through the host activity, most of them only when App reports a connection.
 */
package com.melvonix.exchange.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.melvonix.exchange.pojos_v2.params.MediaDeleteParams;
import com.melvonix.exchange.pojos_v2.params.MediaLikeParams;
import com.melvonix.exchange.pojos_v2.params.ReportMediaParams;
import com.melvonix.exchange.ui.BaseActivity;
import com.melvonix.exchange.ui.CommentActivity;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.CMessage;
import com.melvonix.exchange.utils.MediaPlayerUtil;
import com.melvonix.exchange.utils.PersistenceDataUtil;
import com.melvonix.exchange.utils.Utils;
import com.yixia.camera.demo.ui.record.VideoPlayerActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class SquareView extends RelativeLayout {

	/**
	 * Static, so every SquareView instance and every adapter row reads the same list. Rows index
	 * into it by position, so it must not change without a following notifyDataSetChanged.
	 */
	public static List<MediaInfo> medias = new ArrayList<MediaInfo>();
	public PullDownListView list_layout;
	private BaseActivity context;

	public SquareView(BaseActivity context) {
		super(context);
		this.context = context;
		Init();
	}

	/**
	 * Swaps in the caller's list object itself, so later loadMore or remove calls modify that
	 * caller's list.
	 */
	public void refresh(List<MediaInfo> m) {
		medias = m;
		this.notifyDataSetChanged();
	}

	/**
	 * Appends to whatever list is current. Because the adapter counts medias.size(), the new rows
	 * appear after notify.
	 */
	public void loadMore(List<MediaInfo> m) {
		medias.addAll(m);
		this.notifyDataSetChanged();
	}

	private void Init() {
		// -1 is LayoutParams.MATCH_PARENT, so this view fills its parent.
		this.setLayoutParams(new LayoutParams(-1, -1));
		// Adds a 12 dp wide, full-height strip 32 dp from the left. The colour 0x20ffffff is white
		// at alpha 0x20, which makes it mostly transparent. It is added before the list, so the
		// list draws on top of it.
		LayoutParams params = new LayoutParams(
				Utils.dipTopx(getContext(), 12), -1);
		params.leftMargin = Utils.dipTopx(getContext(), 32);
		ImageView line = new ImageView(getContext());
		line.setLayoutParams(params);
		line.setBackgroundColor(0x20ffffff);
		addView(line);

		// The inner mListView is the view that actually holds the adapter. The wrapper
		// PullDownListView is what gets added to this layout.
		list_layout = new PullDownListView(context);
		list_layout.setLayoutParams(new LayoutParams(-1, -1));
		ListView list = list_layout.mListView;
		list.setSelector(R.drawable.transblock);
		list.setAdapter(adapter);
		addView(list_layout);
	}

	/**
	 * Rows are built entirely from medias by position. getItem and getItemId are not used by the
	 * row code.
	 */
	BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return medias.size();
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
		public View getView(final int index, View convertView, ViewGroup arg2) {
			RelativeLayout root;
			// A recycled row keeps its earlier picture size, so only a newly inflated row needs
			// the size set.
			if (convertView != null) {
				root = (RelativeLayout) convertView;
			} else {
				// Makes the picture square at screen width minus 32 dp. For example, a 1080 px
				// screen at 3x density gives 1080 − 96 = 984 px. This is the same width passed to
				// the image loader below.
				root = (RelativeLayout) RelativeLayout.inflate(getContext(),
						R.layout.item_square, null);
				root.findViewById(R.id.take_picture).setLayoutParams(
						new RelativeLayout.LayoutParams(-1, Utils
								.getWidthPixels(getContext())
								- Utils.dipTopx(getContext(), 32)));
			}
			// Only the first row is padded down by the action bar height so it is not hidden under
			// the bar. Other rows are reset to zero because a recycled first row would otherwise
			// keep that padding.
			if (index == 0) {
				root.setPadding(0, (int) getResources().getDimension(
						R.dimen.action_bar_heigth), 0, 0);
			} else {
				root.setPadding(0, 0, 0, 0);
			}
			final ImageView take_picture = (ImageView) root
					.findViewById(R.id.take_picture);
			final ImageView img_instant = (ImageView) root
					.findViewById(R.id.img_instant);
			final ImageView img_sex = (ImageView) root
					.findViewById(R.id.img_sex);
			final ImageView video_img = (ImageView) root
					.findViewById(R.id.video_img);
			final ImageView voice_img = (ImageView) root
					.findViewById(R.id.voice_img);
			TextView text = (TextView) root.findViewById(R.id.text);
			TextView place = (TextView) root.findViewById(R.id.place);
			TextView time = (TextView) root.findViewById(R.id.time);
			TextView like_count = (TextView) root.findViewById(R.id.like_count);
			// Every listener created below captures this MediaInfo, so taps act on the object that
			// was bound when the row was last drawn.
			final MediaInfo info = medias.get(index);
			if (!Utils.isEmpty(info.path_video)) {
				video_img.setImageResource(R.drawable.play_big);
				video_img.setVisibility(View.VISIBLE);
			} else {
				video_img.setVisibility(View.INVISIBLE);
			}
			if (!Utils.isEmpty(info.path_voice)) {
				voice_img.setImageResource(R.drawable.icon_voice);
				voice_img.setVisibility(View.VISIBLE);
			} else {
				voice_img.setVisibility(View.INVISIBLE);
			}
			// Toggles playback of this post's clip. If MediaPlayerUtil reports this path as
			// playing, it stops it; otherwise it starts it and shows the stop icon at once.
			voice_img.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Utils.isEmpty(info.path_voice)) {
						if (MediaPlayerUtil.isPlaying(info.path_voice)) {
							MediaPlayerUtil.stop();
							voice_img.setImageResource(R.drawable.icon_voice);
						} else {
							MediaPlayerUtil.play(getContext(),
									info.path_voice,
									new MediaPlayer.OnCompletionListener() {
										@Override
										public void onCompletion(
												MediaPlayer arg0) {
											// On completion the icon follows the player's own
											// state for this path instead of assuming playback has
											// finished.
											if (MediaPlayerUtil.isPlaying(info.path_voice)) {
												voice_img
														.setImageResource(R.drawable.icon_voice_stop);
											} else {
												voice_img
														.setImageResource(R.drawable.icon_voice);
											}
										}
									}, false);
							voice_img.setImageResource(R.drawable.icon_voice_stop);
						}
					}
				}
			});
			video_img.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Utils.isEmpty(info.path_video)) {
						context.startActivity(new Intent(context,
								VideoPlayerActivity.class).putExtra(
								"MEDIA_PATH", info.path_video));
					}
				}
			});
			// Tapping the badge zooms it and shows a fixed toast. The badge is only visible for
			// posts whose instant flag is set.
			img_instant.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Animation vam = AnimationUtils.loadAnimation(getContext(),
							R.anim.zoom);
					img_instant.startAnimation(vam);
					CMessage.Show(getContext(), "这是一张即拍即传的照片");
				}
			});
			if (info.instant) {
				img_instant.setVisibility(View.VISIBLE);
			} else {
				img_instant.setVisibility(View.INVISIBLE);
			}
			// Formats the like count through setText, so values above 1000 appear abbreviated with
			// a k suffix.
			setText(like_count, info.like_count);
			// An empty description collapses the text view with GONE, so the row gets shorter. The
			// text is also cleared so a recycled row keeps no stale caption.
			if (!Utils.isEmpty(info.desc)) {
				text.setText(info.desc);
				text.setVisibility(View.VISIBLE);
			} else {
				text.setVisibility(View.GONE);
				text.setText("");
			}
			// Uses a fixed fallback label when the simplified address comes back empty.
			String addressStr = Utils.analyzeAddressSimple(info.address);
			if (Utils.isEmpty(addressStr)) {
				addressStr = "火星";
			}
			place.setText(addressStr);
			// Only sex == 1 selects the miss_image drawable. Every other value, including unset,
			// shows mr_image.
			if (info.sex == 1) {
				img_sex.setImageResource(R.drawable.miss_image);
			} else {
				img_sex.setImageResource(R.drawable.mr_image);
			}
			time.setText(Utils.timeAmicable(info.date, "MM月dd HH:mm"));

			String url = info.path;

			// The loader gets both the remote path and a local save path derived from it by
			// UriConfig. The size argument matches the square picture width set above.
			String savePath = UriConfig.getImageSavePath(url);
			AsyncLoadImage.getInstance(getContext()).loadImageSquare(
					take_picture,
					url,
					savePath,
					Utils.getWidthPixels(getContext())
							- Utils.dipTopx(getContext(), 32), false);
			// Binds the like, row-tap and menu listeners for this position. It runs on every
			// getView, so recycled rows get listeners for their new index.
			setClickListener(root, index);
			return root;
		}
	};

	/**
	 * 
	 * @Description: 更新
	 */
	public void notifyDataSetChanged() {
		// Delegates to the adapter, which then re-reads medias.size() and redraws the visible
		// rows.
		this.adapter.notifyDataSetChanged();
	}

	private void setClickListener(RelativeLayout root, final int index) {
		// index is a list position captured by the listeners below. They read medias.get(index)
		// when clicked, so they rely on the list being unchanged since this row was bound.
		final MediaInfo info = medias.get(index);
		// 表情点赞
		View praise_layout = root.findViewById(R.id.praise_layout);
		final ImageView praiseImage = (ImageView) root
				.findViewById(R.id.praise);
		// Resets to the plain icon first because a recycled row may still show the heart from
		// another post.
		praiseImage.setImageResource(R.drawable.photo_icn_emo);
		final TextView likeCountView = (TextView) root.findViewById(R.id.like_count);
		if (info.is_praised) {
			praiseImage.setImageResource(R.drawable.photo_icn_emo_heart);
		}
		praise_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the like on the shared MediaInfo before any network call, so the icon
				// and count change at once. For example, 999 liked becomes 1000, and unliking 1001
				// gives "1000".
				if (!info.is_praised) {
					info.is_praised = true;
					info.like_count++;
					praiseImage
							.setImageResource(R.drawable.photo_icn_emo_heart);
				} else {
					info.is_praised = false;
					info.like_count--;
					praiseImage.setImageResource(R.drawable.photo_icn_emo);
				}
				setText(likeCountView, info.like_count);
				Animation vam = AnimationUtils.loadAnimation(getContext(),
						R.anim.zoom);
				praiseImage.startAnimation(vam);
				// Only when connected is the updated post stored through ImDao and the like state
				// sent. Offline, the change lives only in the in-memory item.
				if (App.getInstance().mIsConnected) {
					ImDao.getInstance(context).addMediaInfo(info);
					MediaLikeParams params = new MediaLikeParams();
					params.like = info.is_praised;
					params.post_id = info.id;
					context.sendParamsMessage(params);
				}
			}
		});
		// A tap anywhere else on the row opens the comment screen for this post.
		root.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goCommentAct(index);
			}
		});
		// The overflow menu shows two items, report and remove. What each does depends on whether
		// the post belongs to the signed-in user.
		root.findViewById(R.id.menu).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder ab = new AlertDialog.Builder(context);
				ab.setItems(new String[] { "举报", "移除" },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Ownership is checked before `which`. For the user's own post,
								// both items lead to the delete confirmation.
								if (medias.get(index).uid
										.equals(App.getInstance().myUserInfo.uid)) {
									AlertDialog.Builder ab = new AlertDialog.Builder(context);
									ab.setMessage("确定要删除这张照片？");
									ab.setPositiveButton("确定",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													// Sends the delete request without checking the
													// connection, unlike the like and report paths, then
													// drops the row locally.
													MediaDeleteParams params = new MediaDeleteParams();
													params.post_id = medias
															.get(index).id;
													context.sendParamsMessage(params);
													medias.remove(index);
													notifyDataSetChanged();
												}
											});
									ab.setNegativeButton("不",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											});
									ab.create().show();
								} else if (which == 0) {
									AlertDialog.Builder ab = new AlertDialog.Builder(context);
									ab.setMessage("确定要举报该内容吗？");
									ab.setPositiveButton("确定",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													// The report is sent only when connected. The post
													// is still shielded and removed locally either way,
													// so it stays out of the feed offline too.
													if (App.getInstance().mIsConnected) {
														ReportMediaParams params = new ReportMediaParams();
														params.post_id = medias
																.get(index).id;
														params.content = "report";
														context.sendParamsMessage(params);
														CMessage.Show(context,
																"已举报");
													}
													// Records the post id as shielded in persistent
													// storage, then removes it from the current list.
													PersistenceDataUtil
															.addShieldMedias(
																	context,
																	medias.get(index).id);
													medias.remove(index);
													notifyDataSetChanged();
												}
											});
									ab.setNegativeButton("不",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											});
									ab.create().show();
								} else if (which == 1) {
									if (App.getInstance().mIsConnected) {
										MediaLikeParams params = new MediaLikeParams();
										params.like = false;
										params.post_id = medias.get(index).id;
										context.sendParamsMessage(params);
									}
									PersistenceDataUtil.addShieldMedias(
											context, medias.get(index).id);
									medias.remove(index);
									notifyDataSetChanged();
								}
							}
						});
				// The window attributes are changed after show() because the dialog window is
				// sized then. The dialog is set to 80% of screen width, for example 864 px on a
				// 1080 px screen, and to wrap its content height.
				AlertDialog dialog = ab.create();
				dialog.show();
				WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
				p.width = (int) (Utils.getWidthPixels(context) * 0.8f);
				p.height = WindowManager.LayoutParams.WRAP_CONTENT;
				dialog.onWindowAttributesChanged(p);
			}
		});
	}

	/**
	 * 跳转到图像评论Activity
	 * 
	 * @param index
	 *            表示在列表中的位置
	 * */
	private void goCommentAct(int index) {
		// CommentActivity receives a list holding only this post's id, with CURRENT_ITEM 0
		// pointing at that entry.
		ArrayList<String> media_ids = new ArrayList<String>();
		media_ids.add(medias.get(index).id);
		// Stores the post through ImDao before launching, in the same way as the like path.
		ImDao.getInstance(context).addMediaInfo(medias.get(index));
		Intent intent;
		// Adds the TITLE_DETAILED extra only when the signed-in user owns the post. Otherwise the
		// intent is identical.
		if (App.getInstance().myUserInfo.uid.equals(medias.get(index).uid)) {
			intent = new Intent(context, CommentActivity.class);
			intent.putExtra("TITLE_DETAILED", true);
		} else {
			intent = new Intent(context, CommentActivity.class);
		}
		intent.putExtra("CURRENT_ITEM", 0);
		intent.putExtra("MEDIA_IDS", media_ids);
		context.startActivity(intent);
	}

	/**
	 * Counts above 1000 are divided by 1000 and formatted with at most one decimal, then "k" is
	 * added. For example, 1234 gives "1.2k" and 2000 gives "2k". Counts of 1000 or less, including
	 * negatives, are shown as plain integers.
	 */
	private void setText(final TextView textView, final int like_count) {
		if (like_count > 1000) {
			DecimalFormat df = new DecimalFormat("#.#");
			double d = (double) like_count / (double) 1000;
			String result = String.valueOf(df.format(d));
			textView.setText(new StringBuilder(result).append("k").toString());
		} else {
			textView.setText(String.valueOf(like_count));
		}
	}

}
