/*
 * Shows a two-column grid of videos from a page, a group or a user's own feed, chosen by flags in
 * the fragment arguments. Each batch is fetched by a LoadVideoTask, which runs the network call
 * off the main thread and appends the results to the shared videos list that the adapter displays.
 * The paging cursor lives in videoOfPageResponse and is read and replaced by every task. A scroll
 * listener starts the next batch near the end of the list. It uses isLoading and the finished
 * flags to avoid overlapping requests and to stop after the last page.
 */
package easy.facebook.downloader;

import android.content.Context;
import android.content.Intent;
import android.facebook.downloader.apidownload.FacebookPhotoDownloader;
import android.facebook.downloader.apidownload.models.AllVideoOfPageReturnedData;
import android.facebook.downloader.apidownload.models.VideoDetailsData;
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

import easy.facebook.downloader.adapter.VideoListAdapter;
import easy.facebook.downloader.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class VideosByUserFragment extends Fragment {
	/**
	 * Bundle keys written by the newInstance factories and read back in onCreate.
	 */
	public static final String USER_ID_KEY="user_id_key";
	public static final String USER_NAME_KEY="user_name";
	public static final String VIDEO_PAGE_KEY="opening_video_page";
	public static final String VIDEO_GROUP_KEY="opening_video_group";
	private VideoListAdapter adapter;
    private TextView emptyTextView;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
	private String userId;
	private String userName;
	/**
	 * One list instance backs the adapter and receives every batch in onPostExecute, so loaded
	 * videos accumulate across batches and survive view recreation.
	 */
	private ArrayList<VideoDetailsData> videos;
	/**
	 * When both mode flags are false the fragment is in user-feed mode. If both are true,
	 * doInBackground takes the page branch.
	 */
	private boolean isOpeningVideosPage;
	private boolean isOpeningVideosGroup;
	/**
	 * Holds the cursor for the next request. Page and user modes store the downloader's response
	 * as is, which may be null. Group mode builds a new object whose cursor is the last video's
	 * id.
	 */
	private AllVideoOfPageReturnedData videoOfPageResponse;
	/**
	 * Set in onPreExecute and cleared in onPostExecute. The scroll listener checks it so that
	 * scrolling does not start a second load while one is running.
	 */
	private boolean isLoading;
	private int visibleItemCount;
	private int totalItemCount;
	int pastVisiblesItems;
	private GridLayoutManager mLayoutManager;
	/**
	 * Set by doInBackground in both the page and user branches when no further cursor is returned.
	 * Only the page-mode scroll check reads it.
	 */
	private boolean isFinishedLoadingVideosPage=false;
	/**
	 * Set when a group batch comes back null or empty, which stops group-mode scroll loading.
	 */
	private boolean isFinishedLoadingVideosGroup=false;


	/**
	 * The framework recreates fragments through this no-argument constructor, so settings travel
	 * in the arguments Bundle rather than as constructor parameters.
	 */
	public VideosByUserFragment() {
		isOpeningVideosPage = false;
		isOpeningVideosGroup = false;
	}

	/**
	 * No mode flags are stored, and Bundle.getBoolean returns false for missing keys, so this
	 * overload opens user-feed mode.
	 */
	public static VideosByUserFragment newInstance(String userId,String userName) {
		Bundle args = new Bundle();
		args.putString(USER_ID_KEY, userId);
		args.putString(USER_NAME_KEY, userName);
		VideosByUserFragment fragment = new VideosByUserFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The group flag is left unset and reads back as false.
	 */
	public static VideosByUserFragment newInstance(String userId,String userName,boolean isOpeningVideosPage) {
		Bundle args = new Bundle();
		args.putString(USER_ID_KEY, userId);
		args.putString(USER_NAME_KEY, userName);
		args.putBoolean(VIDEO_PAGE_KEY,isOpeningVideosPage);
		VideosByUserFragment fragment = new VideosByUserFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public static VideosByUserFragment newInstance(String userId,String userName,boolean isOpeningVideosPage, boolean isOpeningVideosGroup) {
		Bundle args = new Bundle();
		args.putString(USER_ID_KEY, userId);
		args.putString(USER_NAME_KEY, userName);
		args.putBoolean(VIDEO_PAGE_KEY,isOpeningVideosPage);
		args.putBoolean(VIDEO_GROUP_KEY,isOpeningVideosGroup);
		VideosByUserFragment fragment = new VideosByUserFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, userId and userName stay null and both mode flags keep their
		// constructor value of false.
		if (getArguments() != null) {
			userId = getArguments().getString(USER_ID_KEY);
			userName = getArguments().getString(USER_NAME_KEY);
			isOpeningVideosPage=getArguments().getBoolean(VIDEO_PAGE_KEY);
			isOpeningVideosGroup = getArguments().getBoolean(VIDEO_GROUP_KEY);
		}
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_friends_list, container, false);

		recyclerView = root.findViewById(R.id.list);
        emptyTextView=root.findViewById(R.id.empty_textview);
        progressBar = root.findViewById(R.id.progressBar);

        Context context = recyclerView.getContext();
        // The list and the cursor object below are created only when null, so a recreated view
        // reuses what was already loaded.
        if (videos == null)
            videos = new ArrayList<VideoDetailsData>();

        mLayoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(mLayoutManager);
        DividerItemDecoration itemDecor = new DividerItemDecoration(recyclerView.getContext(),mLayoutManager.getOrientation());
        recyclerView.addItemDecoration(itemDecor);

        // Starts with a null cursor. In group and user modes, doInBackground then sends "0" as the
        // first cursor.
        if(videoOfPageResponse==null)
            videoOfPageResponse= new AllVideoOfPageReturnedData(videos, null);

        // The hosting activity must implement OnVideoFragmentInteractionListener, or this cast
        // throws ClassCastException.
        adapter = new VideoListAdapter(videos,(OnVideoFragmentInteractionListener) getActivity(),userName);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // The first load fires only when nothing is loaded and no cursor is held, so a recreated
        // view whose list already has videos does not reload.
        if (videos.isEmpty() && videoOfPageResponse != null && TextUtils.isEmpty(videoOfPageResponse.getCursor())) {
			loadVideos();
		}

        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {

                // view type 2 spans the full row
                switch (adapter.getItemViewType(position)) {
                case 2:
                    return 2;
                default:
                    return 1;
                }
            }
        });

        // Loads the next batch when the last visible position is within 5 of the end. Example:
        // with 20 items, first visible at 10 and 6 children on screen, 16 >= 15, so a load starts.
        // Upward scrolls (dy <= 0) are ignored.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                if (dy > 0) //check for scroll down
                {
                    visibleItemCount =mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                    if (!isLoading && isOpeningVideosPage && !isFinishedLoadingVideosPage) {
                        if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount-5)
                        {
                            loadVideos();
                        }
                    }
            
                    // Group mode also needs a non-empty cursor, which doInBackground sets to the
                    // last video id after each non-empty batch.
                    if (!isLoading && isOpeningVideosGroup && !isFinishedLoadingVideosGroup && !TextUtils.isEmpty(videoOfPageResponse.getCursor())) {
                        if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount-5)
                        {
                            loadVideos();
                        }
                    }

                    // User-feed mode stops only on a missing response or an empty cursor. It does
                    // not read either finished flag.
                    if (!isLoading && !isOpeningVideosPage && !isOpeningVideosGroup && videoOfPageResponse != null && !TextUtils.isEmpty(videoOfPageResponse.getCursor())) {
                        if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount-5)
                        {
                            loadVideos();
                        }
                    }

                    
                }
            }
        });

		return root;
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The upgrade entry is visible only while HQApplication.isShowAds is true.
        inflater.inflate(R.menu.upgrade_menu, menu);
		MenuItem upgradeMenu = menu.findItem(R.id.upgrade);
    	upgradeMenu.setVisible(HQApplication.isShowAds);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if(R.id.upgrade == item.getItemId()) {
			Intent iUpgrade = new Intent(getActivity(), InAppPurchase.class);
			startActivity(iUpgrade);
		}
        // Returns true for every item, so all selections are treated as handled here.
        return true;
    }

    /**
     * Each call starts a new LoadVideoTask through Utils.executeAsyncTask. The scroll listener
     * checks isLoading before calling; the first load in onCreateView does not.
     */
    public void loadVideos() {
        Utils.executeAsyncTask(new LoadVideoTask());
    }

    private void showLoading() {
        if(progressBar!=null)
            progressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        if(progressBar!=null)
            progressBar.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        if (emptyTextView != null) {
            emptyTextView.setVisibility(View.VISIBLE);
            emptyTextView.setText(R.string.empty_videos);
        }
    }

    private void hideEmptyView() {
        if(emptyTextView!=null)
            emptyTextView.setVisibility(View.GONE);
    }

	/**
	 * Fetches one batch per run. onPreExecute and onPostExecute run on the main thread and toggle
	 * the adapter's loading row. doInBackground runs off it and rewrites userId,
	 * videoOfPageResponse and the finished flags.
	 */
	public class LoadVideoTask extends AsyncTask<String, Void, List<VideoDetailsData>>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoading=true;
            adapter.setLoading(isLoading);
			adapter.notifyDataSetChanged();
		}
		@Override
		protected List<VideoDetailsData> doInBackground(String... params) {
			try{
				FacebookPhotoDownloader downloader = HQApplication.getDownloader();
				String cursor=null;
				if (isOpeningVideosPage) {
					// A non-numeric id is treated as a username and resolved to a page id. Writing
					// it back to userId means later batches skip the lookup.
					if (!Utils.isNumeric(userId)) {
						userId = downloader.getPageIdFromUsername(userId);
					}

					if (videoOfPageResponse != null) {
						cursor = videoOfPageResponse.getCursor();
					}

					AllVideoOfPageReturnedData tmpVideoOfPageResponse = downloader.getListVideosFromAPageMobile(userId, cursor, false);
					videoOfPageResponse = tmpVideoOfPageResponse;
					// A non-empty batch is returned for appending, and an empty cursor marks it as
					// the last. An empty or missing batch finishes paging only when no cursor
					// remains. An empty batch that still has a cursor leaves paging open.
					if (tmpVideoOfPageResponse != null && tmpVideoOfPageResponse.getVideos() != null && !tmpVideoOfPageResponse.getVideos().isEmpty()) {
						if (TextUtils.isEmpty(tmpVideoOfPageResponse.getCursor())) {
							isFinishedLoadingVideosPage = true;
						}
						return tmpVideoOfPageResponse.getVideos();
					}else{ 
						if(tmpVideoOfPageResponse == null || TextUtils.isEmpty(tmpVideoOfPageResponse.getCursor())) {
							isFinishedLoadingVideosPage = true;
						}
					}
				} else {

					if (isOpeningVideosGroup) {
						// "0" is the starting cursor when none is held yet.
						cursor = "0";
						if (!TextUtils.isEmpty(videoOfPageResponse.getCursor())) {
							cursor = videoOfPageResponse.getCursor();
						}
						List<VideoDetailsData> allVideoGroupResponse = downloader.listGroupVideosDesktop(userId, cursor);
						if (allVideoGroupResponse != null && !allVideoGroupResponse.isEmpty()) {
							// The next cursor is the id of the last video in this batch.
							videoOfPageResponse = new AllVideoOfPageReturnedData(new ArrayList<VideoDetailsData>(allVideoGroupResponse), allVideoGroupResponse.get(allVideoGroupResponse.size()-1).getId());
						}else{ 
							isFinishedLoadingVideosGroup = true;
						} 
						return allVideoGroupResponse;

					} else {
						cursor = "0";
						if (!TextUtils.isEmpty(videoOfPageResponse.getCursor())) {
							cursor = videoOfPageResponse.getCursor();
						}
						// Same shape as the page branch, but with no username lookup and "0" as
						// the first cursor.
						AllVideoOfPageReturnedData tmpVideoOfPageResponse = downloader.userVideosMobile(userId, cursor);
						videoOfPageResponse = tmpVideoOfPageResponse;
						if (tmpVideoOfPageResponse != null && tmpVideoOfPageResponse.getVideos() != null && !tmpVideoOfPageResponse.getVideos().isEmpty()) {
							if (TextUtils.isEmpty(tmpVideoOfPageResponse.getCursor())) {
								isFinishedLoadingVideosPage = true;
							}
							return tmpVideoOfPageResponse.getVideos();
						}else{ 
							if(tmpVideoOfPageResponse == null || TextUtils.isEmpty(tmpVideoOfPageResponse.getCursor())) {
								isFinishedLoadingVideosPage = true;
							}
						}
					}

				}
			} catch(StringIndexOutOfBoundsException e) { 
				// ignored
			}catch(Exception e){ e.printStackTrace();}
			// Reached after an exception or an empty batch. onPostExecute then adds nothing but
			// still clears the loading state.
			return null;
		}

		@Override
		protected void onPostExecute(List<VideoDetailsData> result) {
			super.onPostExecute(result);
			isLoading=false;

			// Appends the batch in the order received, after the existing items.
			if (result != null) {
				for(int i = 0; i<result.size();i++){
					videos.add(result.get(i));
				}
			}
            adapter.setLoading(false);
			adapter.notifyDataSetChanged();
            
            // The empty message appears only while the whole list is empty, for example after a
            // failed first load. A later empty batch leaves it hidden.
            if (videos == null || videos.size() == 0) {
                showEmptyView();
            }else{
                hideEmptyView();
            }
		}
	}

	/**
	 * Callbacks the hosting activity must provide. The activity is passed to the adapter as this
	 * listener.
	 */
	public interface OnVideoFragmentInteractionListener {
		void onActionModeVideoCancelled();
		void onVideoClicked(int position, VideoListAdapter adapter);
		void onVideoFragmentInteraction(VideoDetailsData video, String videoUrl);
	}
}
