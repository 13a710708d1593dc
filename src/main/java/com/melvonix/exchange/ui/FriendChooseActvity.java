/*
 * Shows the shared session list so the user can pick a forwarding target, and returns the chosen
 * session's friend uid to the calling activity. Each resume sorts App.getInstance().sessions
 * newest first, trims each session's chats to the last 20, redraws the list and broadcasts the
 * session-add action. The receiver registered in onCreate hears that broadcast, so it redraws the
 * list again. Server user-info results, chat messages and session or db broadcasts also trigger
 * redraws. The receiver is unregistered in onDestroy.
 */
package com.melvonix.exchange.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.db.ImDao;
import com.melvonix.exchange.pojos.SessionInfo;
import com.melvonix.exchange.pojos_v2.result.UserInfoResult;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.view.main.FirendList;

import java.util.Collections;
import java.util.Comparator;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;

public class FriendChooseActvity extends BaseActivity {
	public static final String TAG = FriendChooseActvity.class.getSimpleName();
	
	/**
	 * Returned through setResult together with the "DATA" extra, so the caller can tell this
	 * result apart from others.
	 */
	public static final int RESULT_CODE = 1018;

	private FirendList main_chat;

	SmsBroadCastReceiver smsBroadCastReceiver;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == findViewById(R.id.back_layout)) {
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_friend);
		
		InitView();
		InitData();
		InitReceiver();
	}
	private void InitView() {
		TextView title = (TextView) findViewById(R.id.title_text);
		title.setText("转发");

		main_chat = new FirendList(this);

		RelativeLayout list_layou = (RelativeLayout) findViewById(R.id.list_layou);
		list_layou.addView(main_chat);

	}

	private void InitData() {
		findViewById(R.id.action_layout).setVisibility(View.INVISIBLE);
		findViewById(R.id.back_layout).setOnClickListener(clickListener);

		main_chat.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked position indexes App.getInstance().sessions directly, so it picks
				// the right session only while the list rows follow that list's order, which
				// onResume sorts.
				SessionInfo info = App.getInstance().sessions.get(position);

				Intent intent = new Intent();
				intent.putExtra("DATA", info.friend_uid);
				FriendChooseActvity.this.setResult(RESULT_CODE, intent);
				FriendChooseActvity.this.finish();
			}
		});
	}

	@Override
	public void resolveResult(IQ iq) {
		if (iq instanceof UserInfoResult) {
			UserInfoResult result = (UserInfoResult) iq;
			if (result.isSucceed()) {
				// The user info is stored first, so the redraw that follows can use it.
				ImDao.getInstance(mSelfAct).addUserInfo(result.userInfo);

				main_chat.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		InitHeadBg();

		// newest session first, by last chat time or session time
		Comparator<SessionInfo> comparator = new Comparator<SessionInfo>() {

			@Override
			public int compare(SessionInfo lhs, SessionInfo rhs) {
				// The sort key is the time of the session's last chat, or the session's own time
				// if it has no chats. For example, with lhs's last chat at 500 and rhs having no
				// chats and time 700, 500 < 700 returns 1, so rhs sorts first.
				long lhsTime = 0;
				if (lhs.chats.size() > 0) {
					lhsTime = lhs.chats.get(lhs.chats.size() - 1).getTime();
				} else {
					lhsTime = lhs.time;
				}

				long rhsTime = 0;
				if (rhs.chats.size() > 0) {
					rhsTime = rhs.chats.get(rhs.chats.size() - 1).getTime();
				} else {
					rhsTime = rhs.time;
				}

				if (lhsTime < rhsTime) {
					return 1;
				} else if (lhsTime > rhsTime) {
					return -1;
				} else {
					return 0;
				}

			}
		};

		Collections.sort(App.getInstance().sessions, comparator);

		// keep only the last 20 chats of each session
		for (SessionInfo info : App.getInstance().sessions) {
			if (info.chats.size() > 20) {
				// Clearing the subList view removes those chats from the shared session itself.
				// For example, 25 chats clear indexes 0 to 4 and keep the last 20.
				info.chats.subList(0, info.chats.size() - 20).clear();
			}
		}

		main_chat.notifyDataSetChanged();

		// This activity's own receiver also handles this action, so the list is redrawn once more
		// after the broadcast.
		Intent intent = new Intent();
		intent.setAction("android.melvonix.session.add");
		sendBroadcast(intent);
	}

	private void InitReceiver() {
		smsBroadCastReceiver = new SmsBroadCastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.melvonix.session.add");
		intentFilter.addAction("android.melvonix.session.del");
		intentFilter.addAction("android.melvonix.db");
		registerReceiver(smsBroadCastReceiver, intentFilter);
	}

	/**
	 * This no-argument overload sits beside Context.unregisterReceiver(BroadcastReceiver). The
	 * null check skips the call when the receiver was never created.
	 */
	public void unregisterReceiver() {
		if (smsBroadCastReceiver != null) {
			unregisterReceiver(smsBroadCastReceiver);
		}
	}

	@Override
	protected void resolveChatMessage(Message msg) {

		main_chat.notifyDataSetChanged();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver();
	}
	
	public class SmsBroadCastReceiver extends BroadcastReceiver {
		
		public SmsBroadCastReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every registered action gets the same handling: the intent's contents are ignored
			// and the list is only redrawn.
			main_chat.notifyDataSetChanged();
		}
	}
	
	protected void InitHeadBg() {
		ImageView bgView = (ImageView) findViewById(R.id.bg);
		AsyncLoadImage.getInstance(mSelfAct).setHeadBg(bgView);
	}
}
