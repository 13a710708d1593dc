/*
 * Implements a pop-out action menu: tapping the chooser button fades in a shade, spins the button
 * by -135 degrees and flies three menu items out. Tapping the button again or the shade reverses
 * these animations. The shade's visibility is the open/closed state that every toggle reads. Each
 * menu item starts an activity for result on the hosting BaseActivity and then closes the menu.
 * Opening also schedules an automatic close after 5000 ms on a Handler, and closing cancels that
 * pending task.
 */
package com.melvonix.exchange.view;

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
import android.widget.RelativeLayout;

import com.melvonix.exchange.R;
import com.melvonix.exchange.ui.BaseActivity;
import com.melvonix.exchange.utils.AnimationUtil;
import com.melvonix.exchange.utils.Utils;
import com.yixia.camera.demo.ui.record.MediaRecorderActivity;

public class SectorMenuSquare extends RelativeLayout {

	private View chooser_button;
	private View menu_camera;
	private View menu_video;
	private View menu_album;
	private View shade_view;
	/**
	 * Host activity that receives the startActivityForResult calls, so its onActivityResult sees
	 * request codes 3022, 3021 and 1010.
	 */
	BaseActivity act;

	/**
	 * Length in milliseconds of the item fly and spin animations. The shade fade and button
	 * rotation use half of it, so 300 gives 150 ms.
	 */
	int duration = 300;

	public SectorMenuSquare(BaseActivity ctx) {
		super(ctx);
		act = ctx;
		Init();
	}

	/**
	 * One shared listener for all five child views, dispatched on view id. Every menu item path
	 * calls hintAnimation after launching, so the menu closes and the auto-close task is removed.
	 */
	OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.shade_view:
				hintAnimation();
				break;
			case R.id.chooser_button:
				// The shade is VISIBLE only between showAnimation and hintAnimation, so its
				// visibility decides the toggle direction.
				if (shade_view.getVisibility() == VISIBLE) {
					hintAnimation();
				} else {
					showAnimation();
				}
				break;
			case R.id.menu_camera:
				// The image capture intent is given EXTRA_OUTPUT, so the camera writes the photo
				// to a fixed file URI instead of returning it in the result.
				Intent intent_camera = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				intent_camera.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.parse("file:///sdcard/TEMPIMG"));
				act.startActivityForResult(intent_camera, 3022);
				hintAnimation();
				break;
			case R.id.menu_album:
				// Opens a content picker limited to the image/jpeg MIME type.
				Intent intent_album = new Intent(Intent.ACTION_GET_CONTENT);
				intent_album.setType("image/jpeg");
				intent_album.putExtra("return-data", true);
				act.startActivityForResult(intent_album, 3021);
				hintAnimation();
				break;
			case R.id.menu_video:
				// Explicit intent to the recorder activity from the bundled camera library.
				Intent intent_video = new Intent(act, MediaRecorderActivity.class);
				act.startActivityForResult(intent_video, 1010);
				hintAnimation();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Inflates the menu layout into this view, then wires the same listener to the button, the
	 * shade and the three items. Every field lookup depends on these ids existing in
	 * sector_menu_square.
	 */
	private void Init() {
		inflate(getContext(), R.layout.sector_menu_square, this);
		chooser_button = findViewById(R.id.chooser_button);
		shade_view = findViewById(R.id.shade_view);
		menu_camera = findViewById(R.id.menu_camera);
		menu_video = findViewById(R.id.menu_video);
		menu_album = findViewById(R.id.menu_album);
		chooser_button.setOnClickListener(onClickListener);
		shade_view.setOnClickListener(onClickListener);
		menu_camera.setOnClickListener(onClickListener);
		menu_video.setOnClickListener(onClickListener);
		menu_album.setOnClickListener(onClickListener);
	}

	/**
	 * Created on the thread that constructs the view, so mTask runs on that thread's looper.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Auto-close task posted by showAnimation. It rechecks the shade so it does nothing if the
	 * menu was already closed.
	 */
	private Runnable mTask = new Runnable() {
		@Override
		public void run() {
			if (shade_view.getVisibility() == VISIBLE) {
				hintAnimation();
			}
		}
	};

	/**
	 * 隐藏动画
	 * */
	private void hintAnimation() {
		// Sets 4, View.INVISIBLE, on the items and the shade, so they keep their layout space but
		// no longer take touches as the open state.
		menu_camera.setVisibility(4);
		menu_video.setVisibility(4);
		menu_album.setVisibility(4);
		shade_view.setVisibility(4);
		// Fades the shade from fully opaque to transparent over duration / 2.
		shade_view
				.startAnimation(AnimationUtil.getAlphaAnimation(duration / 2,
						1f, 0.0f));
		// Rotates the button from -135 back to 0 degrees about its centre. fillAfter keeps the
		// final angle once the animation ends.
		RotateAnimation rotateAnimation = new RotateAnimation(-135, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setDuration(duration / 2);
		rotateAnimation.setInterpolator(new DecelerateInterpolator());
		chooser_button.startAnimation(rotateAnimation);
		// Each item travels from its laid-out position (offset 0,0) back to the offset it started
		// from in showAnimation. For the album item that is 81 dp right and 81 dp down, for the
		// camera item 114 dp down, and for the video item 81 dp left and 81 dp down.
		endAnimation(menu_album, 0, Utils.dipTopx(act, 81), 0,
				Utils.dipTopx(act, 81), 0);
		endAnimation(menu_camera, 0, 0, 0, Utils.dipTopx(act, 114), 0);
		endAnimation(menu_video, 0, -Utils.dipTopx(act, 81), 0,
				Utils.dipTopx(act, 81), 0);
		// Cancels the pending auto-close, so a later showAnimation starts a fresh 5000 ms
		// countdown.
		mHandler.removeCallbacks(mTask);
	}

	/**
	 * 显示动画
	 * */
	private void showAnimation() {
		// Sets 0, View.VISIBLE, which marks the menu as open for the toggle check.
		menu_camera.setVisibility(0);
		menu_video.setVisibility(0);
		menu_album.setVisibility(0);
		shade_view.setVisibility(0);
		shade_view.startAnimation(AnimationUtil.getAlphaAnimation(duration / 2,
				0.0f, 1f));
		// Mirrors the close rotation, going from 0 to -135 degrees with an accelerating curve, and
		// holds the end angle through fillAfter.
		RotateAnimation rotateAnimation = new RotateAnimation(0, -135,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setDuration(duration / 2);
		rotateAnimation.setInterpolator(new AccelerateInterpolator());
		chooser_button.startAnimation(rotateAnimation);
		// Items start at the same dp offsets used by the close path and move to offset 0,0, so
		// open and close follow the same paths in reverse.
		startAnimation(menu_album, Utils.dipTopx(act, 81), 0,
				Utils.dipTopx(act, 81), 0, 0);
		startAnimation(menu_camera, 0, 0, Utils.dipTopx(act, 114), 0, 0);
		startAnimation(menu_video, -Utils.dipTopx(act, 81), 0,
				Utils.dipTopx(act, 81), 0, 0);
		// Closes the menu automatically after five seconds unless hintAnimation removes this
		// callback first.
		mHandler.postDelayed(mTask, 5000);
	}

	/**
	 * 菜单项移动并旋转动画
	 * 
	 * @param view
	 *            菜单项控件
	 * @param fromX
	 *            开始时x坐标
	 * @param toX
	 *            最后停留时x坐标
	 * @param fromY
	 *            开始时y坐标
	 * @param toY
	 *            最后停留时y坐标
	 * @param startOffset
	 *            未使用
	 * */
	private void endAnimation(View view, int fromX, int toX, int fromY,
			int toY, int startOffset) {
		// Plays the close motion as a set that shares one AnticipateInterpolator, so the item
		// pulls back slightly before it moves. The item spins 1080 degrees (three turns) about its
		// centre while it translates, and both run for the full duration.
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setInterpolator(new AnticipateInterpolator());
		RotateAnimation rotateAnimation = new RotateAnimation(0, 1080,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(duration);
		animationSet.addAnimation(rotateAnimation);
		Animation animation = new TranslateAnimation(fromX, toX, fromY, toY);
		animation.setDuration(duration);
		animationSet.addAnimation(animation);
		view.startAnimation(animationSet);
	}

	/**
	 * 菜单项移动并旋转动画
	 * 
	 * @param view
	 *            菜单项控件
	 * @param fromX
	 *            开始时x坐标
	 * @param toX
	 *            最后停留时x坐标
	 * @param fromY
	 *            开始时y坐标
	 * @param toY
	 *            最后停留时y坐标
	 * @param startOffset
	 *            未使用
	 * */
	private void startAnimation(View view, int fromX, int toX, int fromY,
			int toY, int startOffset) {
		// Plays the opening counterpart of endAnimation. It spins -1080 degrees, and the shared
		// OvershootInterpolator carries the item past its resting place before it settles back.
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setInterpolator(new OvershootInterpolator());
		RotateAnimation rotateAnimation = new RotateAnimation(0, -1080,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(duration);
		animationSet.addAnimation(rotateAnimation);
		Animation animation = new TranslateAnimation(fromX, toX, fromY, toY);
		animation.setDuration(duration);
		animationSet.addAnimation(animation);
		view.startAnimation(animationSet);
	}
}
