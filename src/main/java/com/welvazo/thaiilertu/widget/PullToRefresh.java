package com.welvazo.thaiilertu.widget;

import java.text.DateFormat;
import java.util.Date;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvazo.thaiilertu.R;

/**
 * A vertical LinearLayout around one list (its child in the layout). Pulling the list down at its
 * top shows the ptr_header and, once released past the header's height, calls the header
 * listener; pulling it up at its end shows the ptr_footer and calls the footer listener. The
 * header's negative top margin hides the header, and moves the whole content up for the footer.
 */
public class PullToRefresh extends LinearLayout {
	/**
	 * The panel states and the pull directions are two separate sets of values, and both start at
	 * 0.
	 */
	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	private AdapterView<?> mAdapterView;
	private Panel mHeader;
	private Panel mFooter;
	private TextView mHeaderUpdatedAt;
	private int mLastMotionY;
	private int mPullState = PULL_NONE;
	private int mTouchSlop;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefresh(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// If there are several AdapterView children, the last one wins. With none, no pull ever
		// starts and onMeasure skips its extra measuring.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView<?>) {
				mAdapterView = (AdapterView<?>) getChildAt(i);
			}
		}
		mHeader = new Panel(R.layout.ptr_header, R.id.ptr_header_image, R.id.ptr_header_text,
				R.id.ptr_header_progress, R.drawable.pulltorefresh_arrow, R.drawable.pulltorefresh_arrow_up);
		mHeaderUpdatedAt = (TextView) mHeader.view.findViewById(R.id.ptr_header_updated_at);
		mFooter = new Panel(R.layout.ptr_footer, R.id.ptr_footer_image, R.id.ptr_footer_text,
				R.id.ptr_footer_progress, R.drawable.pulltorefresh_arrow_up, R.drawable.pulltorefresh_arrow);
		// The header goes above the list at index 0, and the footer is appended below it.
		addView(mHeader.view, 0);
		addView(mFooter.view);
		// The header starts hidden: a negative margin equal to its height.
		setHeaderTopMargin(-mHeader.height);
	}

	/**
	 * The list keeps this view's height and the footer its own, below it, whatever the header's
	 * margin: moving the margin then slides the header or the footer into sight.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mAdapterView != null) {
			// The list fills exactly this view's inner height, so the footer lies below the
			// visible area until the margin moves up.
			int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
			mAdapterView.measure(width, MeasureSpec.makeMeasureSpec(
					getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
			mFooter.view.measure(width, MeasureSpec.makeMeasureSpec(mFooter.height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// Raw screen Y is not changed by the content sliding under the finger, so deltas stay true
		// while the header margin moves.
		int y = (int) e.getRawY();
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			mLastMotionY = y;
			mPullState = PULL_NONE;
		} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
			// Returning true takes the rest of the gesture from the list and sends it to
			// onTouchEvent.
			return isRefreshViewScroll(y - mLastMotionY);
		}
		return false;
	}

	/**
	 * Gets the touch once onInterceptTouchEvent took it from the list (or when the list did not
	 * take it): moves the header or footer with the finger and starts the refresh on release.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		int action = e.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			mLastMotionY = y;
			mPullState = PULL_NONE;
			return true;
		}
		// Once a pull has started, every move is followed, even one back inside the touch slop.
		if (mPullState != PULL_NONE || isRefreshViewScroll(y - mLastMotionY)) {
			pull(y - mLastMotionY);
			// mLastMotionY only advances while pulling, so the slop is measured from the down
			// point until a pull starts.
			mLastMotionY = y;
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			release();
		}
		return true;
	}

	/** Decides whether a move of deltaY starts pulling the header (list at its top) or the footer (list at its end). */
	private boolean isRefreshViewScroll(int deltaY) {
		if (mPullState != PULL_NONE) {
			return true;
		}
		// Moves within the touch slop, and any move while either panel is refreshing, stay with
		// the list.
		if (mAdapterView == null || Math.abs(deltaY) <= mTouchSlop
				|| mHeader.state == REFRESHING || mFooter.state == REFRESHING) {
			return false;
		}
		if (deltaY > 0 && mOnHeaderRefreshListener != null) {
			View child = mAdapterView.getChildAt(0);
			// No child means an empty list, which may always be pulled. Otherwise the first item
			// must be shown with its top not cut off.
			if (child == null || (mAdapterView.getFirstVisiblePosition() == 0
					&& child.getTop() >= mAdapterView.getPaddingTop())) {
				mPullState = PULL_DOWN;
			}
		} else if (deltaY < 0 && mOnFooterRefreshListener != null) {
			View child = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
			// The last item must be shown and its bottom must lie within the list.
			if (child == null || (mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1
					&& child.getBottom() <= mAdapterView.getHeight())) {
				mPullState = PULL_UP;
			}
		}
		return mPullState != PULL_NONE;
	}

	private void pull(int deltaY) {
		// The panel follows half the finger's movement: 40 px of finger gives 20 px of margin. A
		// delta of 1 px truncates to 0 and is dropped.
		int top = getHeaderTopMargin() + deltaY / 2;
		if (mPullState == PULL_DOWN) {
			// Pulling down never lifts the header above its hidden position. Once the margin
			// reaches 0, the header is fully shown and a release will refresh.
			top = setHeaderTopMargin(Math.max(top, -mHeader.height));
			mHeader.setState(top >= 0 ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
		} else if (mPullState == PULL_UP) {
			// Pulling up keeps the margin at or below -header height. With header 60 and footer
			// 50, the footer is fully shown at -110, and from there a release refreshes.
			top = setHeaderTopMargin(Math.min(top, -mHeader.height));
			mFooter.setState(top <= -mHeader.height - mFooter.height ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
		}
	}

	/** Starts the refresh that was pulled far enough, or springs back. */
	private void release() {
		// PULL_DOWN is only entered while a header listener is set.
		if (mPullState == PULL_DOWN && mHeader.state == RELEASE_TO_REFRESH) {
			mPullState = PULL_NONE;
			// The header is held fully open while refreshing.
			setHeaderTopMargin(0);
			mHeader.setState(REFRESHING);
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		} else if (mPullState == PULL_UP && mFooter.state == RELEASE_TO_REFRESH && mOnFooterRefreshListener != null) {
			mPullState = PULL_NONE;
			// The content is held up so the footer stays shown while refreshing.
			setHeaderTopMargin(-mHeader.height - mFooter.height);
			mFooter.setState(REFRESHING);
			mOnFooterRefreshListener.onFooterRefresh(this);
		} else if (mPullState != PULL_NONE) {
			mPullState = PULL_NONE;
			setHeaderTopMargin(-mHeader.height);
			mHeader.setState(PULL_TO_REFRESH);
			mFooter.setState(PULL_TO_REFRESH);
		}
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) mHeader.view.getLayoutParams()).topMargin;
	}

	/**
	 * Returns the margin it set, so pull can clamp and store in one step.
	 */
	private int setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) mHeader.view.getLayoutParams();
		params.topMargin = topMargin;
		mHeader.view.setLayoutParams(params);
		return topMargin;
	}

	/**
	 * Callers must call this once a header refresh ends. Until then isRefreshViewScroll starts no
	 * new pull.
	 */
	public void onHeaderRefreshComplete() {
		setHeaderTopMargin(-mHeader.height);
		mHeader.setState(PULL_TO_REFRESH);
		mHeaderUpdatedAt.setText(getContext().getString(R.string.last_updated,
				DateFormat.getDateTimeInstance().format(new Date())));
	}

	public void onFooterRefreshComplete() {
		setHeaderTopMargin(-mHeader.height);
		mFooter.setState(PULL_TO_REFRESH);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	/** No more pages: pulling at the end of the list no longer refreshes. */
	public void removeFooterListener() {
		mOnFooterRefreshListener = null;
	}

	/** The header or the footer with its arrow, label and progress. */
	private class Panel {
		View view;
		ImageView image;
		TextView text;
		ProgressBar progress;
		int height;
		int state = PULL_TO_REFRESH;
		int pullArrow;
		int releaseArrow;

		Panel(int layout, int imageId, int textId, int progressId, int pullArrow, int releaseArrow) {
			// Inflating with this view as parent but not attaching gives LinearLayout
			// LayoutParams, which the margin casts depend on.
			view = LayoutInflater.from(getContext()).inflate(layout, PullToRefresh.this, false);
			image = (ImageView) view.findViewById(imageId);
			text = (TextView) view.findViewById(textId);
			progress = (ProgressBar) view.findViewById(progressId);
			this.pullArrow = pullArrow;
			this.releaseArrow = releaseArrow;
			setState(PULL_TO_REFRESH);
			// Spec 0 is UNSPECIFIED in both directions, giving the panel's natural height before
			// any layout.
			view.measure(0, 0);
			height = view.getMeasuredHeight();
			if (height <= 0) {
				// Fallback of 60 dp: at density 2.0 that is 120 px.
				height = (int) (60 * getResources().getDisplayMetrics().density);
			}
		}

		void setState(int state) {
			this.state = state;
			image.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
			image.setImageResource(state == RELEASE_TO_REFRESH ? releaseArrow : pullArrow);
			progress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
			text.setText(state == REFRESHING ? R.string.ptr_refreshing_label
					: state == RELEASE_TO_REFRESH ? R.string.ptr_release_label : R.string.ptr_pull_label);
		}
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefresh view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefresh view);
	}
}
