/*
 * Shows another user's profile screen for the uid passed in the "UID" intent extra. onCreate reads
 * a cached UserInfo from ImDao, or makes a bare one holding only the uid, then InitView binds the
 * views and InitData fills them. A background thread fetches the online state over HTTP and passes
 * it to mhandler, which updates the header line on the main thread. hasBindActivity sends a
 * profile request and an album request, and resolveResult merges their replies into user, stores
 * them through ImDao and redraws. onResume redraws the album strip and header images from whatever
 * user holds at that moment.
 */
package com.melvonix.exchange.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.db.ImDao;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos.UserInfo;
import com.melvonix.exchange.pojos_v2.params.UserInfoParams;
import com.melvonix.exchange.pojos_v2.params.UserMediasParams;
import com.melvonix.exchange.pojos_v2.result.UserInfoResult;
import com.melvonix.exchange.pojos_v2.result.UserMediasResult;
import com.melvonix.exchange.utils.AnimationUtil;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.CMessage;
import com.melvonix.exchange.utils.HttpUtil;
import com.melvonix.exchange.utils.Log;
import com.melvonix.exchange.utils.Utils;

import org.jivesoftware.smack.packet.IQ;

public class UserActivity extends BaseActivity {
	private static final String TAG = UserActivity.class.getSimpleName();
	/**
	 * Taken from the intent once. Each reply is checked against it, so replies for other users are
	 * ignored.
	 */
	private String uid;
	/**
	 * Non-null once onCreate passes the uid check. A UserInfoResult replaces it with the server
	 * copy, keeping the albums already loaded here.
	 */
	private UserInfo user;

	private ImageView head_img;
	private ImageView action_img;
	private TextView introduce_type;// 性别、在线
	private TextView introduce_name; // 昵称
	private TextView introduce_place; // 地点
	private TextView aspect_stature; // 身高
	private TextView aspect_physique; // 体型
	private TextView aspect_face; // 气质
	private TextView like; // 兴趣爱好
	private TextView job; // 工作
	private TextView intro; // 个性
	private TextView autograph;

	private View autograph_layout;
	private View album_layout;
	private View introduce_layout;
	private View aspect_layout;
	private View like_layout;
	private View job_layout;
	private View intro_layout;

	private LinearLayout album;
	private TextView praise;
	/**
	 * Indexed directly by getPhysique(), so 0 means not stated and 1..5 pick a label; for example,
	 * physique 3 for a woman gives 丰满.
	 */
	private String[] data_physique_man = new String[] { "未注明", "偏瘦", "标准", "健壮", "强壮", "偏胖" };
	private String[] data_physique_woman = new String[] { "未注明", "苗条", "匀称", "丰满", "火爆", "偏胖" };
	/**
	 * Indexed by getFace() in the same way, with 1..4 picking a label.
	 */
	private String[] data_qualities = new String[] { "未注明", "兴奋型", "活泼型", "安静型", "忧郁型" };
	/**
	 * Stays 未知 (unknown) until the status thread replies, so an InitData run before then shows
	 * unknown.
	 */
	private String state = "未知 ";

	/**
	 * Marks the user offline only when the reply, trimmed, equals "Unavailable" in any case; any
	 * other text, including an empty one, counts as online. It then rewrites the header in the
	 * same format InitData uses, e.g. "女 . 在线 " for sex 1.
	 */
	Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			String result = (String) msg.obj;
			if (!Utils.isEmpty(result) && result.trim().equalsIgnoreCase("Unavailable")) {
				state = "离线 ";
			} else {
				state = "在线 ";
			}
			introduce_type.setText((user.sex == 1 ? "女" : "男") + " . " + state);
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_user);

		// 初始化数据
		this.uid = getIntent().getExtras().getString("UID");
		// An empty uid ends the activity before any view is bound, so nothing below runs.
		if (Utils.isEmpty(uid)) {
			CMessage.Show(mSelfAct, "错误的用户信息");
			finish();
		} else {

			user = ImDao.getInstance(mSelfAct).getUserInfo(uid);
			// With nothing cached, a blank profile carrying only the uid lets InitData run now;
			// the server reply fills it in later.
			if (user == null) {
				user = new UserInfo();
				user.uid = this.uid;
			}

			// 初始化界面
			InitView();

			InitData();

		}
	}

	private void InitView() {
		Animation animation = AnimationUtil.getTranslateAnimationToSelf(1000, 1.0f, 0.0f, 0.0f, 0.0f); // 设置动画持续时间
		// Overshoot tension 2.0 makes the chat button swing past its resting place before it
		// settles.
		animation.setInterpolator(new OvershootInterpolator(2.0f));
		findViewById(R.id.user_chat_img).startAnimation(animation);
		findViewById(R.id.user_chat_img).setVisibility(View.VISIBLE);
		findViewById(R.id.user_chat_img).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mSelfAct, ChatActivity.class);
				intent.putExtra("UID", uid);
				startActivity(intent);
			}
		});

		autograph_layout = findViewById(R.id.autograph_layout);
		album_layout = findViewById(R.id.album_layout);
		introduce_layout = findViewById(R.id.introduce_layout);
		aspect_layout = findViewById(R.id.aspect_layout);
		like_layout = findViewById(R.id.like_layout);
		job_layout = findViewById(R.id.job_layout);
		intro_layout = findViewById(R.id.intro_layout);
		head_img = (ImageView) findViewById(R.id.head_img);
		praise = (TextView) findViewById(R.id.praise);
		autograph = (TextView) findViewById(R.id.autograph);
		album = (LinearLayout) findViewById(R.id.album);
		album.setOnClickListener(onClickListener);

		introduce_type = (TextView) findViewById(R.id.introduce_type);
		introduce_name = (TextView) findViewById(R.id.introduce_name);
		introduce_place = (TextView) findViewById(R.id.introduce_place);

		aspect_stature = (TextView) findViewById(R.id.aspect_stature);
		aspect_physique = (TextView) findViewById(R.id.aspect_physique);
		aspect_face = (TextView) findViewById(R.id.aspect_face);

		like = (TextView) findViewById(R.id.like);
		job = (TextView) findViewById(R.id.job);
		intro = (TextView) findViewById(R.id.intro);

		findViewById(R.id.action_img).setVisibility(View.INVISIBLE);

		// 查询在线状态
		new Thread() {
			public void run() {
				// Captures uid before the blocking request. The result is posted only if the
				// activity is not finishing and the uid is unchanged.
				String id = uid;
				final String astu = HttpUtil.getEntity(mSelfAct, UriConfig.getStateUrl(uid));
				// A null reply, meaning the request gave nothing back, is reported to the handler
				// as offline.
				String resutlt = astu == null ? "Unavailable" : astu;
				if (mSelfAct.isFinishing() || !id.equals(uid)) {

				} else {
					Message message = mhandler.obtainMessage();
					message.obj = resutlt;
					mhandler.sendMessage(message);
				}

			};
		}.start();

	}

	/**
	 * Shared by the back button, album strip and head image, and dispatches by view identity. The
	 * head opens PortraitActivity only when the user has avatars.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == findViewById(R.id.back_layout)) {
				finish();
			} else if (v == album) {
				Intent intent = new Intent(mSelfAct, AlbumActvity.class);
				intent.putExtra("UID", user.uid);
				startActivity(intent);
			} else if (v == head_img) {

				if (user != null && !Utils.isEmpty(user.avatars)) {
					Intent intent = new Intent(UserActivity.this, PortraitActivity.class);
					intent.putExtra("UID", user.uid);
					startActivity(intent);
				}
			}
		}
	};

	/**
	 * Runs from onCreate and again after each matching UserInfoResult. Each section is rebuilt
	 * from user alone and hidden when all its fields are empty, so repeated calls give the same
	 * result.
	 */
	private void InitData() {
		((TextView) findViewById(R.id.title_text)).setText("资料");
		if ("aiimoxin".equals(uid)) {
			((TextView) findViewById(R.id.title_text)).setTextColor(getResources().getColor(
					R.color.theme_custom_servicer));
		}
		findViewById(R.id.back_layout).setOnClickListener(onClickListener);

		// 头像点击事件
		head_img.setOnClickListener(onClickListener);

		if (user == null) {
			// 资料被隐藏
			findViewById(R.id.user_layout).setVisibility(View.GONE);
			autograph_layout.setVisibility(View.GONE);

		} else {
			// 资料不被隐藏
			findViewById(R.id.user_layout).setVisibility(View.VISIBLE);

			// 初始化赞
			praise.setText(String.valueOf(user.praise));

			// The introduction block is hidden only when the nick is empty, the age is 0 and the
			// address is empty.
			if (Utils.isEmpty(user.nick) && user.age == 0 && Utils.isEmpty(user.address)) {
				// 隐藏介绍
				introduce_layout.setVisibility(View.GONE);
			} else {
				introduce_layout.setVisibility(View.VISIBLE);
			}

			// The aspect block is shown when any of stature, physique or face is positive.
			if (user.getStature() <= 0 && user.getPhysique() <= 0 && user.getFace() <= 0) {
				aspect_layout.setVisibility(View.GONE);
			} else {
				aspect_layout.setVisibility(View.VISIBLE);
			}

			if (Utils.isEmpty(user.getLike())) {
				like_layout.setVisibility(View.GONE);
			} else {
				like_layout.setVisibility(View.VISIBLE);
			}

			if (Utils.isEmpty(user.job)) {
				job_layout.setVisibility(View.GONE);
			} else {
				job_layout.setVisibility(View.VISIBLE);
			}

			if (Utils.isEmpty(user.intro)) {
				intro_layout.setVisibility(View.GONE);
			} else {
				intro_layout.setVisibility(View.VISIBLE);
			}

			// 签名
			if (!Utils.isEmpty(user.sign)) {
				autograph_layout.setVisibility(View.VISIBLE);
				autograph.setText(user.sign);
			} else {
				autograph_layout.setVisibility(View.VISIBLE);
				autograph.setText("");
			}

			// Uses the current state, which may still be unknown here if the status thread has not
			// yet replied.
			introduce_type.setText((user.sex == 1 ? "女" : "男") + " . " + state);

			// 年龄、昵称
			if (!Utils.isEmpty(user.nick) || user.age > 0) {
				introduce_name.setVisibility(View.VISIBLE);
				// With both nick and age this gives "nick , 25 岁"; with only an age, "25 岁"; with
				// only a nick, the nick itself.
				introduce_name.setText(Utils.isEmpty(user.nick) ? new StringBuilder().append(user.age)
						.append(" 岁").toString() : user.age > 0 ? new StringBuilder().append(user.nick)
						.append(" , ").append(user.age).append(" 岁").toString() : user.nick);

				// A non-empty nick also replaces the "资料" title set above.
				if (!Utils.isEmpty(user.nick)) {
					((TextView) findViewById(R.id.title_text)).setText(user.nick);
				}
			} else {
				introduce_name.setVisibility(View.GONE);
			}

			// 地址
			if (!Utils.isEmpty(user.address)) {
				introduce_place.setVisibility(View.VISIBLE);
				introduce_place.setText(Utils.analyzeAddress(user.address));
			} else {
				introduce_place.setVisibility(View.GONE);
			}

			// 身高、体型、气质
			if (user.getStature() >= 120) {
				aspect_stature.setVisibility(View.VISIBLE);
				findViewById(R.id.line1).setVisibility(View.VISIBLE);
				aspect_stature.setText("身高： " + user.getStature() + " cm");
			} else {
				aspect_stature.setVisibility(View.GONE);
				findViewById(R.id.line1).setVisibility(View.GONE);
				aspect_stature.setText("未注明");
			}
			// The line2 divider follows physique alone.
			if (user.getPhysique() > 0) {
				aspect_physique.setVisibility(View.VISIBLE);
				findViewById(R.id.line1).setVisibility(View.VISIBLE);
				findViewById(R.id.line2).setVisibility(View.VISIBLE);
				if (user.sex == 1) {
					aspect_physique.setText("体型： " + data_physique_woman[user.getPhysique()]);
				} else {
					aspect_physique.setText("体型： " + data_physique_man[user.getPhysique()]);
				}
			} else {
				aspect_physique.setVisibility(View.GONE);
				findViewById(R.id.line2).setVisibility(View.GONE);
				aspect_physique.setText("未注明");
			}
			if (user.getFace() > 0) {
				findViewById(R.id.line1).setVisibility(View.VISIBLE);
				aspect_face.setVisibility(View.VISIBLE);
				aspect_face.setText("气质： " + data_qualities[user.getFace()]);
			} else {
				aspect_face.setVisibility(View.GONE);
			}
			if (!Utils.isEmpty(user.getLike())) {
				like.setVisibility(View.VISIBLE);
				like.setText(user.getLike());
			} else {
				like.setVisibility(View.GONE);
			}
			if (!Utils.isEmpty(user.job)) {
				job.setVisibility(View.VISIBLE);
				job.setText(user.job);
			} else {
				job.setVisibility(View.GONE);
			}
			if (!Utils.isEmpty(user.intro)) {
				intro.setVisibility(View.VISIBLE);
				intro.setText(user.intro);
			} else {
				intro.setVisibility(View.GONE);
			}

			if (user != null) {
				ImageView bg = (ImageView) findViewById(R.id.bg);
				String portrait = user.getPortraitDefault();
				if (!Utils.isEmpty(portrait)) {
					// Loads the portrait into the background and a rounded head image 230dp wide.
					// InitHeadBg on resume loads the same image at 260dp.
					AsyncLoadImage.getInstance(mSelfAct).setBg(bg, portrait);
					String cachedPath = UriConfig.getImageSavePath(portrait);
					AsyncLoadImage.getInstance(mSelfAct).loadImageRounded(head_img, portrait, cachedPath,
							Utils.dipTopx(mSelfAct, 230), false);
				}
			}
		}
	}

	@Override
	protected void hasBindActivity() {
		// Asks for this uid's profile, then its album. Both replies arrive in resolveResult, in
		// either order.
		UserInfoParams params = new UserInfoParams();
		params.uid = this.uid;
		params.type = 3;
		sendParamsMessage(params);

		queryAlbum();
	}

	private void queryAlbum() {
		UserMediasParams params = new UserMediasParams();
		params.uid = this.uid;
		// A count of 3 matches the three album slots drawn by InitAlubm.
		params.count = 3;
		sendParamsMessage(params);
	}

	@Override
	public void resolveResult(IQ iq) {
		if (iq instanceof UserMediasResult) {
			UserMediasResult album = (UserMediasResult) iq;
			// Accepts only a successful reply for this uid with max_post_id <= 0. The list is
			// cleared first, then at most three media are kept because the loop breaks after index
			// 2, so five media store three.
			if (album.isSucceed() && uid.equals(album.uid) && album.max_post_id <= 0) {
				// 更新相册数据
				user.albums.clear();
				if (!Utils.isEmpty(album.medias)) {
					for (int i = 0; i < album.medias.size(); i++) {
						user.albums.add(album.medias.get(i));
						if (i >= 2) {
							break;
						}
					}
				}
				// Stores the trimmed albums before redrawing, so the next cached load already has
				// them.
				ImDao.getInstance(mSelfAct).updateAlbums(user);
				InitAlubm();
			}
		} else if (iq instanceof UserInfoResult) {
			UserInfoResult result = (UserInfoResult) iq;
			// A reply is applied only when its uid matches the shown user. If it is also the
			// logged-in user, the global App copy is replaced as well.
			if (result != null && (result.userInfo.uid.equals(user.uid))) {
				if (result.userInfo.uid.equals(App.getInstance().myUserInfo.uid)) {
					App.getInstance().myUserInfo = result.userInfo;
				}

				if (result.userInfo.uid.equals(uid)) {
					// 更新UI
					result.userInfo.albums = user.albums;
					user = result.userInfo;
					InitData();
				}
				// Caches the fresh profile in ImDao, so the next open starts from it.
				ImDao.getInstance(mSelfAct).addUserInfo(result.userInfo);

			}
			Log.d(TAG, "UserInfoResult: address: " + result.userInfo.address + ", uid: " + result.userInfo.uid
					+ ", result: " + result.result + ", lat: " + result.userInfo.lat + ", lon: " + result.userInfo.lon
					+ ", age: " + result.userInfo.age + ", sex: " + result.userInfo.sex + ", home: "
					+ result.userInfo.home + ", nick: " + result.userInfo.nick + ", star: " + result.userInfo.star
					+ ", portrait: " + result.userInfo.avatars + ",sign:" + result.userInfo.sign);

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repeats on every resume, e.g. after returning from AlbumActvity or PortraitActivity,
		// which redraws from the current user.
		InitAlubm();
		InitHeadBg();
	}

	/**
	 * Shows the avatar count in a badge when there is a portrait; otherwise it restores the
	 * default background and placeholder and hides the badge.
	 */
	private void InitHeadBg() {
		TextView headSize = (TextView) findViewById(R.id.head_size);
		ImageView bg = (ImageView) findViewById(R.id.bg);
		if (user != null) {
			String portrait = user.getPortraitDefault();
			if (!Utils.isEmpty(portrait)) {
				AsyncLoadImage.getInstance(mSelfAct).setBg(bg, portrait);
				String cachedPath = UriConfig.getImageSavePath(portrait);
				AsyncLoadImage.getInstance(mSelfAct).loadImageRounded(head_img, portrait, cachedPath,
						Utils.dipTopx(mSelfAct, 260), false);
				headSize.setVisibility(View.VISIBLE);
				headSize.setText(String.valueOf(user.avatars.size()));
			} else {
				bg.setImageResource(R.drawable.bg_main);
				head_img.setImageResource(R.drawable.transblock);
				headSize.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void InitAlubm() {
		if (user != null && !Utils.isEmpty((user.albums))) {
			album_layout.setVisibility(View.VISIBLE);
			ImageView[] alubm_img = new ImageView[4];
			alubm_img[0] = ((ImageView) findViewById(R.id.album_img01));
			alubm_img[1] = ((ImageView) findViewById(R.id.album_img02));
			alubm_img[2] = ((ImageView) findViewById(R.id.album_img03));

			// Screen width minus 64dp of margins, split into four; for example, 1080px at density
			// 3 gives (1080-192)/4 = 222px per cell, with the fourth cell half that, 111px.
			int w = (Utils.getWidthPixels(mSelfAct) - Utils.dipTopx(mSelfAct, 16 + 16 + 16 + 16)) / 4;

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, w);
			findViewById(R.id.album_04).setLayoutParams(new LinearLayout.LayoutParams(w / 2, w));

			alubm_img[0].setLayoutParams(params);
			alubm_img[1].setLayoutParams(params);
			alubm_img[2].setLayoutParams(params);
			// Resets every slot to the placeholder first, so images from an earlier draw do not
			// linger when fewer than three media remain.
			alubm_img[0].setImageResource(R.drawable.transblock);
			alubm_img[1].setImageResource(R.drawable.transblock);
			alubm_img[2].setImageResource(R.drawable.transblock);
			if (!Utils.isEmpty(user.albums)) {
				// Loads at most three thumbnails, one per slot, each sized w.
				for (int i = 0; i < user.albums.size() && i <= 2; i++) {
					final MediaInfo mediaInfo = user.albums.get(i);
					AsyncLoadImage.getInstance(mSelfAct).loadImageSquare(alubm_img[i],
							Utils.getThumbnailByUrl(mediaInfo.path), UriConfig.getThumbnaiSavePath(mediaInfo.path), w,
							true);
				}
			}

		} else {
			album_layout.setVisibility(View.GONE);
		}
	}

}
