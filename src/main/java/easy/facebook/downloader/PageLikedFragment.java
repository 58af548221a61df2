/*
 * Shows a scrolling list of liked pages, fetched in batches through the app's downloader and
 * appended to one list held by the fragment. onCreateView builds the list, the adapter and a
 * scroll listener, and requests the first batch when the list is empty. Later batches are
 * requested when the user scrolls down to within one item of the end. Each request runs a
 * LoadAllPageTask: its background step asks for pages starting at the current list size, and its
 * UI-thread step appends the result, refreshes the adapter and toggles the empty message.
 * isLoading blocks overlapping scroll requests, and isFinished stops paging once the downloader
 * returns a null or empty batch.
 */
package easy.facebook.downloader;

import android.content.Context;
import android.content.Intent;
import android.facebook.downloader.apidownload.FacebookPhotoDownloader;
import android.facebook.downloader.apidownload.models.FacebookPage;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import easy.facebook.downloader.adapter.FriendRecyclerViewAdapter;
import easy.facebook.downloader.adapter.PageListAdapter;
import easy.facebook.downloader.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PageLikedFragment extends Fragment {

    private PageListAdapter adapter;
    /**
     * Pages loaded so far. The fragment is retained, so this list survives a rebuilt view, and its
     * size is the offset for the next fetch.
     */
    private List<FacebookPage> pages;
    private LinearLayoutManager mLayoutManager;

    private ProgressBar progressBar;
    private TextView emptyTextView;

    /**
     * isLoading is true from a task's onPreExecute to its onPostExecute. isFinished is set once a
     * fetch returns no pages and is never cleared.
     */
    private boolean isFinished, isLoading;
    /**
     * Scroll metrics sampled in onScrolled and used only for the end-of-list test.
     */
    private int totalItemCount, visibleItemCount;
    int pastVisiblesItems;


    public PageLikedFragment() {
    }

    public static PageLikedFragment newInstance() {
        return new PageLikedFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friends_list, container, false);

        // Creates the list only the first time; a retained instance keeps its loaded pages when
        // the view is built again.
        if (pages == null) {
            pages = new ArrayList<>();
        }

        RecyclerView recyclerView = view.findViewById(R.id.list);
        // Set the adapter
        emptyTextView = view.findViewById(R.id.empty_textview);
        emptyTextView.setText(R.string.empty_list_users);
        progressBar = view.findViewById(R.id.progressBar);

        Context context = view.getContext();
        mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);

        // A tap opens the tab activity with the page id, the name and opening_photo_page set to
        // true, the same key string PhotosListFragment reads for page mode.
        adapter = new PageListAdapter(pages, new FriendRecyclerViewAdapter.OnFriendFragmentInteractionListener() {
            @Override
            public void onFriendFragmentInteraction(String uid, String userName, boolean isFamily) {
                Intent intent = new Intent(getActivity(),
                        UserVideoPhotoTabActivity.class);
                intent.putExtra("user_id", uid);
                intent.putExtra("user_name", userName);
                intent.putExtra("opening_photo_page", true);
                PageLikedFragment.this.startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView list, int dx, int dy) {
                // Only downward scrolls can reach the end, so upward ones skip the check.
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                    if (!isLoading && !isFinished) {
                        // Example: 8 children visible from position 12 with 21 items gives 8 + 12
                        // = 20 >= 20, so the next batch is requested one item before the very end.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount - 1) /*total item: already loaded item*/ {
                            loadAllPageLiked();
                        }
                    }
                }
            }
        });
        // If the retained list already holds pages, no initial fetch is made.
        if (pages.isEmpty()) {
            loadAllPageLiked();
        }
        // Keeps this instance and its fields across configuration changes, which is what lets the
        // pages list outlive the view.
        setRetainInstance(true);
        return view;
    }

    private void showLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void showEmptyView() {
        // Switches only from GONE to visible; a view that is already VISIBLE or INVISIBLE is left
        // as it is.
        if (emptyTextView != null && emptyTextView.getVisibility() == View.GONE) {
            emptyTextView.setVisibility(View.VISIBLE);
        }
    }

    private void hideEmptyView() {
        if (emptyTextView != null) {
            emptyTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Each call starts a new task. The scroll listener checks isLoading and isFinished before
     * calling, but this method does not.
     */
    public void loadAllPageLiked() {
        Utils.executeAsyncTask(new LoadAllPageTask());
    }

    /**
     * Lower-cases the query before handing it to the adapter's filter, and returns false whatever
     * the filter does.
     */
    public boolean onQueryTextSubmit(String query) {
        query = query.toLowerCase();
        adapter.filter(query);
        return false;
    }

    public class LoadAllPageTask extends AsyncTask<String, Void, List<FacebookPage>> {
        @Override
        protected void onPreExecute() {
            isLoading = true;
            showLoading();
            super.onPreExecute();
        }

        @Override
        protected List<FacebookPage> doInBackground(String... params) {
            // Any exception yields null, a StringIndexOutOfBoundsException silently and others
            // with a stack trace. isFinished is not set then, so a later scroll can try again.
            try {
                FacebookPhotoDownloader facebookDownloader = HQApplication.getDownloader();
                // The offset is the number of pages already held, so each batch continues after
                // the last one. The local pages shadows the fragment's field.
                List<FacebookPage> pages = facebookDownloader.getListLikedPagesMobile(PageLikedFragment.this.pages.size());
                if (pages == null || pages.isEmpty()) {
                    isFinished = true;
                }
                return pages;

            } catch (StringIndexOutOfBoundsException e) {

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<FacebookPage> s) {
            super.onPostExecute(s);
            hideLoading();
            if (s != null) {
                PageLikedFragment.this.pages.addAll(s);
            }
            // The adapter's copied values are refreshed after the append and before the redraw.
            PageLikedFragment.this.adapter.setCopiedValues();
            PageLikedFragment.this.adapter.notifyDataSetChanged();
            // The empty message shows only when no pages are held at all, not when a later batch
            // is empty.
            if (PageLikedFragment.this.pages.isEmpty()) showEmptyView();
            else hideEmptyView();
            // Cleared only after the result is merged and the views are updated.
            isLoading = false;
        }
    }
}
