/*
 * Keeps one XMPP connection to the app's server through the Smack library and relays its events to
 * a list of Messenger clients, each tagged with an integer what code. The constructor registers
 * packet providers and builds the connection configuration. run() or connect() then opens the
 * socket, and Smack's creation callback captures the connection and its chat manager. Login
 * happens later, when an Authentication packet passes through sendPacket. Incoming packets go
 * through processPacket, and chat messages through processMessage, which filters them, stores them
 * in sessions and the database, and shows a vibration or a notification; the chat map, keyed by
 * resolved JID, is shared across Smack threads and guarded by locking on the map itself, as is the
 * client list.
 */
package com.melvonix.exchange.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.db.MessageDao;
import com.melvonix.exchange.db.SessionDao;
import com.melvonix.exchange.pojos.ChatInfo;
import com.melvonix.exchange.pojos.SessionInfo;
import com.melvonix.exchange.pojos_v2.params.ExchangeDetailParams;
import com.melvonix.exchange.pojos_v2.provider.AvatarDeleteProvider;
import com.melvonix.exchange.pojos_v2.provider.CommentListProvider;
import com.melvonix.exchange.pojos_v2.provider.CommentProvider;
import com.melvonix.exchange.pojos_v2.provider.ExchangeCancelPairProvider;
import com.melvonix.exchange.pojos_v2.provider.ExchangeDeletePostProvider;
import com.melvonix.exchange.pojos_v2.provider.ExchangeDetailProvider;
import com.melvonix.exchange.pojos_v2.provider.ExchangeExpressProvider;
import com.melvonix.exchange.pojos_v2.provider.ExchangeListProvider;
import com.melvonix.exchange.pojos_v2.provider.ExchangePairProvider;
import com.melvonix.exchange.pojos_v2.provider.LikeListProvider;
import com.melvonix.exchange.pojos_v2.provider.MediaDeleteProvider;
import com.melvonix.exchange.pojos_v2.provider.MediaDetailProvider;
import com.melvonix.exchange.pojos_v2.provider.MediaLikeProvider;
import com.melvonix.exchange.pojos_v2.provider.MessageProvider;
import com.melvonix.exchange.pojos_v2.provider.ModifyProvider;
import com.melvonix.exchange.pojos_v2.provider.RegisterProvider;
import com.melvonix.exchange.pojos_v2.provider.ReportCommentProvider;
import com.melvonix.exchange.pojos_v2.provider.ReportMediaProvider;
import com.melvonix.exchange.pojos_v2.provider.SquareProvider;
import com.melvonix.exchange.pojos_v2.provider.UserInfoProvider;
import com.melvonix.exchange.pojos_v2.provider.UserMediasProvider;
import com.melvonix.exchange.ui.ChatActivity;
import com.melvonix.exchange.utils.Log;
import com.melvonix.exchange.utils.MessageAnalyze;
import com.melvonix.exchange.utils.PersistenceDataUtil;
import com.melvonix.exchange.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Authentication;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.OfflineMessageManager;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.provider.DelayInformationProvider;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

/**
 * Serves as its own packet listener and packet filter, connection creation listener, chat listener
 * and message listener, so Smack calls back into this one object for every event it handles.
 */
public class ConnectionManager implements Runnable, PacketListener, PacketFilter, ConnectionCreationListener,
		ChatManagerListener, MessageListener {
	private static final String TAG = ConnectionManager.class.getSimpleName();

	/**
	 * Set by connectionCreated during the first connect and again in connect() once connect
	 * returns; null before any connection and after disconnect(), which isConnection() checks.
	 */
	private Connection mConn;

	/**
	 * Null until registerPing runs after a successful connect; pingMyServer treats null as never
	 * having connected.
	 */
	private PingManager mPingManager;

	private ConnectionConfiguration mConfig;

	/**
	 * Open chats keyed by Utils.resolveJID of the participant; every access locks this map because
	 * Smack callbacks and service calls run on different threads. It is cleared whenever the
	 * connection fails or closes, so chats are created again after reconnecting.
	 */
	private HashMap<String, Chat> mChats = new HashMap<String, Chat>();

	/**
	 * Set in connectionCreated; startCreateChat does nothing while it is null.
	 */
	private ChatManager mChatManager;

	/**
	 * The caller's own list, not a copy; onReceived and close lock on it, so any code that adds or
	 * removes clients must lock the same object.
	 */
	private LinkedList<Messenger> mClients;

	static {
		try {
			// Smack 3.2.1 registers its startup classes (ServiceDiscoveryManager first) when its
			// configuration loads; load it first so that order holds.
			Class.forName(SmackConfiguration.class.getName());
			Class.forName(ServiceDiscoveryManager.class.getName());
		} catch (Exception e) {
			// Failures are only printed, and the class still loads.
			e.printStackTrace();
		}
	}

	/**
	 * Registers extension and IQ providers in Smack's process-wide ProviderManager, so incoming
	 * packets with these element names and namespaces are parsed into the app's packet classes. It
	 * then builds the configuration: TLS enabled, certificate chain verified and self-signed
	 * certificates refused.
	 */
	public ConnectionManager(LinkedList<Messenger> clients) {
		ProviderManager pm = ProviderManager.getInstance();
		// Delayed Messages
		pm.addExtensionProvider("x", "jabber:x:delay", new DelayInformationProvider());
		// DeliveryReceiptsManager
		pm.addExtensionProvider("received", "urn:xmpp:receipts", new DeliveryReceipt.Provider());
		pm.addExtensionProvider("request", "urn:xmpp:receipts", new DeliveryReceiptRequest.Provider());
		// 注册用
		ProviderManager.getInstance().addIQProvider("register", "melvonix:iq:register", new RegisterProvider());
		ProviderManager.getInstance().addIQProvider("modify", "melvonix:iq:modify", new ModifyProvider());
		// Several element names repeat (delete, report, list, detail), but each is paired with a
		// different namespace, and the provider is chosen by name and namespace together.
		ProviderManager.getInstance().addIQProvider("info", "exchange2.user.info", new UserInfoProvider());
		ProviderManager.getInstance()
				.addIQProvider("list_square", "exchange2.post.list_square", new SquareProvider());
		ProviderManager.getInstance().addIQProvider("like", "exchange2.post.like", new MediaLikeProvider());
		ProviderManager.getInstance().addIQProvider("delete", "exchange2.post.delete", new MediaDeleteProvider());
		ProviderManager.getInstance().addIQProvider("delete", "exchange2.avatar.delete",
				new AvatarDeleteProvider());
		ProviderManager.getInstance().addIQProvider("detail", "exchange2.post.detail", new MediaDetailProvider());
		ProviderManager.getInstance().addIQProvider("report", "exchange2.post.report", new ReportMediaProvider());
		ProviderManager.getInstance().addIQProvider("report", "exchange2.post.comment.report",
				new ReportCommentProvider());
		ProviderManager.getInstance().addIQProvider("comment", "exchange2.post.comment", new CommentProvider());
		ProviderManager.getInstance().addIQProvider("comments", "exchange2.post.comments", new CommentListProvider());
		ProviderManager.getInstance().addIQProvider("list_liked", "exchange2.post.list_liked",
				new LikeListProvider());
		ProviderManager.getInstance().addIQProvider("list_user", "exchange2.post.list_user",
				new UserMediasProvider());
		ProviderManager.getInstance().addIQProvider("list", "exchange2.message.list", new MessageProvider());
		ProviderManager.getInstance().addIQProvider("pair", "exchange2.exchange.pair", new ExchangePairProvider());
		ProviderManager.getInstance().addIQProvider("cancel_pair", "exchange2.exchange.cancel_pair",
				new ExchangeCancelPairProvider());
		ProviderManager.getInstance().addIQProvider("detail", "exchange2.exchange.detail",
				new ExchangeDetailProvider());
		ProviderManager.getInstance().addIQProvider("express", "exchange2.exchange.express",
				new ExchangeExpressProvider());
		ProviderManager.getInstance().addIQProvider("list", "exchange2.exchange.list", new ExchangeListProvider());
		ProviderManager.getInstance().addIQProvider("delete", "exchange2.exchange.post.delete",
				new ExchangeDeletePostProvider());

		// 5222 is the standard XMPP client port.
		mConfig = new ConnectionConfiguration(UriConfig.getServerUrl(), 5222);
		mClients = clients;
		mConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		// With SASL off, Smack logs in through the non-SASL authentication path.
		mConfig.setSASLAuthenticationEnabled(false);
		mConfig.setCompressionEnabled(false);
		mConfig.setSelfSignedCertificateEnabled(false);
		mConfig.setVerifyChainEnabled(true);
		mConfig.setSendPresence(true);
		// The roster is not fetched at login; chats are tracked through mChats instead, and
		// presence is still sent.
		mConfig.setRosterLoadedAtLogin(false);
		// 自动重连接
		mConfig.setReconnectionAllowed(true);
	}

	/**
	 * Lets the manager be handed to a Thread, so the blocking connect runs off the caller's
	 * thread.
	 */
	public void run() {
		connect();
	}

	/**
	 * Creates a fresh XMPPConnection from the shared configuration and connects without logging
	 * in. The creation listener must be added before conn.connect(), because Smack fires
	 * connectionCreated during that call, and that callback obtains mChatManager and sends clients
	 * what 16. On any exception the chat map is cleared, the app flag set false, and clients
	 * receive 32 with no object.
	 */
	void connect() {
		Connection conn = new XMPPConnection(mConfig);
		Connection.addConnectionCreationListener(this);
		try {
			conn.connect();
			mConn = conn;
			// Passing this as both listener and filter routes every packet that passes accept() to
			// processPacket.
			conn.addPacketListener(this, this);
			mConn.addConnectionListener(new ConnectionListener() {

				@Override
				public void connectionClosed() {
					Log.i(TAG, "连接关闭");
					// Both close paths go through connectFailed and differ only in the flag
					// passed: 32768 here, 32 on error.
					connectFailed(32768);
				}

				@Override
				public void connectionClosedOnError(Exception e) {
					Log.i(TAG, "连接异常");
					connectFailed(32);
				}

				@Override
				public void reconnectingIn(int seconds) {
					// Stored so that pingMyServer and the ping-failure listener stay quiet while
					// Smack's automatic reconnection is counting down.
					reconnectingInSeconds = seconds;
					Log.i(TAG, "reconnectingIn:" + seconds);
				}

				@Override
				public void reconnectionFailed(Exception e) {
					// Zero means no reconnection is pending, which lets ping failures reach
					// clients again.
					reconnectingInSeconds = 0;
					Log.i(TAG, "reconnectionFailed:" + e);
				}

				@Override
				public void reconnectionSuccessful() {
					reconnectingInSeconds = 0;
					// Reports the restored connection to clients with what 16 through
					// hasConnected, the same report connectionCreated made after the first
					// connect.
					hasConnected();
					Log.i(TAG, "reconnectionSuccessful");
				}
			});

			DeliveryReceiptManager vDeliveryReceiptManager = DeliveryReceiptManager.getInstanceFor(mConn);
			// Answers incoming receipt requests automatically; sendChatMessage asks peers for
			// receipts in turn.
			vDeliveryReceiptManager.enableAutoReceipts();

			// Ping setup needs a live mConn, so it comes last.
			registerPing();
		} catch (Exception e) {
			Log.e(TAG, "服务连接失败：" + e.toString());
			e.printStackTrace();
			synchronized (mChats) {
				mChats.clear();
			}
			App.getInstance().mIsConnected = false;
			onReceived(32, null);
		}
	}

	/**
	 * Drops every cached Chat, since each belongs to the closed connection, marks the app
	 * disconnected and passes the flag to clients with no object.
	 */
	void connectFailed(int flag) {
		synchronized (mChats) {
			mChats.clear();
		}
		App.getInstance().mIsConnected = false;
		onReceived(flag, null);
	}

	/**
	 * Registration and Authentication replies are kept out because sendPacket handles those two
	 * types synchronously through AccountManager and login, then forwards the request packet
	 * itself to clients.
	 */
	public boolean accept(Packet packet) {
		return !(packet instanceof Registration) && !(packet instanceof Authentication);
	}

	/**
	 * A Message with no recipient is handled as a chat message here. Messages that carry a
	 * recipient are ignored in this path; messages in chats registered through chatCreated or
	 * startCreateChat reach processMessage through the message listener instead. Every other
	 * packet is forwarded to clients as what 8.
	 */
	public void processPacket(Packet packet) {
		Log.d(TAG, "接受 Packet: " + packet.toXML());
		if (packet instanceof Message) {
			Message message = (Message) packet;
			String to = message.getTo();
			if (to == null) {
				processMessage(null, message);
			}
		} else {
			String to = packet.getTo();
			int n;
			if (to == null) {
				n = -1;
			} else {
				// A recipient such as user@host/res::abc carries a token after the double colon;
				// the text after it, abc in this case, becomes the app's session.
				n = to.indexOf("::");
			}
			if (n != -1) {
				App.getInstance().session = to.substring(n + "::".length());
				Log.d("SESSION", "SESSION：" + App.getInstance().session);
			}
			onReceived(8, packet);
		}
	}

	/**
	 * 分发数据给客户端
	 */
	private void onReceived(int what, Object obj) {
		Log.i(TAG, "onReceived: " + obj);
		// A fresh Message is obtained for each client. A client that throws RemoteException is
		// printed and skipped, but stays in the list.
		synchronized (mClients) {
			for (Messenger client : mClients) {
				android.os.Message msg = android.os.Message.obtain(null, what, obj);
				try {
					client.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 发送一个Packet 到服务器
	 */
	public void sendPacket(final Packet packet) {
		Log.i(TAG, "sendPacket: " + packet.toXML());
		// While disconnected nothing is sent and no reply reaches clients.
		if (isConnection()) {
			// Every packet is addressed to the server's service name, replacing any recipient the
			// caller set.
			packet.setTo(mConn.getServiceName());
			// Registration runs synchronously on the caller's thread. A failure is written into
			// the same packet as its error, and the packet is echoed to clients as what 8, so they
			// read success or error from it.
			if (packet instanceof Registration) {
				Registration reg = (Registration) packet;
				AccountManager account = new AccountManager(mConn);
				try {
					account.createAccount(reg.getAttributes().get("username"),
							reg.getAttributes().get("password"), reg.getAttributes());
				} catch (XMPPException e) {
					reg.setError(e.getXMPPError());
				}
				onReceived(8, packet);
			} else if (packet instanceof Authentication) {
				// Login blocks on the network, so it runs on a new thread and is skipped when the
				// connection is already authenticated. The packet, with any XMPPError set, is then
				// posted to the static Handler so clients are notified from that Handler's thread.
				new Thread() {
					public void run() {
						Authentication auth = (Authentication) packet;
						if (isConnection() && !mConn.isAuthenticated()) {
							try {
								mConn.login(auth.getUsername(), auth.getPassword(), "Exchange");
							} catch (XMPPException e) {
								e.printStackTrace();
								// Only XMPPException sets an error on the packet; other failures
								// are printed, and clients get the packet with no error.
								auth.setError(e.getXMPPError());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						mHandler.postDelayed(new Runnable() {
							public void run() {
								onReceived(8, packet);

							}
						}, 0);
					};
				}.start();
			} else {
				mConn.sendPacket(packet);
			}
		}
	}

	/**
	 * Runs on its own thread because PingManager.pingMyServer waits for the server's reply, and
	 * the result is only logged. With no PingManager yet and no reconnection pending, clients get
	 * 131072 with no object.
	 */
	public void pingMyServer() {

		new Thread() {
			public void run() {
				if (mPingManager != null) {
					long time = System.currentTimeMillis();
					boolean isPingSuccess = mPingManager.pingMyServer();
					Log.d(TAG, (System.currentTimeMillis() - time) + "心跳" + isPingSuccess);
				} else if (reconnectingInSeconds == 0) {
					onReceived(131072, null);
				}
			}
		}.start();
	}

	/**
	 * Seconds until Smack's next reconnection attempt, as last reported, or 0 when none is
	 * pending; written by Smack callbacks and read from ping threads.
	 */
	private int reconnectingInSeconds;

	/**
	 * Asks Smack to ping the server every 120 seconds. On a failure, clients get 131072 only if
	 * the last successful ping is over 30 seconds old and no reconnection is pending. For example,
	 * a last success 45 s ago with reconnectingInSeconds 0 reports, while one 20 s ago, or a
	 * reconnect due in 10 s, does not.
	 */
	public void registerPing() {
		mPingManager = PingManager.getInstanceFor(mConn);
		mPingManager.setPingIntervall(120);

		mPingManager.registerPingFailedListener(new PingFailedListener() {
			public void pingFailed() {
				Log.d(TAG, "PING 失败 ..." + (System.currentTimeMillis() - mPingManager.getLastSuccessfulPing()) / 1000);
				if (System.currentTimeMillis() - mPingManager.getLastSuccessfulPing() > 1000 * 30
						&& reconnectingInSeconds == 0) {
					Log.d(TAG, "心跳包，连续30秒没有数据返回，重新连接");
					App.getInstance().mIsConnected = false;
					onReceived(131072, null);
				}
			}
		});
		return;
	}

	// 采用离线消息管理的方法来获取历史消息
	public Map<String, List<HashMap<String, String>>> getHisMessage() {
		// Returns null when the server reports no offline messages. Otherwise it maps each sender
		// address to that sender's messages in arrival order, each as a string map of its body and
		// properties. If a step throws after the map exists, the part built so far is returned.
		Map<String, List<HashMap<String, String>>> offlineMsgs = null;
		try {
			OfflineMessageManager offlineManager = new OfflineMessageManager(mConn);
			Iterator<Message> it = offlineManager.getMessages();
			int count = offlineManager.getMessageCount();
			if (count <= 0) {
				return null;
			}
			offlineMsgs = new HashMap<String, List<HashMap<String, String>>>();
			// Each message goes under its sender: its body and its properties, as strings.
			while (it.hasNext()) {
				Message message = it.next();
				HashMap<String, String> msg = new HashMap<String, String>();
				msg.put("body", message.getBody());
				// String.valueOf turns a null property value into the text null.
				for (String name : message.getPropertyNames()) {
					msg.put(name, String.valueOf(message.getProperty(name)));
				}
				if (!offlineMsgs.containsKey(message.getFrom())) {
					offlineMsgs.put(message.getFrom(), new LinkedList<HashMap<String, String>>());
				}
				offlineMsgs.get(message.getFrom()).add(msg);
			}
			// Messages are deleted from the server only after all were copied, so a failure in the
			// loop leaves them stored for the next call.
			offlineManager.deleteMessages();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return offlineMsgs;
	}

	public void online() {
	}

	/**
	 * 是否建立连接
	 */
	public boolean isConnection() {
		// Recomputes the app-wide connected flag on every call, so each check also refreshes
		// App.mIsConnected. A socket that is connected but not logged in still counts.
		App.getInstance().mIsConnected = (mConn != null) && (mConn.isConnected());
		Log.d(TAG, "是否連接服務器" + App.getInstance().mIsConnected);
		return App.getInstance().mIsConnected;
	}

	/**
	 * Replaces mConn and mChatManager with the connection Smack reports and attaches this as chat
	 * listener; connect() relies on this running before it adds its own listeners.
	 */
	public void connectionCreated(Connection connection) {
		mConn = connection;
		mChatManager = connection.getChatManager();
		mChatManager.addChatListener(this);
		hasConnected();

		Log.d(TAG, "has connected");
	}

	/**
	 * Called after the first connect and after each automatic reconnect; sets the flag and sends
	 * clients what 16 with no object.
	 */
	public void hasConnected() {
		Log.d(TAG, "已经连接到服务器了");
		App.getInstance().mIsConnected = true;
		onReceived(16, null);
	}

	/**
	 * createChat in startCreateChat fires this on the same thread while that method holds the
	 * mChats lock; the lock is re-entrant, so the nested block does not wait. Local chats already
	 * have their listener from createChat, so they are only stored and announced as 256. Chats the
	 * peer opens get this object as listener only when their resolved id is not empty.
	 */
	public void chatCreated(Chat chat, boolean createdLocally) {
		Log.d(TAG, new StringBuilder().append(chat.getParticipant()).append(", local: ").append(createdLocally)
				.toString());
		synchronized (mChats) {
			if (createdLocally) {
				mChats.put(Utils.resolveJID(chat.getParticipant()), chat);
				onReceived(256, chat.getParticipant());
			} else {
				String id = Utils.resolveJID(chat.getParticipant());
				if (!Utils.isEmpty(id)) {
					chat.addMessageListener(this);
					mChats.put(id, chat);
				}
			}
		}
	}

	/**
	 * An existing chat is only announced again as 256. Otherwise createChat triggers chatCreated,
	 * which makes the announcement. Nothing happens before connectionCreated or while
	 * disconnected.
	 */
	public void startCreateChat(String to) {
		Log.d(TAG, "createChat width: " + to);
		if (mChatManager != null && isConnection()) {
			synchronized (mChats) {
				String id = Utils.resolveJID(to);
				if (mChats.containsKey(id)) {
					onReceived(256, to);
				} else {
					Chat chat = mChatManager.createChat(to, this);
					mChats.put(id, chat);
				}

			}
		}
	}

	/**
	 * When the chat is missing, or sending throws (which also drops the chat), clients get 262144
	 * with an empty string. If still connected, a new chat is then started, but this message is
	 * not sent again.
	 */
	public void sendChatMessage(Message msg) {
		Chat chat;
		synchronized (mChats) {
			chat = mChats.get(Utils.resolveJID(msg.getTo()));
		}
		boolean b = false;
		if (chat != null && isConnection()) {
			try {
				// 请求送达回执
				DeliveryReceiptManager.addDeliveryReceiptRequest(msg);
				chat.sendMessage(msg);
				Log.d(TAG, "发送消息: " + msg.toXML());
				b = true;
			} catch (Exception e) {
				e.printStackTrace();
				unRegisterChat(Utils.resolveJID(msg.getTo()));
				chat = null;
			}
		}
		if (b == false) {
			onReceived(262144, "");
		}
		if (chat == null && isConnection()) {
			Log.d(TAG, "会话没有创建，创建会话" + msg.getTo());
			startCreateChat(msg.getTo());
		}
	}

	/**
	 * MessageAnalyze fills chatInfo and decides whether the message is handled at all. Types 100
	 * and above trigger an exchange detail request. Other messages from shielded or blacklisted
	 * friends are dropped silently; the rest are stored, hinted and forwarded to clients as what
	 * 8.
	 */
	public void processMessage(Chat chat, Message message) {
		Log.d(TAG, "处理Message: " + message.toXML());
		ChatInfo chatInfo = new ChatInfo();
		if (MessageAnalyze.analyze(chatInfo, message)) {
			if (chatInfo.type >= 100) {
				// Removing the pending task before posting merges bursts: several such messages
				// within a second lead to one request, sent one second after the last.
				mHandler.removeCallbacks(pairTask);
				mHandler.postDelayed(pairTask, 1000);
			} else {
				if (PersistenceDataUtil.isShield(App.getInstance(), chatInfo.getFriendUid())) {
					// 屏蔽用户
				} else if (PersistenceDataUtil.isBlacklist(chatInfo.getFriendUid())) {
					// 黑名单用户
				} else {
					hintMessage(chatInfo);
					onReceived(8, message);
				}
			}
		}
	}

	/**
	 * Static and created when the class loads, so it uses the Looper of the thread that first
	 * loads the class; onReceived calls posted from the login thread run there.
	 */
	private static Handler mHandler = new Handler();

	/**
	 * Requests exchange details with count 30 through sendPacket, so it does nothing while
	 * disconnected.
	 */
	private Runnable pairTask = new Runnable() {

		@Override
		public void run() {
			ExchangeDetailParams params = new ExchangeDetailParams();
			params.count = 30;
			sendPacket(params.getIQ());
		}
	};

	/**
	 * Counts the user as chatting only when screen_type is 0 and the top task's activity is the
	 * chat screen, open for this same friend. It then finds or creates the session, marks the
	 * message unread unless the user is chatting, saves it, and either vibrates or posts a
	 * notification.
	 */
	public static void hintMessage(ChatInfo chatInfo) {
		boolean isOpenScreen = App.getInstance().screen_type == 0;
		boolean isChatting;
		if (isOpenScreen) {
			isChatting = false;
			try {
				ActivityManager am = (ActivityManager) App.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
				// An empty task list or a null top activity throws here, and the empty catch then
				// treats the user as not chatting.
				ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
				if (cn.getClassName().equals("com.melvonix.exchange.ui.ChatActivity")) {
					isChatting = ChatActivity.friendUid.equals(chatInfo.getFriendUid());
				}
			} catch (Exception e) {
			}
		} else {
			isChatting = false;
		}

		SessionInfo sessionInfo = null;
		for (SessionInfo session : App.getInstance().sessions) {
			if (session.isMate(chatInfo.getFriendUid())) {
				sessionInfo = session;
				break;
			}
		}

		boolean isNewChat = false;
		if (sessionInfo == null) {
			Log.d(TAG, "创建新会话");
			isNewChat = true;
			sessionInfo = new SessionInfo(App.getInstance().userName, chatInfo.getFriendUid());
			sessionInfo.image_id = chatInfo.image_id;
			// New sessions go to the front of the in-memory list, and a broadcast further down
			// announces them.
			App.getInstance().sessions.add(0, sessionInfo);
		}

		if (!isChatting) {
			// The session row is saved with its higher unread count only when not chatting.
			sessionInfo.noReading++;
			SessionDao.getInstance(App.getInstance()).addSessionInfo(sessionInfo);
		}

		// session_id is set before saving, so the stored message links to its session.
		chatInfo.session_id = sessionInfo.session_id;
		sessionInfo.addChat(chatInfo);

		MessageDao.getInstance(App.getInstance()).addMessageInfo(chatInfo);
		if (isNewChat) {
			Intent intent = new Intent();
			intent.setAction("android.melvonix.session.add");
			App.getInstance().sendBroadcast(intent);
		}

		// 处理提示
		if (isOpenScreen && isChatting && App.getInstance().isShake) {
			Vibrator mVibrator = (Vibrator) App.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
			// Pattern {0, 70} starts at once and vibrates for 70 ms; repeat index -1 plays it
			// once.
			mVibrator.vibrate(new long[] { 0, 70 }, -1);
		} else {
			// Every other case, including an open chat with shake off, ends in notification, which
			// still honours isNotify.
			notification(sessionInfo);
		}

	}

	/**
	 * Sessions waiting for mNotificationTask, which notifies each of them and then empties the
	 * set.
	 */
	static HashSet<SessionInfo> notificationMap = new HashSet<SessionInfo>();

	private static Runnable mNotificationTask = new Runnable() {

		@Override
		public void run() {
			for (SessionInfo session : notificationMap) {
				notification(session);
			}
			notificationMap.clear();
		}
	};

	/**
	 * Returns early for a session with no chats or when notifications are off. Sound and vibration
	 * follow the user settings only when screen_type is 1 and the hour is 6 or later; otherwise
	 * only vibration may be set. For example, at hour 3 with voice and shake on, only
	 * DEFAULT_VIBRATE is set.
	 */
	private static void notification(SessionInfo sessionInfo) {
		if (sessionInfo == null || sessionInfo.chats.size() == 0)
			return;
		if (App.getInstance().isNotify == false) {
			// 屏蔽通知
			return;
		}
		NotificationManager messageNotificatioManager = (NotificationManager) App.getInstance().getSystemService(
				Context.NOTIFICATION_SERVICE);
		Notification messageNotification = new Notification(R.drawable.ic_launcher, "新消息", // 狀態列的信息，可為null
				System.currentTimeMillis());

		messageNotification.flags = Notification.FLAG_AUTO_CANCEL; // 点击清除按钮或者点击通知后会自动消失

		Date mDate = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("HH");// 24小时
		// The HH pattern yields 00 to 23, so h runs from 0 to 23.
		int h = Integer.parseInt(sdf.format(mDate));

		if (App.getInstance().screen_type == 1 && h >= 6 && h <= 24) {
			if (App.getInstance().isVoice && App.getInstance().isShake) {
				messageNotification.defaults = Notification.DEFAULT_ALL;// 选择系统声音设置默认，需要添加振动权限
			} else if (App.getInstance().isVoice) {
				messageNotification.defaults = Notification.DEFAULT_SOUND;
			} else if (App.getInstance().isShake) {
				messageNotification.defaults = Notification.DEFAULT_VIBRATE;
			}
		} else {
			if (App.getInstance().isShake) {
				messageNotification.defaults = Notification.DEFAULT_VIBRATE;
			}
		}

		if (App.getInstance().screen_type == 1) {// 锁屏界面
			// Lights are added with |= on top of whatever defaults were chosen above, in
			// screen_type 1 only.
			messageNotification.defaults |= Notification.DEFAULT_LIGHTS;
			messageNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
		}

		Intent msgIntent = new Intent(App.getInstance(), ChatActivity.class);
		msgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		msgIntent.putExtra("UID", sessionInfo.friend_uid);
		// A fixed request code with FLAG_UPDATE_CURRENT makes every chat share one PendingIntent,
		// so its UID extra becomes the latest friend notified.
		PendingIntent contentIntent = PendingIntent.getActivity(App.getInstance(), R.string.app_name, msgIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);


		String content = "";
		// The text comes from the session's last chat. Types 1 to 7 give the text or a media
		// label; any other type shows an empty line.
		ChatInfo chatInfo = sessionInfo.chats.get(sessionInfo.chats.size() - 1);
		if (chatInfo.type == 1) {
			content = chatInfo.getContent();
		} else if (chatInfo.type == 4) {
			content = "[语音]";
		} else if (chatInfo.type == 3) {
			content = "[图片]";
		} else if (chatInfo.type == 2) {
			content = "[涂鸦]";
		} else if (chatInfo.type == 5) {
			content = "[视频]";
		} else if (chatInfo.type == 6) {
			content = "[媒体]";
		} else if (chatInfo.type == 7) {
			content = "[位置]";
		}

		messageNotification.setLatestEventInfo(App.getInstance(), "新消息", content, contentIntent);

		// The id is the friend uid's hash, so each friend's notification is updated in place
		// rather than stacked.
		messageNotificatioManager.notify(sessionInfo.friend_uid.hashCode(), messageNotification);
	}

	public void unRegisterChat(String uid) {
		synchronized (mChats) {
			// The key must be in the resolved JID form that mChats uses.
			mChats.remove(uid);
		}
	}

	/**
	 * 断开连接
	 */
	public void disconnect() {
		if (isConnection()) {
			mConn.disconnect();
		}
		// mConn is cleared even when already disconnected, so isConnection stays false until
		// connect or connectionCreated sets it again.
		mConn = null;
	}

	/**
	 * 关闭连接管理
	 */
	public void close() {
		// Detaches from Smack and drops chats and clients, but leaves the socket open; disconnect
		// closes it. Clearing mClients also empties the caller's list, since it is the same
		// object.
		if (mChatManager != null) {
			mChatManager.removeChatListener(this);
		}
		Connection.removeConnectionCreationListener(this);
		mChatManager = null;
		synchronized (mChats) {
			mChats.clear();
		}
		synchronized (mClients) {
			mClients.clear();
		}
	}
}
