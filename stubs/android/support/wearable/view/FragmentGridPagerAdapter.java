package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;

/**
 * Stand-in for the wearable support library's fragment adapter of {@link GridViewPager}: the
 * pager shows the page's fragment through this adapter's FragmentManager.
 */
public abstract class FragmentGridPagerAdapter {
    private final FragmentManager mFragmentManager;

    public FragmentGridPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getFragment(int row, int col);

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    void showFragment(int containerId, int row, int col) {
        mFragmentManager.beginTransaction()
                .replace(containerId, getFragment(row, col))
                .commitNowAllowingStateLoss();
    }
}
