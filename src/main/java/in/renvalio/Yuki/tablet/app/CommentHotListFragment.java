/*
 * Shows hot user episode comments either in a multi-column grid or in a single list, chosen by the
 * is_hot_comment_multi resource. onCreateView wires whichever view the flag selects. Each onStart
 * calls loadData, which builds a paged loader over a GlobalActivityApi marked hot, registers it
 * with NetworkMgr and starts it; onStop removes it. Only list mode gets the loading footer and the
 * empty prompt header; in grid mode listView stays null and the load callbacks skip those steps.
 * Tapping an item opens the reply screen for the comment behind it.
 */
package in.renvalio.Yuki.tablet.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.api.GlobalActivityApi;
import in.renvalio.Yuki.tablet.data.Activity;
import in.renvalio.Yuki.tablet.data.EpComment;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.Yuki.tablet.misc.TrackUtil;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;
import in.renvalio.peterson.view.HHApiListLoader;

public class CommentHotListFragment extends BaseFragment {

    private ListView listView;
    /**
     * Only one of listView and gridView is set, depending on is_hot_comment_multi; the other stays
     * null.
     */
    private GridView gridView;
    private HHApiListLoader<Activity> activityListLoader;
    private ActivityAdapter adapter;
    private Button loadingIndicator;
    /**
     * Null until the first empty successful load in list mode; a new view is inflated each time
     * that happens.
     */
    private TextView promptText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        TrackUtil.trackPageView("timeline.hot");
        View rootView = inflater.inflate(R.layout.fragment_comment_list, null);
        loadingIndicator = (Button) inflater.inflate(R.layout.btn_loading_indicator, null);
        loadingIndicator.setTypeface(FontUtil.getLTHTypeface());
        adapter = new ActivityAdapter(getActivity(), "timeline.hot");
        // The same flag is read again in loadData, so the loader gets the view built here.
        if (getResources().getBoolean(R.bool.is_hot_comment_multi)) {
            gridView = (GridView) rootView.findViewById(R.id.gridView);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Activity activity = (Activity) parent.getAdapter().getItem(position);
                    if (activity != null) {
                        // The related object is cast to EpComment because the api asks only for
                        // TYPE_USER_EP_COMMENT activities.
                        EpComment comment = (EpComment) activity.getRelatedObject();
                        // The event name embeds the comment id; an id of 42, for example, gives
                        // "comment.42.click".
                        TrackUtil.trackEvent("timeline.hot", "comment." + comment.get_id() + ".click");
                        Intent intent = new Intent(getActivity(), CommentReplyActivity.class);
                        intent.putExtra("commentId", comment.get_id());
                        startActivity(intent);
                    }
                }
            });
            gridView.setAdapter(adapter);
        } else {
            listView = (ListView) rootView.findViewById(R.id.listView);
            // Only list mode places the loading button, as a list footer; grid mode has no footer.
            listView.addFooterView(loadingIndicator);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // parent.getAdapter() is the header-aware wrapper, so the footer and prompt
                    // header positions give a null item and are skipped.
                    Activity activity = (Activity) parent.getAdapter().getItem(position);
                    if (activity != null) {
                        EpComment comment = (EpComment) activity.getRelatedObject();
                        TrackUtil.trackEvent("timeline.hot", "comment." + comment.get_id() + ".click");
                        Intent intent = new Intent(getActivity(), CommentReplyActivity.class);
                        intent.putExtra("commentId", comment.get_id());
                        startActivity(intent);
                    }
                }
            });
            listView.setAdapter(adapter);
        }

        return rootView;
    }

    /**
     * Runs on every start, so returning to the screen reloads with a new loader over a new api
     * object.
     */
    private void loadData() {
        GlobalActivityApi activityApi = new GlobalActivityApi(Activity.TYPE_USER_EP_COMMENT);
        activityApi.setHot(true);
        if (getResources().getBoolean(R.bool.is_hot_comment_multi)) {
            activityListLoader = new HHApiListLoader<Activity>(adapter, gridView, activityApi);
        } else {
            activityListLoader = new HHApiListLoader<Activity>(adapter, listView, activityApi);
        }
        // Registered before init, so the loader is listening when loading begins; onStop removes
        // this same instance.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(activityListLoader);

        // Add listeners
        activityListLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {

            @Override
            public void onStartLoading() {
                // A restart loads again after the last load removed the footer, so it comes back.
                if (listView != null && listView.getFooterViewsCount() == 0) {
                    listView.addFooterView(loadingIndicator);
                }
                loadingIndicator.setText("载入中...");
            }

            @Override
            public void onLoadingSucceeded() {
                // the grid layout has no list to put the prompt into; a reload drops the old prompt
                if (listView != null) {
                    // Drops the earlier prompt before deciding again, so at most one prompt is
                    // ever attached.
                    listView.removeHeaderView(promptText);
                }
                if (adapter.getCount() == 0 && listView != null) {
                    // A fresh prompt view is inflated for each empty result.
                    promptText = (TextView) getActivity().getLayoutInflater().inflate(R.layout.element_textview, null);
                    promptText.setText("赶快去吐槽吧 >.<");
                    promptText.setEnabled(false);
                    listView.addHeaderView(promptText);
                }
            }

            @Override
            public void onLoadingFinished() {
                if (listView != null) {
                    listView.removeFooterView(loadingIndicator);
                }
            }

            @Override
            public void onLoadingFailed() {
                // Tells a server fault from a missing connection by checking the device's network
                // state when the failure is reported.
                if (NetworkUtils.isNetworkAvailable(YukiApplication.getInstance())) {
                    loadingIndicator.setText("服务器开小差了，稍等一会吧....");
                } else {
                    loadingIndicator.setText("您的网络好像不给力哦～");
                }
            }
        });

        // Load
        activityListLoader.init();
    }

    @Override
    public void onStart() {
        super.onStart();
        loadData();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in loadData; the next onStart builds and registers a new
        // loader.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(activityListLoader);
    }
}
