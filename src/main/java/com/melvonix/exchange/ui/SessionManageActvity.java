/*
 * Lets the user pick chat sessions from a Main_chat list and delete them in one go. Each tap
 * toggles a uid:image_id key in selectSet, passes the set to main_chat, and updates the title and
 * trash icon. Confirming the dialog removes every session in the shared App sessions list whose
 * key is selected, saves the list through ObjectIO and closes the screen. A broadcast receiver
 * registered in onCreate and unregistered in onDestroy redraws the list while the screen is open.
 */
package com.melvonix.exchange.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.pojos.SessionInfo;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.CMessage;
import com.melvonix.exchange.utils.ObjectIO;
import com.melvonix.exchange.view.main.Main_chat;

import java.util.HashSet;
import java.util.Iterator;

public class SessionManageActvity extends BaseActivity {
	public static final String TAG = SessionManageActvity.class.getSimpleName();
	private TextView title;
	private ImageView action_img;
	private Main_chat main_chat;
	/**
	 * Selection keys; sessions with the same uid and image_id share a key, so selecting one
	 * selects all of them and deleting removes all of them.
	 */
	private HashSet<String> selectSet = new HashSet<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_album);

		InitView();
		InitData();
	}

	private void InitView() {
		findViewById(R.id.back_img).setVisibility(View.INVISIBLE);
		title = (TextView) findViewById(R.id.title_text);

		title = (TextView) findViewById(R.id.title_text);
		title.setText("批量删除会话");
		action_img = (ImageView) findViewById(R.id.action_img);

		action_img.setImageResource(R.drawable.ab_icon_trash);
		// The tag records whether the zoom animation has played for the current selection: 0 means
		// not yet, 1 means played.
		action_img.setTag(0);

		LinearLayout gridLayout = (LinearLayout) findViewById(R.id.grid_layout);

		main_chat = new Main_chat(this);
		main_chat.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// position is used directly as an index in App sessions.
				SessionInfo info = App.getInstance().sessions.get(position);
				// A session is keyed by uid and image_id joined by a separator. The same key is
				// rebuilt when deleting.
				String key = String.valueOf(info.uid) + ":" + info.image_id;
				if (selectSet.contains(key)) {
					selectSet.remove(key);
				} else {
					selectSet.add(key);
				}
				main_chat.setSelect(selectSet);

				if (selectSet.size() > 0) {
					title.setText("以选中" + "  " + selectSet.size() + " 个");
					action_img.setImageResource(R.drawable.ab_trash);
					// The animation runs only when the selection goes from empty to non-empty; tag
					// 1 suppresses it on later taps until the selection empties and the tag is
					// reset to 0.
					if (Integer.parseInt(action_img.getTag().toString()) == 0) {
						action_img.startAnimation(AnimationUtils.loadAnimation(
								mSelfAct, R.anim.zoom));
						action_img.setTag(1);
					}
				} else {

					title.setText("选择删除");
					action_img.setImageResource(R.drawable.ab_icon_trash);
					action_img.setTag(0);
				}
			}
		});
		gridLayout.addView(main_chat);
		findViewById(R.id.action_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// With nothing selected, the trash button does nothing.
						if (selectSet.size() > 0) {

							AlertDialog.Builder builder = new AlertDialog.Builder(mSelfAct);
							builder.setMessage("确定要删除 " + selectSet.size()
									+ " 个会话？");
							builder.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											// Removal goes through the iterator so that entries
											// can be dropped from the shared list while it is
											// being walked.
											Iterator<SessionInfo> itr = App
													.getInstance().sessions
													.iterator();
											while (itr.hasNext()) {
												SessionInfo info = itr.next();
												if (selectSet.contains(String.valueOf(info.uid)
														+ ":" + info.image_id)) {
													itr.remove();
												}
											}
											selectSet.clear();
											main_chat.notifyDataSetChanged();
											CMessage.Show(mSelfAct, "删除成功");
											// The trimmed list is persisted before the screen
											// closes.
											ObjectIO.saveSession();
											finish();
										}
									});

							builder.setNegativeButton("不",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}

									});
							builder.create().show();
						}
					}
				});

	}

	private void InitData() {
		ImageView bgView = (ImageView) this.findViewById(R.id.bg);
		AsyncLoadImage.getInstance(mSelfAct).setHeadBg(bgView);
		InitReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		main_chat.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver();
	}

	SmsBroadCastReceiver smsBroadCastReceiver;

	/**
	 * Registered from onCreate through InitData and removed in onDestroy by unregisterReceiver(),
	 * which skips the call when no receiver exists.
	 */
	private void InitReceiver() {
		smsBroadCastReceiver = new SmsBroadCastReceiver();
		IntentFilter intentFilter = new IntentFilter("android.melvonix.message");
		registerReceiver(smsBroadCastReceiver, intentFilter);
	}

	public void unregisterReceiver() {
		if (smsBroadCastReceiver != null)
			unregisterReceiver(smsBroadCastReceiver);
	}

	@Override
	public void finish() {
		super.finish();
		// The exit animation is applied on every finish, including the one after deletion.
		overridePendingTransition(R.anim.act_null, R.anim.act_out);
	}

	public class SmsBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// Any "android.melvonix.message" broadcast redraws the list while this screen is open.
			main_chat.notifyDataSetChanged();
		}

	}

}
