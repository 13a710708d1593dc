/*
 * Shows a night screen where a moon rises and fades in, then reveals a wake button and a clock of
 * the time elapsed since the stored sleep time. onCreate builds the animations and reads the sleep
 * time. onResume starts a handler runnable that reposts itself and redraws the digit images each
 * minute, and onPause stops it. Back plays a closing moon animation that finishes the activity
 * when it ends. The wake button finishes at once with RESULT_CODE. Both exits go through finish,
 * which adds the sleep transition.
 */
package com.melvonix.exchange.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.utils.PersistenceDataUtil;
import com.melvonix.exchange.utils.Utils;

public class SleepActvity extends BaseActivity {

	public final static String TAG = SleepActvity.class.getSimpleName();
	public static final int RESULT_CODE = 1014;
	private long sleepTime;
	/**
	 * Digit views filled by InitTime by index: 0 minute units, 1 minute tens, 2 hour units, 3 hour
	 * tens.
	 */
	private ImageView[] img_numbers = new ImageView [4];
	private ImageView moon_img;
	private ImageView moon_light;

	/**
	 * Drawable for each decimal digit, indexed by the digit's value 0–9.
	 */
	private int [] icons = {
		R.drawable.number_0, R.drawable.number_1,
		R.drawable.number_2, R.drawable.number_3,
		R.drawable.number_4, R.drawable.number_5,
		R.drawable.number_6, R.drawable.number_7,
		R.drawable.number_8, R.drawable.number_9
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sleep);
		InitView ();
		InitData ();
	}

	private void InitView () {
		img_numbers[0] = (ImageView)findViewById(R.id.img_number01);
		img_numbers[1] = (ImageView)findViewById(R.id.img_number02);
		img_numbers[2] = (ImageView)findViewById(R.id.img_number03);
		img_numbers[3] = (ImageView)findViewById(R.id.img_number04);
		moon_img = (ImageView)findViewById (R.id.moon_img);
		moon_light = (ImageView)findViewById (R.id.moon_light);

		// The set shares its interpolator, so the overshoot applies to both the fade and the rise,
		// and the whole set starts 1.5 s after startAnimation.
		AnimationSet moon_anim = new AnimationSet(true);
		moon_anim.setInterpolator(new OvershootInterpolator(0.618f));
		moon_anim.setStartOffset(1500);

		AlphaAnimation alpha_anim = new AlphaAnimation(0.0f, 1.0f);
		alpha_anim.setDuration(2000);
		alpha_anim.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// Once the moon has faded in, its glow pulses between transparent and opaque, 3 s
				// each way, repeating without end.
				AlphaAnimation moon_light_anim=new AlphaAnimation(0.0f,1.0f);
				moon_light_anim.setDuration(3000);
				moon_light_anim.setRepeatCount(Animation.INFINITE);
				moon_light_anim.setRepeatMode(Animation.REVERSE);
				moon_light.startAnimation(moon_light_anim);
			}
		});
		moon_anim.addAnimation(alpha_anim);

		// Starts the moon shifted down by the screen height minus 150 dp and slides it to its
		// layout position over 3 s.
		Animation tran_anim = new TranslateAnimation(0, 0, Utils.getHeightPixels(mSelfAct) - Utils.dipTopx(mSelfAct, 150), 0);
		tran_anim.setDuration(3000);
		tran_anim.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// The wake button and time layout appear only after the moon has arrived; one fade
				// instance drives both views.
				AlphaAnimation wake_anim = new AlphaAnimation(0.0f, 1.0f);
				wake_anim.setDuration(500);
				findViewById(R.id.wake_bt).startAnimation(wake_anim);
				findViewById(R.id.wake_bt).setVisibility(View.VISIBLE);
				findViewById(R.id.time_layout).startAnimation(wake_anim);
				findViewById(R.id.time_layout).setVisibility(View.VISIBLE);
			}
		});
		moon_anim.addAnimation(tran_anim);
		moon_img.startAnimation(moon_anim);
		moon_img.setVisibility(View.VISIBLE);
	}

	private void InitData () {
		// Elapsed time is measured from this value, so it is read here before onResume first runs
		// InitTime.
		sleepTime = PersistenceDataUtil.getSleepTime (mSelfAct);
		findViewById(R.id.wake_bt).setOnClickListener(clickListener);
	}

	public void InitTime () {
		long currentTime = System.currentTimeMillis();
		// Example: 133,620,000 ms elapsed gives day 1, hour 13 (47,220,000 ms left after whole
		// days) and minute 7 (420,000 ms left after whole hours), so the four views show 7, 0, 3,
		// 1.
		long timeToFeed = currentTime - sleepTime;
		int day = (int)(timeToFeed / (1000 * 60 * 60 * 24));
		int hour = (int)((timeToFeed % (1000 * 60 * 60 * 24) / (1000 * 60 * 60)));
		int minute = (int)((timeToFeed % (1000 * 60 * 60 * 24) % (1000 * 60 * 60) / (1000 * 60)));

		for (int i = 0; i < img_numbers.length; i ++) {
			switch (i) {
				case 0 :{
					img_numbers[i].setImageResource(icons[minute % 10]);
					break;
				}
				case 1 :{
					img_numbers[i].setImageResource(icons[minute / 10]);
					break;
				}
				case 2 :{
					img_numbers[i].setImageResource(icons[hour % 10]);
					break;
				}
				case 3 :{
					img_numbers[i].setImageResource(icons[hour / 10]);
					break;
				}
				case 4 :{
					img_numbers[i].setImageResource(icons[day % 10]);
					break;
				}
				case 5 :{
					img_numbers[i].setImageResource(icons[day / 10]);
					break;
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing first keeps a single runnable chain; the zero delay draws the time right away
		// instead of a minute later.
		mHandler.removeCallbacks(waitRunnable);
		mHandler.postDelayed(waitRunnable, 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the minute updates while the screen is not in the foreground.
		mHandler.removeCallbacks(waitRunnable);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;

		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back starts the closing animation, which finishes the activity when it ends; the key
			// is reported as not consumed.
			flag = false;
			close();
		}else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	private void close () {
		// Fades the moon to 30% while raising it 300 dp over 1 s, then finishes once the fade
		// ends.
		AnimationSet moon_anim = new AnimationSet(true);

		AlphaAnimation alpha_anim = new AlphaAnimation(1.0f, 0.3f);
		alpha_anim.setDuration(1000);
		alpha_anim.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				finish ();
			}
		});
		moon_anim.addAnimation (alpha_anim);

		Animation tran_anim2 = new TranslateAnimation(0, 0, 0, -Utils.dipTopx(mSelfAct, 300));
		tran_anim2.setDuration(1000);
		moon_anim.addAnimation (tran_anim2);
		moon_img.startAnimation (moon_anim);
		moon_img.setVisibility(View.INVISIBLE);
	}

	// Refreshes the elapsed sleep time once a minute
	private Runnable waitRunnable = new Runnable() {
		@Override
		public void run() {
			InitTime();
			// Reposts itself, so updates continue until onPause removes the callback.
			mHandler.postDelayed(waitRunnable, 60000);
		}
	};
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent mIntent = new Intent();
			// Returns RESULT_CODE with an empty intent to the activity that launched this one.
			setResult(RESULT_CODE, mIntent);
			finish ();
		}
	};


	@Override
	public void finish() {
		super.finish();
		// Applied after every finish, including the wake button and the end of the closing
		// animation.
		overridePendingTransition(R.anim.sleep_in, R.anim.sleep_out);
	}
	
}
