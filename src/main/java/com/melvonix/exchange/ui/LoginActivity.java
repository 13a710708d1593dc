/*
 * Runs the first-launch flow. With a stored user name it goes straight to MainActivity; otherwise
 * it loads credentials and sends an XMPP Authentication packet once the base class reports a
 * connection. A successful login saves the credentials, sets up App state and opens MainActivity.
 * A 401 error swaps the splash for a sex picker and a guide pager; a choice there sends a
 * Registration packet, and success triggers another login. Each attempt starts a guard thread that
 * posts timed handler messages: first a reconnect retry, then a warning, then process exit. The
 * thread stops posting once threadId changes or the activity is finishing.
 */
package com.melvonix.exchange.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.lbs.LBSUtil;
import com.melvonix.exchange.lbs.MLocation;
import com.melvonix.exchange.pojos_v2.params.ModifyParams;
import com.melvonix.exchange.pojos_v2.result.ModifyResult;
import com.melvonix.exchange.utils.AnimationUtil;
import com.melvonix.exchange.utils.CMessage;
import com.melvonix.exchange.utils.Log;
import com.melvonix.exchange.utils.PersistenceDataUtil;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.view.GuideView;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.packet.Authentication;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * 引导界面和登陆界面
 */
public class LoginActivity extends BaseActivity {
	private static final String TAG = LoginActivity.class.getSimpleName();

	/**
	 * -1 means no choice yet; the picker sets 1 or 2, resolveLoginResult sends a profile update
	 * only when this is above 0, and the first onFling branch requires it to differ from -1.
	 */
	public static int sex = -1;
	public static boolean isRegister = false;

	/**
	 * True when App holds no user name; it chooses between the login path and jumping to
	 * MainActivity, and it is what isNeedBindService returns.
	 */
	public boolean isRenew = true;
	private GuideView mGuideView;
	private RelativeLayout guide_sex;
	private GestureDetector mGestureDetector;

	private String userName = null;
	private String password = null;

	/**
	 * Generation counter for guard threads: each thread keeps the value it started with and stops
	 * posting once this moves on. E.g. a thread started at 1 goes quiet after welcomeView raises
	 * it to 2.
	 */
	private int threadId;

	/**
	 * Filled asynchronously by the location callback in welcomeView; while it is still null,
	 * register and the profile update omit the address, lat and lon fields.
	 */
	private MLocation mLocation;

	/**
	 * Created only in onFling; handler case 1 treats null as grounds to quit.
	 */
	private ProgressDialog waittingDialog;
	public static boolean isWelcome = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Computed before super.onCreate so isNeedBindService already answers correctly if the
		// base class asks during creation.
		isRenew = Utils.isEmpty(App.getInstance().userName);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);

		mGestureDetector = new GestureDetector(this,
				new MyOnGestureListener());

		if (!isRenew) {
			// 跳转到主界面
			Intent intent = new Intent(LoginActivity.this, MainActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.welcome_out, R.anim.welcome_in);
			this.finish();
		} else {
			// Credentials must be in place before a connection arrives, because hasConnected calls
			// login with these fields.
			InitCertificate();
			startGuardThread();
		}
	}

	/**
	 * 初始化登陆上服务器的凭证
	 */
	private void InitCertificate() {
		// 第一次登陆
		if (Utils.isEmpty(App.getInstance().userName)) {
			// Cleared again in resolveLoginResult when App already has sessions.
			isWelcome = true;
			String[] certificate = Utils.getAccount(mSelfAct);
			// Only an array of exactly two entries (user name, password) is used; otherwise both
			// fields stay null.
			if (certificate != null && certificate.length == 2) {
				userName = certificate[0];
				password = certificate[1];
				App.getInstance().userName = userName;
			}
		}
	}

	@Override
	protected void hasBindActivity() {
		super.hasBindActivity();
		// Already connected means a logged-in session, so MainActivity opens directly; otherwise
		// the login is sent later from hasConnected.
		if (isConnected()) {
			Intent intent = new Intent(LoginActivity.this, MainActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.welcome_out, R.anim.welcome_in);
			this.finish();
		} else {
			Log.d(TAG, "onResume 连接服务器");
			reconnection();
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Codes come from the guard thread: 0 at 5 s retries the connection, 2 at 10 s shows a
			// warning, 1 at 12 s gives up.
			switch (msg.what) {
			case 0:
				Log.i(TAG, "是否连接服务器" + isConnected());
				if (!isConnected()) {
					reconnection();
				}
				break;
			case 1:
				// Because the dialog is cancelable, a user who dismissed it leaves it non-null and
				// hidden, and the process survives; with no dialog or a visible one the process is
				// killed.
				if (waittingDialog == null || waittingDialog.isShowing()) {
					if (waittingDialog != null) {
						waittingDialog.dismiss();
					}
					CMessage.Show(LoginActivity.this, "无法登陆服务器");
					exit();
					System.exit(0);
				}
				break;
			case 2:
				CMessage.Show(LoginActivity.this, "无法登陆服务器");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 启动守护线程
	 */
	public void startGuardThread() {
		threadId++;
		final int id = threadId;
		new Thread() {
			public void run() {
				try {
					Thread.sleep(5 * 1000);
					// Each stage rechecks both conditions, so finishing the activity or starting a
					// newer thread silences the remaining messages.
					if (!isFinishing() && id == threadId) {
						handler.obtainMessage(0).sendToTarget();
						Thread.sleep(5 * 1000);
						if (!isFinishing() && id == threadId) {
							handler.obtainMessage(2).sendToTarget();
							Thread.sleep(2 * 1000);
							if (!isFinishing() && id == threadId) {
								handler.obtainMessage(1).sendToTarget();
							}
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	@Override
	protected void hasConnected() {
		super.hasConnected();
		login();
	}

	/**
	 * 登陆
	 */
	private void login() {
		Authentication login = new Authentication();
		login.setUsername(userName);
		login.setPassword(password);
		sendPacket(login);
	}

	@Override
	protected void resolveLoginResult(Authentication auth) {
		XMPPError error = auth.getError();
		// Success needs both a user name in the reply and no error; a reply with neither quits
		// below.
		if (!Utils.isEmpty(auth.getUsername()) && error == null) {
			Log.i(TAG, "登陆成功" + auth.getUsername() + ", from: " + auth.getFrom()
					+ ", to: " + auth.getTo() + ", session: "
					+ App.getInstance().session + ", jid: ");
			if (waittingDialog != null) {
				waittingDialog.dismiss();
			}
			// Credentials are persisted only after the server accepted them.
			PersistenceDataUtil.setUserCertificate(mSelfAct, new String[] {
					userName, password });
			App.getInstance().userName = auth.getUsername();
			App.getInstance().InitCertificate();
			App.getInstance().InitDatabase();
			if (Utils.isEmpty(App.getInstance().sessions)) {
				App.getInstance().sessions = new ArrayList<>();
			} else {
				isWelcome = false;
			}

			// Positive only after a choice in the picker, so the profile update with location goes
			// out only for a newly registered user.
			if (sex > 0) {
				ModifyParams params = new ModifyParams();
				params.sex = (short) sex;
				if (mLocation != null) {
					params.address = Utils.groupAddress(mLocation);
					params.lat = mLocation.Latitude;
					params.lon = mLocation.Longitude;
				}
				sendParamsMessage(params);
			}
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.welcome_out, R.anim.welcome_in);
			finish();
		} else if (error != null) {
			Log.w(TAG, "login failed, code: " + error.getCode());
			// 401 is treated as an unknown account and leads to registration; any other code quits
			// the process.
			if (error.getCode() == 401) {
				// 当前用户不存在
				welcomeView();
			} else {
				exit();
				System.exit(0);
			}
		} else {
			exit();
			System.exit(0);
		}
	}

	/**
	 * 注册用户
	 */
	private void register() {
		Registration reg = new Registration();
		reg.setType(IQ.Type.SET);
		HashMap<String, String> attrs = new HashMap<String, String>();
		attrs.put("username", userName);
		attrs.put("password", password);
		// Sent as "1" or "2" after a picker click; the location attributes appear only once a
		// location has arrived.
		attrs.put("sex", String.valueOf(sex));
		if (mLocation != null) {
			attrs.put("address", Utils.groupAddress(mLocation));
			attrs.put("lat", String.valueOf(mLocation.Latitude));
			attrs.put("lon", String.valueOf(mLocation.Longitude));
		}
		reg.setAttributes(attrs);
		sendPacket(reg);
	}

	@Override
	protected void resolveRegisterResult(Registration reg) {
		XMPPError e = reg.getError();
		if (e == null) {
			Log.d(TAG, "username: " + reg.getTo() + ", " + reg.getFrom() + ", ");
			// The account now exists, so the same userName and password are used to log in again.
			isRegister = true;
			login();
		} else {
			int code = e.getCode();
			// Only logged; the running guard thread ends the attempt and quits the process unless
			// its threadId is superseded.
			Log.w(TAG, "register failed, code: " + e.getCode());
		}
	}

	/**
	 * 更新注册信息
	 */
	private void updateRegister() {
		ModifyParams params = new ModifyParams();
		if (mLocation != null) {
			params.address = Utils.groupAddress(mLocation);
			params.lat = mLocation.Latitude;
			params.lon = mLocation.Longitude;
		}
		params.sex = (short) sex;
		sendParamsMessage(params);
	}

	@Override
	public void resolveResult(IQ iq) {
		if (iq instanceof ModifyResult) {
			ModifyResult result = (ModifyResult) iq;
			Log.d(TAG, "ModifyResult result: " + result.result);
			if (!result.isSucceed() || waittingDialog == null || !waittingDialog.isShowing()) {
				result.isSucceed();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back while the guide is showing returns to its first page; back anywhere else kills the
		// process.
		if (keyCode == KeyEvent.KEYCODE_BACK && mGuideView != null
				&& mGuideView.getVisibility() == View.VISIBLE) {
			mGuideView.setCurrentItem(0, true);
			ret = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			System.exit(0);
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private void welcomeView() {
		// Raising the counter silences the pending guard thread so the picker is not closed by its
		// exit message.
		threadId++;
		findViewById(R.id.logo).setVisibility(View.GONE);
		findViewById(R.id.progress_bar).setVisibility(View.GONE);

		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main);

		guide_sex = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.guide_sex, null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		guide_sex.setLayoutParams(params);
		guide_sex.setClickable(true);
		guide_sex.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Both overlays feed the shared gesture detector and return false, so the views
				// still handle the touch themselves.
				mGestureDetector.onTouchEvent(event);
				return false;
			}
		});
		mainLayout.addView(guide_sex);

		mGuideView = new GuideView(this);
		mGuideView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				return false;
			}
		});
		mainLayout.addView(mGuideView);

		guide_sex.findViewById(R.id.sex1).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Registers right away, restarts the guard thread and brings back the logo
						// and progress bar while the picker hides.
						sex = 1;
						register();
						startGuardThread();
						findViewById(R.id.logo).setVisibility(View.VISIBLE);
						findViewById(R.id.progress_bar).setVisibility(
								View.VISIBLE);
						guide_sex.setVisibility(View.GONE);
					}
				});
		guide_sex.findViewById(R.id.sex2).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						sex = 2;
						register();
						startGuardThread();
						findViewById(R.id.logo).setVisibility(View.VISIBLE);
						findViewById(R.id.progress_bar).setVisibility(
								View.VISIBLE);
						guide_sex.setVisibility(View.GONE);
					}
				});

		// The result only lands in mLocation; on failure it stays null.
		LBSUtil.getBAIDUPlacename(this, new LBSUtil.LocationListener() {

			@Override
			public void onLocationSuccess(MLocation location) {
				mLocation = location;
			}

			@Override
			public void onLocationFail() {
			}
		});
	}

	public void showGuide(int startOffset) {
		// The guide opens on item 1, not 0, and slides in from one full width to the right over
		// 400 ms after startOffset while the picker fades to 0.5 alpha and scales to 0.7.
		mGuideView.setVisibility(View.VISIBLE);
		mGuideView.setCurrentItem(1, false);

		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				1, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		animation.setStartOffset(startOffset);
		animation.setDuration(400);
		animation.setInterpolator(new DecelerateInterpolator());
		mGuideView.startAnimation(animation);

		AnimationUtil.startComposeAnimation(guide_sex, new Animation[]{
				AnimationUtil.getAlphaAnimation(400, 1.0f, 0.5f),
				AnimationUtil.getScaleAnimation(400, 0.7f)
		}, null, startOffset);
	}

	class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// Combines speed and travel: velocityX -1000 with a 200 px leftward drag gives -1000 -
			// 200*5 = -2000, below -1500; a rightward fling has positive terms and fails.
			if (velocityX - (e1.getX() - e2.getX()) * 5 < -1500.0f) {
				if (sex != -1 && mGuideView.getVisibility() != View.VISIBLE) {
					showGuide(0);
				} else if (mGuideView.getVisibility() == View.VISIBLE
						&& mGuideView.getCurrentItem() == mGuideView.guide.length) {
					waittingDialog = new ProgressDialog(LoginActivity.this);
					waittingDialog
							.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					waittingDialog.setIndeterminate(false);
					waittingDialog.setCancelable(true);
					waittingDialog.setMessage("正在注册...");
					waittingDialog.show();
					register();
					startGuardThread();
				}
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}

	@Override
	protected boolean isNeedBindService() {
		return isRenew;
	}
}
