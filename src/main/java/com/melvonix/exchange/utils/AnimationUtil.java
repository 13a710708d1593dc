/*
 * Builds ready-made Android view animations and plays groups of them together on one view. Each
 * factory method returns a single translate, scale or alpha animation with the given duration in
 * milliseconds. startComposeAnimation merges such animations into one AnimationSet that starts
 * after an offset and passes its callbacks on to an optional listener.
 */
package com.melvonix.exchange.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationUtil {
	public static void startComposeAnimation(View view, Animation[] animations, final Animation.AnimationListener listener, int startOffset) {
		// Passing true makes the children share the set's interpolator, so the interpolators the
		// factory methods set are replaced when their animations are combined here.
		AnimationSet as= new AnimationSet(true);
		as.setStartOffset(startOffset);
		for(Animation animation:animations){
			as.addAnimation(animation);
		}
		// The wrapper lets the caller pass a null listener; each callback is forwarded only when a
		// listener exists, and it receives the set, not the child animations.
		as.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				if(listener!=null){
					listener.onAnimationStart(animation);
				}
			}
			public void onAnimationRepeat(Animation animation) {
				if(listener!=null){
					listener.onAnimationRepeat(animation);
				}
			}
			public void onAnimationEnd(Animation animation) {
				if(listener!=null){
					listener.onAnimationEnd(animation);
				}
			}
		});
		view.startAnimation(as);
	}

	/**
	 * Values are absolute pixel offsets from the view's position, and the decelerating
	 * interpolator slows the motion toward the end.
	 */
	public static Animation getTranslateAnimation(int duration,  float fromXValue,  float toXValue,  float fromYValue,  float toYValue){
		Animation animation=new TranslateAnimation(fromXValue, toXValue, fromYValue, toYValue);
		animation.setDuration(duration);
		animation.setInterpolator(new DecelerateInterpolator());
		return animation;
	}

	/**
	 * Values are fractions of the view's own size; e.g. fromXValue 1 and toXValue 0 slide the view
	 * in from one full width to the right. No interpolator is set here.
	 */
	public static Animation getTranslateAnimationToSelf(int duration,  float fromXValue,  float toXValue,  float fromYValue,  float toYValue){
		Animation animation=new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, fromXValue, Animation.RELATIVE_TO_SELF, toXValue,
				Animation.RELATIVE_TO_SELF, fromYValue, Animation.RELATIVE_TO_SELF, toYValue);
		animation.setDuration(duration);
		return animation;
	}

	/**
	 * Values are fractions of the parent's size; a factor of 0.5f eases out more gently than the
	 * default factor of 1.
	 */
	public static Animation getTranslateAnimationToParent(int duration,  float fromXValue,  float toXValue,  float fromYValue,  float toYValue){
		Animation animation=new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, fromXValue, Animation.RELATIVE_TO_PARENT, toXValue,
				Animation.RELATIVE_TO_PARENT, fromYValue, Animation.RELATIVE_TO_PARENT, toYValue);
		animation.setDuration(duration);
		animation.setInterpolator(new DecelerateInterpolator(0.5f));
		return animation;
	}

	/**
	 * Scales from full size to value around the view's centre; e.g. value 1.2 grows the view by 20
	 * percent.
	 */
	public static Animation getScaleAnimation(int duration,  float value){
		Animation animation=new ScaleAnimation(1,value, 1, value, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(duration);
		animation.setInterpolator(new DecelerateInterpolator());
		return animation;
	}

	public static Animation getScaleAnimation(int duration,  float fromValue, float toValue){
		Animation animation=new ScaleAnimation(fromValue, toValue, fromValue, toValue, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(duration);
		animation.setInterpolator(new DecelerateInterpolator());
		return animation;
	}

	/**
	 * value1 and value2 set the pivot as fractions of the view's width and height, so 0 and 0
	 * scale from the top-left corner.
	 */
	public static Animation getScaleAnimation(int duration,  float fromValue, float toValue, float value1, float value2){
		Animation animation=new ScaleAnimation(fromValue, toValue, fromValue, toValue, Animation.RELATIVE_TO_SELF, value1,Animation.RELATIVE_TO_SELF, value2);
		animation.setDuration(duration);
		animation.setInterpolator(new DecelerateInterpolator());
		return animation;
	}

	/**
	 * Alpha 0 is transparent and 1 is opaque; the image loader uses 0 to 1 over 350 ms as a
	 * fade-in.
	 */
	public static Animation getAlphaAnimation(int duration,float fromValue,float toValue){
		Animation animation=new AlphaAnimation(fromValue, toValue);
		animation.setDuration(duration);
		return animation;
	}

}
