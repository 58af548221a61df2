/*
 * Shows a two-column grid of photos in one of three modes chosen from the fragment arguments: an
 * album, a page, or a user's or group's photos. Photos are loaded in batches as the user scrolls.
 * The factory methods fill the arguments, onCreate reads them into mode flags, and onCreateView
 * builds the grid, posts the first load after 100 ms when nothing is loaded, and installs a scroll
 * listener. Each load runs a LoadPhotoTask that picks the downloader call by mode: album and
 * user/group modes page by the number of photos held, while page mode follows a cursor kept in
 * pagePhotosResponse. The Download all menu item starts DownloadJob with an action that matches
 * the mode, unless ads mode shows an upgrade sheet instead.
 */
package easy.facebook.downloader;

import android.content.Context;
import android.content.Intent;
import android.facebook.downloader.apidownload.FacebookPhotoDownloader;
import android.facebook.downloader.apidownload.models.ListPagePhotosResponse;
import android.facebook.downloader.apidownload.models.PhotoDetailsData;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import easy.facebook.downloader.adapter.PhotoListAdapter;
import easy.facebook.downloader.model.ParcableAlbumDetails;
import easy.facebook.downloader.service.DownloadJob;
import easy.facebook.downloader.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PhotosListFragment extends Fragment {

    /**
     * Argument keys. PHOTO_PAGE_KEY has the same string the liked-pages list puts into its intent
     * extra.
     */
    public static final String USER_ID_KEY = "uid_key";
    public static final String USER_NAME_KEY = "user_name";
    public static final String ALBUM_KEY = "album_key";
    public static final String PHOTO_PAGE_KEY = "opening_photo_page";
    public static final String PHOTO_GROUP_KEY = "opening_photo_group";
    private String userId, userName;
    private GridLayoutManager mLayoutManager;

    private TextView emptyTextView;
    private ProgressBar progressBar;

    private boolean isLoading;
    private int totalItemCount, visibleItemCount;
    int pastVisiblesItems;
    /**
     * Mode flags are set once in onCreate. There is one finished flag per mode, set when its
     * loader returns no photos (or, for pages, no further cursor) and never cleared.
     */
    private boolean isOpeningAlbumPhotos = false, isFinishedLoadingAlbumPhotos = false,
            isFinishedLoadingUsersPhotos = false, isOpeningPagePhotos = false, isOpeningGroupPhotos = false,
            isFinishedLoadingPagePhotos = false;

    private PhotoListAdapter adapter;
    private ArrayList<PhotoDetailsData> photos;
    private RecyclerView recyclerView;
    private ParcableAlbumDetails album;
    /**
     * The last page-mode response. Its cursor link starts the next page-mode request, and it is
     * null on the first request, when no cursor is passed.
     */
    private ListPagePhotosResponse pagePhotosResponse;


    public PhotosListFragment() {
    }

    /**
     * User mode: only an id and a name are stored, so the page and group flags stay false.
     */
    public static PhotosListFragment new_instance(String uid, String userName) {
        PhotosListFragment photosListFragment = new PhotosListFragment();
        Bundle args = new Bundle();
        args.putString(USER_ID_KEY, uid);
        args.putString(USER_NAME_KEY, userName);
        photosListFragment.setArguments(args);
        return photosListFragment;
    }

    /**
     * Page or group mode is chosen by the two flags. If both are set, page mode wins in loading,
     * scrolling and downloading, because each checks the page flag first.
     */
    public static PhotosListFragment new_instance(String uid, String userName, boolean openingAPage, boolean isOpeningPhotoGroup) {
        PhotosListFragment photosListFragment = new PhotosListFragment();
        Bundle args = new Bundle();
        args.putString(USER_ID_KEY, uid);
        args.putString(USER_NAME_KEY, userName);
        args.putBoolean(PHOTO_PAGE_KEY, openingAPage);
        args.putBoolean(PHOTO_GROUP_KEY, isOpeningPhotoGroup);
        photosListFragment.setArguments(args);
        return photosListFragment;
    }

    /**
     * Album mode: no user id is stored, and the album object carries the id used for loading.
     */
    public static PhotosListFragment newAlbumInstance(ParcableAlbumDetails albumDetails, String user_owner_name) {
        PhotosListFragment photosListFragment = new PhotosListFragment();
        Bundle args = new Bundle();
        args.putParcelable(ALBUM_KEY, albumDetails);
        args.putString(USER_NAME_KEY, user_owner_name);
        photosListFragment.setArguments(args);
        return photosListFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every flag stays false and userId stays null, so loading falls through
        // to user mode with a null id.
        if (getArguments() != null) {
            album = getArguments().getParcelable(ALBUM_KEY);
            // A present album selects album mode, and a blank owner name falls back to "Your
            // Photos".
            if (album != null) {
                isOpeningAlbumPhotos = true;
                userName = getArguments().getString(USER_NAME_KEY);
                if (TextUtils.isEmpty(userName)) {
                    userName = "Your Photos";
                }
            } else {
                userId = getArguments().getString(USER_ID_KEY);
                userName = getArguments().getString(USER_NAME_KEY);
                isOpeningAlbumPhotos = false;
            }
            // The page and group flags are read in any mode and stay false when their key is
            // absent.
            if (getArguments().containsKey(PHOTO_PAGE_KEY))
                isOpeningPagePhotos = getArguments().getBoolean(PHOTO_PAGE_KEY);
            if (getArguments().containsKey(PHOTO_GROUP_KEY)) {
                isOpeningGroupPhotos = getArguments().getBoolean(PHOTO_GROUP_KEY);
            }
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_photo_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ones not handled here.
        int id = item.getItemId();
        if (R.id.download_all == id) {
            // The cast requires the host to be UserVideoPhotoTabActivity. Nothing is logged or
            // started unless write-storage permission is granted.
            if (getActivity() != null && ((UserVideoPhotoTabActivity) getActivity()).checkWriteStoragePermission()) {
                Bundle bundle = new Bundle();
                // The event, carrying the album flag as a string, is logged before the ads check,
                // so it is recorded even when the upgrade sheet replaces the download.
                bundle.putString("isOpeningAlbumPhotos", "" + isOpeningAlbumPhotos);
                HQApplication.mFirebaseAnalytics.logEvent("download_all", bundle);

                // With ads on, the upgrade sheet is shown and no download service starts.
                if (HQApplication.isShowAds) {
                    UpgradeBottomSheet bottomSheet = new UpgradeBottomSheet();
                    bottomSheet.show(getFragmentManager(), UpgradeBottomSheet.class.getName());
                    return true;
                }

                // The album branch passes the album object; the page and user branches pass the
                // owner id instead and differ only in the action string.
                if (isOpeningAlbumPhotos && getActivity() != null) {
                    Intent intent = new Intent(getActivity(), DownloadJob.class);
                    intent.setAction("download_all_photo_in_album");
                    intent.putExtra("user_owner_name_key", userName);
                    intent.putExtra("album_id_key", album);
                    getActivity().startService(intent);
                } else if (isOpeningPagePhotos && getActivity() != null) {
                    Intent intent = new Intent(getActivity(), DownloadJob.class);
                    intent.setAction("download_all_photo_from_page");
                    intent.putExtra("user_owner_name_key", userName);
                    intent.putExtra("user_owner_id_key", userId);
                    getActivity().startService(intent);
                } else if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), DownloadJob.class);
                    intent.setAction("download_all_photo_by_an_user");
                    intent.putExtra("user_owner_name_key", userName);
                    intent.putExtra("user_owner_id_key", userId);
                    getActivity().startService(intent);
                }
            } else {
                if (getActivity() != null) Toast.makeText(Utils.applicationContext, R.string.permission_not_granted, Toast.LENGTH_LONG).show();
            }
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friends_list, container, false);

        recyclerView = view.findViewById(R.id.list);
        // Set the adapter
        emptyTextView = view.findViewById(R.id.empty_textview);
        progressBar = view.findViewById(R.id.progressBar);

        Context context = recyclerView.getContext();
        // Reuses an existing list when this instance builds its view again, so loaded photos are
        // kept.
        if (photos == null) {
            photos = new ArrayList<>();
        }

        // Two columns per row; the span lookup below decides how many each item takes.
        mLayoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(mLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                recyclerView.getContext(),
                mLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        // The cast fails if the host activity does not implement
        // OnPhotoFragmentInteractionListener.
        adapter = new PhotoListAdapter(photos, userName, (OnPhotoFragmentInteractionListener) getActivity());

        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();


        // The first load runs 100 ms later on the app handler rather than at once, and only when
        // nothing is loaded yet.
        if (photos.isEmpty()) {
            Utils.applicationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadPhotos();
                }
            }, 100);

        }

        // Items of view type 2 span the full row
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Type 1 and any unknown type take one of the two columns.
                switch (adapter.getItemViewType(position)) {
                    case 1:
                        return 1;
                    case 2:
                        return 2;
                    default:
                        return 1;
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView list, int dx, int dy) {
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();
                    // Page mode is tested before album mode, and each mode checks only its own
                    // finished flag. The trigger is the same in every mode, for example 6 visible
                    // from position 10 of 17 items gives 16 >= 16, so a load starts.
                    if (!isOpeningPagePhotos) {
                        if (isOpeningAlbumPhotos) {
                            if (!isLoading && !isFinishedLoadingAlbumPhotos) {
                                if ((visibleItemCount + pastVisiblesItems) >= totalItemCount - 1) /*total item: already loaded item*/ {
                                    loadPhotos();
                                }
                            }
                        } else if (!isLoading && !isFinishedLoadingUsersPhotos) {
                            if ((visibleItemCount + pastVisiblesItems) >= totalItemCount - 1) /*total item: already loaded item*/ {
                                loadPhotos();
                            }
                        }
                    } else if (!isLoading && !isFinishedLoadingPagePhotos) {
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount - 1) /*total item: already loaded item*/ {
                            loadPhotos();
                        }
                    }
                }
            }
        });
        return view;
    }

    private void loadPhotos() {
        // Each call starts a new task; the scroll listener checks isLoading before calling, while
        // the delayed first load does not.
        Utils.executeAsyncTask(new LoadPhotoTask());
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
        // Sets the visibility and the empty-photos text on every call.
        if (emptyTextView != null) {
            emptyTextView.setVisibility(View.VISIBLE);
            emptyTextView.setText(R.string.empty_photos);
        }
    }

    private void hideEmptyView() {
        if (emptyTextView != null) {
            emptyTextView.setVisibility(View.GONE);
        }
    }

    public class LoadPhotoTask extends AsyncTask<String, Void, List<PhotoDetailsData>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Any exception from the adapter's loading state or refresh is dropped, and the load
            // still proceeds.
            isLoading = true;
            try {
                adapter.setLoading(true);
                adapter.notifyDataSetChanged();
            } catch (Exception ex) {
            }
        }

        @Override
        protected List<PhotoDetailsData> doInBackground(String... params) {
            try {
                FacebookPhotoDownloader facebookDownloader = HQApplication.getDownloader();
                // Modes are tried in order: album, then page, then user or group.
                if (isOpeningAlbumPhotos) {
                    // album_id stays null when the album has no id, and that null is passed to the
                    // downloader.
                    String album_id = null;
                    if (album != null && !TextUtils.isEmpty(album.getId())) {
                        album_id = album.getId();
                    }
                    // The offset is the count of photos already held, so each batch follows the
                    // last.
                    ArrayList<PhotoDetailsData> photosListInAlbum = facebookDownloader.loadListPhotoMobile(album_id,
                            photos.size() > 0 ? photos.size() : 0, FacebookPhotoDownloader.PhotoListType.ALBUM);
                    if (photosListInAlbum == null || photosListInAlbum.size() <= 0) {
                        isFinishedLoadingAlbumPhotos = true;
                        return null;
                    }
                    return photosListInAlbum;
                } else if (isOpeningPagePhotos) {
                    // A non-numeric page id is resolved and stored back into userId; later batches
                    // skip the lookup if the resolved id is numeric.
                    if (!Utils.isNumeric(userId)) {
                        userId = facebookDownloader.getPageIdFromUsername(userId);
                    }
                    String album_cursor = null;
                    if (pagePhotosResponse != null)
                        album_cursor = pagePhotosResponse.getAlbumCusorLink();
                    // Each result replaces pagePhotosResponse, carrying its cursor into the next
                    // request. A null result ends page loading through the else branch below.
                    pagePhotosResponse = facebookDownloader.getAllPhotosOfAPage(userId, album_cursor);
                    // An empty cursor marks the last batch, but that batch's photos are still
                    // returned.
                    if (pagePhotosResponse != null && TextUtils.isEmpty(pagePhotosResponse.getAlbumCusorLink()))
                        isFinishedLoadingPagePhotos = true;
                    if (pagePhotosResponse != null && pagePhotosResponse.getPhotos() != null && !pagePhotosResponse.getPhotos().isEmpty())
                        return pagePhotosResponse.getPhotos();
                    else {
                        isFinishedLoadingPagePhotos = true;
                        return null;
                    }
                } else {
                    // Group mode changes only the list type passed; the id and the offset work as
                    // in user mode.
                    ArrayList<PhotoDetailsData> photosListInAlbum = facebookDownloader.loadListPhotoMobile(userId,
                            photos.size() > 0 ? photos.size() : 0, isOpeningGroupPhotos ? FacebookPhotoDownloader.PhotoListType.GROUP : FacebookPhotoDownloader.PhotoListType.USER);
                    if (photosListInAlbum == null || photosListInAlbum.size() <= 0) {
                        isFinishedLoadingUsersPhotos = true;
                        return null;
                    }
                    return photosListInAlbum;
                }
            } catch (Exception ex) {
                // On an exception no finished flag is set and null is returned, so a later scroll
                // can retry.
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<PhotoDetailsData> photos) {
            // The parameter photos shadows the field, which is why the field is named through
            // PhotosListFragment.this.
            super.onPostExecute(photos);
            isLoading = false;
            if (photos != null)
                PhotosListFragment.this.photos.addAll(photos);
            adapter.setLoading(false);
            adapter.notifyDataSetChanged();
            // The empty message depends on the total held after merging, not on the size of this
            // batch.
            if (PhotosListFragment.this.photos == null || PhotosListFragment.this.photos.size() == 0) {
                showEmptyView();
            } else {
                hideEmptyView();
            }
        }
    }

    /**
     * Callbacks the host activity must provide; onCreateView passes the host to the adapter as
     * this listener.
     */
    public interface OnPhotoFragmentInteractionListener {
        void onPhotoFragmentInteraction(String viewLarge);

        void onPhotoClicked(int photoIndex, PhotoListAdapter adapter);

        void onCompleteButton(List<String> selectedPhotoUrls, String userName);

        void onActionModeCancelled();
    }
}
