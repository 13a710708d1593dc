/*
 * Browses a user's avatars on top of ImageBrowserActivity, picked by the UID extra. In both
 * branches, paths is filled before super.onCreate. For the user's own profile, trash and camera
 * actions appear. Delete sends AvatarDeleteParams and is completed in resolveResult. Adding goes
 * through onActivityResult into AviaryUtil and then uploadImage, which saves and uploads on a
 * background thread. After either success path, a UserInfoParams of type 3 is sent for the user's
 * own uid. The index field allows only one delete to be pending at a time.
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
import android.widget.ImageView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.db.ImDao;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos.UserInfo;
import com.melvonix.exchange.pojos_v2.params.AvatarDeleteParams;
import com.melvonix.exchange.pojos_v2.params.UserInfoParams;
import com.melvonix.exchange.pojos_v2.result.AvatarDeleteResult;
import com.melvonix.exchange.utils.AviaryUtil;
import com.melvonix.exchange.utils.CMessage;
import com.melvonix.exchange.utils.ImageUtils;
import com.melvonix.exchange.utils.Log;
import com.melvonix.exchange.utils.PopupWindowUtil;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.xml.BllUpload_v2;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;

public class PortraitActivity extends ImageBrowserActivity {

	/***
	 * 用户id
	 */
	public static final String UID = "UID";
	private static final String TAG = PortraitActivity.class.getSimpleName();

	private UserInfo userInfo;

	private ProgressDialog waittingDialog;

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == findViewById(R.id.action_layout)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mSelfAct);
				builder.setMessage("确定要删除这张照片？");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								removeImage(currentItem);
							}
						});
				builder.setNegativeButton("不",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
			if (v == findViewById(R.id.action_layout2)) {
				// Adding is refused once 10 or more avatars are shown.
				if (paths.size() >= 10) {
					CMessage.Show(mSelfAct, "头像够多了,歇会吧...");
				} else {
					PopupWindowUtil.showCamera(mSelfAct);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Requires the UID extra. It is compared with the user's own uid to choose the in-memory
		// profile over the database copy.
		String uid = getIntent().getExtras().getString(UID);
		if (!Utils.isEmpty(uid)) {
			if (uid.equals(App.getInstance().myUserInfo.uid)) {// 自己的头像信息
				userInfo = App.getInstance().myUserInfo;
			} else {// 他人的头像信息
				// The database may return null here, which leads to the error branch below.
				userInfo = ImDao.getInstance(mSelfAct).getUserInfo(uid);
			}
		}
		if (userInfo != null) {
			this.paths = new ArrayList<String>();
			for (MediaInfo info : userInfo.avatars) {
				paths.add(info.path);
			}
			super.onCreate(savedInstanceState);
			InitView();
		} else {
			// paths is still set, as an empty list, before super.onCreate; a toast is then shown
			// and the activity finishes.
			this.paths = new ArrayList<String>();
			super.onCreate(savedInstanceState);
			CMessage.Show(mSelfAct, "错误的用户信息");
			finish();
		}
	}

	private void InitView() {
		findViewById(R.id.text).setVisibility(View.GONE);
		if (userInfo.uid
				.equals(App.getInstance().myUserInfo.uid)) {// 自己的头像信息
			findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.action_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.action_layout2).setVisibility(View.VISIBLE);
			findViewById(R.id.action_layout).setOnClickListener(onClickListener);
			findViewById(R.id.action_layout2).setOnClickListener(
					onClickListener);
			ImageView action_image = (ImageView) findViewById(R.id.action_img);
			ImageView action_image2 = (ImageView) findViewById(R.id.action_img2);
			action_image.setImageResource(R.drawable.ab_icon_trash);
			action_image2.setImageResource(R.drawable.ab_icon_camera_plus);
		}

		waittingDialog = new ProgressDialog(this);
		waittingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waittingDialog.setIndeterminate(false);
		waittingDialog.setCancelable(true);
		// Tapping the pager closes the browser.
		viewPager.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	public void resolveResult(IQ iq) {
		if (iq instanceof AvatarDeleteResult) {
			final AvatarDeleteResult image = (AvatarDeleteResult) iq;
			waittingDialog.dismiss();
			if (image != null && image.isSucceed()) {
				Log.d(TAG, "删除成功");
				// Removes the same position from paths and avatars so the two lists stay aligned,
				// then clears the pending index.
				if (index != -1) {
					paths.remove(index);
					userInfo.avatars.remove(index);
					index = -1;
					imageAdapter.notifyDataSetChanged();
					// The title shows position over count. For example, currentItem 2 with 4
					// avatars left shows "3/4".
					title.setText((currentItem + 1) + "/" + paths.size());
				}
				UserInfoParams userInfoParams = new UserInfoParams();
				userInfoParams.uid = App.getInstance().myUserInfo.uid;
				userInfoParams.type = 3;
				sendParamsMessage(userInfoParams);

				// Deleting the last avatar empties the app's own avatar list and closes the
				// screen.
				if (paths.size() == 0) {
					App.getInstance().myUserInfo.avatars.clear();
					finish();
				}
			} else {
				Log.d(TAG, "删除失败");
				// On failure the pending index is cleared so another delete can be tried.
				index = -1;
			}
		}
	}

	/**
	 * The position of the avatar whose delete is in flight, or -1 when none is pending.
	 */
	int index = -1;

	/**
	 * 删除图片
	 * 
	 * @param currentItem
	 */
	private void removeImage(int currentItem) {
		// Requests made while a delete is pending are ignored.
		if (index == -1) {
			index = currentItem;
			waittingDialog.setMessage("正在删除,稍等...");
			waittingDialog.show();

			AvatarDeleteParams params = new AvatarDeleteParams();
			params.avatar_id = userInfo.avatars.get(currentItem).id;
			sendParamsMessage(params);
		}
	}

	/**
	 * Shared across the onActivityResult steps, so the 3023 case can fall back to the URI that was
	 * sent to the editor.
	 */
	Uri uri = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// For request code 3021 the URI comes from the returned intent, for 3022 it is a fixed
		// file path, and 3023 returns from the editor and triggers the upload.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 3021: {
				uri = data.getData();
				AviaryUtil.startAviary(mSelfAct, uri);
				break;
			}
			case 3022: {
				uri = Uri.parse("file:///sdcard/TEMPIMG");
				AviaryUtil.startAviary(mSelfAct, uri);
				break;
			}
			case 3023: {
				boolean changed = false;
				Bundle sbundle = data.getExtras();
				if (sbundle != null) {
					changed = sbundle.getBoolean("bitmap-changed");
					if (changed) {
						uri = data.getData();
					}
				}
				// If the editor reports no change, the URI from the earlier step is uploaded.
				uploadImage(uri);
				break;
			}
			}
		}
	}

	/***
	 * 上传图片
	 * 
	 * @param uri
	 */
	private void uploadImage(final Uri uri) {
		waittingDialog.setMessage("正在保存,稍等...");
		waittingDialog.show();
		// The name is built from the current time in milliseconds, so each upload writes a new
		// temp file.
		final String imageSavePath = UriConfig.getInterimSavePath()
				+ System.currentTimeMillis() + ".jpg";
		new AsyncTask<Object, Object, Object>() {
			BllUpload_v2 bll;

			@Override
			protected Object doInBackground(Object... objs) {
				StringBuffer params = new StringBuffer();
				params.append("post_type=avatar");
				params.append("&path_img=" + imageSavePath);
				try {
					boolean result = ImageUtils.saveBitmapPost(mSelfAct, uri, 2500,
							imageSavePath);
					// The upload runs only when the save returned true. An exception leaves bll
					// null, which is reported as a failure in onPostExecute.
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
				// The new avatar is appended to both paths and avatars using the id and URL
				// returned by the upload.
				if (bll != null && bll.Result.isSucceed()) {
					Log.i(TAG, bll.id + "上传完成");
					CMessage.Show(mSelfAct, "上传成功");
					paths.add(bll.url_img);
					MediaInfo mediaInfo = new MediaInfo();
					mediaInfo.id = bll.id;
					mediaInfo.path = bll.url_img;
					userInfo.avatars.add(mediaInfo);
					imageAdapter.notifyDataSetChanged();
					title.setText((currentItem + 1) + "/" + paths.size());
					UserInfoParams userInfoParams = new UserInfoParams();
					userInfoParams.uid = App.getInstance().myUserInfo.uid;
					userInfoParams.type = 3;
					sendParamsMessage(userInfoParams);
				} else {
					CMessage.Show(mSelfAct, "上传失败");
				}
				// The dialog is dismissed on both the success and the failure path.
				waittingDialog.dismiss();
			}
		}.execute("");
	}

}
