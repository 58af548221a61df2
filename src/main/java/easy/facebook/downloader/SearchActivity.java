/*
 * search reads the query and the checked type into fields, empties the list and starts SearchTask
 * without a URL. Each finished task appends its results and keeps the response's load-more URL.
 * Scrolling down near the end starts SearchTask again with that URL, reusing the stored query and
 * type. isLoading keeps a second task from starting while one runs.
 */
package easy.facebook.downloader;

import android.content.Intent;
import android.facebook.downloader.apidownload.models.SearchResult;
import android.facebook.downloader.apidownload.models.SearchResultResponse;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import easy.facebook.downloader.adapter.SearchAdapter;
import easy.facebook.downloader.utils.ThemeHelper;
import easy.facebook.downloader.utils.Utils;

/**
 * Searches people, pages or videos and lists them, loading more as the list nears its end. A
 * person or page opens their albums, photos and videos; a video plays.
 */
public class SearchActivity extends BaseActivity implements SearchAdapter.OnSearchItemListener {
    /**
     * The adapter renders this same list, so every change is followed by notifyDataSetChanged.
     */
    private final List<SearchResult> results = new ArrayList<>();
    private SearchAdapter adapter;
    private EditText queryField;
    private RadioGroup typeGroup;
    private TextView emptyTextView;
    private LinearLayoutManager layoutManager;
    /**
     * A null or empty loadMoreUrl means there is no next page, and the scroll listener then does
     * nothing.
     */
    private String query, loadMoreUrl;
    private SearchResult.SEARCH_TYPE type;
    /**
     * Set in onPreExecute and cleared in onPostExecute, both on the main thread, where the scroll
     * listener and search also read it.
     */
    private boolean isLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.setTheme(this, -1);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.nav_back);
        getSupportActionBar().setTitle(R.string.search);
        queryField = findViewById(R.id.searchField);
        typeGroup = findViewById(R.id.searchType);
        emptyTextView = findViewById(R.id.empty_textview);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(layoutManager = new LinearLayoutManager(this));
        list.setAdapter(adapter = new SearchAdapter(results, this));
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls count. With 20 items, the next page starts once position
                // 18 is visible, two rows before the end.
                if (dy > 0 && !isLoading && !Utils.isEmpty(loadMoreUrl)
                        && layoutManager.findLastVisibleItemPosition() >= layoutManager.getItemCount() - 2) {
                    Utils.executeAsyncTask(new SearchTask(), loadMoreUrl);
                }
            }
        });
        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
    }

    private void search() {
        query = queryField.getText().toString().trim();
        // A new search is refused while a page loads. Otherwise a late page from the old query
        // would be appended to the new list.
        if (Utils.isEmpty(query) || isLoading) return;
        int checked = typeGroup.getCheckedRadioButtonId();
        // Anything other than people or videos, including no button checked (-1), searches pages.
        type = checked == R.id.searchPeople ? SearchResult.SEARCH_TYPE.PEOPLE
                : checked == R.id.searchVideos ? SearchResult.SEARCH_TYPE.VIDEO : SearchResult.SEARCH_TYPE.PAGE;
        results.clear();
        adapter.notifyDataSetChanged();
        // Casting null to String passes a one-element array holding null, so params[0] is null and
        // the first page is fetched.
        Utils.executeAsyncTask(new SearchTask(), (String) null);
    }

    @Override
    public void onItemClicked(SearchResult item) {
        if (item.getType() == SearchResult.SEARCH_TYPE.VIDEO) {
            Utils.executeAsyncTask(new GetVideoUrlTask(), item.getId(), item.getSubText());
        } else {
            Intent intent = new Intent(this, UserVideoPhotoTabActivity.class);
            intent.putExtra(UserVideoPhotoTabActivity.USER_ID_KEY, item.getId());
            intent.putExtra(UserVideoPhotoTabActivity.USER_NAME_KEY, item.getTitle());
            // Pages open with opening_photo_page set to true; people get false.
            intent.putExtra("opening_photo_page", item.getType() == SearchResult.SEARCH_TYPE.PAGE);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the first page (no argument) or the page at the given load-more URL.
     */
    private class SearchTask extends AsyncTask<String, Void, SearchResultResponse> {
        @Override
        protected void onPreExecute() {
            isLoading = true;
            adapter.setLoading(true);
            adapter.notifyDataSetChanged();
            showProgress();
        }

        @Override
        protected SearchResultResponse doInBackground(String... params) {
            try {
                // query and type are read on the background thread. isLoading keeps search from
                // changing them while a task runs.
                return HQApplication.getDownloader().searchOnMobile(query, type, params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                // A failure returns null, which onPostExecute treats as a final page with no
                // results.
                return null;
            }
        }

        @Override
        protected void onPostExecute(SearchResultResponse response) {
            isLoading = false;
            hideProgress();
            adapter.setLoading(false);
            // This is replaced on every result. A failed page clears it, and no more pages load
            // until a new search.
            loadMoreUrl = response == null ? null : response.getLoadMoreUrl();
            if (response != null && response.getResults() != null) results.addAll(response.getResults());
            adapter.notifyDataSetChanged();
            // The empty message reflects the whole list, not just the last page.
            emptyTextView.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
