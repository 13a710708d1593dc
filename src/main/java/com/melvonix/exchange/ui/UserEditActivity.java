/*
 * Activity that edits the logged-in user's profile. It fills its views from the app-wide user
 * object and lets the user pick age, height, build and temperament from dialogs. It sends the
 * collected values as a ModifyParams message when saving. Once bound, it asks for fresh user info
 * and up to three album items, and resolveResult folds those replies back into the shared user,
 * the local database and the views. Avatar changes run through an image picker or camera, then
 * AviaryUtil.startAviary, then a background upload whose success refreshes the head image. The
 * fields age, stature, physique and qualities hold the current choices that save() sends.
 */
package com.melvonix.exchange.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.db.ImDao;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos.UserInfo;
import com.melvonix.exchange.pojos_v2.params.ModifyParams;
import com.melvonix.exchange.pojos_v2.params.UserInfoParams;
import com.melvonix.exchange.pojos_v2.params.UserMediasParams;
import com.melvonix.exchange.pojos_v2.result.ModifyResult;
import com.melvonix.exchange.pojos_v2.result.UserInfoResult;
import com.melvonix.exchange.pojos_v2.result.UserMediasResult;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.AviaryUtil;
import com.melvonix.exchange.utils.CMessage;
import com.melvonix.exchange.utils.ImageUtils;
import com.melvonix.exchange.utils.Log;
import com.melvonix.exchange.utils.PopupWindowUtil;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.xml.BllUpload_v2;

import java.io.File;

import org.jivesoftware.smack.packet.IQ;

public class UserEditActivity extends BaseActivity {
	private static final String TAG = UserEditActivity.class.getSimpleName();
	private View autograph_layout, album_layout, introduce_layout, aspect_layout, like_layout, job_layout;
	private ImageView head_img;
	private TextView praise;
	private EditText intro;
	private EditText autograph;
	private LinearLayout album;
	private CheckBox woman, man;
	private EditText introduce_name;
	private TextView introduce_age;
	private TextView introduce_place;
	private TextView aspect_stature;
	private TextView aspect_physique;
	private TextView aspect_qualities;
	private EditText like;
	private EditText job;
	private Button save_button;

	/**
	 * Current edit values, where 0 means unspecified: age is 0 or at least 12, stature is 0 or at
	 * least 120 (cm), physique indexes the physique arrays (0..5) and qualities indexes
	 * data_qualities (0..4).
	 */
	int age, stature;
	int physique, qualities;
	/**
	 * Both physique arrays must keep the same length, because one stored physique index is shown
	 * through whichever array matches the sex.
	 */
	private String[] data_ages = new String[90],
			data_statures = new String[102],
			data_physique_man = { "未注明", "偏瘦", "标准", "健壮", "强壮", "偏胖" },
			data_physique_woman = { "未注明", "苗条", "匀称", "丰满", "火爆", "偏胖" },
			data_qualities = { "未注明", "兴奋型", "活泼型", "安静型", "忧郁型" };

	private UserInfo user;
	private ProgressDialog waittingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_user_edit);
		// This is the same object App holds, so album and avatar changes made here are visible
		// app-wide until a UserInfoResult replaces it.
		user = App.getInstance().myUserInfo;
		InitView();
		InitData();
	}

	private void InitView() {
		autograph_layout = findViewById(R.id.autograph_layout);
		album_layout = findViewById(R.id.album_layout);
		introduce_layout = findViewById(R.id.introduce_layout);
		aspect_layout = findViewById(R.id.aspect_layout);
		like_layout = findViewById(R.id.like_layout);
		job_layout = findViewById(R.id.job_layout);
		head_img = (ImageView) findViewById(R.id.head_img);
		praise = (TextView) findViewById(R.id.praise);
		intro = (EditText) findViewById(R.id.intro);
		autograph = (EditText) findViewById(R.id.autograph);
		album = (LinearLayout) findViewById(R.id.album);
		album.setOnClickListener(onClickListener);
		woman = (CheckBox) findViewById(R.id.chack_box_woman);
		man = (CheckBox) findViewById(R.id.chack_box_man);
		introduce_name = (EditText) findViewById(R.id.introduce_name);
		introduce_age = (TextView) findViewById(R.id.introduce_age);
		introduce_place = (TextView) findViewById(R.id.introduce_place);
		aspect_stature = (TextView) findViewById(R.id.aspect_stature);
		aspect_physique = (TextView) findViewById(R.id.aspect_physique);
		aspect_qualities = (TextView) findViewById(R.id.aspect_qualities);
		like = (EditText) findViewById(R.id.like);
		job = (EditText) findViewById(R.id.job);
		save_button = (Button) findViewById(R.id.save_button);

		ImageView action_img = (ImageView) findViewById(R.id.action_img);
		action_img.setImageResource(R.drawable.abs__ic_cab_done);
		// 等待框
		waittingDialog = new ProgressDialog(this);
		waittingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waittingDialog.setIndeterminate(false);
		waittingDialog.setCancelable(true);

		// Index 0 of both lists is the unspecified choice, so a dialog index of 0 maps back to a
		// value of 0.
		data_ages[0] = "未注明";
		data_statures[0] = "未注明";
		// Index i becomes age i + 11, so entries 1..89 cover 12 to 100 years; the age dialog
		// reverses this with which + 11.
		for (int i = 1; i < data_ages.length; i++) {
			data_ages[i] = String.valueOf(i + 11) + " 岁";
		}

		// Index i becomes stature i + 119, so entries 1..101 cover 120 to 220 cm.
		for (int i = 1; i < data_statures.length; i++) {
			data_statures[i] = String.valueOf(i + 119) + " cm";
		}

		// Copied into fields before InitData, which resets values that cannot be shown to 0.
		age = user.age;
		stature = user.getStature();
		physique = user.getPhysique();
		qualities = user.getFace();
	}

	private void InitData() {
		TextView title = (TextView) findViewById(R.id.title_text);
		title.setText("个人资料");

		save_button.setOnClickListener(onClickListener);
		// 标题栏
		findViewById(R.id.back_layout).setOnClickListener(onClickListener);
		findViewById(R.id.action_layout).setOnClickListener(onClickListener);

		findViewById(R.id.camera_bt).setOnClickListener(onClickListener);
		head_img.setOnClickListener(onClickListener);
		introduce_age.setOnClickListener(onClickListener);
		aspect_stature.setOnClickListener(onClickListener);
		aspect_physique.setOnClickListener(onClickListener);
		aspect_qualities.setOnClickListener(onClickListener);
		praise.setText(String.valueOf(user.praise));
		woman.setOnClickListener(onClickListener);
		man.setOnClickListener(onClickListener);
		// Clicking a sex box disables it, and the disabled box marks the chosen sex; save() later
		// reads this back from woman.isEnabled().
		if (user.sex == 1){
			onClickListener.onClick(woman);
		}else{
			onClickListener.onClick(man);
		}

		if (!Utils.isEmpty(user.sign)){
			autograph.setText(user.sign);
		}
		if (!Utils.isEmpty(user.nick)) {
			introduce_name.setText(user.nick);
			title.setText(user.nick);
		}

		// Ages below 12 have no entry in data_ages, so they are normalised to 0 and shown as
		// unspecified.
		if (age >= 12) {
			introduce_age.setText(age + " 岁");
		} else {
			age = 0;
			introduce_age.setText("未注明");
		}

		if (!Utils.isEmpty(user.address)) {
			introduce_place.setText(Utils.analyzeAddress(user.address));
		}

		if (stature >= 120) {
			aspect_stature.setText(stature + " cm");
		} else {
			stature = 0;
			aspect_stature.setText("未注明");
		}

		// The stored index goes straight into the array for the user's sex, so only 1..5 are shown
		// by name; anything above 5 lies outside both arrays.
		if (physique > 0) {
			if (user.sex == 1) {
				aspect_physique.setText(data_physique_woman[physique]);
			} else {
				aspect_physique.setText(data_physique_man[physique]);
			}
		} else {
			physique = 0;
			aspect_physique.setText("未注明");
		}

		if (qualities > 0) {
			aspect_qualities.setText(data_qualities[qualities]);
		} else {
			qualities = 0;
			aspect_qualities.setText("未注明");
		}
		if (!Utils.isEmpty(user.getLike())) {
			like.setText(user.getLike());
		}
		if (!Utils.isEmpty(user.job)) {
			job.setText(user.job);
		}
		if (!Utils.isEmpty(user.intro)) {
			intro.setText(user.intro);
		}
	}

	/**
	 * 保存信息并且返回
	 */
	private void save() {
		waittingDialog.setMessage("正在保存,稍等...");
		waittingDialog.show();

		// Nickname is cut to 12 characters; job, likes, intro and signature to 140 each.
		String nick_str = introduce_name.getText().toString();
		if (nick_str.length() > 12) {
			nick_str = nick_str.substring(0, 12);
		}
		String job_str = job.getText().toString();
		if (job_str.length() > 140) {
			job_str = job_str.substring(0, 140);
		}
		String like_str = like.getText().toString();
		if (like_str.length() > 140) {
			like_str = like_str.substring(0, 140);
		}
		String intro_str = intro.getText().toString();
		if (intro_str.length() > 140) {
			intro_str = intro_str.substring(0, 140);
		}
		String autograph_str = autograph.getText().toString();
		if (autograph_str.length() > 140) {
			autograph_str = autograph_str.substring(0, 140);
		}
		
		ModifyParams params = new ModifyParams();
		params.nick = nick_str;
		params.age = (short)age;
		// woman disabled means woman was chosen, which gives sex 1; otherwise 2. This matches
		// InitData, where sex 1 selects woman.
		params.sex = (short)(woman.isEnabled() ? 2 : 1);
		params.job = job_str;
		params.intro = intro_str;
		// Four values are packed into one comma-separated string, e.g. stature 170, physique 2,
		// qualities 3 and likes "music" give "170,2,3,music".
		params.home = new StringBuilder(String.valueOf(stature)).append(",")
				.append(physique).append(",").append(qualities).append(",")
				.append(like_str).toString();
		params.sign = autograph_str;
		
		
		// The wait dialog stays visible until resolveResult sees the ModifyResult.
		sendParamsMessage(params);
	}

	private void queryAlbum() {
		UserMediasParams params = new UserMediasParams();
		params.uid = user.uid;
		// Three items match the three album slots drawn by InitAlubm.
		params.count = 3;
		sendParamsMessage(params);
	}

	private void getUserInfo() {
		UserInfoParams userInfoParams = new UserInfoParams();
		userInfoParams.uid = user.uid;
		userInfoParams.type = 3;
		sendParamsMessage(userInfoParams);
	}

	@Override
	protected void hasBindActivity() {
		// Both requests are sent on this hook; their replies arrive through resolveResult.
		getUserInfo();
		queryAlbum();
	}

	@Override
	public void resolveResult(final IQ iq) {
		if (iq instanceof UserMediasResult) {
			UserMediasResult album = (UserMediasResult) iq;
			// Accepted only on success, for this user, and when max_post_id is not positive.
			if (album.isSucceed() && user.uid.equals(album.uid) && album.max_post_id <= 0) {
				user.albums.clear();
				if (!Utils.isEmpty(album.medias)) {
					// Keeps at most three items: after adding index 2 the loop breaks, so a
					// five-item reply stores indexes 0..2.
					for (int i = 0; i < album.medias.size(); i++) {
						user.albums.add(album.medias.get(i));
						if (i >= 2) {
							break;
						}
					}
				}
				ImDao.getInstance(mSelfAct).updateAlbums(user);
				InitAlubm();
			}
		} else if (iq instanceof UserInfoResult) {
			UserInfoResult result = (UserInfoResult) iq;
			if (result.isSucceed()) {
				if (result.userInfo.uid.equals(user.uid)) {
					// The new object has no album list of its own, so the current one is carried
					// over before it replaces the shared user.
					result.userInfo.albums = user.albums;
					App.getInstance().myUserInfo = result.userInfo;
					ImDao.getInstance(mSelfAct).addUserInfo(result.userInfo);
					user = result.userInfo;
					age = user.age;
					stature = user.getStature();
					physique = user.getPhysique();
					qualities = user.getFace();
					// Rewrites every view from the server values, which replaces text the user has
					// typed but not saved.
					InitData();
				}
			}
		}else if(iq instanceof ModifyResult){
			ModifyResult result = (ModifyResult)iq;
			Log.d(TAG, "ModifyResult: " + result.result);
			// Acts only while the wait dialog is showing, which happens while a save from this
			// screen is pending. On success it requests fresh info and closes the screen.
			if(waittingDialog.isShowing()){
				waittingDialog.dismiss();
				if(result.isSucceed()){
					getUserInfo();
					// 直接返回
					finish();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// 3021: 相册选图, 3022: 拍照, 3023: 编辑完成
			switch (requestCode) {
			case 3021:
				uri = data.getData();
				AviaryUtil.startAviary(mSelfAct, uri);
				break;
			case 3022:
				// The camera result is read from a fixed file path rather than from the returned
				// intent.
				uri = Uri.parse("file:///sdcard/TEMPIMG");
				AviaryUtil.startAviary(mSelfAct, uri);
				break;
			case 3023:
				Bundle extra = data.getExtras();
				boolean isImageChanged = false;
				// If the editor reports no change, uri keeps the value stored in the earlier 3021
				// or 3022 step.
				if (extra != null) {
					isImageChanged = extra.getBoolean("bitmap-changed");
					if (isImageChanged) {
						uri = data.getData();
					}
				}
				uploadImage(uri);
				break;
			}
		}
	}

	/**
	 * 上传图片
	 */
	private void uploadImage(final Uri uri) {
		waittingDialog.setMessage("正在保存,稍等...");
		waittingDialog.show();
		// A timestamp in the file name keeps each upload's temporary file separate.
		final String imageSavePath = new StringBuilder(
				String.valueOf(UriConfig.getInterimSavePath())).append(
				System.currentTimeMillis()).append(".jpg").toString();
		new AsyncTask<Object, Object, Object>() {
			BllUpload_v2 bll;

			@Override
			protected Object doInBackground(Object... objs) {
				// Form-style parameters naming the upload type and the local file to send.
				StringBuffer params = new StringBuffer();
				params.append("post_type=avatar");
				params.append("&path_img=" + imageSavePath);
				boolean result;
				try {
					// The upload runs only when this call returns true; otherwise bll stays null.
					result = ImageUtils.saveBitmapPost(mSelfAct, uri, 2500, imageSavePath);
					if (result) {
						bll = new BllUpload_v2();
						bll.GetData(mSelfAct, params.toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				try {
					File file = new File(imageSavePath);
					// bll is null when saving the bitmap failed or threw, so that case also takes
					// the failure branch.
					if (bll != null && bll.Result.isSucceed()) {
						Log.i(TAG, new StringBuilder(String.valueOf(bll.id))
								.append("上传完成").toString());

						MediaInfo mediaInfo = new MediaInfo();
						mediaInfo.id = bll.id;
						mediaInfo.path = bll.url_img;
						// The new avatar is added locally before the info refresh, so the count
						// shown by InitHeadBg rises at once.
						user.avatars.add(mediaInfo);

						InitHeadBg();
						getUserInfo();
						CMessage.Show(mSelfAct, "上传成功");
					} else {
						// The temporary file is deleted only on failure; after a successful upload
						// it is kept.
						file.delete();
						CMessage.Show(mSelfAct, "上传失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					
				}
				// Runs after the try block, so the wait dialog closes whether or not the upload
				// succeeded.
				waittingDialog.dismiss();
			}

		}.execute("");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redrawn on each resume so that changes made in the album or portrait screens show on
		// return.
		InitHeadBg();
		InitAlubm();
	}

	private void InitAlubm() {
		ImageView[] alubmImgs = new ImageView[4];
		alubmImgs[0] = (ImageView) findViewById(R.id.album_img01);
		alubmImgs[1] = (ImageView) findViewById(R.id.album_img02);
		alubmImgs[2] = (ImageView) findViewById(R.id.album_img03);
		ImageView[] views = {
				(ImageView) findViewById(R.id.img_video01),
				(ImageView) findViewById(R.id.img_video02),
				(ImageView) findViewById(R.id.img_video03) };
		// Slot width is the screen width minus 64 dp, divided by 4. For example, 1080 px at
		// density 3 gives (1080 - 192) / 4 = 222 px. The three thumbnails are w by w, and album_04
		// is half as wide.
		int w = (Utils.getWidthPixels(mSelfAct) - Utils.dipTopx(mSelfAct, 32 * 2)) / 4;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w,
				w);
		findViewById(R.id.album_04).setLayoutParams(new LinearLayout.LayoutParams(w / 2, w));
		alubmImgs[0].setLayoutParams(params);
		alubmImgs[1].setLayoutParams(params);
		alubmImgs[2].setLayoutParams(params);

		// Every slot is reset first, so a shorter album list leaves no stale thumbnails in the
		// later slots.
		alubmImgs[0].setImageResource(R.drawable.transblock);
		alubmImgs[1].setImageResource(R.drawable.transblock);
		alubmImgs[2].setImageResource(R.drawable.transblock);
		if (!Utils.isEmpty(user.albums)) {
			findViewById(R.id.album_hint).setVisibility(View.INVISIBLE);
			// The loop stops at index 2 even if more items are stored, since only three slots
			// exist.
			for (int i = 0; i < user.albums.size() && i <= 2; i++) {
				MediaInfo mediaInfo = user.albums.get(i);
				AsyncLoadImage.getInstance(mSelfAct).loadImageSquare(
						alubmImgs[i],
						Utils.getThumbnailByUrl(mediaInfo.path),
						UriConfig.getThumbnaiSavePath(mediaInfo.path), w, true);
			}
		} else {
			findViewById(R.id.album_hint).setVisibility(View.VISIBLE);
		}
	}

	private void InitHeadBg() {
		TextView headSize = (TextView) findViewById(R.id.head_size);
		ImageView bgView = (ImageView) findViewById(R.id.bg);
		AsyncLoadImage.getInstance(mSelfAct).setHeadBg(bgView);
		if (null != user) {
			String path = user.getPortraitDefault();
			if (!Utils.isEmpty(path)) {
				AsyncLoadImage.getInstance(mSelfAct).loadImageRounded(
						head_img, path,UriConfig.getImageSavePath(path),
						Utils.dipTopx(mSelfAct, 130 * 2), false);
				headSize.setVisibility(View.VISIBLE);
				// The badge shows how many avatars the user has.
				headSize.setText(String.valueOf(user.avatars.size()));
			}else{
				head_img.setImageResource(R.drawable.transblock);
				headSize.setVisibility(View.INVISIBLE);
			}
		}
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Views are matched by identity. Only this first chain is exclusive; the later checks
			// are separate if statements, each for its own view.
			if (v == findViewById(R.id.back_layout)) {
				finish();
			} else if (v == findViewById(R.id.action_layout)
					|| v == save_button) {
				save();
			} else if (v == album) {// 个人相册
				Intent intent = new Intent(mSelfAct, AlbumActvity.class);
				intent.putExtra("UID", App.getInstance().myUserInfo.uid);
				startActivity(intent);
			} else if (v == woman) {// /性别
				woman.setEnabled(false);
				man.setEnabled(true);
			} else if (v == man) {// /性别
				woman.setEnabled(true);
				man.setEnabled(false);
			} else if (v == introduce_age) {// 年龄
				new AlertDialog.Builder(mSelfAct).setTitle("请选择年龄")
						.setSingleChoiceItems(data_ages, 11, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
								if (which == 0){
									age = 0;
								}else{
									age = which + 11;
								}
								if (age >= 12) {
									introduce_age
											.setText(new StringBuilder(String
													.valueOf(age)).append(
													" 岁").toString());
								} else {
									age = 0;
									introduce_age.setText("未注明");
								}
							}
						}).setNegativeButton("取消", null).show();
			}

			if (v == aspect_stature) {// 身高
				new AlertDialog.Builder(mSelfAct).setTitle("请选择身高")
						.setSingleChoiceItems(data_statures, 46,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {

										dialog.dismiss();
										if (which == 0){
											stature = 0;
										}else{
											stature = which + 119;
										}										
										if (stature >= 120) {
											aspect_stature
													.setText(new StringBuilder(
															String.valueOf(stature))
															.append(" cm")
															.toString());
										} else {
											stature = 0;
											aspect_stature.setText("未注明");
										}
									}
								}).setNegativeButton("取消", null).show();
			}

			if (v == aspect_physique) {
				String[] data;
				// The list follows the stored sex, not the checkbox state, so switching sex before
				// saving does not change the labels offered here.
				if (user.sex == 1) {
					data = data_physique_woman;
				} else {
					data = data_physique_man;
				}
				new AlertDialog.Builder(mSelfAct).setTitle("请选择体形")
						.setItems(data, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								physique = which;
								if (physique > 0) {
									if (user.sex == 1) {
										aspect_physique
												.setText(data_physique_woman[physique]);
									} else {
										aspect_physique
												.setText(data_physique_man[physique]);
									}
								} else {
									physique = 0;
									aspect_physique.setText("未注明");
								}
							}
						}).setNegativeButton("取消", null).show();
			}

			if (v == aspect_qualities) {// 气质
				new AlertDialog.Builder(mSelfAct).setTitle("气质偏向")
						.setItems(data_qualities, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Any index 0..4 is valid here, and 0 shows the unspecified label
								// directly.
								qualities = which;
								aspect_qualities
										.setText(data_qualities[qualities]);
							}
						}).setNegativeButton("取消", null).show();
			}

			if (v == findViewById(R.id.camera_bt)) {
				PopupWindowUtil.showCamera(mSelfAct);
			} else if (v == head_img) {
				// With no avatars yet, tapping the head image behaves like the camera button.
				if (null == user || Utils.isEmpty(user.avatars)) {
					onClickListener.onClick(findViewById(R.id.camera_bt));
				} else {
					Intent intent = new Intent(UserEditActivity.this,
							PortraitActivity.class);
					intent.putExtra("UID", user.uid);
					startActivity(intent);
				}
			}
		}
	};

	/**
	 * Kept as a field so the chosen image survives between the separate onActivityResult calls for
	 * picking or shooting and for editing.
	 */
	Uri uri = null;
}
