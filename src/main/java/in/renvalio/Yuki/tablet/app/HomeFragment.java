/*
 * Home screen with two tabs shown in a ViewPager whose pages come from HomePagerAdapter on the
 * child fragment manager. Tapping a tab label moves the pager, and each page change goes through
 * refreshSegmentState, which updates the tab selection and sends a tracking event. Two buttons
 * open the timetable and search activities. On detach the child fragment manager field is cleared
 * through reflection.
 */
package in.renvalio.Yuki.tablet.app;

import android.content.Intent;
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

public class HomeFragment extends BaseFragment {

    private ViewPager viewPager;
    private TextView tabText1, tabText2;
    private static final String PAGE = "home";
    private HomePagerAdapter pagerAdapter;
    /**
     * Last selected page, 0 or 1. It is a field on the fragment, so it outlives a recreated view
     * and sets the initial tab highlight in onCreateView.
     */
    private int currIndex = 0;

    private View.OnClickListener timeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TrackUtil.trackEvent(PAGE, "timetable.click");
            Intent intent = new Intent(getActivity(), TimeTableActivity.class);
            startActivity(intent);
        }
    };
    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TrackUtil.trackEvent(PAGE, "search_submit");
            Intent intent = new Intent(getActivity(), SearchEntranceActivity.class);
            startActivity(intent);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        TrackUtil.trackPageView(PAGE);

        View view = inflater.inflate(R.layout.fragment_home, null);

        tabText1 = (TextView) view.findViewById(R.id.text1);
        tabText2 = (TextView) view.findViewById(R.id.text2);
        tabText1.setOnClickListener(new HomeOnClickListener(0));
        tabText2.setOnClickListener(new HomeOnClickListener(1));
        tabText1.setTypeface(FontUtil.getLTHTypeface());
        tabText2.setTypeface(FontUtil.getLTHTypeface());
        // Restores the tab highlight from currIndex; any value other than 0 or 1 leaves both
        // labels as inflated.
        if (currIndex == 0) {
            tabText1.setSelected(true);
            tabText2.setSelected(false);
        } else if (currIndex == 1) {
            tabText1.setSelected(false);
            tabText2.setSelected(true);
        }

        view.findViewById(R.id.timeTableBtn).setOnClickListener(timeClickListener);
        view.findViewById(R.id.searchBtn).setOnClickListener(searchClickListener);

        //setup adapter
        FragmentManager fm = getChildFragmentManager();
        pagerAdapter = new HomePagerAdapter(fm);


        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(new HomeOnPageChangeListener());
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // Sets the support Fragment's private mChildFragmentManager to null on this instance
            // through reflection. If the field is missing or access fails, detach throws a
            // RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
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
        // i equals currIndex here, so neither case changes the selection or tracks anything; the
        // call only reassigns the same index.
        refreshSegmentState(currIndex);
    }

    /**
     * Updates the selection and tracks only when the page really changes. For example, with
     * currIndex 0 and i = 1 it records the category event, selects the second label and stores 1;
     * calling it again with 1 does nothing.
     */
    private void refreshSegmentState(int i) {
        switch (i) {
            case 0:
                if (currIndex == 1) {
                    TrackUtil.trackEvent(PAGE, "segment.onair.click");
                    tabText1.setSelected(true);
                    tabText2.setSelected(false);
                }
                break;
            case 1:
                if (currIndex == 0) {
                    TrackUtil.trackEvent(PAGE, "segment.category.click");
                    tabText1.setSelected(false);
                    tabText2.setSelected(true);
                }
                break;
            default:
                break;
        }
        currIndex = i;
    }

    /**
     * Binds a fixed page index to one tab label.
     */
    public class HomeOnClickListener implements View.OnClickListener {
        private int index = 0;

        public HomeOnClickListener(int i) {
            index = i;
        }

        @Override
        public void onClick(View v) {
            // The pager calls onPageSelected when the page changes, which updates the tab labels
            // through refreshSegmentState.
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
