package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Stand-in for the wearable support library's two-way pager, which no registry here serves. It
 * shows the adapter's fragment for the current row and column inside itself; a vertical swipe
 * moves one row up or down.
 */
public class GridViewPager extends FrameLayout {
    public static final int SCROLL_STATE_IDLE = 0;

    public interface OnPageChangeListener {
        void onPageScrolled(int row, int col, float rowOffset, float colOffset, int rowOffsetPixels, int colOffsetPixels);

        void onPageSelected(int row, int col);

        void onPageScrollStateChanged(int state);
    }

    private final int mTouchSlop;
    private FragmentGridPagerAdapter mAdapter;
    private OnPageChangeListener mListener;
    private int mRow = -1;
    private int mCol = -1;
    private float mDownY;
    private boolean mPending;

    public GridViewPager(Context context) {
        this(context, null);
    }

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Shows the first page without telling the listener. */
    public void setAdapter(FragmentGridPagerAdapter adapter) {
        mAdapter = adapter;
        mRow = -1;
        mCol = -1;
        if (adapter.getRowCount() > 0) {
            show(0, 0);
        }
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    /**
     * Tells the listener the selected page and, once the page is laid out, the idle state. When
     * the page does not change, nothing happens.
     */
    public void setCurrentItem(int row, int col) {
        if (row == mRow && col == mCol) {
            return;
        }
        show(row, col);
        if (mListener != null) {
            final OnPageChangeListener listener = mListener;
            listener.onPageSelected(row, col);
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    listener.onPageScrollStateChanged(SCROLL_STATE_IDLE);
                }
            });
            requestLayout();
        }
    }

    /** Before the first layout the page waits for measuring, when the window insets are known. */
    private void show(int row, int col) {
        mRow = row;
        mCol = col;
        mPending = !isLaidOut();
        if (mPending) {
            requestLayout();
        } else {
            mAdapter.showFragment(getId(), row, col);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mPending) {
            mPending = false;
            mAdapter.showFragment(getId(), mRow, mCol);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
        }
        // A drag past the touch slop is a swipe: the page's own views then get no more of it.
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - mDownY) > mTouchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && mAdapter != null) {
            float dy = ev.getY() - mDownY;
            // Swiping up shows the next row, swiping down the previous one.
            int row = dy < 0 ? mRow + 1 : mRow - 1;
            if (Math.abs(dy) > mTouchSlop && row >= 0 && row < mAdapter.getRowCount()) {
                setCurrentItem(row, 0);
            }
        }
        return true;
    }
}
