package com.solvonex.jiajumap.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvonex.jiajumap.R;

/**
 * Pull to refresh. A vertical LinearLayout that puts the pull header (veiw_pull_to_refresh)
 * above its own children and keeps it hidden by a negative top margin. When the first list
 * among its children is at its top, pulling down shows the header; releasing once the whole
 * header is out starts a refresh.
 * <p>
 * The listener's onRefresh runs on a worker thread (callers switch to the UI thread for their
 * views); the caller ends the refresh with finishRefreshing on the UI thread.
 */
public class RefreshableView extends LinearLayout {

    private static final int STATUS_PULL_TO_REFRESH = 0;
    private static final int STATUS_RELEASE_TO_REFRESH = 1;
    private static final int STATUS_REFRESHING = 2;
    private static final int STATUS_REFRESH_FINISHED = 3;

    /** Finger travel per pixel of header travel. */
    private static final int PULL_RATIO = 2;

    private View mHeader;
    private ImageView mArrow;
    private ProgressBar mProgressBar;
    private TextView mDescription;
    private LinearLayout.LayoutParams mHeaderParams;
    private int mHideHeaderHeight;
    private AbsListView mListView;
    private PullToRefreshListener mListener;
    private int mStatus = STATUS_REFRESH_FINISHED;
    private int mLastStatus = -1;
    private float mDownY;
    private int mTouchSlop;
    private ValueAnimator mAnimator;

    public RefreshableView(Context context) {
        this(context, null);
    }

    public RefreshableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mHeader = LayoutInflater.from(context).inflate(R.layout.veiw_pull_to_refresh, this, false);
        mArrow = (ImageView) mHeader.findViewById(R.id.arrow);
        mProgressBar = (ProgressBar) mHeader.findViewById(R.id.progress_bar);
        mDescription = (TextView) mHeader.findViewById(R.id.description);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        addView(mHeader, 0);
        mHeaderParams = (LinearLayout.LayoutParams) mHeader.getLayoutParams();
        updateHeaderView();
    }

    /**
     * @param listener called on a worker thread each time a refresh starts
     * @param id       names the page that refreshes; the header shows no time of last update,
     *                 so no page keeps one
     */
    public void setOnRefreshListener(PullToRefreshListener listener, int id) {
        mListener = listener;
    }

    /** Shows the header in its refreshing state and runs the listener, as a release would. */
    public void startRefreshing() {
        mStatus = STATUS_REFRESHING;
        updateHeaderView();
        moveHeaderTo(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRefresh();
                }
            }
        }).start();
    }

    /** Ends the refresh and hides the header again. */
    public void finishRefreshing() {
        mStatus = STATUS_REFRESH_FINISHED;
        updateHeaderView();
        moveHeaderTo(mHideHeaderHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mHideHeaderHeight == 0) {
            // First measure: the header's height is known from now on, and it hides unless a
            // refresh was started before the view was laid out.
            measureChild(mHeader, widthMeasureSpec, heightMeasureSpec);
            mHideHeaderHeight = -mHeader.getMeasuredHeight();
            if (mStatus != STATUS_REFRESHING) {
                mHeaderParams.topMargin = mHideHeaderHeight;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDownY = ev.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            // Takes the gesture over from the list once it pulls down from the list's top.
            return mStatus != STATUS_REFRESHING && ev.getRawY() - mDownY > mTouchSlop && ableToPull();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mStatus == STATUS_REFRESHING) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDownY = ev.getRawY();
            return true;
        case MotionEvent.ACTION_MOVE:
            int distance = (int) (ev.getRawY() - mDownY);
            if (distance <= 0 && mHeaderParams.topMargin <= mHideHeaderHeight) {
                return false;
            }
            setHeaderMargin(Math.max(mHideHeaderHeight, mHideHeaderHeight + distance / PULL_RATIO));
            mStatus = mHeaderParams.topMargin > 0 ? STATUS_RELEASE_TO_REFRESH : STATUS_PULL_TO_REFRESH;
            updateHeaderView();
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mStatus == STATUS_RELEASE_TO_REFRESH) {
                startRefreshing();
            } else if (mStatus == STATUS_PULL_TO_REFRESH) {
                finishRefreshing();
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /** True when the watched list shows its first row at its top, or has no rows. */
    private boolean ableToPull() {
        if (mListView == null) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof AbsListView) {
                    mListView = (AbsListView) getChildAt(i);
                    break;
                }
            }
        }
        if (mListView == null || mListView.getChildCount() == 0) {
            return true;
        }
        return mListView.getFirstVisiblePosition() == 0
                && mListView.getChildAt(0).getTop() >= mListView.getPaddingTop();
    }

    private void updateHeaderView() {
        if (mLastStatus == mStatus) {
            return;
        }
        if (mStatus == STATUS_REFRESHING) {
            mArrow.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            mDescription.setText(R.string.refreshing);
        } else {
            mArrow.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            // The arrow points down while pulling and turns up once a release would refresh.
            mArrow.setRotation(mStatus == STATUS_RELEASE_TO_REFRESH ? 180 : 0);
            mDescription.setText(mStatus == STATUS_RELEASE_TO_REFRESH
                    ? R.string.release_to_refresh : R.string.pull_to_refresh);
        }
        mLastStatus = mStatus;
    }

    private void moveHeaderTo(int margin) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if (mHideHeaderHeight == 0) {
            // Not measured yet: onMeasure places the header.
            mHeaderParams.topMargin = margin;
            return;
        }
        mAnimator = ValueAnimator.ofInt(mHeaderParams.topMargin, margin);
        mAnimator.setDuration(200);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeaderMargin((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    private void setHeaderMargin(int margin) {
        mHeaderParams.topMargin = margin;
        mHeader.setLayoutParams(mHeaderParams);
    }

    public interface PullToRefreshListener {

        void onRefresh();
    }
}
