/*
 * Detail screen for one exchange passed as the Serializable extra "DATA". It shows the date range
 * and a SwapLife pull-down list. Refresh requests the first 60 posts; load-more sends the last
 * shown post id as max_post_id. Results are accepted only for the same exchange id and a count of
 * 60. A reply with a cursor id is appended, and one without replaces the whole exchange. A
 * successful post deletion reloads the list, and an "android.melvonix.music" broadcast redraws it.
 */
package com.melvonix.exchange.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.info.ExchangeInfo;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos_v2.params.ExchangeDetailParams;
import com.melvonix.exchange.pojos_v2.result.ExchangeDeletePostResult;
import com.melvonix.exchange.pojos_v2.result.ExchangeDetailResult;
import com.melvonix.exchange.utils.CMessage;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.view.PullDownListView;
import com.melvonix.exchange.view.main.SwapLife;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * 交流区详情
 * 
 * @ClassName: MomentActivity
 */
public class MomentActivity extends BaseActivity {

	public static final String TAG = MomentActivity.class.getSimpleName();

	private ExchangeInfo exchangeInfo;

	private TextView title_content, title_time;

	private ProgressDialog waittingDialog;
	private SwapLife swapLife;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_moment);

		// Without extras the activity finishes before any view or receiver is set up, which is why
		// unregisterReceiver checks for null.
		if (getIntent().getExtras() == null) {
			CMessage.Show(mSelfAct, "数据错误");
			finish();
		} else {
			exchangeInfo = (ExchangeInfo) getIntent().getExtras().getSerializable("DATA");
			InitView();
			InitData();
			InitReceiver();
		}
	}

	private void InitView() {
		title_content = (TextView) findViewById(R.id.title_content);
		String end = "";
		// A zero end timestamp leaves the range open, showing only "begin - ".
		if (exchangeInfo.end_timestamp > 0) {
			end = Utils.timeToString(exchangeInfo.end_timestamp, "yyyy-MM-dd", false);
		}
		title_content.setText(Utils.timeToString(exchangeInfo.begin_timestamp, "yyyy-MM-dd", false)
				+ " - " + end);
		title_time = (TextView) findViewById(R.id.title_time);
		title_time.setText("时刻");
		RelativeLayout main = (RelativeLayout) findViewById(R.id.main);
		swapLife = new SwapLife(this);
		swapLife.list_layout.setRefreshListioner(onRefreshListioner);
		// Index 0 puts the list beneath the layout's other children, such as the title bar.
		main.addView(swapLife, 0);
	}

	PullDownListView.OnRefreshListioner onRefreshListioner = new PullDownListView.OnRefreshListioner() {

		@Override
		public void onRefresh() {
			renewExchange();
		}

		@Override
		public void onLoadMore() {
			nextPageExchange();
		}
	};

	private void InitData() {
		findViewById(R.id.back_layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MomentActivity.this.finish();
			}
		});
	}

	@Override
	public void resolveResult(IQ iq) {
		if (iq instanceof ExchangeDetailResult) {
			ExchangeDetailResult result = (ExchangeDetailResult) iq;
			if (result.isSucceed() && !Utils.isEmpty(result.exchangeInfo.id)) {
				// Replies for another exchange, or with a count other than the 60 requested, are
				// dropped before the refresh indicator is reset.
				if (!result.exchangeInfo.id.equals(exchangeInfo.id)) {
					return;
				}
				if (result.count != 60) {
					return;
				}

				// A cursor id marks a page reply, which is appended; otherwise the reply is a full
				// reload and also replaces exchangeInfo.
				if (!Utils.isEmpty(result.max_post_id)
						|| !Utils.isEmpty(result.min_post_id)) {
					swapLife.loadMore(result.exchangeInfo.medias);
				} else {
					exchangeInfo = result.exchangeInfo;
					swapLife.refresh(result.exchangeInfo);
				}
			}
			swapLife.list_layout.onRefreshComplete();
			swapLife.list_layout.setMore(false);
		} else if (iq instanceof ExchangeDeletePostResult) {
			ExchangeDeletePostResult result = (ExchangeDeletePostResult) iq;
			if (result.isSucceed()) {
				renewExchange();
			}
		}
	}

	/**
	 * 刷新当前交流区
	 */
	public void renewExchange() {
		ExchangeDetailParams params = new ExchangeDetailParams();
		params.exchange_id = exchangeInfo.id;
		params.count = 60;
		sendParamsMessage(params);
	}

	/**
	 * 加载更多交流区
	 */
	public void nextPageExchange() {
		// Paging reads from the list's own copy of the exchange; nothing is sent when disconnected
		// or when no posts are shown.
		List<MediaInfo> medias = swapLife.exchangeInfo.medias;
		if (!App.getInstance().mIsConnected || Utils.isEmpty(medias)) {
			return;
		}
		swapLife.list_layout.setMore(true);
		ExchangeDetailParams params = new ExchangeDetailParams();
		params.exchange_id = exchangeInfo.id;
		// The last shown post's id is the cursor for the next page.
		params.max_post_id = medias.get(medias.size() - 1).id;
		params.count = 60;
		sendParamsMessage(params);
	}

	@Override
	protected void hasBindActivity() {
		super.hasBindActivity();
		// Initial load happens once the service binding is ready.
		renewExchange();
	}

	SmsBroadCastReceiver smsBroadCastReceiver;

	private void InitReceiver() {
		smsBroadCastReceiver = new SmsBroadCastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.melvonix.music");
		registerReceiver(smsBroadCastReceiver, intentFilter);
	}

	/**
	 * A no-argument overload that skips the call when InitReceiver never ran.
	 */
	public void unregisterReceiver() {
		if (smsBroadCastReceiver != null) {
			unregisterReceiver(smsBroadCastReceiver);
		}
	}

	public class SmsBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("android.melvonix.music".equals(intent.getAction())) {
				// Only redraws the current data; nothing is refetched.
				swapLife.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver();
	}
}
