/*
 * Runs the main exchange screen. It builds the list, sector-menu and pair views, sends requests
 * through sendParamsMessage, and rebuilds the screen in resolveResult each time a result packet
 * arrives. A static ExchangeInfo holds the current exchange and its numeric state, and
 * InitExchangeState maps that state to which views and which button label are shown. Pairing is a
 * round trip: the search button sends a pair or cancel request, a successful pair result triggers
 * a fresh detail request, and a later detail result can open a chat with the partner. Location
 * upload, update checks and unread badges are driven by bind, login, resume, broadcasts and chat
 * messages.
 */
package com.melvonix.exchange.ui;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.db.ImDao;
import com.melvonix.exchange.db.PlaceDao;
import com.melvonix.exchange.info.ExchangeInfo;
import com.melvonix.exchange.lbs.LBSUtil;
import com.melvonix.exchange.lbs.MLocation;
import com.melvonix.exchange.pojos.ChatInfo;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos_v2.params.ExchangeCancelPairParams;
import com.melvonix.exchange.pojos_v2.params.ExchangeDetailParams;
import com.melvonix.exchange.pojos_v2.params.ExchangeExpressParams;
import com.melvonix.exchange.pojos_v2.params.ExchangePairParams;
import com.melvonix.exchange.pojos_v2.params.MessageParams;
import com.melvonix.exchange.pojos_v2.params.ModifyParams;
import com.melvonix.exchange.pojos_v2.params.UserInfoParams;
import com.melvonix.exchange.pojos_v2.result.ExchangeCancelPairResult;
import com.melvonix.exchange.pojos_v2.result.ExchangeDeletePostResult;
import com.melvonix.exchange.pojos_v2.result.ExchangeDetailResult;
import com.melvonix.exchange.pojos_v2.result.ExchangeExpressResult;
import com.melvonix.exchange.pojos_v2.result.ExchangePairResult;
import com.melvonix.exchange.pojos_v2.result.UserInfoResult;
import com.melvonix.exchange.service.ConnectionManager;
import com.melvonix.exchange.utils.AviaryUtil;
import com.melvonix.exchange.utils.CMessage;
import com.melvonix.exchange.utils.FileUtil;
import com.melvonix.exchange.utils.Log;
import com.melvonix.exchange.utils.PersistenceDataUtil;
import com.melvonix.exchange.utils.PopupWindowUtil;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.view.PullDownListView;
import com.melvonix.exchange.view.SectorMenuMain;
import com.melvonix.exchange.view.main.PairView;
import com.melvonix.exchange.view.main.SwapLife;
import com.melvonix.exchange.xml.BllUpload_v2;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.yixia.camera.VCamera;

import java.io.File;
import java.util.List;

import org.jivesoftware.smack.packet.Authentication;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

	public static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Static, so it is visible without an instance; it is true from onCreate until onDestroy.
	 */
	public static boolean isCreate = false;

	private TextView button_search;
	/**
	 * Static, so the last known exchange survives recreation of the activity and InitData can draw
	 * it at once. It is replaced only by a first-page detail result that passes the scroll check
	 * in resolveResult.
	 */
	private static ExchangeInfo exchangeInfo = new ExchangeInfo();
	private SwapLife swapLife;
	private PairView pairView;
	private SectorMenuMain sectorMenuMain;
	private ProgressDialog waittingDialog;

	private TextView sessionUnreadBadge, messageUnreadBadge;

	// 消息处理相关
	SmsBroadCastReceiver smsBroadCastReceiver;
	/**
	 * Set in hasBindActivity; until then onResume does not call updateLocation, because
	 * hasBindActivity calls it itself.
	 */
	boolean isBindActivity;

	/**
	 * Pull-down reloads the first page, and pulling up at the end fetches the page after the last
	 * shown item.
	 */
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main);

		isCreate = true;

		// Order matters: InitData and InitExchangeState use button_search, swapLife, pairView and
		// sectorMenuMain, which InitView creates.
		InitView();// 初始化组件
		InitData();
		InitExchangeState();
		InitIntent(getIntent());
	}

	private void InitView() {
		button_search = (TextView) findViewById(R.id.button_search);
		sessionUnreadBadge = (TextView) findViewById(R.id.no_reading01);
		messageUnreadBadge = (TextView) findViewById(R.id.no_reading02);

		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main);

		swapLife = new SwapLife(this);
		swapLife.list_layout.setRefreshListioner(onRefreshListioner);
		mainLayout.addView(swapLife, 0);

		sectorMenuMain = new SectorMenuMain(this);
		mainLayout.addView(sectorMenuMain);

		pairView = new PairView(this);
		// A view added at index 0 is drawn beneath the others. After these three calls pairView
		// lies under swapLife, and sectorMenuMain, which was appended last, lies on top.
		mainLayout.addView(pairView, 0);

		// Shown before pair, cancel and express requests; the matching branch of resolveResult
		// dismisses it whether or not the request succeeded.
		waittingDialog = new ProgressDialog(this);
		waittingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waittingDialog.setIndeterminate(false);
		waittingDialog.setCancelable(true);
	}

	/**
	 * State 0 shows the list and sector menu without the search button. State 1 shows the list
	 * with "开始匹配". State 2 shows the pair view with the same label, and state 3 shows it with
	 * "取消排队". States 4 and -1 show the pair view with no button. Any other value leaves visibility
	 * unchanged but is still passed to pairView.
	 */
	public void InitExchangeState() {
		if (exchangeInfo.state == 0) {
			swapLife.setVisibility(View.VISIBLE);
			sectorMenuMain.setVisibility(View.VISIBLE);
			pairView.setVisibility(View.INVISIBLE);
			button_search.setVisibility(View.INVISIBLE);
		} else if (exchangeInfo.state == 1) {
			swapLife.setVisibility(View.VISIBLE);
			sectorMenuMain.setVisibility(View.INVISIBLE);
			pairView.setVisibility(View.INVISIBLE);
			button_search.setVisibility(View.VISIBLE);
			button_search.setText("开始匹配");
		} else if (exchangeInfo.state == 2) {
			swapLife.setVisibility(View.INVISIBLE);
			sectorMenuMain.setVisibility(View.INVISIBLE);
			pairView.setVisibility(View.VISIBLE);
			button_search.setVisibility(View.VISIBLE);
			button_search.setText("开始匹配");
		} else if (exchangeInfo.state == 3) {
			swapLife.setVisibility(View.INVISIBLE);
			sectorMenuMain.setVisibility(View.INVISIBLE);
			pairView.setVisibility(View.VISIBLE);
			button_search.setVisibility(View.VISIBLE);
			button_search.setText("取消排队");
		} else if (exchangeInfo.state == 4) {
			swapLife.setVisibility(View.INVISIBLE);
			sectorMenuMain.setVisibility(View.INVISIBLE);
			pairView.setVisibility(View.VISIBLE);
			button_search.setVisibility(View.INVISIBLE);
		} else if (exchangeInfo.state == -1) {
			swapLife.setVisibility(View.INVISIBLE);
			sectorMenuMain.setVisibility(View.INVISIBLE);
			pairView.setVisibility(View.VISIBLE);
			button_search.setVisibility(View.INVISIBLE);
		}
		pairView.setState(exchangeInfo.state);
	}

	/**
	 * Sends no max_post_id. resolveResult replaces the whole list only when a result carries
	 * neither max_post_id nor min_post_id.
	 */
	public void renewExchange() {
		ExchangeDetailParams requestData = new ExchangeDetailParams();
		requestData.count = 30;
		sendParamsMessage(requestData);
	}

	/**
	 * Pages by post id: with 30 items shown, it asks for up to 30 more, using the id of the 30th
	 * item as max_post_id. setMore(true) is set only when a request is actually sent, and the
	 * detail branch of resolveResult resets it to false.
	 */
	public void nextPageExchange() {
		List<MediaInfo> medias = swapLife.exchangeInfo.medias;
		if (App.getInstance().mIsConnected && !Utils.isEmpty(medias)) {
			swapLife.list_layout.setMore(true);
			ExchangeDetailParams requestData = new ExchangeDetailParams();
			requestData.max_post_id = medias.get(medias.size() - 1).id;
			requestData.count = 30;
			sendParamsMessage(requestData);
		}
	}

	public void exchangeExpress(int choice, String farewell) {
		// The ExchangeExpressResult branch dismisses this dialog. It refreshes on success and
		// shows "操作失败" otherwise.
		waittingDialog.show();
		ExchangeExpressParams requestData = new ExchangeExpressParams();
		requestData.choice = choice;
		requestData.farewell = farewell;
		sendParamsMessage(requestData);
	}

	private void InitData() {
		findViewById(R.id.action_layout01).setOnClickListener(onClickListener);
		findViewById(R.id.action_layout02).setOnClickListener(onClickListener);
		findViewById(R.id.action_layout03).setOnClickListener(onClickListener);
		button_search.setOnClickListener(onClickListener);

		// Registered here once; onDestroy must unregister it through the no-argument
		// unregisterReceiver.
		InitReceiver();

		// The cleanup runs on a plain thread so that file I/O stays off the UI thread. The whole
		// interim directory is deleted, while the image "take/" folder and the video cache keep
		// files younger than a week.
		new Thread() {
			public void run() {
				try {
					// 删除临时文件
					FileUtil.deleteFile(new File(UriConfig
							.getInterimSavePath()));

					// 删除缓存图片
					File file = new File(UriConfig.getImageSavePath() + "take/");
					if (file.exists() && file.isDirectory()) {
						File files[] = file.listFiles();
						for (int i = 0; i < files.length; i++) {
							long uTime = System.currentTimeMillis()
									- files[i].lastModified();
							// 7*24*60*60*1000 is 604,800,000 ms, which fits in an int. A file last
							// modified 8 days ago gives about 691,200,000 and is deleted.
							if (uTime > 7 * 24 * 60 * 60 * 1000) { // 有效期一周
								FileUtil.deleteFile(files[i]);
								Log.d(TAG, " 删除1周以前的图片");
							}
						}
					}

					// 删除缓存视频
					file = new File(VCamera.getVideoCachePath());
					if (file.exists() && file.isDirectory()) {
						File files[] = file.listFiles();
						for (int i = 0; i < files.length; i++) {
							long uTime = System.currentTimeMillis()
									- files[i].lastModified();
							if (uTime > 7 * 24 * 60 * 60 * 1000) { // 有效期一周
								FileUtil.deleteFile(files[i]);
								Log.d(TAG, "删除1周以前的视频");

							}
						}
					}
				} catch (Exception e) {
					e.getStackTrace();
				}
			};
		}.start();
		// Draws the static exchange from an earlier instance before any server result arrives.
		swapLife.refresh(exchangeInfo);
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.action_layout01:
				Intent friendsIntent = new Intent(MainActivity.this,
						FriendActvity.class);
				startActivity(friendsIntent);
				break;
			case R.id.action_layout02:
				Intent squareIntent = new Intent(MainActivity.this,
						SquareActivity.class);
				startActivity(squareIntent);
				break;
			case R.id.action_layout03:
				PopupWindowUtil.showMenu(mSelfAct, new String[] { "个人资料",
						"时刻", "设置" }, new int[] { R.drawable.menu_icon_myself,
						R.drawable.menu_icon_time, R.drawable.menu_icon_settings }, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent mIntent = null;
						if (which == 0) {
							mIntent = new Intent(MainActivity.this,
									UserEditActivity.class);
							startActivity(mIntent);
						} else if (which == 1) {
							mIntent = new Intent(MainActivity.this,
									MomentListActivity.class);
							startActivity(mIntent);
						} else if (which == 2) {
							mIntent = new Intent(MainActivity.this,
									SettingActivity.class);
							// Started with request code 1008, but onActivityResult only checks for
							// the result code SettingActivity.RESULT_CODE, and then exits and
							// finishes.
							startActivityForResult(mIntent, 1008);
						}
					}
				});
				break;
			case R.id.button_search:
				// When offline, a tap only shows a toast; no dialog is shown and nothing is sent.
				if (!App.getInstance().mIsConnected) {
					CMessage.Show(mSelfAct, "没有连接服务器");
					return;
				}
				// States 1 and 2 request a pair and state 3 cancels the queue. Other states do
				// nothing and show no dialog.
				if (exchangeInfo.state == 1
						|| exchangeInfo.state == 2) {
					waittingDialog.show();
					ExchangePairParams requestData = new ExchangePairParams();
					sendParamsMessage(requestData);
				} else if (exchangeInfo.state == 3) {
					waittingDialog.show();
					ExchangeCancelPairParams requestData = new ExchangeCancelPairParams();
					sendParamsMessage(requestData);
				}
				break;
			}
		}
	};

	@Override
	public void resolveResult(IQ packet) {
		if (packet instanceof ExchangeDetailResult) {
			ExchangeDetailResult result = (ExchangeDetailResult) packet;
			if (result.isSucceed()) {
				// Drops a detail result that reports state 1 while the local state is 2, or state
				// 1 with count 60. Returning here also skips onRefreshComplete and setMore(false)
				// below.
				if ((result.exchangeInfo.state == 1 && exchangeInfo.state == 2)
						|| (result.exchangeInfo.state == 1 && result.count == 60)) {
					return;
				}
				// isPairSucceed is set by a successful pair result with state 0. The first later
				// detail result with state 0 registers a chat with user_info02 as uid@server,
				// sends it a message with chat_type 100, and clears the flag so this happens only
				// once.
				if ((isPairSucceed && result.exchangeInfo.state == 0)) {
					isPairSucceed = false;
					registerChat(result.exchangeInfo.user_info02.uid + "@"
							+ UriConfig.getServerUrl());
					Message msg = new Message(result.exchangeInfo.user_info02.uid + "@"
							+ UriConfig.getServerUrl(), Message.Type.chat);
					msg.setProperty("chat_type", 100);
					sendChatMessage(msg);
				}
				// A result with no post ids is a first page, so it replaces the list. Example: 60
				// items are loaded and the first visible row is 20; neither condition holds, so
				// the local list and state stay as they are.
				if (Utils.isEmpty(result.max_post_id)
						&& Utils.isEmpty(result.min_post_id)) {
					// 列表已向下翻过较多时不刷新
					if (exchangeInfo.medias.size() <= 30
							|| swapLife.list_layout.mListView
									.getFirstVisiblePosition() < 15) {
						exchangeInfo = result.exchangeInfo;
						swapLife.refresh(result.exchangeInfo);
						InitExchangeState();

						// The notification with id 9528 is cancelled only while the activity is
						// resumed.
						if (isActive) {
							try {
								NotificationManager notificationManager = (NotificationManager) App
										.getInstance().getSystemService(
												Context.NOTIFICATION_SERVICE);
								notificationManager.cancel(9528);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}
				} else if (result.exchangeInfo.id.equals(exchangeInfo.id)) {
					swapLife.loadMore(result.exchangeInfo.medias);
				}
			}
			// Reached after success or failure, except for the early return, so the refresh and
			// load-more indicators stop.
			swapLife.list_layout.onRefreshComplete();
			swapLife.list_layout.setMore(false);
		} else if (packet instanceof ExchangePairResult) {
			ExchangePairResult result = (ExchangePairResult) packet;
			if (result.isSucceed()) {
				// Every successful pair result triggers a refresh, and the views follow the state
				// reported by that refresh, not the pair result itself.
				if (result.state == 0) {
					isPairSucceed = true;
				}
				renewExchange();
			}
			waittingDialog.dismiss();
		} else if (packet instanceof ExchangeCancelPairResult) {
			ExchangeCancelPairResult result = (ExchangeCancelPairResult) packet;
			if (result.isSucceed()) {
				// On success the state is set to 2 locally and redrawn, without waiting for a
				// detail refresh.
				exchangeInfo.state = 2;
				InitExchangeState();
			}
			waittingDialog.dismiss();
		} else if (packet instanceof ExchangeExpressResult) {
			ExchangeExpressResult result = (ExchangeExpressResult) packet;
			if (result.isSucceed()) {
				renewExchange();
			} else {
				CMessage.Show(mSelfAct, "操作失败");
			}
			waittingDialog.dismiss();
		} else if (packet instanceof ExchangeDeletePostResult) {
			ExchangeDeletePostResult result = (ExchangeDeletePostResult) packet;
			if (result.isSucceed()) {
				renewExchange();
			}
			waittingDialog.dismiss();
		} else if (packet instanceof UserInfoResult) {
			UserInfoResult result = (UserInfoResult) packet;
			Log.d(TAG, "UserInfoResult: address: " + result.userInfo.address
					+ ", uid: " + result.userInfo.uid + ", result: "
					+ result.result + ", lat: " + result.userInfo.lat
					+ ", lon: " + result.userInfo.lon + ", age: "
					+ result.userInfo.age + ", sex: " + result.userInfo.sex
					+ ", home: " + result.userInfo.home + ", nick: "
					+ result.userInfo.nick + ", star: " + result.userInfo.star
					+ ", trample: " + result.userInfo.trample + ", praise: "
					+ result.userInfo.praise);
			if (result.isSucceed()) {
				// Only a result for the current user replaces App's cached profile and the stored
				// copy; the screen state is then redrawn.
				if (result.userInfo.uid.equals(App.getInstance().myUserInfo.uid)) {
					App.getInstance().myUserInfo = result.userInfo;
					ImDao.getInstance(mSelfAct).addUserInfo(result.userInfo);
					InitExchangeState();
				}
			}
		}
	}

	private boolean isPairSucceed = false;
	/**
	 * Start time of the last location lookup. It is kept in memory only, so each new instance
	 * starts at 0.
	 */
	private long uLocationTime = 0;
	/**
	 * 3 minutes is 180,000 ms, the minimum gap between lookups.
	 */
	private final int LOCATION_RATE = 3 * 60 * 1000;
	/**
	 * 30 minutes is 1,800,000 ms, both the minimum gap between uploads and the maximum age of a
	 * stored fix that can be reused.
	 */
	private final int UPDATA_RATE = 30 * 60 * 1000;

	/**
	 * The gates run in order. If the last upload was 20 minutes ago, it returns. If the last
	 * upload was 40 minutes ago and the stored fix is 10 minutes old, it uploads that fix without
	 * a lookup. If the stored fix is 50 minutes old, it starts a new lookup.
	 */
	private void updateLocation() {
		if (!App.getInstance().mIsConnected) {
			Log.d(TAG, "updateLocation 没有连接到服务器");
			return;
		}
		if ((System.currentTimeMillis() - uLocationTime) < LOCATION_RATE) {
			Log.d(TAG, "updateLocation 定位频率小于3分钟");
			return;
		}
		if ((System.currentTimeMillis() - PersistenceDataUtil
				.getLocationUpdateAgent(mSelfAct)) < UPDATA_RATE) {
			Log.d(TAG, "updateLocation 更新频率小于30分钟");
			return;
		}
		// 如果30分钟内已经有了定位，直接更新
		final MLocation uLocation = PlaceDao.getInstance(mSelfAct)
				.getLastLocation();
		if (uLocation != null
				&& (System.currentTimeMillis() - uLocation.time) < UPDATA_RATE) {
			Log.d(TAG, "updateLocation 30分钟内已经有了定位，直接更新");
			if (App.getInstance().mIsConnected) {
				ModifyParams requestData = new ModifyParams();
				requestData.address = Utils.groupAddress(uLocation);
				requestData.lat = uLocation.Latitude;
				requestData.lon = uLocation.Longitude;
				sendParamsMessage(requestData);
				PersistenceDataUtil.setLocationUpdateAgent(mSelfAct);
			}
		} else {
			Log.d(TAG, "-=-===========================================开始定位");
			// Stamped before the lookup, so calls within 3 minutes are skipped while a lookup is
			// pending or after it fails.
			uLocationTime = System.currentTimeMillis();
			LBSUtil.getBAIDUPlacename(this, new LBSUtil.LocationListener() {
				@Override
				public void onLocationSuccess(MLocation mLocation) {
					Log.d(TAG, "updateLocation 定位成功");
					// If the new fix has no city, it takes the place names from the stored fix,
					// when that fix has a city.
					if (Utils.isEmpty(mLocation.City) && uLocation != null
							&& !Utils.isEmpty(uLocation.City)) {
						mLocation.City = uLocation.City + "";
						mLocation.Region = uLocation.Region + "";
						mLocation.Street = uLocation.Street + "";
						mLocation.Address = uLocation.Address + "";
					}
					final String address = App.getInstance().myUserInfo.address;
					if (App.getInstance().mIsConnected) {
						ModifyParams requestData = new ModifyParams();
						// A sex value chosen at login is sent once, with the first upload, and
						// then reset to 0.
						if (LoginActivity.sex > 0) {
							requestData.sex = (short) LoginActivity.sex;
							LoginActivity.sex = 0;
						}
						requestData.address = Utils.groupAddress(mLocation);
						requestData.lat = mLocation.Latitude;
						requestData.lon = mLocation.Longitude;
						sendParamsMessage(requestData);
						// The upload time is stamped only when a request was sent, so an offline
						// fix does not block the next attempt.
						PersistenceDataUtil.setLocationUpdateAgent(mSelfAct);
					}
				}

				@Override
				public void onLocationFail() {
					Log.d(TAG, "updateLocation 定位失敗");
				}
			});
		}
	}

	private void InitReceiver() {
		smsBroadCastReceiver = new SmsBroadCastReceiver();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("android.melvonix.message");
		mFilter.addAction("android.melvonix.db");
		mFilter.addAction("android.melvonix.music");
		registerReceiver(smsBroadCastReceiver, mFilter);
	}

	public class SmsBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The music action only redraws the list; the db and message actions refresh the
			// badges.
			if ("android.melvonix.music".equals(intent.getAction())) {
				swapLife.notifyDataSetChanged();
			} else {
				notifyHint();
			}
		}

	}

	/**
	 * Adds a no-argument overload of Activity.unregisterReceiver. The null check covers the case
	 * where InitData never registered the receiver.
	 */
	public void unregisterReceiver() {
		if (smsBroadCastReceiver != null)
			this.unregisterReceiver(smsBroadCastReceiver);
	}

	@Override
	protected void resolveChatMessage(Message packet) {
		notifyHint();
	}

	/**
	 * Reads the message count from persisted data and the session count from App. A count from 1
	 * to 9 shows as a digit, 10 or more shows "N", and 0 or less hides the badge. Example: 12
	 * unread gives "N".
	 */
	public void notifyHint() {
		int msg_unread = PersistenceDataUtil.getMessageUnread(mSelfAct);
		if (msg_unread > 0) {
			messageUnreadBadge.setVisibility(View.VISIBLE);
			if (msg_unread < 10) {
				messageUnreadBadge.setText(String.valueOf(msg_unread));
			} else {
				messageUnreadBadge.setText("N");
			}
		} else {
			messageUnreadBadge.setVisibility(View.INVISIBLE);
		}
		int unread = App.getInstance().getUnreadSession();
		if (unread > 0) {
			sessionUnreadBadge.setVisibility(View.VISIBLE);
			if (unread < 10) {
				sessionUnreadBadge.setText(String.valueOf(unread));
			} else {
				sessionUnreadBadge.setText("N");
			}
		} else {
			sessionUnreadBadge.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * True between onResume and onPause; resolveResult reads it before cancelling the
	 * notification.
	 */
	private boolean isActive;

	@Override
	protected void onPause() {
		super.onPause();

		isActive = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		isActive = true;
		notifyHint();

		try {
			NotificationManager notificationManager = (NotificationManager) App
					.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(9528);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Checks for an update at most once per 10 minutes (600,000 ms) since the stored time. The
		// listener stores a new time only for status 0 or 1, so any other status retries on the
		// next resume.
		if (System.currentTimeMillis() - PersistenceDataUtil.getUmengUpdateAgent(this) > 10 * 60 * 1000) {
			UmengUpdateAgent.setUpdateOnlyWifi(false);
			UmengUpdateAgent.update(this);
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

				@Override
				public void onUpdateReturned(int updateStatus,
						UpdateResponse updateInfo) {
					switch (updateStatus) {
					case 0:
						PersistenceDataUtil.setUmengUpdateAgent(mSelfAct);
						break;
					case 1:
						PersistenceDataUtil.setUmengUpdateAgent(mSelfAct);
						break;
					}
				}
			});
		}
		if (isBindActivity) {
			updateLocation();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		InitIntent(getIntent());
	}

	private void InitIntent(Intent intent) {
		getIntent().getExtras();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		isCreate = false;
		unregisterReceiver();
	}

	/**
	 * Branches on the result code first; only result codes that match no branch reach the
	 * request-code switch. Images take two steps: 3021 (picked image) or 3022 (fixed camera file)
	 * opens the editor, and the editor result 3023 opens IssueActivity with request 1013.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MediaInfo mediaInfo;
		if (resultCode == SettingActivity.RESULT_CODE) {
			exit();
			finish();
		} else if (resultCode == DoubanActvity.RESULT_CODE) {
			// The extras must carry a MediaInfo under "DATA"; it is marked as an exchange post and
			// passed on with the address hidden.
			mediaInfo = (MediaInfo) data.getExtras().get("DATA");
			mediaInfo.post_type = "exchange";
			Intent intent = new Intent(mSelfAct, IssueActivity.class);
			intent.putExtra("MEDIA_INFO", mediaInfo);
			intent.putExtra("HIDE_ADDRESS", true);
			startActivityForResult(intent, 1013);
		} else if (resultCode == 1010) {
			String mVideoPath = data.getExtras().getString("VIDEO_PATH");
			String mCoverPath = data.getExtras().getString("VIDEO_IMG");

			mediaInfo = new MediaInfo();
			mediaInfo.media_type = 2;
			mediaInfo.post_type = "exchange";
			Intent intent = new Intent(mSelfAct, IssueActivity.class);
			intent.putExtra("MEDIA_INFO", mediaInfo);
			// The cover image file becomes the intent data, and both paths are also sent as
			// extras.
			intent.setData(Uri.fromFile(new File(mCoverPath)));
			intent.putExtra("VIDEO_PATH", mVideoPath);
			intent.putExtra("VIDEO_IMG", mCoverPath);
			intent.putExtra("HIDE_ADDRESS", true);
			startActivityForResult(intent, 1013);
		} else if (resultCode == 1013) {
			// A result code of 1013 reloads the first page of the exchange.
			renewExchange();
		} else if (resultCode == SleepActvity.RESULT_CODE) {
			updataSleep(MediaInfo.TYPE_AWAKE);
		} else {
			switch (requestCode) {
			case 3021:
				if (resultCode == RESULT_OK) {
					uri = data.getData();
					// uri and instant are kept in fields because the editor's result arrives in a
					// later callback.
					instant = false;
					AviaryUtil.startAviary(mSelfAct, uri);
				}
				break;
			case 3022:
				if (resultCode == RESULT_OK) {
					uri = Uri.parse("file:///sdcard/TEMPIMG");
					instant = true;
					AviaryUtil.startAviary(mSelfAct, uri);
				}
				break;
			case 3023:// edit
				if (resultCode == RESULT_OK && data.getData() != null) {
					Bundle extra = data.getExtras();
					if (extra != null) {
						boolean changed = extra.getBoolean("bitmap-changed");
						// The edited image uri is used only if the editor reports a change;
						// otherwise the uri saved by 3021 or 3022 is kept.
						if (changed) {
							uri = data.getData();
						}
					}
					mediaInfo = new MediaInfo();
					mediaInfo.media_type = 1;
					mediaInfo.post_type = "exchange";
					mediaInfo.permission = 1;
					mediaInfo.instant = instant;
					Intent intent = new Intent(MainActivity.this,
							IssueActivity.class);
					intent.putExtra("HIDE_ADDRESS", true);
					intent.setData(uri);
					intent.putExtra("MEDIA_INFO", mediaInfo);
					startActivityForResult(intent, 1013);
				}
				break;
			}
		}
	}

	private boolean instant = false;
	private Uri uri;

	/**
	 * Uploads on the pool executor. For media_type 3 the body is
	 * "post_type=exchange&media_type=3&content={"media_type":3}". onPostExecute runs on the UI
	 * thread and refreshes only when an id came back and the result succeeded.
	 */
	public void updataSleep(final int media_type) {
		new AsyncTask<Object, Boolean, Boolean>() {

			@Override
			protected Boolean doInBackground(Object... params) {
				StringBuffer requestData = new StringBuffer();
				requestData.append("post_type=exchange");
				requestData.append("&media_type=" + media_type);
				try {
					JSONObject jObject = new JSONObject();
					jObject.put("media_type", media_type);
					requestData.append("&content=" + jObject.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				BllUpload_v2 bllUpdate = new BllUpload_v2();
				try {
					bllUpdate.GetData(mSelfAct, requestData.toString());
					if ((!Utils.isEmpty(bllUpdate.id))
							&& bllUpdate.Result.isSucceed()) {
						Log.i(TAG, bllUpdate.id + "上传完成");
						return true;
					} else {
						Log.i(TAG, bllUpdate.id + "上传失败");
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				Log.d(TAG, "上传：" + bllUpdate.Result.Result);
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					renewExchange();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void hasBindActivity() {
		super.hasBindActivity();

		// Allows onResume to update the location from now on. When connected, it requests 30
		// messages, the first exchange page, the user's own info with type 3, and a location
		// update.
		isBindActivity = true;
		if (isConnected()) {
			if (App.getInstance().mIsConnected) {
				MessageParams requestData = new MessageParams();
				requestData.count = 30;
				sendParamsMessage(requestData);
			}
			renewExchange();
			UserInfoParams userInfoParams = new UserInfoParams();
			userInfoParams.uid = App.getInstance().myUserInfo.uid;
			userInfoParams.type = 3;
			sendParamsMessage(userInfoParams);
			updateLocation();
		}
		String msg = null;
		// The register or welcome flag is consumed once. Either one injects a local hint message
		// with msg_custom through ConnectionManager.
		if (LoginActivity.isRegister) {
			LoginActivity.isRegister = false;
			msg = getString(R.string.msg_custom);
		} else if (LoginActivity.isWelcome) {
			LoginActivity.isWelcome = false;
			msg = getString(R.string.msg_custom);
		}

		if (!Utils.isEmpty(msg)) {
			ChatInfo chatInfo = new ChatInfo();
			chatInfo.send_uid = "aiimoxin";
			chatInfo.receive_uid = App.getInstance().userName;
			chatInfo.setImageId("1");
			chatInfo.setType(1);
			chatInfo.setContent(msg);
			chatInfo.setTime(System.currentTimeMillis());
			ConnectionManager.hintMessage(chatInfo);
		}
	}

	// 登录
	@Override
	protected void resolveLoginResult(Authentication authenticationResult) {
		XMPPError error = authenticationResult.getError();
		// Only a login with a username and no error refreshes the exchange and location;
		// updateLocation's time gates still apply.
		if (!Utils.isEmpty(authenticationResult.getUsername())
				&& error == null) {
			renewExchange();
			updateLocation();
		}
	}

	@Override
	protected void hasConnected() {
		super.hasConnected();
		notifyHint();
	}

	@Override
	protected void connectFailed() {
		// The "连接中..." toast appears only when logging is enabled.
		if (Log.isLog) {
			CMessage.Show(mSelfAct, "连接中...");
		}
	}

	@Override
	protected void serverInterrupt() {
		super.serverInterrupt();

		Log.d(TAG, "主动与服务器断开连接");
	}

	// 连接到服务器上的消息
	@Override
	protected void resolveServerBroadcast(Message packet) {
		super.resolveServerBroadcast(packet);
	}
}
