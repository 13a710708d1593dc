/*
 * Records a hand-drawn line as timed points, then redraws or replays it. Touches append to the
 * parallel x, y and delays arrays and extend mPath, and an x of -1 separates strokes. play walks
 * the points on a background task, sleeping each recorded delay divided by speed, while the UI
 * thread adds segments. stop and each new play bump palyID so older tasks stop drawing. setData
 * and getBitmap rebuild the path from outside arrays, and back removes the last stroke.
 */
package com.melvonix.exchange.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melvonix.exchange.utils.Utils;

public class PainView extends View {

	/**
	 * Length of each point array; onTouchEvent records at most 512 points.
	 */
	public static int MaxSize = 2048;
	/** 数据个数 */
	public int index = 0;
	/** 最大点个数 */
	public int finalIndex = 0;
	/** 缩放比例 */
	public float scale = 1.0f;
	/** x坐标 */
	public short x[] = new short[MaxSize];
	/**
	 * x, y and delays are parallel arrays. An x of -1 marks a pen lift, and the next point starts a new
	 * stroke with moveTo.
	 */
	public short[] y = new short[MaxSize];
	/** 时间坐标 */
	public short[] delays = new short[MaxSize];
	/**
	 * Playback divides each recorded delay by this value: a 100 ms gap plays in 50 ms at 2.
	 */
	int speed = 2;

	boolean isPlaying = false;
	/**
	 * setData sets this to false, and after that touches are no longer recorded.
	 */
	boolean isTouchEvent = true; // true 触屏事件 false 外部数据

	// 播放ID
	int palyID = 0;

	public void play() {
		isPlaying = true;
		// Each play takes a new id. A task keeps drawing only while palyID still equals the id it
		// read in onPreExecute.
		palyID++;
		mPath = new Path();
		mPath.reset();
		invalidate();
		new AsyncTask<Object, Object, Object>() {
			int id;

			protected void onPreExecute() {
				id = palyID;
			};

			@Override
			protected Object doInBackground(Object... params) {
				try {

					for (int i = 0; i < finalIndex - 1; i++) {
						if (id != palyID || !isPlaying) {

							break;
						}
						publishProgress(i);
						int delay = delays[i] / speed;
						if (delay > 0) {
							Thread.sleep(delay);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			protected void onProgressUpdate(Object... values) {
				super.onProgressUpdate(values);
				int i = (Integer) values[0];
				// Pen-lift points draw nothing. A point at 0 or right after a lift starts a new
				// stroke; any other point adds a quadratic curve through the previous point to the
				// midpoint.
				if (id == palyID && isPlaying && x[i] != -1) {
					if (i == 0 || x[i - 1] == -1) {
						mPath.moveTo(x[i], y[i]);
					} else {
						mPath.quadTo(x[i - 1], y[i - 1],
								(x[i] + x[i - 1]) / 2,
								(y[i] + y[i - 1]) / 2);

					}
				}
				invalidate();
			};

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				// Only the latest playback clears isPlaying, so an old task that finishes late
				// cannot end a newer one.
				if (id == palyID) {
					if (isPlaying) {
						isPlaying = false;
					}
				}
				invalidate();
			}
		}.execute("");

	}

	public void stop() {

		palyID++;
		isPlaying = false;

	}

	/**
	 * finalIndex must be set before calling, since it bounds the rebuild loop; getBitmap sets it
	 * first.
	 */
	public void setData(short[] x, short[] y, short[] delays) {
		this.x = x;
		this.y = y;
		this.delays = delays;
		isTouchEvent = false;
		mPath.reset();

		for (int i = 0; i < finalIndex - 1; i++) {
			if (x[i] != -1) {
				if (i == 0 || x[i - 1] == -1) {
					mPath.moveTo(x[i], y[i]);
				} else {
					mPath.quadTo(x[i - 1], y[i - 1], (x[i] + x[i - 1]) / 2,
							(y[i] + y[i - 1]) / 2);
				}
			}
		}
		invalidate();
	}

	public void clean() {
		index = 0;
		finalIndex = 0;
		x = new short[MaxSize];
		y = new short[MaxSize];
		delays = new short[MaxSize];
		isPlaying = false;
		mPath.reset();
		invalidate();
	}

	/**
	 * Undo scans back from the last point, skipping the final entry, to the previous pen lift and
	 * truncates just after it. With lifts at 2 and 5 and index 6, index becomes 3. With no earlier
	 * lift the scan reaches 0 and clears everything.
	 */
	public void back() {

		isPlaying = false;
		stop();
		for (int i = index - 1; i >= 0; i--) {
			if (x[i] == -1 && i != index - 1) {
				finalIndex = i + 1;
				index = i + 1;
				break;
			}
			if (i == 0) {
				clean();
			}

		}
		if (index > 0) {

			mPath.reset();
			// The remaining path is rebuilt on a background thread into a separate Path, which is
			// merged into mPath on the UI thread.
			new AsyncTask<Object, Object, Object>() {
				final Path path = new Path();

				@Override
				protected Object doInBackground(Object... params) {
					for (int i = 0; i < index - 1; i++) {

						if (x[i] != -1) {
							if (i == 0 || x[i - 1] == -1) {
								path.moveTo(x[i], y[i]);
							} else {
								path.quadTo(x[i - 1], y[i - 1],
										(x[i] + x[i - 1]) / 2,
										(y[i] + y[i - 1]) / 2);

							}

						}

					}
					return null;
				}

				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					mPath.addPath(path);
					invalidate();
				}
			}.execute("");

		}

	}

	public void speed(int speed) {
		this.speed = speed;
	}

	public PainView(Context context, AttributeSet attrs) {
		super(context, attrs);

		Init();
	}

	public PainView(Context context) {
		super(context);
		Init();
	}

	private Path mPath;
	Paint paint;
	long time;

	private void Init() {
		setClickable(true);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);

		paint.setColor(0xAC4B4B4B);
		paint.setStrokeWidth(Utils.dipTopx(getContext(), 3));
		mPath = new Path();

	}

	protected Matrix mMatrix = new Matrix();

	/**
	 * Paints a fixed background, then draws the path scaled by scale.
	 */
	public void draw(Canvas canvas) {
		canvas.drawColor(0xFFEFEFDF);

		mMatrix.setScale(scale, scale);
		canvas.setMatrix(mMatrix);
		canvas.drawPath(mPath, paint);
		super.draw(canvas);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (isPlaying == true) {
			return super.onTouchEvent(event);
		}
		if (!isTouchEvent) {
			return super.onTouchEvent(event);
		}
		// 重复点特殊处理
		if (event.getAction() != MotionEvent.ACTION_UP
				&& event.getAction() != MotionEvent.ACTION_CANCEL
				&& System.currentTimeMillis() - time < 20) { // 20ms
			return super.onTouchEvent(event);
		}

		if (index < 512) {

			x[index] = (short) event.getX();
			y[index] = (short) event.getY();

			if (index == 0) {
				delays[index] = 0;

			} else {
				// Gap since the previous point; a gap over 5000 ms is stored as 0 so playback does
				// not wait on it.
				delays[index] = (short) (System.currentTimeMillis() - time);
			}
			if (delays[index] > 5000) {
				delays[index] = 0;
			}
			time = System.currentTimeMillis();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				mPath.moveTo(x[index], y[index]);

				break;
			case MotionEvent.ACTION_MOVE:

				mPath.quadTo(x[index - 1], y[index - 1],

				(x[index - 1] + x[index]) / 2, (y[index - 1] + y[index]) / 2);

				break;

			case MotionEvent.ACTION_UP:
				// 加空点
				if (index < 512) {
					// The up event's coordinates are overwritten with -1 to mark the pen lift.
					x[index] = -1;
					y[index] = -1;
				}
				break;

			}

			index++;

			invalidate();
		}
		// finalIndex follows index so play covers everything drawn.
		finalIndex = index;

		return super.onTouchEvent(event);
	}

	/**
	 * Renders the given arrays into a new w by h bitmap, and returns null unless both sizes are
	 * positive. index is copied to finalIndex before setData, which uses it as the loop bound.
	 */
	public Bitmap getBitmap(int w, int h, int index, short[] x, short[] y,
			short[] delays, float scale) {
		Bitmap newb = null;
		if (w > 0 && h > 0) {
			this.scale = scale;
			this.index = index;
			finalIndex = index;
			setData(x, y, delays);
			newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); // 背景图片
			Canvas cv = new Canvas(newb); // 新建画布
			cv.drawColor(0xFFEFEFDF);
			mMatrix.setScale(scale, scale);
			cv.setMatrix(mMatrix);
			cv.drawPath(mPath, paint);
			cv.save(Canvas.ALL_SAVE_FLAG); // 保存

			cv.restore();// 恢复
		}

		return newb;
	}

}
