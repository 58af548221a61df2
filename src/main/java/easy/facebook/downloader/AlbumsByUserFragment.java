/*
 * Shows a two-column grid of albums for one id, fetched a page at a time on a background task and
 * appended to one shared list. onCreate reads the id, name and two mode flags from the arguments.
 * onCreateView builds the grid, schedules the first load when the list is empty, and adds a scroll
 * listener that asks for the next page near the end. LoadAlbumTask picks one of three fetch paths
 * from the flags and sets isFinished when a page comes back empty or without a further URL. The
 * album list, responseData, isLoading and isFinished are shared by the scroll listener and the
 * task.
 */
package easy.facebook.downloader;

import android.content.Context;
import android.content.Intent;
import android.facebook.downloader.apidownload.FacebookPhotoDownloader;
import android.facebook.downloader.apidownload.models.AlbumDetails;
import android.facebook.downloader.apidownload.models.ListAlbumsResponse;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import easy.facebook.downloader.adapter.AlbumListAdapter;
import easy.facebook.downloader.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class AlbumsByUserFragment extends Fragment {
    /**
     * Argument keys: the new_instance factories write them and onCreate reads them back.
     */
    public static final String USER_ID_KEY = "uid_key";
    public static final String USER_NAME_KEY = "user_name";
    public static final String ALBUM_PAGE_KEY = "opening_album_page";
    public static final String ALBUM_GROUP_KEY = "opening_album_group";
    /**
     * isOpeningGroup selects group albums paged by offset. Otherwise isOpeningVideosPage selects
     * loadAlbumListByPage over getListAlbumsByUser. Both stay false when the arguments lack their
     * keys, because getBoolean defaults to false.
     */
    boolean isOpeningVideosPage = false, isOpeningGroup = false;
    private String userName, userId;
    private AlbumListAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyTextView;
    private ProgressBar progressBar;
    private List<AlbumDetails> albums;
    /**
     * Latest response. Its more-URL is the cursor for the next fetch. It is reassigned on the
     * background thread and may become null there.
     */
    private ListAlbumsResponse responseData;
    private GridLayoutManager mLayoutManager;
    /**
     * isLoading stops the scroll listener from starting a second task while one runs. isFinished
     * stops further scroll-triggered loads once a fetch reports no more pages or fails.
     */
    private boolean isFinished, isLoading;
    int pastVisiblesItems, visibleItemCount, totalItemCount;

    public AlbumsByUserFragment() {
        // Required empty public constructor
    }

    /**
     * Stores no flags, so onCreate reads false for both modes and the user-album path is used.
     */
    public static AlbumsByUserFragment new_instance(String uid, String userName) {
        AlbumsByUserFragment fragment = new AlbumsByUserFragment();
        Bundle args = new Bundle();
        args.putString(USER_ID_KEY, uid);
        args.putString(USER_NAME_KEY, userName);
        fragment.setArguments(args);
        return fragment;
    }

    public static AlbumsByUserFragment new_instance(String uid, String userName, boolean isOpeningVideosPage) {
        AlbumsByUserFragment fragment = new AlbumsByUserFragment();
        Bundle args = new Bundle();
        args.putString(USER_ID_KEY, uid);
        args.putString(USER_NAME_KEY, userName);
        args.putBoolean(ALBUM_PAGE_KEY, isOpeningVideosPage);
        fragment.setArguments(args);
        return fragment;
    }

    public static AlbumsByUserFragment new_instance(String uid, String userName, boolean isOpeningVideosPage, boolean isOpeningGroup) {
        AlbumsByUserFragment fragment = new AlbumsByUserFragment();
        Bundle args = new Bundle();
        args.putString(USER_ID_KEY, uid);
        args.putString(USER_NAME_KEY, userName);
        args.putBoolean(ALBUM_PAGE_KEY, isOpeningVideosPage);
        args.putBoolean(ALBUM_GROUP_KEY, isOpeningGroup);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, userId and userName stay null and both flags stay false.
        if (getArguments() != null) {
            userId = getArguments().getString(USER_ID_KEY);
            userName = getArguments().getString(USER_NAME_KEY);
            isOpeningVideosPage = getArguments().getBoolean(ALBUM_PAGE_KEY);
            isOpeningGroup = getArguments().getBoolean(ALBUM_GROUP_KEY);
        }
        // Without this call, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.upgrade_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.upgrade);
        // The upgrade item is visible only while ads are shown.
        if (HQApplication.isShowAds)
            menuItem.setVisible(true);
        else
            menuItem.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (R.id.upgrade == itemId) {
            Intent intent = new Intent(getActivity(), InAppPurchase.class);
            startActivity(intent);
        }
        // Returns true for every item, including ones other than upgrade.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_friends_list, container, false);
        recyclerView = view.findViewById(R.id.list);
        emptyTextView = view.findViewById(R.id.empty_textview);
        progressBar = view.findViewById(R.id.progressBar);
        final Context context = recyclerView.getContext();
        // albums and responseData are fields, so they outlive a recreated view. A new view reuses
        // the albums already loaded instead of creating them again.
        if (albums == null) {
            albums = new ArrayList<>();
        }
        if (responseData == null) {
            // An empty more-URL makes the first fetch start from the beginning.
            responseData = new ListAlbumsResponse(albums, "");
        }
        int columns = 2;
        mLayoutManager = new GridLayoutManager(context, columns);
        recyclerView.setLayoutManager(mLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                mLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        // The host activity must implement OnAlbumInteractionListener, or this cast throws
        // ClassCastException.
        adapter = new AlbumListAdapter(albums, userName, (OnAlbumInteractionListener) getActivity());
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The first load runs only when nothing is loaded and no continuation URL is set. It is
        // posted with a 100 ms delay instead of being run inline.
        if (albums.isEmpty()) {
            if (TextUtils.isEmpty(responseData.getMoreUrl())) {
                Utils.applicationHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadAlbums();
                    }
                }, 100);
            }
        }
        // View type 2, such as a full-width row, spans both columns. Every other type takes one
        // cell.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view type 2 takes the full row
                switch (adapter.getItemViewType(position)) {
                    case 2:
                        return 2;
                    case 1:
                        return 1;
                    default:
                        return 1;
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) { //check for scroll down
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                    // Loads need at least 10 albums, are not already loading, and are not
                    // finished. They fire when the last visible position reaches the
                    // second-to-last item. Example: with 20 items, first visible 14 and 5
                    // children, 5 + 14 = 19 >= 19, so a load starts.
                    if (!isLoading && !isFinished && albums.size() >= 10) {
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount - 1) {
                            loadAlbums();
                        }
                    } else {
                        // Outside group mode, with no further URL, this branch clears the
                        // adapter's loading row.
                        if (!isOpeningGroup && (responseData == null || Utils.isEmpty(responseData.getMoreUrl()))) {
                            adapter.setLoading(false);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
        return view;
    }

    private void loadAlbums() {
        // A fresh task is built for each call, because an AsyncTask instance can run only once.
        Utils.executeAsyncTask(new LoadAlbumTask());
    }


    private void showLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        if (emptyTextView != null) {
            emptyTextView.setVisibility(View.VISIBLE);
            emptyTextView.setText(R.string.empty_albums);
        }
    }

    private void hideEmptyView() {
        if (emptyTextView != null)
            emptyTextView.setVisibility(View.GONE);
    }

    /**
     * The albums found in the background are added to the adapter's list on the UI thread.
     */
    public class LoadAlbumTask extends AsyncTask<String, Void, List<AlbumDetails>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground. It marks a load in progress and turns
            // on the adapter's loading row.
            isLoading = true;
            adapter.setLoading(true);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected List<AlbumDetails> doInBackground(String... strings) {
            List<AlbumDetails> loaded = new ArrayList<>();
            try {
                FacebookPhotoDownloader downloader = HQApplication.getDownloader();
                if (isOpeningGroup) {
                    // The group path passes the current album count as the offset. A null or empty
                    // page ends paging.
                    List<AlbumDetails> mAlbums = downloader.listGroupPhotoAlbums(userId, albums.size());
                    if (mAlbums != null && !mAlbums.isEmpty()) {
                        loaded.addAll(mAlbums);
                    } else
                        isFinished = true;
                } else {
                    if (isOpeningVideosPage) {
                        responseData = downloader.loadAlbumListByPage(userId, responseData.getMoreUrl());
                        // A non-empty more-URL that does not start with "http" is prefixed with
                        // the site's host, so the next call gets an absolute URL.
                        if (responseData != null && !TextUtils.isEmpty(responseData.getMoreUrl()) && !responseData.getMoreUrl().startsWith("http"))
                            responseData.setMoreUrl("https://m.facebook.com" + responseData.getMoreUrl());
                    } else
                        responseData = downloader.getListAlbumsByUser(userId, responseData.getMoreUrl(), false);
                    // Paging is finished when the response is null, has null or no albums, or has
                    // no more-URL. Albums from that last page are still added below.
                    if (responseData == null || (responseData.getAlbums() == null || responseData.getAlbums().isEmpty() || TextUtils.isEmpty(responseData.getMoreUrl()))) {
                        isFinished = true;
                    }
                    if (responseData != null && responseData.getAlbums() != null)
                        loaded.addAll(responseData.getAlbums());
                }
            } catch (Exception e) {
                // Any exception ends paging and returns whatever was collected before it.
                isFinished = true;
                e.printStackTrace();
            }
            return loaded;
        }

        @Override
        protected void onPostExecute(List<AlbumDetails> loaded) {
            super.onPostExecute(loaded);
            // Runs on the UI thread. The adapter was built on this same list, so
            // notifyDataSetChanged shows the new rows.
            albums.addAll(loaded);
            isLoading = false;
            adapter.setLoading(false);
            adapter.notifyDataSetChanged();
            if (albums == null || albums.size() == 0)
                showEmptyView();
            else
                hideEmptyView();
            // Outside group mode, fetching continues until at least 10 albums are held or no
            // more-URL remains. This fills the grid enough for the scroll listener to take over.
            // Example: a first page of 6 albums with a more-URL starts another load.
            if (!isOpeningGroup) {
                if (!isFinished) {
                    if (albums != null && albums.size() < 10) {
                        if (responseData != null && !TextUtils.isEmpty(responseData.getMoreUrl())) {
                            loadAlbums();
                        }
                    }
                }
            }
        }
    }

    /**
     * Implemented by the host activity and handed to the adapter for album clicks.
     */
    public interface OnAlbumInteractionListener {
        void onAlbumClicked(AlbumDetails albumDetails, String userName);
    }
}
