/*
 * Holds app-wide constants, here a single array of 21 face drawables that other code indexes by
 * the face number a user picks.
 */
package com.melvonix.exchange.app;

import com.melvonix.exchange.R;

public class Constants {

	/** 表情图片，下标 N 对应文字 "/faceN;" */
	public static final int[] FACE_IMGS = { R.drawable.face0, R.drawable.face1, R.drawable.face2,
			R.drawable.face3, R.drawable.face4, R.drawable.face5, R.drawable.face6, R.drawable.face7,
			R.drawable.face8, R.drawable.face9, R.drawable.face10, R.drawable.face11, R.drawable.face12,
			R.drawable.face13, R.drawable.face14, R.drawable.face15, R.drawable.face16, R.drawable.face17,
			R.drawable.face18, R.drawable.face19, R.drawable.face20 };
}
