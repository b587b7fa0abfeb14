/*
 * Hosts a two-page comment pager with two tab labels above it. The labels switch pages and also
 * show which page is selected. Tapping a label only sets the pager's page. The pager's page-change
 * callback then calls refreshSegmentState, which flips the labels' selected state, logs the switch
 * and stores the new index in currIndex. The pages come from CommentPagerAdapter on the child
 * fragment manager.
 */
package in.renvalio.Yuki.tablet.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.Yuki.tablet.misc.TrackUtil;

import java.lang.reflect.Field;

/**
 * Two tab labels, tabText1 and tabText2, sit over a two-page ViewPager. currIndex is the selected
 * page and lives on the fragment, so it survives recreating the view.
 */
public class CommentFragment extends BaseFragment {

    private ViewPager viewPager;
    private TextView tabText1, tabText2;
    private CommentPagerAdapter pagerAdapter;
    private int currIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_comment, null);
        TrackUtil.trackPageView("timeline");

        tabText1 = (TextView) rootView.findViewById(R.id.text1);
        tabText2 = (TextView) rootView.findViewById(R.id.text2);
        tabText1.setOnClickListener(new HomeOnClickListener(0));
        tabText2.setOnClickListener(new HomeOnClickListener(1));
        tabText1.setTypeface(FontUtil.getLTHTypeface());
        tabText2.setTypeface(FontUtil.getLTHTypeface());

        // Restores the label state from currIndex, because the views are rebuilt each time
        // onCreateView runs. Any value other than 0 or 1 leaves both labels as inflated.
        if (currIndex == 0) {
            tabText1.setSelected(true);
            tabText2.setSelected(false);
        } else if(currIndex == 1) {
            tabText1.setSelected(false);
            tabText2.setSelected(true);
        }

        // Instantiate a ViewPager and a PagerAdapter.
        FragmentManager fm = getChildFragmentManager();
        // The child manager makes the page fragments belong to this fragment rather than to the
        // activity.
        pagerAdapter = new CommentPagerAdapter(fm);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // setCurrentItem runs before this listener is attached, so that first selection triggers
        // no refreshSegmentState.
        viewPager.setOnPageChangeListener(new HomeOnPageChangeListener());
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the support Fragment's private child-manager field by reflection after detaching.
        // A missing field or denied access is rethrown as an unchecked exception.
        try {
            Field childFragmentManager =
                    Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // With the stored index, neither case changes a label or logs an event; only currIndex is
        // rewritten with the same value.
        refreshSegmentState(currIndex);
    }

    /**
     * Acts only on a real change. From page 0, selecting 1 finds currIndex 0, so it selects
     * tabText2, logs the latest event and sets currIndex to 1. Selecting 1 again hits case 1 with
     * currIndex 1 and does nothing but the assignment. Any other index is stored without touching
     * the labels.
     */
    private void refreshSegmentState(int segmentIndex) {
        switch (segmentIndex) {
            case 0:
                if (currIndex == 1) {
                    tabText1.setSelected(true);
                    tabText2.setSelected(false);
                    TrackUtil.trackEvent("timeline", "segment.timeline.hot.click");
                }
                break;
            case 1:
                if (currIndex == 0) {
                    tabText1.setSelected(false);
                    tabText2.setSelected(true);
                    TrackUtil.trackEvent("timeline", "segment.timeline.latest.click");
                }
                break;
        }
        currIndex = segmentIndex;
    }

    /**
     * Holds 0 or 1 as given in onCreateView. A click only moves the pager, and the labels follow
     * through onPageSelected.
     */
    public class HomeOnClickListener implements View.OnClickListener {
        private int index = 0;

        public HomeOnClickListener(int i) {
            index = i;
        }

        @Override
        public void onClick(View v) {
            viewPager.setCurrentItem(index);
        }
    }

    public class HomeOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            refreshSegmentState(position);
        }
    }

}
