/*
 * Drives a three-stage photo swap screen: state 0 prompts for a camera shot, state 1 shows the
 * user's own photo, and state 2 shows an image received in exchange. A captured image comes in
 * through setUri, where takePicture loads and checks it off the main thread and saves a copy.
 * Pressing the swap button then runs uploadImage, which sends that copy, stores the returned id in
 * imageID and asks the activity for an exchange. The answer arrives through setExchange, whose
 * exchangeResult reads the image from a local file or downloads it before switching to state 2.
 * Upload, exchange request and download share one progress wheel (upload fills to 180, the rest to
 * 360) and one 15-second dialogShowing timeout that reports failure unless it is cancelled first.
 */
package com.melvonix.exchange.view.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.db.ImDao;
import com.melvonix.exchange.lbs.MLocation;
import com.melvonix.exchange.pojos.AlbumInfo;
import com.melvonix.exchange.result.ExchangeResult;
import com.melvonix.exchange.ui.ChatActivity;
import com.melvonix.exchange.ui.ImageBrowserActivity;
import com.melvonix.exchange.ui.MainActivity;
import com.melvonix.exchange.ui.MessageExchangeActivity;
import com.melvonix.exchange.utils.AnimationUtil;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.AviaryUtil;
import com.melvonix.exchange.utils.CMessage;
import com.melvonix.exchange.utils.ImageUtils;
import com.melvonix.exchange.utils.Log;
import com.melvonix.exchange.utils.PersistenceDataUtil;
import com.melvonix.exchange.utils.ProgressListener;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.view.ProgressWheel;
import com.melvonix.exchange.xml.BllUpload;

import java.io.File;
import java.util.ArrayList;

public class SwapView extends RelativeLayout {
	/**
	 * Number of swaps allowed per uploaded photo; static, so uploadImage's recalculation applies
	 * to every instance, and it seeds exchangeNum whenever state 0 or a successful upload resets
	 * it.
	 */
	public static int MAX_NUM = 5;
	public ProgressWheel pw;
	public View progress_layout;
	public TextView num;
	public TextView swap_time;
	public TextView swap_place;
	public TextView hint;
	public ImageView swap_bt;
	public ImageView my_img;
	public ImageView swap_img;
	public ImageView swap_chat;
	public ImageView close;
	MainActivity act;
	/**
	 * Screen stage: 0 no photo, 1 own photo shown, 2 swapped image shown; setState, the swap
	 * button and onKeyDown all branch on it.
	 */
	private int state;
	private Handler mHandler = new Handler();
	/**
	 * Timeout posted 15 s ahead of each upload, exchange request or download; the matching result
	 * removes it, otherwise it shows a failure message and hides the progress overlay.
	 */
	private Runnable dialogShowing = new Runnable() {

		@Override
		public void run() {
			CMessage.Show(act, "抱歉,没能换到图片");
			progress_layout.setVisibility(View.INVISIBLE);
		}
	};
	private Uri uri;
	private ExchangeResult exchange;
	/**
	 * Local copy written by takePicture; null until a save succeeds, checked by the swap button
	 * before uploading, and renamed to the id-based path after a successful upload.
	 */
	private String imageSavePath;
	private GestureDetector mGestureDetector;
	/**
	 * Swaps left for the current photo; decremented for each displayed exchange and checked on
	 * every swap press.
	 */
	private int exchangeNum = MAX_NUM;
	private boolean isAuto_heterodyne;
	/**
	 * Server id of the uploaded photo; while set, swap presses request another exchange instead of
	 * uploading again, and tapping my_img no longer opens the editor.
	 */
	private String imageID;

	public SwapView(MainActivity act) {
		super(act);
		this.act = act;
		Init();
	}

	private void Init() {
		this.inflate(getContext(), R.layout.main_swap, this);
		mGestureDetector = new GestureDetector(getContext(),
				new MyOnGestureListener());
		progress_layout = findViewById(R.id.progress_layout);
		hint = (TextView) findViewById(R.id.hint);
		swap_chat = (ImageView) findViewById(R.id.swap_chat);
		swap_chat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(getContext(), ChatActivity.class);
				// Reads from the last stored exchange, so this relies on setExchange having
				// accepted one.
				it.putExtra("IMAGE_ID", exchange.image.id);
				it.putExtra("UID", exchange.image.uid);
				it.putExtra("SWAP_ID", exchange.swap_id);
				it.putExtra("IMAGE_PATH", exchange.image.path);
				act.startActivity(it);
			}
		});
		swap_time = (TextView) findViewById(R.id.swap_time);
		swap_place = (TextView) findViewById(R.id.swap_place);

		pw = (ProgressWheel) findViewById(R.id.progress_bar_two);
		num = (TextView) findViewById(R.id.num);
		swap_bt = (ImageView) findViewById(R.id.swap_bt);
		close = (ImageView) findViewById(R.id.close);
		my_img = (ImageView) findViewById(R.id.my_img);
		my_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Taps are ignored while the progress overlay is up, and editing is only offered
				// before the photo has been uploaded.
				if (progress_layout.getVisibility() == View.VISIBLE)
					return;
				if (Utils.isEmpty(imageID)) {
					AviaryUtil.startAviary(act, uri);
				}
			}
		});
		swap_img = (ImageView) findViewById(R.id.swap_img);
		swap_img.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				// Every event goes to the gesture detector for fling and tap handling; returning
				// false leaves the view's own touch handling in effect.
				mGestureDetector.onTouchEvent(event);
				return false;
			}
		});

		swap_bt.setOnClickListener(onClickListener);

		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setState(0);
			}
		});

		findViewById(R.id.msg_layout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent it = new Intent(getContext(),
								MessageExchangeActivity.class);
						it.putExtra("MESSAGE", "MESSAGE");
						act.startActivity(it);
					}
				});

		findViewById(R.id.swap_close).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Back to state 1, then slide swap_layout out, with the last two translate
						// arguments reversed from the entry slide in setState(2).
						setState(1);
						Animation Animation = AnimationUtil
								.getTranslateAnimationToSelf(350, 0, 0, 0, -1);
						findViewById(R.id.swap_layout).startAnimation(
								Animation);
					}
				});
	}

	/**
	 * Shows msg_layout with an entry animation when the stored unread count turns positive and
	 * hides it with an exit animation when it drops to 0; animations run only on a visibility
	 * change, while the text is refreshed on every positive count.
	 */
	public void renewHint() {
		int messageUnread = PersistenceDataUtil.getMessageSwapUnread(getContext());
		TextView hint_text = (TextView) findViewById(R.id.msg_text);
		if (messageUnread > 0) {
			if (findViewById(R.id.msg_layout).getVisibility() == View.INVISIBLE) {
				findViewById(R.id.msg_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.msg_layout).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.act_in));
			}
			hint_text.setText("您的照片被换到" + messageUnread + "次了");
		} else {
			if (findViewById(R.id.msg_layout).getVisibility() == View.VISIBLE) {
				findViewById(R.id.msg_layout).setVisibility(View.INVISIBLE);
				findViewById(R.id.msg_layout).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.act_out));
			}
		}
	}

	boolean wheelRunning;

	public void setExchange(ExchangeResult exchange1) {
		// Null results or a result code other than 1 are dropped without touching the timeout or
		// overlay, so a pending dialogShowing still fires.
		if (exchange1 == null || exchange1.result != 1) {
			return;
		}
		wheelRunning = false;
		this.exchange = exchange1;
		if (exchange != null && exchange.image != null) {
			Log.d(MainActivity.TAG, "uid: " + exchange.image.uid
					+ ", image id: " + exchange.image.id + ",位置描述："
					+ exchange.image.address + ",照片描述："
					+ exchange.image.desc + ",照片时间：" + exchange.image.date
					+ ",用户性别：" + exchange.image.sex + ",剩余次数："
					+ exchange.lastCount);
		}
		exchangeResult();
	}

	public void setUri(Uri uri) {
		if (uri != null) {
			AsyncLoadImage.getInstance(act).clear();
			takePicture(uri);
		}
	}

	private void takePicture(final Uri imgUri) {
		// Cleared first so a failed load cannot leave the previous photo's file to be uploaded.
		imageSavePath = null;
		findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		findViewById(R.id.hint).setVisibility(View.INVISIBLE);

		new AsyncTask<Object, Object, Object>() {
			Bitmap cameraBitmap;
			int faceNum;

			protected Boolean doInBackground(Object... params) {
				try {
					cameraBitmap = AviaryUtil.getBitmap(act, imgUri);
					if (cameraBitmap != null) {
						// Scale factor so width plus height comes to about 960, never above 1;
						// e.g. 3000x4000 gives 960/7000 ≈ 0.137, a width of 411 that is made even
						// as 410, and the factor becomes 410/3000.
						float newWidth = 960f
								/ (cameraBitmap.getWidth() + cameraBitmap
										.getHeight());
						if (newWidth > 1) {
							newWidth = 1;
						}
						int imgWidth = (int) (cameraBitmap.getWidth() * newWidth);
						if (imgWidth % 2 != 0) {
							--imgWidth;
							newWidth = (float) imgWidth
									/ cameraBitmap.getWidth();
						}
						Bitmap face = ImageUtils.small(cameraBitmap, newWidth);
						// Face detection runs on an RGB_565 copy of the scaled bitmap; only the
						// face count is kept, later sent as the avatar flag.
						Bitmap tmpBmp = face.copy(Bitmap.Config.RGB_565, true);
						if (tmpBmp != null) {
							System.currentTimeMillis();
							faceNum = ImageUtils.faceDetector(tmpBmp);
						}

						imageSavePath = new StringBuilder(
								UriConfig.getInterimImageSavePath())
								.append(System.currentTimeMillis()).append(
										".jpg").toString();
						// The full-size bitmap, not the scaled one, is saved; on failure
						// cameraBitmap is nulled so onPostExecute reports that no image could be
						// produced.
						boolean b = ImageUtils.saveBitmap(cameraBitmap,
								imageSavePath);
						if (!b) {
							imageSavePath = null;
							cameraBitmap = null;
						}

					}

				} catch (Exception e) {
					e.printStackTrace();
					cameraBitmap = null;
					imageSavePath = null;
					return false;
				}
				// The return value is ignored; onPostExecute decides from cameraBitmap alone.
				return null;
			};

			protected void onPostExecute(Object result) {
				findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
				findViewById(R.id.hint).setVisibility(View.VISIBLE);
				// Width plus height must exceed 800, so 300x400 is rejected; the saved file is
				// then reread with a 20 * 1024 limit for the blackness check.
				if (cameraBitmap != null
						&& cameraBitmap.getWidth() + cameraBitmap.getHeight() > 800) {

					if (ImageUtils.imageIsBlack(ImageUtils.getBitmap(imageSavePath, 20 * 1024))) {
						CMessage.Show(act, "图片不符合要求");
						return;
					}

					// Any detected face sets the flag that uploadImage sends as avatar=1.
					if (faceNum == 0) {
						isAuto_heterodyne = false;
					} else {
						isAuto_heterodyne = true;
					}

					uri = imgUri;
					setState(1);
					my_img.setImageBitmap(cameraBitmap);
				} else {
					if (cameraBitmap == null) {
						CMessage.Show(act, "无法生成图片");
					} else {
						CMessage.Show(act, "请上传清晰的图片");
					}
				}
			};
		}.execute("");
	}

	/**
	 * State 0 resets everything including exchangeNum and imageID, 1 shows only the user's photo,
	 * 2 shows the received image with its time, place and sex label and the remaining-swap count
	 * on a full wheel. Other values are stored but change no views.
	 */
	public void setState(int state) {
		this.state = state;
		if (state == 0) {
			// Picks one of two prompts by the parity of the current time.
			if (System.currentTimeMillis() % 2 == 0) {
				hint.setText("拍摄一张照片\r\n认识新的朋友");
			} else {
				hint.setText("自拍一张\r\n看看有什么新发现？");
			}
			findViewById(R.id.my_layout).setVisibility(View.INVISIBLE);
			findViewById(R.id.swap_layout).setVisibility(View.INVISIBLE);
			progress_layout.setVisibility(View.INVISIBLE);
			hint.setVisibility(View.VISIBLE);
			swap_bt.setImageResource(R.drawable.main_take_select);
			swap_time.setText("");
			swap_place.setText("");
			exchangeNum = MAX_NUM;
			imageID = null;
		}
		if (state == 1) {
			findViewById(R.id.my_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.swap_layout).setVisibility(View.INVISIBLE);
			hint.setVisibility(View.INVISIBLE);
			swap_bt.setImageResource(R.drawable.main_swap_select);
			swap_time.setText("");
			swap_place.setText("");
		}

		if (state == 2) {
			findViewById(R.id.my_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.swap_layout).setVisibility(View.VISIBLE);
			Animation Animation = AnimationUtil
					.getTranslateAnimationToSelf(350, 0, 0, -1, 0);
			findViewById(R.id.swap_layout).startAnimation(Animation);

			hint.setVisibility(View.INVISIBLE);
			swap_bt.setImageResource(R.drawable.main_swap_select);
			// State 2 reads exchange.image, so it is only entered from exchangeResult once an
			// image has loaded.
			swap_time.setText(Utils.timeAmicable(exchange.image.date,
					"MM月dd  HH:mm"));
			String str = Utils.analyzeAddressSimple(exchange.image.address);
			// A sex of 1 shows one label, any other positive value the other, and 0 or below adds
			// nothing.
			if (exchange.image.sex > 0) {
				str += " · " + (exchange.image.sex == 1 ? "女" : "男");
			}
			swap_place.setText(str);
			pw.setProgress(360);
			num.setText(String.valueOf(exchangeNum));
			num.setVisibility(View.VISIBLE);
			// The overlay fades out so the full wheel and the count replace it.
			progress_layout.setVisibility(View.INVISIBLE);
			progress_layout.startAnimation(AnimationUtil.getAlphaAnimation(1000, 1f, 0f));

		}
	}

	/**
	 * In state 0 the button launches the camera; otherwise it uploads the photo if it has no
	 * server id yet, or requests another exchange for the existing id. Presses during progress or
	 * with no swaps left only show a message or do nothing.
	 */
	OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (progress_layout.getVisibility() == View.VISIBLE)
				return;
			if (exchangeNum <= 0) {
				CMessage.Show(getContext(), "您的交换次数已经用完，请重新拍照");
			} else {
				if (state == 0) {
					Intent openCameraIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					Uri path = Uri.parse("file:///sdcard/" + "TEMPIMG");
					openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, path);
					// Request code 3022 with output written to a fixed file; the result is
					// delivered to the activity, not to this view.
					act.startActivityForResult(openCameraIntent, 3022);
				} else {
					if (Utils.isEmpty(imageID)) {
						if (!Utils.isEmpty(imageSavePath)
								&& new File(imageSavePath).isFile()) {
							progress_layout.clearAnimation();
							uploadImage();
						} else {
							// Without a saved file there is nothing to upload, so the screen
							// resets to state 0.
							setState(0);
						}
					} else {
						mHandler.removeCallbacks(dialogShowing);
						mHandler.postDelayed(dialogShowing, 15000);

						pw.setProgress(0);
						num.setVisibility(View.INVISIBLE);
						progress_layout.setVisibility(View.VISIBLE);
						act.sendExchange(imageID);
						// The wheel animates halfway to full while waiting: from 0 the target is 0
						// + 360/2 = 180.
						endProgress = pw.getProgress()
								+ (360 - pw.getProgress()) / 2;
						new Thread(r).start();
					}

				}
			}
		}
	};

	int endProgress = 0;
	/**
	 * Runs on its own thread, calling incrementProgress every 16 ms until the wheel reaches
	 * endProgress; the exchange download later continues from wherever the wheel stands.
	 */
	final Runnable r = new Runnable() {

		@Override
		public void run() {
			wheelRunning = true;
			while (pw.getProgress() < endProgress) {
				pw.incrementProgress();
				try {
					Thread.sleep(16);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			wheelRunning = false;
		}
	};

	class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A fast upward fling (vertical velocity below -4000 px/s) hides the received image
			// the same way the close button does.
			if (velocityY < -4000) {
				setState(1);
				Animation Animation = AnimationUtil
						.getTranslateAnimationToSelf(350, 0, 0, 0, -1);
				findViewById(R.id.swap_layout).startAnimation(Animation);
			}
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			ArrayList<String> paths = new ArrayList<String>();
			// Opens the received image's path in the browser as its only item.
			paths.add(exchange.image.path);
			Intent it = new Intent(getContext(), ImageBrowserActivity.class);
			it.putExtra("currentItem", 0);
			it.putExtra("PATHS", paths);
			act.startActivity(it);
			act.overridePendingTransition(R.anim.act_in, R.anim.act_null);
			return false;
		}

	}

	/**
	 * Steps 2 to 1 with the slide-out and 1 to 0, returning true; in state 0 it returns false so
	 * the caller handles the key.
	 */
	public boolean onKeyDown() {
		boolean b = false;
		if (state == 2) {
			b = true;
			setState(1);
			Animation Animation = AnimationUtil
					.getTranslateAnimationToSelf(350, 0, 0, 0, -1);
			findViewById(R.id.swap_layout).startAnimation(Animation);
		} else if (state == 1) {
			b = true;
			setState(0);
		}
		return b;
	}

	private void exchangeResult() {
		// Progress at the moment the result arrives; the download fills from here to 360.
		final int pro = pw.getProgress();
		if (exchange != null && exchange.image != null
				&& exchange.image.id != null) {
			mHandler.removeCallbacks(dialogShowing);
			mHandler.postDelayed(dialogShowing, 15000);
			final String loadUrl = exchange.image.path;
			// The image is first read from the id-based local path, the same path uploadImage
			// renames its own file to, and is downloaded only when that read fails.
			final String savePath = UriConfig.getTakeImageSavePath(exchange.image.id);
			final int maxImageSize = Utils.dipTopx(act, 1024) * 1024;
			new AsyncTask<Object, Object, Boolean>() {
				Bitmap cameraBitmap;

				protected Boolean doInBackground(Object... params) {
					cameraBitmap = ImageUtils.getBitmap(savePath, maxImageSize);
					if (cameraBitmap != null) {
						return true;
					}
					boolean b = ImageUtils.downFile(act, loadUrl, savePath, new ProgressListener() {

						@Override
						public void transferred(long num) {
							// num is scaled on 0 to 100 over the remaining arc; e.g. pro 270 and
							// num 50 give p = 0.5 * 90 = 45, moving the wheel to 315, never
							// backwards.
							int p = (int) ((num / 100f) * (360f - pro));
							if (pro + p > pw.getProgress()) {
								pw.setProgress(pro + p);
							}
						}
					});
					if (b) {
						cameraBitmap = ImageUtils.getBitmap(savePath, maxImageSize);
						if (cameraBitmap != null) {
							return true;
						}
					}
					return false;
				};

				@Override
				protected void onPostExecute(Boolean result) {
					mHandler.removeCallbacks(dialogShowing);
					if (cameraBitmap != null) {
						// A displayed exchange is recorded locally and uses up one of exchangeNum.
						ImDao.getInstance(act).addMediaInfo(exchange.image);
						--exchangeNum;
						swap_img.setImageBitmap(cameraBitmap);
						setState(2);
					} else {
						progress_layout.setVisibility(View.INVISIBLE);
						setState(1);
						Log.d(MainActivity.TAG, "图片下载失败");
						CMessage.Show(act, "图片下载失败,请检查网络或sd卡");
					}
				}
			}.execute("");
		} else {
			mHandler.removeCallbacks(dialogShowing);
			progress_layout.setVisibility(View.INVISIBLE);
			// A lastCount of 0 is answered with a dialog; any other result without an image id
			// gets a short message.
			if (exchange != null && exchange.lastCount == 0) {

				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setMessage("您的交换次数用完了\r\n等5分钟再试试看吧。");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				AlertDialog dlg = builder.create();
				dlg.show();

			} else {
				CMessage.Show(act, "没有合适的图片");
			}
			Log.d(MainActivity.TAG, "图片交换失败");

		}
	}

	/**
	 * Uploads the interim file with the user's id, the face flag and any stored location; on
	 * success it moves the file to the id-based path, stores the media record and sets imageID.
	 * Nothing starts while App reports no connection.
	 */
	private void uploadImage() {
		if (!App.getInstance().mIsConnected) {
			CMessage.Show(act, "正在连接服务器");
			return;
		}
		mHandler.removeCallbacks(dialogShowing);
		mHandler.postDelayed(dialogShowing, 15000);
		pw.setProgress(0);
		num.setVisibility(View.INVISIBLE);
		progress_layout.setVisibility(View.VISIBLE);
		progress_layout.startAnimation(AnimationUtil.getAlphaAnimation(200,0f, 1f));
		new AsyncTask<Object, Object, Boolean>() {

			protected Boolean doInBackground(Object... obj) {
				MLocation uLocation = PersistenceDataUtil.getLocation(act);
				String location = "";
				final AlbumInfo.MediaInfo info = new AlbumInfo.MediaInfo();

				if (uLocation != null) {
					// Location parameters are appended only when a stored location exists;
					// otherwise the query ends at the avatar flag.
					info.address = Utils.groupAddress(uLocation);
					location = "&location=" + info.address;
					location += "&lon=" + uLocation.Longitude;
					location += "&lat=" + uLocation.Latitude;
					location += "&city=" + uLocation.City;
				}
				info.date = System.currentTimeMillis();
				info.uid = App.getInstance().myInformation.uid;
				info.type = 51;
				String in = "name=" + info.uid + "&type=" + info.type
						+ "&instant=" + true + "&file=" + imageSavePath
						+ "&category=" + 0 + "&md5=" + "md5"
						+ String.valueOf(System.currentTimeMillis())
						+ "&album=0" + "&avatar="+ (isAuto_heterodyne?1:0) + location;
				final long fileSize = new File(imageSavePath).length();

				BllUpload bll = new BllUpload();
				try {
					bll.GetData(act, in, new ProgressListener() {

						@Override
						public void transferred(long num) {
							// The upload fills the first half of the wheel: 50,000 of 200,000
							// bytes gives 45, capped at 180 and never moved backwards.
							int pr = (int) (((float) num / fileSize) * 180);
							if (pr > 180)
								pr = 180;
							if (pr > pw.getProgress()) {
								pw.setProgress(pr);
							}
						}
					});
					if (!Utils.isEmpty(bll.id) && bll.Result.isSucceed()) {
						File file = new File(imageSavePath);
						// Renaming lets exchangeResult find the photo at the path built from its
						// server id; the rename result is only logged.
						boolean max = file.renameTo(new File(UriConfig.getTakeImageSavePath(bll.id)));
						info.id = bll.id;
						info.path = bll.path;
						ImDao.getInstance(act).addMediaInfo(info);
						imageID = bll.id;
						Log.i(MainActivity.TAG, bll.id + "上传完成" + max);
						return true;
					} else {
						Log.i(MainActivity.TAG, bll.id + "上传失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.d(MainActivity.TAG, "上传图片：" + bll.Result.Result);
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					// Each 5 minutes since the last upload adds one swap; uploading again sooner costs one. Kept within 1..5.
					int maxNum = PersistenceDataUtil.getSwapMaxNum(act);
					long diff = System.currentTimeMillis()
							- PersistenceDataUtil.getSwapUpTime(act);
					// E.g. a limit of 3 and 12 minutes since the last upload give 720 / 300 = 2,
					// so 5; a limit of 1 and 2 minutes give -1, clamped to 1.
					int sub = (int) (((diff / 1000) / 300));
					if (sub == 0)
						sub = -1;
					maxNum = maxNum + sub;
					if (maxNum < 1)
						maxNum = 1;
					else if (maxNum > 5)
						maxNum = 5;
					SwapView.MAX_NUM = maxNum;
					PersistenceDataUtil.setSwapMaxNum(getContext(), maxNum);
					PersistenceDataUtil.setSwapUpTime(getContext());

					// The new limit also resets this photo's remaining swaps.
					exchangeNum = MAX_NUM;
					mHandler.removeCallbacks(dialogShowing);
					mHandler.postDelayed(dialogShowing, 15000);
					act.sendExchange(imageID);
					// The upload is done, so the wheel jumps to 180 and then animates to 180 +
					// 180/2 = 270 while the exchange is requested.
					pw.setProgress(180);
					endProgress = pw.getProgress()
							+ (360 - pw.getProgress()) / 2;
					new Thread(r).start();
				} else {
					mHandler.removeCallbacks(dialogShowing);
					progress_layout.setVisibility(View.INVISIBLE);
					CMessage.Show(act, "上传失败");
				}
			}
		}.execute("");
	}
}
