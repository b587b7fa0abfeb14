package in.renvalio.peterson.view;

import android.widget.AbsListView;

import com.huewu.pla.lib.internal.PLA_AbsListView;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Loads an AbsListApi page by page into an adapter. init() loads the first page, and scrolling the
 * view to its end loads the next one (offset += limit), until a page is empty or short or
 * setListData says the end is reached. It gets its responses once added as a NetworkMgr listener.
 * Screens build a new loader on the same adapter (and sometimes the same api) on every start, so
 * the first page starts again at the api's first offset and replaces what loaders put into the
 * adapter before; items the screen added itself stay ahead of it.
 */
public class HHApiListLoader<T> implements NetworkMgr.OnApiCallFinishedListener {

    public interface OnLoadListener {
        void onStartLoading();

        void onLoadingSucceeded();

        void onLoadingFailed();

        void onLoadingFinished();
    }

    private static final Map<AbsListApi<?>, Integer> firstOffsets = new WeakHashMap<AbsListApi<?>, Integer>();
    private static final Map<IHHListAdapter<?>, Set<Object>> loadedItems = new WeakHashMap<IHHListAdapter<?>, Set<Object>>();

    private final IHHListAdapter<T> adapter;
    private final AbsListApi<T> api;
    private final int firstOffset;
    private OnLoadListener onLoadListener;
    private int offset;
    // Nothing loads on scroll before init(), after a failure until the user scrolls, or at the end.
    private boolean loading = true, failed, finished;

    public HHApiListLoader(IHHListAdapter<T> adapter, AbsListView view, AbsListApi<T> api) {
        this(adapter, api);
        view.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                failed = false;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                onScrolled(firstVisibleItem + visibleItemCount >= totalItemCount);
            }
        });
    }

    public HHApiListLoader(IHHListAdapter<T> adapter, PLA_AbsListView view, AbsListApi<T> api) {
        this(adapter, api);
        view.setOnScrollListener(new PLA_AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
                failed = false;
            }

            @Override
            public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                onScrolled(firstVisibleItem + visibleItemCount >= totalItemCount);
            }
        });
    }

    private HHApiListLoader(IHHListAdapter<T> adapter, AbsListApi<T> api) {
        this.adapter = adapter;
        this.api = api;
        if (!firstOffsets.containsKey(api)) {
            firstOffsets.put(api, api.getOffset());
        }
        firstOffset = firstOffsets.get(api);
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    public void init() {
        offset = firstOffset;
        failed = false;
        finished = false;
        load();
    }

    private void onScrolled(boolean atEnd) {
        if (atEnd && !loading && !failed && !finished) {
            load();
        }
    }

    private void load() {
        loading = true;
        api.setOffset(offset);
        onLoadListener.onStartLoading();
        NetworkMgr.getInstance().startSync(api);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onApiCallFinished(ApiCallResponse<?> response) {
        if (response.getApi() != api || !loading) {
            return;
        }
        loading = false;
        if (!response.isSucceeded() || response.getData() == null) {
            failed = true;
            onLoadListener.onLoadingFailed();
            return;
        }
        List<T> page = Arrays.asList((T[]) response.getData());
        // An adapter that holds no list yet may give null (ActivityAdapter).
        List<T> list = adapter.getListData() == null ? new ArrayList<T>() : new ArrayList<T>(adapter.getListData());
        Set<Object> loaded = loadedItems.get(adapter);
        if (offset == firstOffset || loaded == null) {
            if (loaded != null) {
                list.removeAll(loaded);
            }
            loaded = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
            loadedItems.put(adapter, loaded);
        }
        list.addAll(page);
        loaded.addAll(page);
        boolean end = adapter.setListData(list);
        offset += api.getLimit();
        finished = end || page.size() < api.getLimit() || page.isEmpty();
        onLoadListener.onLoadingSucceeded();
        if (finished) {
            onLoadListener.onLoadingFinished();
        }
    }
}
