/*
 * Shows a fan-shaped popup menu over a chat screen: a toggle button, a shade behind the items, and
 * five items. Each item either starts another screen for a result on the owning ChatActivity or
 * calls its showVoice. One shared listener handles clicks on every child. The toggle and the shade
 * call showAnimation or hintAnimation, and each item does its action and then calls hintAnimation.
 * The only open/closed state is shade_view's visibility, which those two methods set.
 * showAnimation posts mTask to close the menu after 5000 ms, and hintAnimation removes that post.
 */
package com.melvonix.exchange.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.melvonix.exchange.R;
import com.melvonix.exchange.ui.ChatActivity;
import com.melvonix.exchange.ui.DoubanActvity;
import com.melvonix.exchange.utils.AnimationUtil;
import com.melvonix.exchange.utils.Utils;
import com.yixia.camera.demo.ui.record.MediaRecorderActivity;

public class SectorMenuChat extends RelativeLayout
{
	public View chooser_button;
	public View shade_view;
	public View menu_music;
	public View menu_camera;
	public View menu_video;
	public View menu_photo;
	public View menu_voice;
	/**
	 * Every startActivityForResult below goes through this activity, so its onActivityResult
	 * receives the request codes 1009, 3022, 1010 and 3021 used here.
	 */
	public ChatActivity act;
	
	/**
	 * The no-argument Handler binds to the thread that builds this view, so mTask runs there and
	 * may touch the views.
	 */
	private Handler mHandler = new Handler();
	
	// Collapses the menu automatically if it is still open
    private Runnable mTask = new Runnable()
    {
        public void run() {
        	// 0 is View.VISIBLE. The check keeps a late run from replaying the close animation on
        	// a menu that is already closed.
        	if (shade_view.getVisibility() == 0)
        		hintAnimation();
        }
    };

	public SectorMenuChat(ChatActivity act)
	{
		super(act);
		this.act = act;
		Init();
	}
	private void Init()
	{
		// Inflates the layout with this view as its root and attaches it, so every findViewById
		// below must come after this call to find the children.
		this.inflate(this.getContext(), R.layout.sector_menu_chat, this);
		chooser_button = this.findViewById(R.id.chooser_button);
		shade_view = this.findViewById(R.id.shade_view);
		menu_music = this.findViewById(R.id.menu_music);
		menu_camera = this.findViewById(R.id.menu_camera);
		menu_video = this.findViewById(R.id.menu_video);
		menu_voice = this.findViewById(R.id.menu_voice);
		menu_photo = this.findViewById(R.id.menu_photo);
		
		chooser_button.setOnClickListener(onClickListener);
		shade_view.setOnClickListener(onClickListener);
		menu_music.setOnClickListener(onClickListener);
		menu_camera.setOnClickListener(onClickListener);
		menu_video.setOnClickListener(onClickListener);
		menu_voice.setOnClickListener(onClickListener);
		menu_photo.setOnClickListener(onClickListener);
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Item cases act first and collapse after. The menu stays open only through the
			// chooser_button toggle.
			switch (view.getId())
			{
				case R.id.menu_music:
					Intent musicIntent = new Intent(act, DoubanActvity.class);
					act.startActivityForResult(musicIntent, 1009);
					hintAnimation();
					break;
				case R.id.menu_voice:
					act.showVoice();
					hintAnimation();
					break;
				case R.id.menu_camera:
					// EXTRA_OUTPUT asks the camera app to write the photo to this fixed file URI,
					// so the image is at that path rather than in the result intent for request
					// 3022.
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.parse("file:///sdcard/TEMPIMG"));
					act.startActivityForResult(intent, 3022);
					hintAnimation();
					break;
				case R.id.menu_video:
					Intent videoIntent = new Intent(act,
							MediaRecorderActivity.class);
					act.startActivityForResult(videoIntent, 1010);
					hintAnimation();
					break;
				case R.id.menu_photo:
					// Opens a picker for image/jpeg content with no starting URI. "return-data" is
					// an extra the picker may read.
					Intent intent_album = new Intent(Intent.ACTION_GET_CONTENT,
							null);
					intent_album.setType("image/jpeg");
					intent_album.putExtra("return-data", true);
					act.startActivityForResult(intent_album, 3021);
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
	 * Base length shared by all menu animations. The shade fade and button turn use half of it
	 * (150), so they finish before the 300-long item flights.
	 */
	int duration = 300;
	private void hintAnimation()
	{
		// Items are hidden before their fly-back starts. A ViewGroup still draws a child that has
		// a running animation, so the flight stays visible and the item vanishes when it ends.
		menu_music.setVisibility(View.INVISIBLE);
		menu_voice.setVisibility(View.INVISIBLE);
		menu_camera.setVisibility(View.INVISIBLE);
		menu_video.setVisibility(View.INVISIBLE);
		menu_photo.setVisibility(View.INVISIBLE);
		shade_view.setVisibility(View.INVISIBLE);
		shade_view.startAnimation(AnimationUtil.getAlphaAnimation(
				duration / 2, 1F, 0F));
		// Turns the button from -135 back to 0 degrees around its centre. fillAfter keeps the end
		// angle, just as showAnimation's fillAfter kept -135 while the menu was open.
		RotateAnimation rotateAnimation = new RotateAnimation(-135, 0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setDuration(duration / 2);
		rotateAnimation.setInterpolator(new DecelerateInterpolator());
		chooser_button.startAnimation(rotateAnimation);
		// Each call moves an item from its layout spot (0,0) back to the offset it flew in from,
		// e.g. menu_voice to (-33, 123) in Utils.dipTopx units. The offsets lie about 124 to 132
		// from each spot: straight below for music, through to nearly left for photo at (-130, 8).
		endAnimation(menu_music, 0, 0, 0, Utils.dipTopx(act, 132f), 0);
		endAnimation(menu_voice, 0, -Utils.dipTopx(act, 33f), 0,
				Utils.dipTopx(act, 123f), 0);
		endAnimation(menu_camera, 0, -Utils.dipTopx(act, 78f), 0,
				Utils.dipTopx(act, 97f), 0);
		endAnimation(menu_video, 0, -Utils.dipTopx(act, 112f), 0,
				Utils.dipTopx(act, 57f), 0);
		endAnimation(menu_photo, 0, -Utils.dipTopx(act, 130f), 0,
				Utils.dipTopx(act, 8f), 0);
		// Drops the pending auto-close so it cannot fire after a manual close.
		mHandler.removeCallbacks(mTask);
	}
	private void showAnimation()
	{
		// Before opening, hides the soft keyboard attached to act.editText and sets act.faceGrid
		// to GONE, so neither stays up beneath the menu.
		InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(act.editText.getWindowToken(), 0);
		act.faceGrid.setVisibility(View.GONE);
		menu_music.setVisibility(View.VISIBLE);
		menu_voice.setVisibility(View.VISIBLE);
		menu_camera.setVisibility(View.VISIBLE);
		menu_video.setVisibility(View.VISIBLE);
		menu_photo.setVisibility(View.VISIBLE);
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
		// Mirror of hintAnimation: each item flies from its offset to (0,0), e.g. menu_camera from
		// (-78, 97).
		startAnimation(menu_music, 0, 0, Utils.dipTopx(act, 132f), 0, 0);
		startAnimation(menu_voice, -Utils.dipTopx(act, 33f), 0,
				Utils.dipTopx(act, 123f), 0, 0);
		startAnimation(menu_camera, -Utils.dipTopx(act, 78f), 0,
				Utils.dipTopx(act, 97f), 0, 0);
		startAnimation(menu_video, -Utils.dipTopx(act, 112f), 0,
				Utils.dipTopx(act, 57f), 0, 0);
		startAnimation(menu_photo, -Utils.dipTopx(act, 130f), 0,
				Utils.dipTopx(act, 8f), 0, 0);
		// Closes the menu after 5000 ms unless hintAnimation removes this post first.
		mHandler.postDelayed(mTask, 5000);
	}
	
	private void endAnimation(View view, int x1, int x2, int y1, int y2,
			int startOffset) {
		// true makes both children share the set's AnticipateInterpolator. The item first pulls
		// slightly back, then spins three turns (1080 degrees) out to the offset. There is no
		// fillAfter, so when the flight ends the view returns to its layout spot, already made
		// invisible by hintAnimation.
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
		// Built like endAnimation, but with OvershootInterpolator and -1080 degrees. The item
		// spins three turns the other way and passes slightly beyond its spot before settling.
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
