/*
 * Supplies the two home pages, the on-air anime list and the category list, for the home
 * ViewPager. Each page fragment is created on first request and then kept in a field.
 */
package in.renvalio.Yuki.tablet.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class HomePagerAdapter extends FragmentPagerAdapter {

    private OnairAnimeListFragment onairAnimeListFragment;
    private CategoryListFragment categoryListFragment;

    public HomePagerAdapter(FragmentManager fm) {
        super(fm);
    }


    @Override
    public int getCount() {
        // Fixed at two pages, matching cases 0 and 1 in getItem.
        return 2;
    }


    @Override
    public Fragment getItem(int index) {
        System.out.println("HomePagerAdapter getItem: " +index);
        // Any index other than 0 or 1 returns null.
        BaseFragment fragment = null;
        switch (index) {
            case 0: //正在放送
                // FragmentPagerAdapter asks for a page only when its manager holds none for that
                // position; the field keeps the same instance for any later request.
                if(onairAnimeListFragment == null) {
                    onairAnimeListFragment = new OnairAnimeListFragment();
                }
                fragment = onairAnimeListFragment;
                break;
            case 1: //番組分类
                if(categoryListFragment == null) {
                    categoryListFragment = new CategoryListFragment();
                }
                fragment = categoryListFragment;
                break;
            default:
                break;
        }
        return fragment;
    }
}
