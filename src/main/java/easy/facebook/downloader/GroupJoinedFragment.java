/*
 * Shows the user's joined groups in a scrolling list, fetching them page by page in the background
 * and opening a tab screen when a group is tapped. onCreateView builds the list, adapter and
 * scroll listener, then starts the first load if no groups are held yet; each later page is
 * requested when the user scrolls near the end. LoadAllGroupTask shares state with the fragment:
 * it reads the previous response's cursor to ask for the next page, sets isFinished when no page
 * remains, and appends results to groups, the list the adapter was built on. isLoading keeps a
 * second page request from starting while one is running.
 */
package easy.facebook.downloader;

import android.content.Context;
import android.content.Intent;
import android.facebook.downloader.apidownload.FacebookPhotoDownloader;
import android.facebook.downloader.apidownload.models.FacebookGroup;
import android.facebook.downloader.apidownload.models.ListGroupResponse;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import easy.facebook.downloader.adapter.FriendRecyclerViewAdapter;
import easy.facebook.downloader.adapter.GroupListAdapter;
import easy.facebook.downloader.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class GroupJoinedFragment extends Fragment {

    /**
     * Backing list handed to the adapter; it is created only when absent, so with the retained
     * instance the loaded pages survive a rebuilt view.
     */
    private List<FacebookGroup> groups;

    private GroupListAdapter adapter;
    private ProgressBar progressBar;
    private TextView emptyTextView;

    /**
     * isLoading is true from a task's onPreExecute to its onPostExecute; isFinished becomes true
     * once a response shows no further page and is not reset here, which stops all later
     * scroll-triggered loads.
     */
    private boolean isLoading;
    private boolean isFinished;

    private int visibleItemCount;
    private int totalItemCount;
    int pastVisiblesItems;

    private LinearLayoutManager mLayoutManager;

    /**
     * Last page response; its cursor is where the next request starts, and while it is null the
     * request starts from an empty cursor.
     */
    ListGroupResponse groupResponse;

    /**
     * Intent extra key set to true when a group row opens the detail activity, alongside user_id
     * and user_name.
     */
    public static final String PHOTO_GROUP_KEY = "opening_photo_group";

    public GroupJoinedFragment() {
    }

    public static GroupJoinedFragment newInstance() {
        GroupJoinedFragment fragment = new GroupJoinedFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_friends_list, container, false);
        if(groups == null){
            groups = new ArrayList<>();
        }

        RecyclerView recyclerView = root.findViewById(R.id.list);

        emptyTextView = root.findViewById(R.id.empty_textview);
        emptyTextView.setText(R.string.empty_list_users);
        progressBar = root.findViewById(R.id.progressBar);

        // Set the adapter
        Context context = root.getContext();
        mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);

        // A tapped row passes its group id and name to UserVideoPhotoTabActivity; the show_more
        // flag is not used here.
        adapter = new GroupListAdapter(groups, new FriendRecyclerViewAdapter.OnFriendFragmentInteractionListener() {
            @Override
            public void onFriendFragmentInteraction(String id, String name, boolean show_more) {
                Intent intent = new Intent(getActivity(), UserVideoPhotoTabActivity.class);
                intent.putExtra("user_id", id);
                intent.putExtra("user_name", name);
                intent.putExtra(PHOTO_GROUP_KEY, true);
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // Only downward scrolls can approach the end of the list, so upward ones skip the
                // check.
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                    if (!isLoading && !isFinished) {
                        // Loads the next page once the visible rows reach the second-to-last item:
                        // e.g. 8 rows visible from position 11 with 20 items gives 8 + 11 = 19 >=
                        // 19.
                        if ((visibleItemCount + pastVisiblesItems) >= (totalItemCount - 1)) {
                            loadAllGroupJoined();
                        }
                    }
                }
            }
        });

        // Only the first display fetches page one; a retained fragment that already holds groups
        // does not refetch.
        if (groups.isEmpty()){
            loadAllGroupJoined();
        }

        // Keeps this instance, and with it groups, groupResponse and both flags, across
        // configuration changes.
        setRetainInstance(true);

        return root;
    }

    private void showLoading() {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        if (emptyTextView != null) {
            if (emptyTextView.getVisibility() == View.GONE)
                emptyTextView.setVisibility(View.VISIBLE);
        }
    }

    private void hideEmptyView() {
        if (emptyTextView != null) emptyTextView.setVisibility(View.GONE);
    }

    public void loadAllGroupJoined(){
        Utils.executeAsyncTask(new LoadAllGroupTask());
    }

    /**
     * Lowercases the query so the adapter's filter always receives one case.
     */
    public boolean onQueryTextSubmit(String query) {
        query = query.toLowerCase();
        adapter.filter(query);
        return false;
    }


    public class LoadAllGroupTask extends AsyncTask<String, Void, List<FacebookGroup>> {

        @Override
        protected void onPreExecute() {
            isLoading = true;
            showLoading();
            super.onPreExecute();
        }

        @Override
        protected List<FacebookGroup> doInBackground(String... strings) {
            // An empty cursor asks for the first page; otherwise the request continues from the
            // previous response's cursor.
            String cursor = "";
            if (groupResponse != null) cursor = groupResponse.getCursor();
            try {
                FacebookPhotoDownloader downloader = HQApplication.getDownloader();
                groupResponse = downloader.getListGroup(cursor);

                // A missing response, an empty cursor, a false next flag or an empty group list
                // each marks the end, so the scroll listener stops asking for pages.
                if (groupResponse == null || TextUtils.isEmpty(groupResponse.getCursor()) || !groupResponse.isHasNext() || groupResponse.getGroups() == null
                        || groupResponse.getGroups().isEmpty()){
                    isFinished = true;
                }
                return groupResponse.getGroups() != null ? groupResponse.getGroups(): null;

            } catch (StringIndexOutOfBoundsException ex) {
            } catch (Exception ex){
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<FacebookGroup> friends) {
            super.onPostExecute(friends);
            hideLoading();
            if (friends != null) {
                groups.addAll(friends);
            }
            // setCopiedValues and the refresh run even when no page came back, so the adapter is
            // updated after every load.
            adapter.setCopiedValues();
            adapter.notifyDataSetChanged();
            // Cleared last, so the scroll listener can start the next page only after this one has
            // been added and shown.
            isLoading = false;
        }
    }
}
