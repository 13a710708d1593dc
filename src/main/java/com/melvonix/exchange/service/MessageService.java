/*
 * Background service that owns one ConnectionManager, connects it on a worker thread and forwards
 * Messenger commands from bound activities to it. The mClients list is shared with the manager and
 * always starts with the service's own mSelf messenger. Through mSelf the service hears connection
 * message 16, on which it logs in with stored credentials, and result message 8, on which it
 * counts unread comments. It also raises notifications for comments and exchange events, and
 * schedules a half-hourly alarm whose start command triggers a location upload.
 */
package com.melvonix.exchange.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.lbs.LBSUtil;
import com.melvonix.exchange.lbs.MLocation;
import com.melvonix.exchange.pojos.ChatInfo;
import com.melvonix.exchange.pojos.MessageInfo;
import com.melvonix.exchange.pojos_v2.params.ModifyParams;
import com.melvonix.exchange.pojos_v2.result.MessageResult;
import com.melvonix.exchange.ui.MainActivity;
import com.melvonix.exchange.utils.Log;
import com.melvonix.exchange.utils.MessageAnalyze;
import com.melvonix.exchange.utils.PersistenceDataUtil;
import com.melvonix.exchange.utils.Utils;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Authentication;
import org.jivesoftware.smack.packet.Packet;

import java.util.LinkedList;

/**
 * 消息服务：持有ConnectionManager，在后台线程上连接服务器，并转发BaseActivity的Messenger命令
 */
public class MessageService extends Service {
	private static final String TAG = MessageService.class.getSimpleName();

	/**
	 * Reply messengers handed to ConnectionManager. Additions and removals here lock on the list
	 * itself.
	 */
	private final LinkedList<Messenger> mClients = new LinkedList<Messenger>();
	private ConnectionManager mManager;
	/**
	 * Set before a connect thread starts and cleared after mManager.connect() returns, so repeated
	 * requests don't start a second thread.
	 */
	private boolean mConnecting = false;

	/** 来自BaseActivity的命令 */
	private final Messenger mMessenger = new Messenger(new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Codes 1 and 2 add or remove the sender's replyTo. Code 8192 goes through connect()
			// so its guard applies. The other codes pass msg.obj to the matching ConnectionManager
			// call.
			switch (msg.what) {
			case 1:
				synchronized (mClients) {
					mClients.add(msg.replyTo);
				}
				break;
			case 2:
				synchronized (mClients) {
					mClients.remove(msg.replyTo);
				}
				break;
			case 4:
				mManager.sendPacket((Packet) msg.obj);
				break;
			case 64:
				mManager.startCreateChat((String) msg.obj);
				break;
			case 128:
				mManager.unRegisterChat((String) msg.obj);
				break;
			case 1024:
				mManager.sendChatMessage((org.jivesoftware.smack.packet.Message) msg.obj);
				break;
			case 4096:
				mManager.disconnect();
				break;
			case 8192:
				connect();
				break;
			case 16384:
				mManager.disconnect();
				mManager.close();
				synchronized (mClients) {
					// Adds mSelf back after closing. The list is not checked, so a copy is added
					// even if one is already present.
					mClients.add(mSelf);
				}
				break;
			case 65536:
				mManager.pingMyServer();
				break;
			}
		}
	});

	/** 服务自己也是一个客户端：连上服务器后用保存的凭证登录；收下MainActivity绑定时所要的30条消息 */
	private final Messenger mSelf = new Messenger(new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 16) {
				login();
			} else if (msg.what == 8 && msg.obj instanceof MessageResult && ((MessageResult) msg.obj).count == 30) {
				messageUnread((MessageResult) msg.obj);
			}
		}
	});

	/** 比上次读过的更新的消息为未读：保存条数，广播角标，有未读时发通知9527 (MessageView读后取消) */
	private void messageUnread(MessageResult result) {
		// Example: stored timestamp 1000 and results stamped 900, 1100 and 1200 give 2, shown as
		// "2条新评论". The broadcast goes out even for 0, so the badge can clear.
		int unread = 0;
		for (MessageInfo info : result.info) {
			if (info.timestamp > PersistenceDataUtil.getMessageTimestamp(this)) {
				unread++;
			}
		}
		PersistenceDataUtil.setMessageUnread(this, unread);
		sendBroadcast(new Intent("android.melvonix.message"));
		if (unread > 0) {
			showNotification(9527, unread + "条新评论");
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mClients.add(mSelf);
		// super.processMessage runs first so normal handling is kept. The message is then parsed
		// into a fresh ChatInfo, and only pairing notices (type >= 100) raise notification 9528.
		mManager = new ConnectionManager(mClients) {
			@Override
			public void processMessage(Chat chat, org.jivesoftware.smack.packet.Message message) {
				super.processMessage(chat, message);
				ChatInfo chatInfo = new ChatInfo();
				if (MessageAnalyze.analyze(chatInfo, message) && chatInfo.type >= 100) {
					showNotification(9528, "交换有新动态");
				}
			}
		};
		// 已有凭证的用户直接连接登录；首次使用由LoginActivity发起连接
		if (getCertificate() != null) {
			connect();
		}
		// Wakes the device every half hour, starting half an hour from now. An equal PendingIntent
		// replaces any alarm set by an earlier onCreate instead of adding another.
		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, AlarmReceiver.class).setAction(AlarmReceiver.UPDATA_LOCATION);
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR,
				AlarmManager.INTERVAL_HALF_HOUR, PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent, which is skipped. Only an "ACTION" extra equal
		// to UPDATA_LOCATION starts an upload.
		if (intent != null && AlarmReceiver.UPDATA_LOCATION.equals(intent.getStringExtra("ACTION"))) {
			updateLocation();
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bound client shares the single mMessenger.
		return mMessenger.getBinder();
	}

	@Override
	public void onDestroy() {
		mManager.disconnect();
		mManager.close();
		super.onDestroy();
	}

	private String[] getCertificate() {
		String[] user = PersistenceDataUtil.getUserCertificate(this);
		// Only an array of exactly two entries, user name then password, counts. Anything else
		// returns null, which blocks both the auto-connect and login.
		return user != null && user.length == 2 ? user : null;
	}

	/** 在后台线程上连接，连接中时不重复发起 */
	private synchronized void connect() {
		if (mConnecting || mManager.isConnection()) {
			return;
		}
		mConnecting = true;
		new Thread() {
			public void run() {
				// mConnecting is cleared once connect() returns, so a later request can try again.
				mManager.connect();
				mConnecting = false;
			}
		}.start();
	}

	private void login() {
		String[] user = getCertificate();
		if (user != null) {
			Log.d(TAG, "用保存的凭证登录: " + user[0]);
			Authentication auth = new Authentication();
			auth.setUsername(user[0]);
			auth.setPassword(user[1]);
			mManager.sendPacket(auth);
		}
	}

	/** 通知（用户关闭了通知时不发），点开进入MainActivity；交换有新动态时为9528，MainActivity在前台收到刷新结果时或回到前台时取消它 */
	private void showNotification(int id, String text) {
		if (!App.getInstance().isNotify) {
			return;
		}
		// Using the notification id as the request code keeps separate PendingIntents for 9527 and
		// 9528. A repeated id replaces the earlier notification.
		Intent intent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name)).setContentText(text).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)).build();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}

	/** AlarmReceiver的定时位置上传 */
	private void updateLocation() {
		LBSUtil.getBAIDUPlacename(this, new LBSUtil.LocationListener() {
			@Override
			public void onLocationSuccess(MLocation mLocation) {
				// Sends the grouped address and coordinates, then records the upload. On failure
				// only a log line is written, and the next alarm tries again.
				ModifyParams params = new ModifyParams();
				params.address = Utils.groupAddress(mLocation);
				params.lat = mLocation.Latitude;
				params.lon = mLocation.Longitude;
				mManager.sendPacket(params.getIQ());
				PersistenceDataUtil.setLocationUpdateAgent(MessageService.this);
			}

			@Override
			public void onLocationFail() {
				Log.d(TAG, "update_location 定位失败");
			}
		});
	}
}
