/*
 * Shows the main screen's fan menu: a toggle button, a shade, and five items. The items start
 * screens for a result on the owning MainActivity or open a sleep/awake choice dialog. One
 * listener handles all seven children. Item clicks act and then call hintAnimation, while the
 * toggle picks showAnimation or hintAnimation from shade_view's visibility, the only open/closed
 * state. showAnimation posts mTask to collapse after 5000 ms and hintAnimation removes it. The
 * timing and spin code matches SectorMenuChat. Opening here hides no keyboard or other activity
 * view.
 */
package com.melvonix.exchange.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.ui.DoubanActvity;
import com.melvonix.exchange.ui.IssueActivity;
import com.melvonix.exchange.ui.MainActivity;
import com.melvonix.exchange.ui.SleepActvity;
import com.melvonix.exchange.utils.AnimationUtil;
import com.melvonix.exchange.utils.PersistenceDataUtil;
import com.melvonix.exchange.utils.Utils;
import com.yixia.camera.demo.ui.record.MediaRecorderActivity;

public class SectorMenuMain extends RelativeLayout {
	private View chooser_button;
	private View shade_view;
	private View menu_music;
	private View menu_camera;
	private View menu_video;
	private View menu_thought;
	private View menu_sleep;
	/**
	 * Receives every startActivityForResult here (request codes 1013, 1009, 3022, 1010, 1014) and
	 * the dialog's updataSleep calls.
	 */
	MainActivity act;
	
	/**
	 * The no-argument Handler binds to the thread that builds this view, so mTask runs there and
	 * may touch the views.
	 */
	private Handler mHandler = new Handler();
	
	// Collapses the menu automatically if it is still open
    private Runnable mTask = new Runnable()
    {
        public void run() {
        	// The visibility check keeps a late run from replaying the close on a menu already
        	// closed.
        	if (shade_view.getVisibility() == View.VISIBLE)
        		hintAnimation();
        }
    };

	public SectorMenuMain(MainActivity act)
	{
		super(act);
		this.act = act;
		Init();
	}
	private void Init()
	{
		// Inflates with this view as root and attaches the children, so the lookups below must
		// follow it.
		this.inflate(this.getContext(), R.layout.sector_menu_main, this);
		
		chooser_button
				= this.findViewById(R.id.chooser_button);
		shade_view
				= this.findViewById(R.id.shade_view);
		menu_music
				= this.findViewById(R.id.menu_music);
		menu_camera
				= this.findViewById(R.id.menu_camera);
		menu_video
				= this.findViewById(R.id.menu_video);
		menu_thought 
				= this.findViewById(R.id.menu_thought);
		menu_sleep 
				= this.findViewById(R.id.menu_sleep);
		chooser_button.setOnClickListener(onClickListener);
		shade_view.setOnClickListener(onClickListener);
		menu_music.setOnClickListener(onClickListener);
		menu_camera.setOnClickListener(onClickListener);
		menu_video.setOnClickListener(onClickListener);
		menu_thought.setOnClickListener(onClickListener);
		menu_sleep.setOnClickListener(onClickListener);
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Item cases act first and collapse after. Only the toggle opens the menu.
			switch (view.getId())
			{
			case R.id.menu_thought:
				// Prefills a MediaInfo with post_type "exchange" and media_type 7 for
				// IssueActivity. Because putExtra accepts it, MediaInfo is Serializable or
				// Parcelable. It arrives under MEDIA_INFO, with HIDE_ADDRESS set to true.
				MediaInfo mediaInfo = new MediaInfo();
                mediaInfo.post_type = "exchange";
                mediaInfo.media_type = 7;
                Intent thoughtIntent = new Intent(act, IssueActivity.class);
                thoughtIntent.putExtra("MEDIA_INFO", mediaInfo);
                thoughtIntent.putExtra("HIDE_ADDRESS", true);
                act.startActivityForResult(thoughtIntent, 1013);
				hintAnimation();
				break;
			case R.id.menu_music:
				Intent musicIntent = new Intent(act, DoubanActvity.class);
				act.startActivityForResult(musicIntent, 1009);
				hintAnimation();
				break;
			case R.id.menu_camera:
				// EXTRA_OUTPUT makes the camera app write the photo to this fixed file URI instead
				// of the result intent for request 3022.
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.parse("file:///sdcard/TEMPIMG"));
				act.startActivityForResult(cameraIntent, 3022);
				hintAnimation();
				break;
			case R.id.menu_video:
				Intent videoIntent = new Intent(act,
						MediaRecorderActivity.class);
				act.startActivityForResult(videoIntent, 1010);
				hintAnimation();
				break;
			case R.id.menu_sleep:
				// strs and icons are indexed by dialog position, so each needs at least getCount()
				// entries (2). Position 0 pairs the first string with moment_icn_sleep, and
				// position 1 pairs the second with moment_icn_sun.
				final String [] strs={"\u53bb\u7761\u89c9","\u6211\u9192\u4e86"};
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setTitle("\u51c6\u5907\u7761\u89c9\u4e86\u5417\uff1f");
				final int [] icons ={R.drawable.moment_icn_sleep,R.drawable.moment_icn_sun};
				// Supplies the dialog's two rows. getView inflates a new item_popup_menu row on
				// every call and fills its icon and text from the arrays. The click callback below
				// receives only the position, so it does not rely on getItem or getItemId.
				BaseAdapter baseAdapter = new BaseAdapter() {
					@Override
					public View getView(int position, View arg1, ViewGroup arg2) {
						View view_s = LayoutInflater.from(act).inflate(R.layout.item_popup_menu, null);
						ImageView item_icon = (ImageView)view_s.findViewById(R.id.item_icon);
						TextView item_text = (TextView)view_s.findViewById(R.id.item_text);
						item_icon.setImageResource(icons[position]);
						item_text.setText(strs[position]);
						return view_s;
					}
					@Override
					public long getItemId(int arg0) {
						return 0;
					}
					@Override
					public Object getItem(int arg0) {
						return null;
					}
					@Override
					public int getCount() {
						return 2;
					}
				};
				// Position 0 stores the sleep time, reports TYPE_SLEEP, then starts SleepActvity
				// for request 1014. overridePendingTransition follows startActivityForResult
				// because it applies to the activity transition just started. Position 1 only
				// reports TYPE_AWAKE.
				builder.setAdapter(baseAdapter, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int position) {
						if (position==0) {
							PersistenceDataUtil.setSleepTime(act);
							act.updataSleep(MediaInfo.TYPE_SLEEP);
							Intent intent = new Intent(
									act,
									SleepActvity.class);
							act.startActivityForResult(intent, 1014);
							act.overridePendingTransition(R.anim.sleep_in,
									R.anim.sleep_out);
						} else if (position==1) {
							act.updataSleep(MediaInfo.TYPE_AWAKE);
						}
					}
				});
				// The menu collapses right after the dialog appears. The user's choice is handled
				// later in the dialog callback above.
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				hintAnimation();
				break;
			case R.id.chooser_button:
				// Toggle: reads the shade's visibility to decide whether the menu is open.
				if (shade_view.getVisibility() == View.VISIBLE) {
					hintAnimation();
				} else {
					showAnimation();
				}
				break;
			case R.id.shade_view:
				hintAnimation();
				break;
			}
		}
	};
	/**
	 * Base length of the item flights. The shade fade and button turn use half of it (150).
	 */
	int duration = 300;

	private void hintAnimation()
	{
		// Items are hidden before their fly-back. A ViewGroup keeps drawing a child with a running
		// animation, so the flight stays visible until it ends.
		menu_music.setVisibility(View.INVISIBLE);
		menu_camera.setVisibility(View.INVISIBLE);
		menu_video.setVisibility(View.INVISIBLE);
		menu_thought.setVisibility(View.INVISIBLE);
		menu_sleep.setVisibility(View.INVISIBLE);
		shade_view.setVisibility(View.INVISIBLE);
		shade_view.startAnimation(AnimationUtil.getAlphaAnimation(
				duration / 2, 1F, 0F));
		// Turns the button back from -135 to 0 degrees. fillAfter keeps the final angle, matching
		// showAnimation's kept -135.
		RotateAnimation rotateAnimation = new RotateAnimation(-135, 0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setDuration(duration / 2);
		rotateAnimation.setInterpolator(new DecelerateInterpolator());
		chooser_button.startAnimation(rotateAnimation);
		// The offsets, in Utils.dipTopx units, are music (99, 57), thought (57, 99), camera (0,
		// 114), video (-57, 99) and sleep (-99, 57): mirror pairs about the camera's vertical
		// line. Each is about 114 from the layout spot, e.g. sqrt(99² + 57²) = sqrt(13050) ≈
		// 114.2. Since 57/99 ≈ tan 30°, the items sit at 30-degree steps of a half circle.
		endAnimation(menu_music, 0, Utils.dipTopx(act, 99f), 0,
				Utils.dipTopx(act, 57f), 0);
		endAnimation(menu_thought, 0, Utils.dipTopx(act, 57f), 0,
				Utils.dipTopx(act, 99f), 0);
		endAnimation(menu_camera, 0, 0, 0, Utils.dipTopx(act, 114f), 0);
		endAnimation(menu_video, 0, -Utils.dipTopx(act, 57f), 0,
				Utils.dipTopx(act, 99f), 0);
		endAnimation(menu_sleep, 0, -Utils.dipTopx(act, 99f), 0,
				Utils.dipTopx(act, 57f), 0);
		// Drops the pending auto-close so it cannot fire after a manual close.
		mHandler.removeCallbacks(mTask);
	}
	private void showAnimation()
	{
		menu_music.setVisibility(View.VISIBLE);
		menu_camera.setVisibility(View.VISIBLE);
		menu_video.setVisibility(View.VISIBLE);
		menu_thought.setVisibility(View.VISIBLE);
		menu_sleep.setVisibility(View.VISIBLE);
		shade_view.setVisibility(View.VISIBLE);
		shade_view.startAnimation(AnimationUtil.getAlphaAnimation(
				duration / 2, 0F, 1F));
		RotateAnimation rotateAnimation = new RotateAnimation(0, -135,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setDuration(duration / 2);
		rotateAnimation.setInterpolator(new AccelerateInterpolator());
		chooser_button.startAnimation(rotateAnimation);
		// Mirror of hintAnimation: each item flies from its offset back to (0,0), e.g. menu_camera
		// from (0, 114).
		startAnimation(menu_music, Utils.dipTopx(act, 99f), 0,
				Utils.dipTopx(act, 57f), 0, 0);
		startAnimation(menu_thought, Utils.dipTopx(act, 57f), 0,
				Utils.dipTopx(act, 99f), 0, 0);
		startAnimation(menu_camera, 0, 0, Utils.dipTopx(act, 114f), 0, 0);
		startAnimation(menu_video, -Utils.dipTopx(act, 57f), 0,
				Utils.dipTopx(act, 99f), 0, 0);
		startAnimation(menu_sleep, -Utils.dipTopx(act, 99f), 0,
				Utils.dipTopx(act, 57f), 0, 0);
		// Closes the menu after 5000 ms unless hintAnimation removes this post first.
		mHandler.postDelayed(mTask, 5000);
	}
	
	private void endAnimation(View view, int x1, int x2, int y1, int y2,
			int startOffset) {
		// true makes both children share AnticipateInterpolator: the item pulls slightly back,
		// then spins three turns (1080 degrees) out to the offset. With no fillAfter, the view
		// then returns to its layout spot, already invisible.
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setInterpolator(new AnticipateInterpolator());
		RotateAnimation rotateAnimation = new RotateAnimation(0, 1080,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation.setDuration(duration);
		animationSet.addAnimation(rotateAnimation);
		Animation translate_animation = new TranslateAnimation(x1, x2, y1, y2);
		translate_animation.setDuration(duration);
		animationSet.addAnimation(translate_animation);
		view.startAnimation(animationSet);
	}
	
	private void startAnimation(View view, int x1, int x2, int y1, int y2,
			int startOffset) {
		// Like endAnimation, but with OvershootInterpolator and -1080 degrees. The item spins the
		// other way and passes slightly beyond its spot before settling.
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setInterpolator(new OvershootInterpolator());
		RotateAnimation rotateAnimation = new RotateAnimation(0, -1080,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation.setDuration(duration);
		animationSet.addAnimation(rotateAnimation);
		Animation translate_animation = new TranslateAnimation(x1, x2, y1, y2);
		translate_animation.setDuration(duration);
		animationSet.addAnimation(translate_animation);
		view.startAnimation(animationSet);
	}
}
