/*
 * Wraps a ListView with a pull-to-refresh bar and a load-more footer. Touches enter
 * dispatchTouchEvent, which feeds a GestureDetector; its onScroll calls move to shift the bar
 * (mFirstChild) vertically, and onLayout places the bar at mPading so the offset survives
 * relayout. On release, FlingRunnable animates the bar toward mDestPading: reaching top 0 in
 * SCROLL_TO_REFRESH calls onRefresh, and onRefreshComplete closes the bar again. When scrolling
 * stops near the list end, the listener's onLoadMore is called, and setMore shows or hides the
 * footer. Refresh and load-more share mState, and timeout runnables end either one if the caller
 * never does.
 */
package com.melvonix.exchange.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.utils.CMessage;
import com.melvonix.exchange.utils.Utils;

public class PullDownListView extends RelativeLayout implements GestureDetector.OnGestureListener, Animation.AnimationListener {
	private OnRefreshListioner mRefreshListioner;

	/**
	 * Also -1 once a close animation or a load-more ends; STATE_REFRESH is set both while
	 * refreshing and while the load-more footer is shown, which blocks a second setMore(true).
	 */
	private int mState;// 刷新状态,0的话是无刷新

	private GestureDetector mDetector;

	private boolean hasMore = false;// 是否有更多
	LinearLayout footLayout;
	/**
	 * Set by the list's onScroll when the last rows are visible; read when scrolling goes idle.
	 */
	private boolean isEnd = true;// 判断是否加载到底部

	private boolean listviewDoScroll = false;
	private FlingRunnable mFlinger;

	/**
	 * Top of the refresh bar used by onLayout; move copies the bar's top here after each offset so
	 * a relayout keeps the bar where the gesture left it.
	 */
	private int mPading;// 相对目的点偏移量

	/**
	 * 刷新列表状态
	 */
	public static final int STATE_REFRESH = 1;

	private boolean isFirstLoading = false;// 首次进入,有刷新条的状态

	private boolean mPendingRemoved = false;
	View foot;

	public boolean isRefresh;

	// 判断长按事件后是否要消费事件
	private MotionEvent downEvent;
	/**
	 * Target top for FlingRunnable: 0 opens the bar fully, -MAX_LENGHT hides it; move clamps each
	 * animated step so the bar stops there.
	 */
	private int mDestPading;
	private static final int REFRESHDELAY = 400;
	private static final int CLOSEDELAY = 600;

	public static final int SCROLL_TO_CLOSE = 2;
	public static final int SCROLL_TO_REFRESH = 3;

	private int mLastTop;

	public static final double SCALE = 0.9;

	private ImageView mArrow;
	private Animation mAnimationRotate;

	private boolean useempty = true;

	/**
	 * Runs 100 ms after CheckForLongPress; flags a long press and sends the children an
	 * ACTION_CANCEL built from the saved down event, so dispatchTouchEvent refuses the rest of the
	 * gesture.
	 */
	private class CheckForLongPress2 implements Runnable {
		@Override
		public void run() {
			mLongPressing = true;
			MotionEvent e = MotionEvent.obtain(downEvent.getDownTime(),
					downEvent.getEventTime() + ViewConfiguration.getLongPressTimeout(), MotionEvent.ACTION_CANCEL,
					downEvent.getX(), downEvent.getY(), downEvent.getMetaState());
			PullDownListView.super.dispatchTouchEvent(e);
		}
	}

	private CheckForLongPress2 mPendingCheckForLongPress2 = new CheckForLongPress2();

	/**
	 * Posted on ACTION_DOWN with the long-press timeout plus 100 ms and removed on the first
	 * ACTION_MOVE, so it only fires for a finger held still, and only acts if the list has a
	 * long-click listener.
	 */
	private class CheckForLongPress implements Runnable {
		@Override
		public void run() {
			if (mListView.getOnItemLongClickListener() != null)
				PullDownListView.this.postDelayed(mPendingCheckForLongPress2, 100);
		}
	}

	private CheckForLongPress mPendingCheckForLongPress = new CheckForLongPress();
	private boolean mLongPressing;

	public View mFirstChild;

	/**
	 * Bar height in pixels (64 dp); static, so every instance shares the value last written by
	 * init.
	 */
	public static int MAX_LENGHT = 0;

	public ListView mListView;

	Rect r = new Rect();
	String TAG = "PullDownListView";

	private Handler mhandler = new Handler();

	/**
	 * Ends a load-more if nothing calls setMore(false) within the delay posted in setMore.
	 */
	private Runnable stopMore = new Runnable() {
		@Override
		public void run() {
			setMore(false);
		}
	};

	/**
	 * Timeout posted by onRefresh; skipped when a close is already running, otherwise it ends the
	 * refresh.
	 */
	private Runnable stopRefresh = new Runnable() {

		@Override
		public void run() {
			if (mState != SCROLL_TO_CLOSE)
				onRefreshComplete();
		}
	};

	class FlingRunnable implements Runnable {

		private Scroller mScroller = new Scroller(getContext());
		private int mLastFlingY;

		public FlingRunnable() {
		}

		private void startCommon() {
			PullDownListView.this.removeCallbacks(this);
		}

		/**
		 * Each frame moves the bar by the change in Y since the last frame and reposts itself;
		 * when the scroller finishes, a close animation resets mState to -1.
		 */
		public void run() {
			boolean more = mScroller.computeScrollOffset();
			final int y = mScroller.getCurrY();
			int delta = y - mLastFlingY;
			if (more) {
				move(delta, true);
				mLastFlingY = y;
				post(this);
			} else {
				removeCallbacks(this);
				if (mState == SCROLL_TO_CLOSE)
					mState = -1;
			
			}
		}

		/**
		 * Scrolls from 0 to distance, so a positive distance moves the bar up and a negative one
		 * down; zero becomes -1. startCommon drops an already queued frame so two animations never
		 * run together.
		 */
		public void startUsingDistance(int distance, int duration) {
			if (distance == 0) {
				distance--;
			}
			startCommon();
			mLastFlingY = 0;
			mScroller.startScroll(0, 0, 0, distance, duration);
			post(this);
		}

	}

	public PullDownListView(Context context, AttributeSet att) {
		super(context, att);

		useempty = att.getAttributeBooleanValue(null, "useempty", true);

		mDetector = new GestureDetector(this);
		mFlinger = new FlingRunnable();
		init();
		addRefreshBar();
	}

	private void addRefreshBar() {
		mAnimationRotate = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
		mAnimationRotate.setAnimationListener(this);
		
		mFirstChild = LayoutInflater.from(getContext()).inflate(R.layout.refresh_bar, null);
		addView(mFirstChild);
		
		mArrow = (ImageView) mFirstChild.findViewById(R.id.iv_content);
		mArrow.setImageResource(R.drawable.icon_refresh);
	}

	protected void InitView() {

		mListView = new ListView(getContext());
		mListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		mListView.setDividerHeight(0);
		mListView.setFastScrollEnabled(true);

		mListView.setSelector(R.drawable.button_rectangle);

		addView(mListView);

		footLayout = new LinearLayout(getContext());
		footLayout.setClickable(true);
		mListView.addFooterView(footLayout);

		// A 40 dp footer that stays empty until setMore(true) adds the loading view; its child
		// count tells whether a load is pending.
		footLayout.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dipTopx(getContext(), 40)));
		footLayout.setGravity(Gravity.CENTER);

		foot = (LayoutInflater.from(getContext())).inflate(R.layout.refresh_foot, null);

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Asks for more only when scrolling stops at the end, the footer is empty and a
				// listener is set.
				if (isEnd && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && footLayout.getChildCount() == 0 && mRefreshListioner != null)
					mRefreshListioner.onLoadMore();
			}

			@Override
			public void onScroll(AbsListView arg0, int position, int visibleItemCount, int totalItemCount) {
				// The end counts as reached when at most one item, the footer, is off screen: 21
				// items, first visible 15, 5 visible gives 20 >= 20.
				if ((position + visibleItemCount) >= totalItemCount - 1)
					isEnd = true;
				else
					isEnd = false;
					
			}
		});
		
		setMore(false);
	}

	private void init() {
		MAX_LENGHT = Utils.dipTopx(getContext(), 64);
		setDrawingCacheEnabled(false);
		setClipChildren(false);
		mDetector.setIsLongpressEnabled(false);
		mPading = -MAX_LENGHT;
		mLastTop = -MAX_LENGHT;
		InitView();

	}

	/**
	 * Shifts the bar by -dy pixels, where positive dy means the finger went up; updata marks a
	 * FlingRunnable step rather than a drag. Returns true when the bar moved without ending at the
	 * hidden position, and onScroll returns this as the gesture result.
	 */
	private boolean move(float dy, boolean updata) {
		boolean result = false;
		// A drag moves the bar half as far as the finger, except while refreshing.
		if (!updata && mState != STATE_REFRESH)
			dy = dy / 2;
		//dy为正,向上移动;dy为负,向下移动..

		if (dy > 0 && mFirstChild.getTop() == -MAX_LENGHT) {
			mPading = -MAX_LENGHT;
			result = false;
		} else if (updata) {
			// A step that would pass mDestPading is cut to land exactly on it: closing from top 10
			// with dest -64 and dy 80 gives y = 74 and top -64; from -64 toward dest 0, any
			// positive step lands on 0 at once.
			float y = (mFirstChild.getTop() - dy < mDestPading) ? (mFirstChild.getTop() - mDestPading) : dy;

			mFirstChild.offsetTopAndBottom((int) -y);
			mPading = mFirstChild.getTop();
			// Reaching top 0 while opening starts the refresh; onRefresh changes mState, so this
			// fires once.
			if (mDestPading == 0 && mFirstChild.getTop() == 0 && mState == SCROLL_TO_REFRESH) {
				PullDownListView.this.onRefresh();
			}
			invalidate();
			updateView();
			result = true;
		} else {
			//上拉事件
			if (mState != STATE_REFRESH || (mState == STATE_REFRESH && dy > 0))
			{
				// Outside a refresh, or when moving up during one, the drag moves the bar freely.
				mFirstChild.offsetTopAndBottom((int) -dy);
				mPading = mFirstChild.getTop();
			}
			else if (mState == STATE_REFRESH && dy < 0 && mFirstChild.getTop() <= 0) // 下拉事件
			{
				// During a refresh, a downward drag is cut so the bar's top stops at 0.
				float f = mFirstChild.getTop() - dy > 0 ? mFirstChild.getTop() : dy;
				mFirstChild.offsetTopAndBottom((int) -f);
				mPading = mFirstChild.getTop();
			}
			// An upward drag that overshoots is set back to exactly -MAX_LENGHT and reported as
			// not moved.
			if (dy > 0 && mFirstChild.getTop() <= -MAX_LENGHT) {
				mPading = -MAX_LENGHT;
				dy = -MAX_LENGHT - mFirstChild.getTop();
				mFirstChild.offsetTopAndBottom((int) dy);
				mPading = mFirstChild.getTop();
				updateView();
				invalidate();
			} else {
				updateView();
				invalidate();
				result = true;
			}

		}
		return result;
	}

	@SuppressLint("NewApi")
	private void updateView() {
		try{
			// 0 when hidden and 1 at top 0: with MAX_LENGHT 64 and top -32 the arrow turns 180
			// degrees at half alpha. setRotation and setAlpha are absent on old platform levels,
			// hence the caught NoSuchMethodError.
			float sunScale = (float) Math.abs(mFirstChild.getTop() + MAX_LENGHT) / MAX_LENGHT;
			mArrow.setRotation(360f * sunScale);
			mArrow.setAlpha(sunScale);
		}catch(NoSuchMethodError error){
			
		}
		
		if (mFirstChild.getTop() == -MAX_LENGHT) {
			mArrow.setVisibility(ImageView.INVISIBLE);
		} else {
			mArrow.setVisibility(ImageView.VISIBLE);
		}


		// 归位
		if (mState != STATE_REFRESH) {
			if (mFirstChild.getTop() < 0) {
				if (mLastTop >= 0) {
				}
			} else if (mFirstChild.getTop() > 0) {
			}
		}
		mLastTop = mFirstChild.getTop();
	}

	private float lastY;

	/**
	 * Called on finger up or cancel: a bar pulled below top 0 opens to refresh, anything less
	 * snaps closed.
	 */
	private boolean release() {
		boolean back = false;

		if (listviewDoScroll) {
			listviewDoScroll = false;
			back = true;
		} else {// 刚才不是listview的滚动
			if (mFirstChild.getTop() > 0) {
				scrollToUpdate(false);
			} else {
				scrollToClose();
			}
			invalidate();
		}
		return back;
	}

	private void scrollToClose() {
		mDestPading = -MAX_LENGHT;
		// Asks for a full bar height upward; move's clamp stops it at -MAX_LENGHT wherever it
		// starts.
		mFlinger.startUsingDistance(MAX_LENGHT, CLOSEDELAY); // 回弹
	}

	public void scrollToUpdate(boolean immedi) {
		// Animates the top to 0: with immedi a fixed 50-pixel step, otherwise its current top,
		// e.g. top 40 scrolls up 40.
		mState = SCROLL_TO_REFRESH;
		mDestPading = 0;
		if (immedi)
			mFlinger.startUsingDistance(50, REFRESHDELAY);
		else
			mFlinger.startUsingDistance(mFirstChild.getTop(), REFRESHDELAY);
	}

	/*
	 * 手动开启下拉刷新
	 */
	public void refresh() {
		// Marks the refresh as started by code so onRefresh skips the listener callback.
		isRefresh = true;
		// Jumps to the first row and ends any load-more before opening.
		mListView.setSelection(0);
		setMore(false);
		mState = SCROLL_TO_REFRESH;
		mDestPading = 0;
		mFlinger.startUsingDistance(MAX_LENGHT, REFRESHDELAY);
	}

	/**
	 * Entered from move when the bar lands at top 0. The timeout is 1 second, with a notice, when
	 * the app reports no connection, otherwise 10 seconds.
	 */
	private void onRefresh() {
		mState = STATE_REFRESH;

		
		if (!App.getInstance().mIsConnected)
		{
			CMessage.ShowTop(getContext(),"没有连接到服务器");
			mhandler.postDelayed(stopRefresh, 1000);
		}
		else
			mhandler.postDelayed(stopRefresh, 1000 * 10);
		
		mArrow.startAnimation(mAnimationRotate);
		
		// Skipped for refresh() calls; clearing isRefresh lets later pulls notify.
		if (mRefreshListioner != null && !isRefresh)
			mRefreshListioner.onRefresh();
		isRefresh = false;
	}

	public void onRefreshComplete() {
		onRefreshComplete(null);
	}

	/**
	 * Setting SCROLL_TO_CLOSE keeps stopRefresh and move's refresh trigger from firing during the
	 * close; FlingRunnable resets mState when done.
	 */
	public void onRefreshComplete(String date) {
		mState = SCROLL_TO_CLOSE;
		mhandler.removeCallbacks(stopRefresh);

		mArrow.clearAnimation();
		scrollToClose();
	}

	public boolean isMore() {
		return hasMore;
	}

	public void setMore(boolean more) {
		// A load-more cannot start while STATE_REFRESH is held; setMore(false) always runs, ending
		// the load, cancelling its timeout and emptying the footer.
		if (mState == STATE_REFRESH && more)
			return;
		this.hasMore = more;
		if (more) {
			mState = STATE_REFRESH;
			if (!App.getInstance().mIsConnected)
			{
				CMessage.ShowTop(getContext(),"没有连接到服务器");
				mhandler.postDelayed(stopMore, 1000);
			}
			else
				mhandler.postDelayed(stopMore, 1000 * 10);
			if (footLayout.getChildCount() == 0)
				footLayout.addView(foot);
		} else {
			onLoadMoreComplete();
			mhandler.removeCallbacks(stopMore);
			if (footLayout.getChildCount() > 0)
				footLayout.removeAllViews();
		}
	}

	public void onFirstLoad() {
		isFirstLoading = true;
		mState = STATE_REFRESH;
	}

	public void onLoadMoreComplete() {
		// Resets mState to -1 whichever operation set it.
		mState = -1;
		if (isFirstLoading)
			isFirstLoading = false;

		return;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// While the first load shows, every touch is refused, including for the list.
		if(isFirstLoading){
			return false;
		}
		boolean consume = true;
		float y = event.getY();
		final int action = event.getAction();

		// After CheckForLongPress2 fires, the remaining events of that gesture are refused until
		// the next ACTION_DOWN.
		if (mLongPressing && action != MotionEvent.ACTION_DOWN)
			return false;

		if (event.getAction() == MotionEvent.ACTION_DOWN)
			mLongPressing = true;

		boolean handled = mDetector.onTouchEvent(event);

		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			if (downEvent != null)
				downEvent.recycle();
			downEvent = MotionEvent.obtain(event);
			mLongPressing = false;
			postDelayed(mPendingCheckForLongPress, ViewConfiguration.getLongPressTimeout() + 100);
			mPendingRemoved = false;
			super.dispatchTouchEvent(event);
			break;
		}
		case MotionEvent.ACTION_UP: {
			// When not refreshing, lifting the finger releases the bar if the detector consumed
			// the event, the bar is showing, or the finger ended outside the list; otherwise the
			// up goes to the list so its click still happens.
			boolean isInList = mListView.getTop() <= event.getY() && event.getY() <= mListView.getBottom();

			// 如果拖动列表了，不消耗事件
			if ((handled || mFirstChild.getTop() != -MAX_LENGHT) && mState != STATE_REFRESH)
				release();
			// 如果离开列表，没有消耗事件，就传给listview
			else if ((handled || !isInList || mFirstChild.getTop() != -MAX_LENGHT) && mState != STATE_REFRESH)
				release();
			// 如果离开列表，且mFirstChild隐藏，刷新忽略事件
			else if ((handled || !isInList || mFirstChild.getTop() != -MAX_LENGHT) && mState == STATE_REFRESH)
				super.dispatchTouchEvent(event);
			//其他情况，直接触发点击原生View事件
			else
				super.dispatchTouchEvent(event);

			break;
		}
		case MotionEvent.ACTION_MOVE: {
			float dy = lastY - y;
			lastY = y;

			//当无长按状态
			if (!mPendingRemoved) {
				PullDownListView.this.removeCallbacks(mPendingCheckForLongPress);
				mPendingRemoved = true;
			}
			
			// With the bar hidden and the detector not moving it, the list scrolls normally.
			if (!handled && mFirstChild.getTop() == -MAX_LENGHT) {
				try {
					return super.dispatchTouchEvent(event);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// 当向下滑动
				if (handled && dy < 0) {
					// When a downward pull moved the bar, the list gets a cancel so it drops its
					// press and scroll.
					event.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(event);
				}
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			release();
			super.dispatchTouchEvent(event);
			break;
		}
		}
		return consume;
	}

	@Override
	@SuppressLint("NewApi")
	public void onAnimationEnd(Animation animation) {
		mFirstChild.getTop();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	/*
	 * Gesture Detector
	 */

	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The bar sits at mPading with height MAX_LENGHT; the list always fills the whole view
		// underneath.
		int top = mPading;
		int width = getMeasuredWidth();
		mFirstChild.layout(0, top, width, top + MAX_LENGHT);

		int height = getMeasuredHeight();

		mListView.layout(0, 0, width, height);
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent curDown, MotionEvent curMove, float distanceX, float distanceY) {

		// The pull is damped to 90 percent before move halves it again.
		distanceY *= SCALE;

		boolean atTop = false;
		if (mListView.getCount() == 0)
			atTop = true;
		else {
			View view = mListView.getChildAt(0);

			// At the top only when the first row is visible and flush with the list's top; an
			// empty list always counts.
			atTop = mListView.getFirstVisiblePosition() == 0 && view != null && view.getTop() == 0;
		}

		boolean result = false;

		// The bar moves when pulling down at the top, or whenever it is already partly out, so it
		// can be pushed back up.
		if (distanceY < 0 && atTop || mFirstChild.getTop() > -MAX_LENGHT)
			result = move(distanceY, false);


		return result;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public PullDownListView(Context context) {
		super(context);
		mDetector = new GestureDetector(context, this);
		mFlinger = new FlingRunnable();
		init();
		addRefreshBar();
	}

	public interface OnRefreshListioner {
		public void onRefresh();

		public void onLoadMore();
	}

	public void setRefreshListioner(OnRefreshListioner RefreshListioner) {
		this.mRefreshListioner = RefreshListioner;
	}

	public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter count includes headers and the footer, so with no headers, count
				// minus both equals the footer's position: 5 rows plus footer gives count 6, and
				// position 5 is ignored. Clicks are also dropped when there are no rows.
				if (position != mListView.getAdapter().getCount() - mListView.getHeaderViewsCount() - mListView.getFooterViewsCount()
						&& mListView.getAdapter().getCount() - mListView.getHeaderViewsCount()
								- mListView.getFooterViewsCount() > 0)
					listener.onItemClick(parent, view, position - mListView.getHeaderViewsCount(), id);
			}
		});
	}

}
