/*
 * Runs the search screen: each edit of the query text starts a suggestion request, and the results
 * fill the list below. The response listener is attached only between onStart and onStop. It
 * accepts a response only when it belongs to the latest request and succeeded. The keyboard Enter
 * key, the search button or a tapped suggestion all go to startSearch, which opens
 * AnimeListActivity with the keyword.
 */
package in.renvalio.Yuki.tablet.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.api.SearchSuggestionApi;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.Yuki.tablet.misc.TrackUtil;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

public class SearchEntranceActivity extends BaseActivity implements View.OnClickListener {

    private EditText searchEditText;
    private ListView listView;
    /**
     * Holds only the newest suggestion request. For example, typing "ab" sends requests for "a"
     * then "ab"; if the "a" response arrives after the field points at the "ab" request, the
     * identity check drops it.
     */
    private SearchSuggestionApi searchSuggestionApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackUtil.trackPageView("search");
        setContentView(R.layout.activity_search_entrance);
        initView();
    }

    private void initView() {
        findViewById(R.id.naviBackBtn).setOnClickListener(this);
        searchEditText = (EditText) findViewById(R.id.searchEditText);
        searchEditText.setTypeface(FontUtil.getLTHTypeface());
        final Button searchButton = (Button) findViewById(R.id.searchButton);
        // The button's selected state tracks whether the field holds any text and is toggled in
        // onTextChanged.
        searchButton.setSelected(false);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only an Enter key-down event is handled; editor actions that arrive with a null
                // event return false and get default handling.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (!isEmptyWord()) {
                        TrackUtil.trackEvent("category.list", "search_keyboard.submit.btn.click");
                        startSearch(searchEditText.getText().toString().trim());
                        return true;
                    }
                }

                return false;
            }
        });
        searchButton.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.listView);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field sends no request, so the last suggestions stay in the list.
                if (s != null && !"".equals(s.toString())) {
                    searchButton.setSelected(true);
                    searchSuggestionApi = new SearchSuggestionApi(s.toString());
                    NetworkMgr.getInstance().startSync(searchSuggestionApi);
                } else {
                    searchButton.setSelected(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast expects the adapter's items to be Strings, as built from the suggestion
                // array in searchListener.
                String suggestion = (String) parent.getAdapter().getItem(position);
                if (!TextUtils.isEmpty(suggestion)) {
                    startSearch(suggestion);
                }
            }
        });
    }

    /**
     * The same word becomes both the list query and its navigation title, and it is appended to
     * the tracking label.
     */
    private void startSearch(String word) {
        TrackUtil.trackEvent("search", "search." + word);
        Intent intent = new Intent(YukiApplication.getInstance(), AnimeListActivity.class);
        intent.putExtra("keyword", word);
        intent.putExtra("naviTitle", word);
        startActivity(intent);
    }

    private boolean isEmptyWord() {
        // Whitespace-only input counts as empty, because "  " trims to "".
        return (searchEditText.getText() == null || searchEditText.getText().toString().trim().isEmpty());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Responses that arrive while the activity is stopped are not delivered to this listener,
        // so the list is not updated then.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(searchListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        NetworkMgr.getInstance().addOnApiCallFinishedListener(searchListener);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private NetworkMgr.OnApiCallFinishedListener searchListener = new NetworkMgr.OnApiCallFinishedListener() {
        @Override
        public void onApiCallFinished(ApiCallResponse<?> apiCallResponse) {
            if (apiCallResponse.getApi() == searchSuggestionApi && apiCallResponse.isSucceeded()) {
                String[] suggestions = (String[]) apiCallResponse.getData();
                // Each accepted response installs a new adapter, which replaces the whole list
                // rather than merging results.
                listView.setAdapter(new SearchSuggestionAdapter(SearchEntranceActivity.this, suggestions));
                listView.invalidateViews();
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.naviBackBtn:
                finish();
                break;
            case R.id.searchButton:
                if (!isEmptyWord()) {
                    TrackUtil.trackEvent("category.list", "search_submit.btn.click");
                    startSearch(searchEditText.getText().toString().trim());
                }
                break;
        }
    }
}
