/*
 * Supplies two pages to a pager: hot comments at position 0 and latest comments at position 1.
 * Each fragment is created the first time it is asked for and then kept in a field, so later
 * getItem calls for the same position return the same instance.
 */
package in.renvalio.Yuki.tablet.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class CommentPagerAdapter extends FragmentPagerAdapter {
    private CommentHotListFragment commentHotListFragment;
    private CommentLatestListFragment commentLatestListFragment;

    public CommentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return 2; // hot and latest
    }

    @Override
    public Fragment getItem(int which) {
        // Any position other than 0 or 1 falls through the switch and returns null; getCount of 2
        // keeps the pager's requests within range.
        BaseFragment fragment = null;
        System.out.println("CommentPagerAdapter getItem: " + which);
        switch (which) {
            case 0:
                if (commentHotListFragment == null) {
                    commentHotListFragment = new CommentHotListFragment();
                }
                fragment = commentHotListFragment;
                break;
            case 1:
                if (commentLatestListFragment == null) {
                    commentLatestListFragment = new CommentLatestListFragment();
                }
                fragment = commentLatestListFragment;
                break;
        }
        return fragment;
    }
}
