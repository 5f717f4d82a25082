/*
 * Wraps every row of the given adapter in a MenuLayout that holds the row's view and its
 * SwipeMenuView side by side, then moves those rows in response to touch events. ACTION_DOWN, seen
 * first in onInterceptTouchEvent, records the start point and the row under it, and closes any
 * other open row. Later moves set mTouchState to either a vertical scroll or a sideways slide.
 * While a row slides its offset follows the finger; on release an animator settles it open or
 * closed. Only one open row is recorded, in mOpenView, and the adapter clears it when that row's
 * layout is recycled.
 */
package com.solvonex.im.view.swipemenulistview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * A ListView whose rows slide left under the finger to show a menu that the SwipeMenuCreator
 * builds for each row. A row slid more than half its menu's width stays open; a touch on any
 * other row, or a tap on the open row itself, closes it. A tap that slides nothing reaches the
 * list's OnItemClickListener as usual.
 */
public class SwipeMenuListView extends ListView {

    /**
     * The mTouchState values are NONE until the gesture is decided, X while a row slides and Y
     * once the list scrolls vertically. The state is set back to NONE at each ACTION_DOWN.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_X = 1;
    private static final int TOUCH_Y = 2;
    /** The gesture only closed an open menu: nothing else happens until the finger lifts. */
    private static final int TOUCH_CLOSE = 3;

    /**
     * System touch slop in pixels, scaled for the screen. A move must exceed it before it counts
     * as a scroll or a slide.
     */
    private int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private int mTouchState = TOUCH_NONE;
    /**
     * Adapter position under ACTION_DOWN, or INVALID_POSITION when the touch misses every row. It
     * is passed to OnSwipeListener.
     */
    private int mTouchPosition = INVALID_POSITION;
    /**
     * The MenuLayout under ACTION_DOWN, or null. getChildAt returns null for an index outside the
     * visible children, which is what an invalid position gives.
     */
    private MenuLayout mTouchView;
    /**
     * The row whose menu was left open, or null.
     */
    private MenuLayout mOpenView;
    private SwipeMenuCreator mMenuCreator;
    private OnSwipeListener mOnSwipeListener;
    private OnMenuItemClickListener mOnMenuItemClickListener;

    public SwipeMenuListView(Context context) {
        super(context);
        init();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        mOnSwipeListener = onSwipeListener;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        mOnMenuItemClickListener = onMenuItemClickListener;
    }

    /** Each row of the adapter is shown inside a layout that also holds the row's menu. */
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Every gesture passes here first, also one that a menu button takes.
            mDownX = ev.getX();
            mDownY = ev.getY();
            mTouchState = TOUCH_NONE;
            mTouchPosition = pointToPosition((int) mDownX, (int) mDownY);
            View view = getChildAt(mTouchPosition - getFirstVisiblePosition());
            mTouchView = view instanceof MenuLayout ? (MenuLayout) view : null;
            // A touch anywhere but the open row, empty space included, only closes that row.
            // Returning true takes the gesture, and onTouchEvent then swallows every event until
            // the next ACTION_DOWN, so no row is pressed or clicked.
            if (mOpenView != null && mOpenView != mTouchView) {
                mOpenView.smoothClose();
                mOpenView = null;
                mTouchState = TOUCH_CLOSE;
                return true;
            }
            if (mTouchView != null) {
                // Stops any running open or close animation and records the current offset, so a
                // slide on an open row starts from the open position.
                mTouchView.holdOffset();
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // Takes a sideways slide from a menu button, which would keep it otherwise.
            if (mTouchState == TOUCH_NONE && isSideways(ev)) {
                startSwipe();
                cancelListTouch(ev);
                return true;
            }
            break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mTouchState == TOUCH_CLOSE) {
            return true;
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_MOVE:
            if (mTouchState == TOUCH_NONE) {
                // The vertical test comes first. Once the finger passes the slop vertically the
                // gesture stays a list scroll, because a slide is only tested for while the state
                // is TOUCH_NONE.
                if (Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                    mTouchState = TOUCH_Y;
                } else if (isSideways(ev)) {
                    startSwipe();
                    cancelListTouch(ev);
                }
            }
            if (mTouchState == TOUCH_X) {
                // The offset follows the finger. With a 300 px menu, a closed row and a finger 120
                // px left of its start give offset 120; from open, 100 px to the right gives 200.
                mTouchView.slide(ev.getX() - mDownX);
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mTouchState == TOUCH_X) {
                // release opens the row when the offset is over half the menu width: 151 of 300
                // opens, 150 closes.
                if (mTouchView.release()) {
                    mOpenView = mTouchView;
                } else if (mOpenView == mTouchView) {
                    mOpenView = null;
                }
                if (mOnSwipeListener != null) {
                    mOnSwipeListener.onSwipeEnd(mTouchPosition);
                }
                // Returning without calling the base class keeps the list from treating the end of
                // a slide as a click.
                return true;
            }
            // Only a plain tap reaches this check. A cancelled gesture is excluded, and a tap that
            // a menu button takes never arrives here.
            if (mTouchState == TOUCH_NONE && mOpenView != null && mOpenView == mTouchView
                    && ev.getAction() == MotionEvent.ACTION_UP) {
                // A tap on the open row closes its menu instead of clicking the row.
                mOpenView.smoothClose();
                mOpenView = null;
                cancelListTouch(ev);
                return true;
            }
            break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isSideways(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        // Sideways means a row is under the finger, the horizontal distance passes the slop, and
        // it is larger than the vertical distance.
        return mTouchView != null && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY);
    }

    private void startSwipe() {
        mTouchState = TOUCH_X;
        if (mOnSwipeListener != null) {
            mOnSwipeListener.onSwipeStart(mTouchPosition);
        }
    }

    /** Ends the list's own handling of the gesture: no press, long press or click follows. */
    private void cancelListTouch(MotionEvent ev) {
        // A copy of the current event with its action set to ACTION_CANCEL. It is recycled after
        // the base class has seen it.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    void onMenuItemClick(SwipeMenuView view, int position, SwipeMenu menu, int index) {
        // No listener counts as false, so the menu closes after a click.
        boolean keepOpen = mOnMenuItemClickListener != null
                && mOnMenuItemClickListener.onMenuItemClick(view, position, menu, index);
        if (!keepOpen && mOpenView != null) {
            mOpenView.smoothClose();
            mOpenView = null;
        }
    }

    public interface OnSwipeListener {

        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    public interface OnMenuItemClickListener {

        /** @return true to leave the menu open, false to close it */
        boolean onMenuItemClick(SwipeMenuView view, int position, SwipeMenu menu, int index);
    }

    /**
     * One row: the adapter's view, and its menu to the right of it. The offset is how far the
     * row has slid left, from 0 (closed) to the menu's width (open).
     */
    private static class MenuLayout extends ViewGroup {

        private View mContentView;
        private SwipeMenuView mMenuView;
        private int mOffset;
        /**
         * Offset at ACTION_DOWN, which slide measures the finger's movement from.
         */
        private int mStartOffset;
        /**
         * The running settle animation. It is cancelled before any new animation or direct offset
         * change, so two never drive mOffset at once.
         */
        private ValueAnimator mAnimator;

        MenuLayout(View contentView, SwipeMenuView menuView) {
            super(contentView.getContext());
            mMenuView = menuView;
            setContentView(contentView);
            addView(menuView);
        }

        void setContentView(View contentView) {
            if (mContentView != null) {
                removeView(mContentView);
            }
            mContentView = contentView;
            // The content view is added at index 0, so it is drawn before the menu view. A
            // replaced content view is removed first.
            addView(contentView, 0);
        }

        void holdOffset() {
            if (mAnimator != null) {
                mAnimator.cancel();
            }
            mStartOffset = mOffset;
        }

        void slide(float dx) {
            setOffset(Math.max(0, Math.min(mMenuView.getMenuWidth(), (int) (mStartOffset - dx))));
        }

        /** Settles open or closed after a slide; true when it opens. */
        boolean release() {
            boolean open = mOffset > mMenuView.getMenuWidth() / 2;
            smoothTo(open ? mMenuView.getMenuWidth() : 0);
            return open;
        }

        void smoothClose() {
            smoothTo(0);
        }

        void close() {
            // Closes at once, without animation. The adapter uses this when a layout is recycled
            // for another row.
            if (mAnimator != null) {
                mAnimator.cancel();
            }
            setOffset(0);
        }

        private void smoothTo(int offset) {
            if (mAnimator != null) {
                mAnimator.cancel();
            }
            mAnimator = ValueAnimator.ofInt(mOffset, offset);
            // Runs for 200 ms from wherever the offset is now to the target.
            mAnimator.setDuration(200);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setOffset((Integer) animation.getAnimatedValue());
                }
            });
            mAnimator.start();
        }

        private void setOffset(int offset) {
            mOffset = offset;
            // Moves the children straight away by laying them out again with the new offset;
            // nothing is measured again.
            layoutChildren();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            LayoutParams lp = mContentView.getLayoutParams();
            // A positive height in the content view's own layout params is used exactly; otherwise
            // the list's height spec applies. The row and its menu both take the content's
            // measured height.
            int heightSpec = lp != null && lp.height > 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY) : heightMeasureSpec;
            mContentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
            int height = mContentView.getMeasuredHeight();
            mMenuView.measure(MeasureSpec.makeMeasureSpec(mMenuView.getMenuWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            layoutChildren();
        }

        private void layoutChildren() {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            // The content slides left off the row and the menu follows its right edge. Width 1080
            // and offset 300 place the content at -300 to 780 and the menu at 780 to 1080.
            mContentView.layout(-mOffset, 0, width - mOffset, height);
            mMenuView.layout(width - mOffset, 0, width - mOffset + mMenuView.getMeasuredWidth(), height);
        }
    }

    /** Hands the wrapped adapter's rows out inside MenuLayouts, building each row's menu once. */
    private class MenuAdapter implements WrapperListAdapter {

        private ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuLayout layout;
            // A recycled layout is closed and cleared as the open row before reuse, so no row
            // appears with another row's menu open. Its old content view goes back to the wrapped
            // adapter as convertView, which fits because view types pass through unchanged.
            if (convertView instanceof MenuLayout) {
                layout = (MenuLayout) convertView;
                layout.close();
                if (layout == mOpenView) {
                    mOpenView = null;
                }
                View contentView = mAdapter.getView(position, layout.mContentView, parent);
                if (contentView != layout.mContentView) {
                    layout.setContentView(contentView);
                }
            } else {
                // A new layout gets a menu built once by the creator, which is given no position.
                // A recycled layout keeps that menu for whatever row it shows next.
                SwipeMenu menu = new SwipeMenu(getContext());
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
                layout = new MenuLayout(mAdapter.getView(position, null, parent),
                        new SwipeMenuView(menu, SwipeMenuListView.this));
            }
            // Updated on every call, so a button click reports the row the layout shows now.
            layout.mMenuView.setPosition(position);
            return layout;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers are registered on the wrapped adapter, so its change notifications reach
            // the list directly.
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
