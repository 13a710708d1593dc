/*
 * Shows the message list. It hosts a MessageView, forwards MessageResult replies to it, and
 * reloads it when the service binding is ready, after a successful login or on resume for the
 * header background. refresh clears and reloads when unread messages are counted, or fetches the
 * full list once when connected and nothing is loaded.
 */
package com.melvonix.exchange.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.pojos_v2.result.MessageResult;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.PersistenceDataUtil;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.view.MessageView;

import org.jivesoftware.smack.packet.Authentication;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;

public class MessageActivity extends BaseActivity {

	public static final String TAG = MessageActivity.class.getSimpleName();

	private MessageView messageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_message);

		InitView();
		InitData();
	}

	private void InitView() {
		((TextView) findViewById(R.id.title_text)).setText("消息");

		messageView = new MessageView(this);
		RelativeLayout list_layou = (RelativeLayout) findViewById(R.id.list_layou);
		list_layou.addView(messageView);
	}

	private void InitData() {
		findViewById(R.id.action_layout).setVisibility(View.GONE);
		findViewById(R.id.back_layout).setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Compared by identity with the back_layout view, the only view given this listener.
			if (v == findViewById(R.id.back_layout)) {
				MessageActivity.this.finish();
			}
		}
	};

	@Override
	public void resolveResult(IQ iq) {
		if (iq instanceof MessageResult) {
			messageView.resolveResult(iq);
		}
	}

	@Override
	protected void hasBindActivity() {
		super.hasBindActivity();
		refresh();
	}

	private void refresh() {
		// Unread count from persisted data: above 0 clears the list and reloads with isAll false.
		int messageCount = PersistenceDataUtil.getMessageUnread(mSelfAct);
		int oldMessageCount = 0;
		if (messageCount + oldMessageCount > 0) {
			if (messageCount > 0) {
				messageView.isAll = false;
				messageView.messageInfos.clear();
				messageView.notifyDataSetChanged();
				messageView.list_layout.refresh();
				messageView.refresh();
			}
		} else if (App.getInstance().mIsConnected
				&& messageView.messageInfos.isEmpty()) {
			messageView.isAll = true;
			messageView.list_layout.refresh();
			messageView.refresh();
		}
	}

	@Override
	protected void resolveLoginResult(Authentication auth) {
		XMPPError error = auth.getError();
		if (!Utils.isEmpty(auth.getUsername()) && error == null) {
			refresh();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so a header background changed elsewhere is applied on return.
		InitHeadBg();
	}

	protected void InitHeadBg() {
		ImageView bgView = (ImageView) findViewById(R.id.bg);
		AsyncLoadImage.getInstance(mSelfAct).setHeadBg(bgView);
	}
}
