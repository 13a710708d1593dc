/*
 * Sends like, dislike and report messages for a media item through the calling BaseActivity.
 * Network sends happen only while App.getInstance().mIsConnected is true, and they are silently
 * dropped when it is false. The local shielding of disliked or reported media runs whether or not
 * the send happens.
 */
package com.melvonix.exchange.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.db.ImDao;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos_v2.params.MediaLikeParams;
import com.melvonix.exchange.pojos_v2.params.ReportMediaParams;
import com.melvonix.exchange.ui.BaseActivity;

public class SendParamsUtil {
	
	/**
	 * When connected, the media item is first stored through ImDao, then its current is_praised
	 * value is sent as the like flag. When offline, neither step runs.
	 */
	public static void appraise(BaseActivity act, MediaInfo mediaInfo){
		if (App.getInstance().mIsConnected) {
			ImDao.getInstance(act).addMediaInfo(mediaInfo);

			MediaLikeParams likeParams = new MediaLikeParams();
			likeParams.like = mediaInfo.is_praised;
			likeParams.post_id = mediaInfo.id;
			act.sendParamsMessage(likeParams);
		}
	}
	
	public static void dislike(BaseActivity act, MediaInfo mediaInfo){
		if (App.getInstance().mIsConnected) {
			MediaLikeParams likeParams = new MediaLikeParams();
			likeParams.like = false;
			likeParams.post_id = mediaInfo.id;
			act.sendParamsMessage(likeParams);
		}
		// The media id is shielded locally even when offline, so the item is hidden without the
		// server being told.
		PersistenceDataUtil.addShieldMedias(act, mediaInfo.id);
	}
	
	/**
	 * Asks for confirmation before reporting. Declining only closes the dialog. Confirming sends
	 * the report when connected and shields the media id in all cases.
	 */
	public static void report(final BaseActivity act, final String media_id, final String content){
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setMessage("确定要举报该内容吗？");

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (App.getInstance().mIsConnected) {
					ReportMediaParams reportMediaParams = new ReportMediaParams();
					reportMediaParams.post_id = media_id;
					reportMediaParams.content = content;
					act.sendParamsMessage(reportMediaParams);

					// The confirmation toast appears only when content is exactly "report".
					if ("report".equals(content)) {
						CMessage.Show(act, "已举报");
					}
				}
				PersistenceDataUtil.addShieldMedias(act, media_id);
			}
		});
		builder.setNegativeButton("不", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
}
