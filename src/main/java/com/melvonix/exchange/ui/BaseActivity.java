/*
 * Base Activity that talks to MessageService over a pair of Messengers and turns the integer
 * message codes into overridable hooks. Binding happens in onCreate or connect().
 * onServiceConnected then sends code 1 carrying mIncomingMessenger as replyTo, so replies from the
 * service reach IncommingHandler on the main thread. Outgoing calls such as registerChat or
 * sendPacket wrap a code and an object and are dropped while no binder is held. onDestroy sends
 * code 2 and unbinds. The class also adds slide transitions, forwards orientation-sensor angles to
 * a SensorListener between onResume and onPause, and reports pause and resume to MobclickAgent.
 */
package com.melvonix.exchange.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Window;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.pojos_v2.IParams;
import com.melvonix.exchange.service.MessageService;
import com.melvonix.exchange.utils.Log;
import com.umeng.analytics.MobclickAgent;

import org.jivesoftware.smackx.packet.OfflineMessageInfo;

@SuppressLint("ValidFragment")
public class BaseActivity extends Activity {
	private static final String TAG = BaseActivity.class.getSimpleName();

	/**
	 * 即时通讯相关
	 */
	protected boolean mIsDoConnected = false;
	/** 出入消息传送对象 */
	protected Messenger mOutcomeMessenger;
	/**
	 * Set to true only after the code-1 registration message was sent without a RemoteException.
	 */
	protected boolean isBinding = false;
	/** 处理从message Service传送过来的状态 */
	protected IncommingHandler mHandler = new IncommingHandler();
	/** 传入消息传送对象 */
	protected final Messenger mIncomingMessenger = new Messenger(mHandler);
	/**
	 * onServiceDisconnected does nothing, so mOutcomeMessenger keeps whatever value it was last
	 * given.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, BaseActivity.this.getClass().getSimpleName() + " connect to service.");
			mOutcomeMessenger = new Messenger(service);
			// The target is null because the message is delivered through the remote Messenger,
			// not to a local Handler.
			Message msg = Message.obtain(null, 1);
			msg.replyTo = mIncomingMessenger;
			try {
				mOutcomeMessenger.send(msg);
				hasBindActivity();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Set to this in onCreate so subclasses can reach the activity from inner classes.
	 */
	protected BaseActivity mSelfAct;

	/**
	 * Messages sent before onServiceConnected, while mOutcomeMessenger is still null, are silently
	 * discarded rather than queued. A RemoteException is only printed.
	 */
	private void sendMessage(Message msg) {
		if (mOutcomeMessenger != null) {
			try {
				mOutcomeMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the message from the code and object, with the same null guard and error handling as
	 * the overload above.
	 */
	private void sendMessage(int msgWhat, Object obj) {
		if (mOutcomeMessenger != null) {
			Message msg = Message.obtain(null, msgWhat, obj);
			try {
				mOutcomeMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	protected final void registerChat(String packet) {
		sendMessage(64, packet);
	}

	protected final void unregisterChat(String packet) {
		sendMessage(128, packet);
	}

	protected final void reconnection() {
		sendMessage(8192, null);
	}

	protected void serverInterrupt() {
	}

	/**
	 * Binds without startService, so the service exists only while something is bound. connect()
	 * also starts it, which lets it outlive this binding.
	 */
	protected void bindService() {
		Log.d(TAG, "start to bind service " + this.getClass().getSimpleName());
		Intent intent = new Intent(this, MessageService.class);
		bindService(intent, mConnection, Service.BIND_AUTO_CREATE);
	}

	protected boolean isNeedBindService() {
		return true;
	}

	/**
	 * mIsDoConnected makes onDestroy unbind even when isNeedBindService returns false and only
	 * this method bound the service.
	 */
	protected void connect() {
		Log.i(TAG, "启动,绑定服务,连接服务器");
		mIsDoConnected = true;
		Intent intent = new Intent(this, MessageService.class);
		startService(intent);
		bindService(intent, mConnection, Service.BIND_AUTO_CREATE);
	}

	protected void createChatSessionResult(boolean isSuccess, String packet) {
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before any content is set, so subclasses must call
		// setContentView after super.onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSelfAct = this;
		if (this.isNeedBindService()) {
			this.bindService();
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
	}

	protected final void sendPacket(org.jivesoftware.smack.packet.Packet packet) {
		sendMessage(4, packet);
	}

	protected final void sendChatMessage(
			org.jivesoftware.smack.packet.Message packet) {
		sendMessage(1024, packet);
	}

	private void sendMessage(org.jivesoftware.smack.packet.IQ packet) {
		sendMessage(4, packet);
	}

	/**
	 * The IParams is converted to an IQ and goes out with code 4, the same code sendPacket uses.
	 */
	public final void sendParamsMessage(IParams packet) {
		sendMessage(packet.getIQ());
	}

	/**
	 * Reads the app-wide flag on App, not the state of this activity's binding.
	 */
	public boolean isConnected() {
		return App.getInstance().mIsConnected;
	}

	protected void pingServer() {
		sendMessage(65536, null);
	}

	protected void pingFailed() {
	}

	protected void hasConnected() {
		Log.i("BaseActivity", "成功连接服务器");
	}

	protected void connectFailed() {
		Log.i("BaseActivity", "连接服务器失敗");
	}

	protected void messageFailed() {
		Log.i("BaseActivity", "消息发送失败");
	}

	/**
	 * Subclasses that override this should call super, or isBinding stays false.
	 */
	protected void hasBindActivity() {
		isBinding = true;
	}

	protected void resolveChatMessage(
			org.jivesoftware.smack.packet.Message packet) {
	}

	protected void resolveServerBroadcast(
			org.jivesoftware.smack.packet.Message packet) {
		Log.i(TAG, "receive server broadcat message: " + packet.getBody());
	}

	protected void resolveLoginResult(
			org.jivesoftware.smack.packet.Authentication packet) {
	}

	protected void resolveRegisterResult(
			org.jivesoftware.smack.packet.Registration packet) {
	}

	protected void resolveExtension(
			org.jivesoftware.smack.packet.PacketExtension packet) {
		if (packet instanceof OfflineMessageInfo) {
			OfflineMessageInfo info = (OfflineMessageInfo) packet;
		}
	}

	public void resolveResult(org.jivesoftware.smack.packet.IQ packet) {
	}

	public void disconnect() {
		sendMessage(4096, null);
	}

	protected final void exit() {
		sendMessage(16384, null);
	}

	@Override
	protected void onDestroy() {
		// Mirrors the two bind paths. Queued code-8 packets are removed so no hook runs on a
		// destroyed activity. Code 2 with the same replyTo lets the service drop this Messenger
		// before unbindService.
		if (this.isNeedBindService() || mIsDoConnected) {
			mIsDoConnected = false;
			mHandler.removeMessages(8);
			Message msg = Message.obtain(null, 2);
			msg.replyTo = mIncomingMessenger;
			sendMessage(msg);
			unbindService(mConnection);
		}
		super.onDestroy();
	}

	@SuppressLint("HandlerLeak")
	final class IncommingHandler extends Handler {
		/**
		 * The Handler is created during field initialisation on the main thread, so every hook
		 * below runs on the UI thread. Codes not listed are ignored.
		 */
		public void handleMessage(Message msg) {
			Object obj = msg.obj;
			switch (msg.what) {
			case 8:
				// Order matters: in Smack, Authentication and Registration are IQ subclasses, so
				// they must be tested before the generic IQ branch or they would reach
				// resolveResult instead.
				if (obj instanceof org.jivesoftware.smack.packet.Message) {
					org.jivesoftware.smack.packet.Message chat = (org.jivesoftware.smack.packet.Message) obj;
					resolveChatMessage(chat);
				} else if (obj instanceof org.jivesoftware.smack.packet.Authentication) {
					org.jivesoftware.smack.packet.Authentication packet = (org.jivesoftware.smack.packet.Authentication) obj;
					resolveLoginResult(packet);
				} else if (obj instanceof org.jivesoftware.smack.packet.Registration) {
					org.jivesoftware.smack.packet.Registration packet = (org.jivesoftware.smack.packet.Registration) obj;
					resolveRegisterResult(packet);
				} else if (!(obj instanceof org.jivesoftware.smack.packet.PacketExtension)
						&& obj instanceof org.jivesoftware.smack.packet.IQ) {
					// packet extensions are not dispatched here
					org.jivesoftware.smack.packet.IQ packet = (org.jivesoftware.smack.packet.IQ) obj;
					resolveResult(packet);
				}
				break;
			case 16:
				hasConnected();
				break;
			case 32:
				connectFailed();
				break;
			case 256:
				// The service must put a String in obj for codes 256 and 512; any other type
				// throws ClassCastException here.
				createChatSessionResult(true, (String) msg.obj);
				break;
			case 512:
				createChatSessionResult(false, (String) msg.obj);
				break;
			case 32768:
				serverInterrupt();
				break;
			case 131072:
				pingFailed();
				break;
			case 262144:
				messageFailed();
				break;
			}
		}
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Each forward navigation slides the new screen in from the right.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}

	@Override
	public void finish() {
		super.finish();
		// MainActivity closes with the default animation; every other activity plays the reverse
		// slide.
		if (!(this instanceof MainActivity))
			overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	/**
	 * 一下是陀螺儀功能，主要在某些Activity中需要根据陀螺儀的變化做出響應，實現以下方法即可接受陀螺儀相關参數變化
	 * 
	 */
	// 陀螺翼X軸的角度
	interface SensorListener {
		void XAngle(float value);

		// Y軸的角度
		void YAngle(float value);

		// Z軸的角度
		void ZAngle(float value);
	}

	/**
	 * Assigned together with mSensorManager in onStartSensor, so it is non-null whenever the
	 * manager is.
	 */
	private SensorListener mSensorListener;
	private SensorManager mSensorManager;
	/**
	 * Sampling rate passed to registerListener in onResume.
	 */
	private int sensor = SensorManager.SENSOR_DELAY_NORMAL;

	private final SensorEventListener listener = new SensorEventListener() {

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		// For TYPE_ORIENTATION, values[0], [1] and [2] are azimuth, pitch and roll in degrees.
		// They are forwarded as the X, Y and Z angles.
		public void onSensorChanged(SensorEvent event) {
			int sensorType = event.sensor.getType();
			float[] values = event.values;
			switch (sensorType) {
			case Sensor.TYPE_ORIENTATION:
				mSensorListener.XAngle(values[0]);
				mSensorListener.YAngle(values[1]);
				mSensorListener.ZAngle(values[2]);
				break;
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering on every pause stops sensor callbacks while the activity is not in the
		// foreground.
		unregisterListener();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration happens only if onStartSensor ran earlier. Calling onStartSensor after
		// onResume delivers nothing until the next resume.
		if (mSensorManager != null)
			mSensorManager.registerListener(listener,
					mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
					sensor);
		MobclickAgent.onResume(this);
	}

	/**
	 * A null listener is ignored, leaving any earlier listener and manager in place.
	 */
	protected void onStartSensor(SensorListener sensorListener) {
		if (null != sensorListener) {
			mSensorListener = sensorListener;
			mSensorManager = (SensorManager) this
					.getSystemService(Service.SENSOR_SERVICE);
		}
	}

	protected void unregisterListener() {
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(listener);
		}
	}

}
