/*
 * Bitmap helpers for decoding within a memory budget, scaling, square cropping, rounding with an
 * optional white border, box blurring and JPEG saving. Decoding from a uri or a path runs twice: a
 * bounds-only pass fills outWidth and outHeight, sampleSize turns them into a power-of-two
 * inSampleSize, and the real decode uses it. The shape helpers chain getSquareBitmap into round.
 * saveBitmapPost chains a sampled decode, small and saveBitmap to produce an upload-ready file.
 */
package com.melvonix.exchange.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片的解码、缩放、裁剪、圆角、模糊与保存
 */
public class ImageUtils {

	/** 按比例缩小，scale >= 1 时原样返回 */
	public static Bitmap small(Bitmap bit, float scale) {
		return scale < 1 ? zoom(bit, scale) : bit;
	}

	/** 按比例缩放 */
	public static Bitmap zoom(Bitmap bit, float scale) {
		// Each side is kept at 1 pixel or more, because createScaledBitmap rejects zero: 100x3
		// scaled by 0.1 becomes 10x1.
		return Bitmap.createScaledBitmap(bit, Math.max(1, Math.round(bit.getWidth() * scale)),
				Math.max(1, Math.round(bit.getHeight() * scale)), true);
	}

	/** 解码 uri，内存不超过 maxSize 字节 (ARGB_8888)，失败返回 null */
	public static Bitmap getBitmap(Context context, Uri uri, int maxSize) {
		try {
			ContentResolver resolver = context.getContentResolver();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// This bounds-only pass allocates no pixels and closes its stream, so the second
			// decode reopens the uri.
			decode(resolver, uri, opts);
			opts.inSampleSize = sampleSize(opts, maxSize);
			opts.inJustDecodeBounds = false;
			return decode(resolver, uri, opts);
		} catch (IOException e) {
			return null;
		}
	}

	/** 解码文件，内存不超过 maxSize 字节 (ARGB_8888)，文件不存在或无法解码返回 null */
	public static Bitmap getBitmap(String path, int maxSize) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = sampleSize(opts, maxSize);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	private static Bitmap decode(ContentResolver resolver, Uri uri, BitmapFactory.Options opts) throws IOException {
		try (InputStream in = resolver.openInputStream(uri)) {
			return BitmapFactory.decodeStream(in, null, opts);
		}
	}

	/** 最小的 2 的幂，使解码后的 宽 x 高 x 4 不超过 maxBytes */
	private static int sampleSize(BitmapFactory.Options opts, int maxBytes) {
		int sample = 1;
		// The long cast avoids int overflow. For a 4000x3000 image and maxBytes 4194304, sample 1
		// gives 48000000, 2 gives 12000000 and 4 gives 3000000, so 4 is returned.
		while ((long) (opts.outWidth / sample) * (opts.outHeight / sample) * 4 > maxBytes) {
			sample *= 2;
		}
		return sample;
	}

	/** 居中裁成正方形并缩放为 size x size，rounded 时加圆角 */
	public static Bitmap getSquareBitmap(Bitmap bit, int size, boolean rounded) {
		if (bit == null) {
			return null;
		}
		int side = Math.min(bit.getWidth(), bit.getHeight());
		// The offsets centre the crop: a 400x300 bitmap gives side 300 at x 50, y 0.
		Bitmap square = Bitmap.createBitmap(bit, (bit.getWidth() - side) / 2, (bit.getHeight() - side) / 2, side, side);
		square = Bitmap.createScaledBitmap(square, size, size, true);
		return rounded ? toRoundCorner(square) : square;
	}

	/** size x size 的圆角正方形，stroke 时加白边 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bit, int size, boolean stroke) {
		// The corner radius is an eighth of the side, which is 10 pixels for size 80.
		return round(getSquareBitmap(bit, size, false), size / 8f, stroke);
	}

	/** 直径 size 的圆形，stroke 时加白边 */
	public static Bitmap getRoundedBitmap(Bitmap bit, int size, boolean stroke) {
		return round(getSquareBitmap(bit, size, false), size / 2f, stroke);
	}

	/** 圆角 (半径为短边的 1/10) */
	public static Bitmap toRoundCorner(Bitmap bit) {
		return round(bit, Math.min(bit.getWidth(), bit.getHeight()) / 10f, false);
	}

	private static Bitmap round(Bitmap bit, float radius, boolean stroke) {
		Bitmap out = Bitmap.createBitmap(bit.getWidth(), bit.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		RectF rect = new RectF(0, 0, bit.getWidth(), bit.getHeight());
		// The rounded rectangle acts as the mask; SRC_IN then keeps bitmap pixels only where the
		// mask was drawn, which leaves the corners transparent.
		canvas.drawRoundRect(rect, radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bit, 0, 0, paint);
		if (stroke) {
			// The border is inset by half its width so that it lies fully inside the bitmap, and
			// its radius shrinks by the same amount to stay concentric; a 120-pixel bitmap gets a
			// 4-pixel border.
			float width = Math.max(2, bit.getWidth() / 30f);
			paint.setXfermode(null);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(width);
			paint.setColor(Color.WHITE);
			rect.inset(width / 2, width / 2);
			canvas.drawRoundRect(rect, radius - width / 2, radius - width / 2, paint);
		}
		return out;
	}

	/** 盒式模糊：半径 10 像素，横竖各做 level 遍 */
	public static Bitmap BoxBlurFilter(Bitmap bit, int level) {
		int width = bit.getWidth();
		int height = bit.getHeight();
		int[] pixels = new int[width * height];
		int[] temp = new int[width * height];
		bit.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < level; i++) {
			// blur writes its output transposed, so the second call, with width and height
			// swapped, blurs the former columns and transposes back. The pixels are therefore
			// upright after each level, and level 0 returns an unblurred copy.
			blur(pixels, temp, width, height, 10);
			blur(temp, pixels, height, width, 10);
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	/** 对 in 的每一行做滑动平均，转置写入 out */
	private static void blur(int[] in, int[] out, int width, int height, int radius) {
		// The window holds 21 pixels for radius 10; positions past either edge repeat the edge
		// pixel.
		int div = radius * 2 + 1;
		for (int y = 0; y < height; y++) {
			int row = y * width;
			int a = 0, r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				int p = in[row + Math.min(Math.max(i, 0), width - 1)];
				a += p >>> 24;
				r += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int x = 0; x < width; x++) {
				// Writes the current average, then slides the window by adding the pixel at
				// x+radius+1 and removing the one at x-radius, so each row costs O(width). Alpha
				// is read with >>> so that it is not sign-extended.
				out[x * height + y] = (a / div) << 24 | (r / div) << 16 | (g / div) << 8 | b / div;
				int p1 = in[row + Math.min(x + radius + 1, width - 1)];
				int p0 = in[row + Math.max(x - radius, 0)];
				a += (p1 >>> 24) - (p0 >>> 24);
				r += ((p1 >> 16) & 0xff) - ((p0 >> 16) & 0xff);
				g += ((p1 >> 8) & 0xff) - ((p0 >> 8) & 0xff);
				b += (p1 & 0xff) - (p0 & 0xff);
			}
		}
	}

	/** 存为 JPEG */
	public static boolean saveBitmap(Bitmap bit, String path) {
		try {
			FileUtil.bitmapToFile(bit, path, Bitmap.CompressFormat.JPEG);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** 从 uri 解码，长边缩到不超过 maxSide，存为 JPEG 供上传 */
	public static boolean saveBitmapPost(Context context, Uri uri, int maxSide, String outPath) {
		try {
			ContentResolver resolver = context.getContentResolver();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			decode(resolver, uri, opts);
			int side = Math.max(opts.outWidth, opts.outHeight);
			opts.inSampleSize = 1;
			// Picks the largest power of two that keeps the long side at maxSide or more: a
			// 4000-pixel long side with maxSide 1000 gives 4, and 3000 gives 2, which decodes to
			// 1500 pixels.
			while (side / (opts.inSampleSize * 2) >= maxSide) {
				opts.inSampleSize *= 2;
			}
			opts.inJustDecodeBounds = false;
			Bitmap bit = decode(resolver, uri, opts);
			if (bit == null) {
				return false;
			}
			// The final scale brings the long side down to maxSide. small returns the bitmap
			// unchanged when it is no larger than that, so 1500 becomes 1000 while 1000 stays as
			// it is.
			return saveBitmap(small(bit, (float) maxSide / Math.max(bit.getWidth(), bit.getHeight())), outPath);
		} catch (IOException e) {
			return false;
		}
	}
}
