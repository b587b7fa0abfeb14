/*
 * Shows the latest episode-comment activities in either a grid or a list, picked by the
 * is_hot_comment_multi resource flag. onCreateView builds the chosen view, the loading-indicator
 * button and the shared adapter, so it must run before onStart. onStart then builds a loader over
 * that adapter and view and registers it with NetworkMgr, and onStop unregisters it. The loader's
 * callbacks set the indicator's text and add or remove the footer and the empty-result header.
 * Tapping a row opens CommentReplyActivity for that comment's id.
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

public class CommentLatestListFragment extends BaseFragment {
    private ListView listView;
    private GridView gridView;
    /**
     * A button used as the list footer, whose text is reused to show the loading, failure and
     * retry states.
     */
    private Button loadingIndicator;
    /**
     * Stays null until a successful load returns no items.
     */
    private TextView emptyHeader;
    private ActivityAdapter adapter;
    /**
     * Rebuilt on every onStart; the field keeps the newest loader so onStop unregisters the same
     * instance that loadData registered.
     */
    private HHApiListLoader<Activity> activityListLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        TrackUtil.trackPageView("timeline.latest");
        View rootView = inflater.inflate(R.layout.fragment_comment_list, null);
        // It is inflated with no parent so it can later be attached as a footer view.
        loadingIndicator = (Button) inflater.inflate(R.layout.btn_loading_indicator, null);
        loadingIndicator.setTypeface(FontUtil.getLTHTypeface());
        adapter = new ActivityAdapter(getActivity(), "timeline.latest");

        // loadData checks the same flag, so only one of gridView or listView is ever assigned and
        // the other stays null.
        if (getResources().getBoolean(R.bool.is_hot_comment_multi)) {
            gridView = (GridView) rootView.findViewById(R.id.gridView);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Activity activity = (Activity) parent.getAdapter().getItem(position);
                    if (activity != null) {
                        // The cast relies on the API being asked for TYPE_USER_EP_COMMENT
                        // activities in loadData.
                        EpComment ec = (EpComment) activity.getRelatedObject();
                        TrackUtil.trackEvent("timeline.latest", "comment." + ec.get_id() + ".click");

                        Intent intent = new Intent(getActivity(), CommentReplyActivity.class);
                        intent.putExtra("commentId", ec.get_id());
                        startActivity(intent);
                    }
                }
            });
            gridView.setAdapter(adapter);
        } else {
            listView = (ListView) rootView.findViewById(R.id.listView);
            // The footer is added before setAdapter, as older ListView versions require.
            listView.addFooterView(loadingIndicator);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The list's adapter wraps headers and footers, so tapping the footer or the
                    // empty header gives a null item, which the check below skips.
                    Activity activity = (Activity) parent.getAdapter().getItem(position);
                    if (activity != null) {
                        EpComment ec = (EpComment) activity.getRelatedObject();
                        TrackUtil.trackEvent("timeline.latest", "comment." + ec.get_id() + ".click");

                        Intent intent = new Intent(getActivity(), CommentReplyActivity.class);
                        intent.putExtra("commentId", ec.get_id());
                        startActivity(intent);
                    }
                }
            });
            listView.setAdapter(adapter);
        }
        return rootView;
    }

    private void loadData() {
        GlobalActivityApi globalActivityApi = new GlobalActivityApi(Activity.TYPE_USER_EP_COMMENT);

        if (getResources().getBoolean(R.bool.is_hot_comment_multi)) {
            activityListLoader = new HHApiListLoader<Activity>(adapter, gridView, globalActivityApi);
        } else {
            activityListLoader = new HHApiListLoader<Activity>(adapter, listView, globalActivityApi);
        }
        // Without this registration the loader receives no API completions; onStop removes it
        // again.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(activityListLoader);

        activityListLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
            @Override
            public void onLoadingFailed() {
                // On failure, the message depends on whether the device has a connection, which
                // tells a server error apart from being offline.
                if (NetworkUtils.isNetworkAvailable(YukiApplication.getInstance())) {
                    loadingIndicator.setText("服务器开小差了，稍等一会吧....");
                } else {
                    loadingIndicator.setText("您的网络好像不给力哦～");
                }
            }

            @Override
            public void onLoadingFinished() {
                // The list view only exists in single-column mode
                if (listView != null) {
                    listView.removeFooterView(loadingIndicator);
                }
            }

            @Override
            public void onLoadingSucceeded() {
                // The "nothing yet" header is only shown in list mode, since a grid has no header.
                // A reload drops the old one first.
                if (listView != null) {
                    listView.removeHeaderView(emptyHeader);
                }
                // A count of zero after a successful load means an empty result. The header is
                // inflated in both modes but attached only in list mode.
                if (adapter.getCount() == 0) {
                    emptyHeader = (TextView) getActivity().getLayoutInflater().inflate(R.layout.element_textview, null);
                    emptyHeader.setText("赶快去吐槽吧 >.<");
                    // Disabled so the header row does not respond to taps.
                    emptyHeader.setEnabled(false);
                    if (listView != null) {
                        listView.addHeaderView(emptyHeader);
                    }
                }
            }

            @Override
            public void onStartLoading() {
                // A restart loads again after the last load removed the footer, so it comes back.
                if (listView != null && listView.getFooterViewsCount() == 0) {
                    listView.addFooterView(loadingIndicator);
                }
                loadingIndicator.setText("载入中...");
            }
        });
        activityListLoader.init();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loading here rather than in onCreateView means each return to the foreground creates and
        // registers a fresh loader and loads again.
        loadData();
    }

    @Override
    public void onStop() {
        super.onStop();
        // This matches the registration in loadData, so a stopped fragment no longer receives API
        // results.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(activityListLoader);
    }
}
