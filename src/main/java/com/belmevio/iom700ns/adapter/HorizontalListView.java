/*
 * Lays out every adapter view in one row, left to right, and scrolls sideways by moving the view's
 * own scroll offset, kept within 0..mMaxScrollX. Data changes reach it through mDataObserver,
 * which sets mDataChanged and requests a layout. onMeasure and onLayout both call fillRows, which
 * rebuilds all children once per change. onLayout then positions the children and derives
 * mMaxScrollX, which the drag, fling and computeScroll paths all clamp against. Each touch goes to
 * a GestureDetector before normal dispatch, and a tap is mapped back to a child by its x in
 * content coordinates.
 */
package com.belmevio.iom700ns.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A row of adapter views laid out left to right that scrolls sideways by drag or fling. Every row
 * is built whenever the data changes (the event lists are short), and a tap reports the row
 * through the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private boolean mDataChanged = false;
	/**
	 * Width of the content beyond the visible area, recomputed in each onLayout; 0 when every row
	 * fits.
	 */
	private int mMaxScrollX = 0;
	private final Scroller mScroller;
	private final GestureDetector mGesture;

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			// New data: start again from the first row.
			mScroller.forceFinished(true);
			// Back to the first row; onChanged then marks the rows for rebuilding and asks for a
			// new layout.
			scrollTo(0, 0);
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true from onDown lets the detector see the rest of the gesture, and
				// stopping the scroller lets a touch halt a fling.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Keeps a parent scroll container from taking over the drag. distanceX is the
				// previous x minus the current x, so dragging left by 30 px adds 30 to the offset.
				getParent().requestDisallowInterceptTouchEvent(true);
				scrollTo(clamp(getScrollX() + (int) distanceX), 0);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Velocity is negated because a leftward fling (negative velocityX) must raise the
				// offset; the range is 0..mMaxScrollX, and invalidate starts the computeScroll
				// loop.
				mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, mMaxScrollX, 0, 0);
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Converts the tap to content coordinates, which child bounds use: with scroll
				// 200, a tap at x 50 hits the child spanning x 250.
				int x = (int) e.getX() + getScrollX();
				for(int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if(x >= child.getLeft() && x < child.getRight()) {
						// Only the tapped row stays selected.
						for(int j = 0; j < getChildCount(); j++) {
							getChildAt(j).setSelected(false);
						}
						// Child index equals adapter position because fillRows adds one child per
						// item, in order.
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if(mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if(mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		// Runs even for a null adapter, so the offset is reset and the rows are rebuilt on every
		// call.
		mDataObserver.onInvalidated();
	}

	@Override
	public View getSelectedView() {
		// No keyboard selection; the tapped row marks itself selected.
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/** Rebuilds every row from the adapter if the data changed since the last pass. */
	private void fillRows() {
		if(!mDataChanged) {
			return;
		}
		mDataChanged = false;
		removeAllViewsInLayout();
		// A null adapter leaves the row empty.
		int count = (mAdapter == null) ? 0 : mAdapter.getCount();
		for(int i = 0; i < count; i++) {
			View child = mAdapter.getView(i, null, this);
			LayoutParams lp = child.getLayoutParams();
			if(lp == null) {
				lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			}
			// addViewInLayout adds the child without requesting another layout during this pass.
			addViewInLayout(child, -1, lp, true);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		fillRows();
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int innerHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
		// With an exact height, each child fills the inner height; otherwise children take their
		// own height, and the tallest sets this view's height.
		int childHeightSpec = (heightMode == MeasureSpec.EXACTLY)
				? MeasureSpec.makeMeasureSpec(Math.max(innerHeight, 0), MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int maxChildHeight = 0;
		for(int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getLayoutParams().width;
			// A positive fixed width is kept; WRAP_CONTENT and MATCH_PARENT are negative constants
			// and measure unconstrained.
			child.measure(w > 0 ? MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
			maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
		}
		int height = (heightMode == MeasureSpec.EXACTLY) ? MeasureSpec.getSize(heightMeasureSpec)
				: resolveSize(maxChildHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		fillRows();
		int x = getPaddingLeft();
		for(int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		// For example, rows ending at x 900 with 10 px right padding in a 600 px wide view give
		// 310; content narrower than the view gives 0.
		mMaxScrollX = Math.max(0, x + getPaddingRight() - (right - left));
		// Re-clamped because the content may have shrunk since the last scroll.
		scrollTo(clamp(getScrollX()), 0);
	}

	private int clamp(int scrollX) {
		return Math.max(0, Math.min(scrollX, mMaxScrollX));
	}

	@Override
	public void computeScroll() {
		if(mScroller.computeScrollOffset()) {
			// Each frame of a fling moves to the scroller's position, clamped, and posts another
			// redraw until the scroller finishes.
			scrollTo(clamp(mScroller.getCurrX()), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = mGesture.onTouchEvent(ev);
		// The detector sees every event first; normal dispatch still runs, so children receive
		// touches too.
		return super.dispatchTouchEvent(ev) || handled;
	}
}
