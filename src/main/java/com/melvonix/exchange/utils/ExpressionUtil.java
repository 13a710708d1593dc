/*
 * Turns face-code text into a SpannableString in which each recognised code is drawn as an inline
 * image from Constants.FACE_IMGS, sized for chat bubbles or for smaller text.
 */
package com.melvonix.exchange.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.TypedValue;

import com.melvonix.exchange.app.Constants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情文字转图片
 */
public class ExpressionUtil {

	/**
	 * regex 的每个匹配 (第 1 组为表情序号 N) 换成 Constants.FACE_IMGS[N] 的图片，没有的序号保留文字。
	 * big 为 true 时图片更大 (聊天气泡)。
	 */
	public static SpannableString getExpressionString(Context context, String text, String regex, boolean big) {
		SpannableString spannable = new SpannableString(text);
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, big ? 28 : 20,
				context.getResources().getDisplayMetrics());
		Matcher matcher = Pattern.compile(regex).matcher(text);
		while (matcher.find()) {
			String number = matcher.group(1);
			// Group 1 must hold only digits, or parseInt throws. More than three digits counts as
			// out of range, so "7" maps to FACE_IMGS[7] while "1234" stays as text.
			int index = number.length() > 3 ? -1 : Integer.parseInt(number);
			if (index < 0 || index >= Constants.FACE_IMGS.length) {
				continue;
			}
			Drawable drawable = context.getResources().getDrawable(Constants.FACE_IMGS[index]);
			// ImageSpan draws with the drawable's bounds, so each face is forced to the square
			// size computed above: 28 or 20 sp, converted to pixels.
			drawable.setBounds(0, 0, size, size);
			spannable.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}
}
