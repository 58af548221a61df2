/*
 * Shows a list of videos, opens one when its row is tapped, and lets the user mark several through
 * each row's select button. Selection is kept in selectionMap keyed by video id. The select
 * handler enforces a cap, redraws every row so overlays and check icons follow the map, and
 * reports the new count, with this adapter, to the listener. While the inherited isLoading flag is
 * set, getItemCount adds one footer row. View types come from BaseAdapter, since no
 * getItemViewType is declared here.
 */
package easy.facebook.downloader.adapter;

import android.facebook.downloader.apidownload.models.VideoDetailsData;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import easy.facebook.downloader.HQApplication;
import easy.facebook.downloader.R;
import easy.facebook.downloader.VideosByUserFragment;
import easy.facebook.downloader.utils.Utils;
import easy.facebook.downloader.view.SquaredImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideoListAdapter extends BaseAdapter {

    /**
     * Unlike the search holder, every view is looked up without a guard, because all rows inflate
     * the same video_item_layout.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        SquaredImageView thumbnail;
        TextView duration;
        public ImageButton playBtn;
        public View overlayView;
        public ImageButton selectBtn;

        public VideoViewHolder(View view) {
            super(view);
            mView = view;
            thumbnail = view.findViewById(R.id.video_thumbnail);
            duration = view.findViewById(R.id.video_duration);
            overlayView = view.findViewById(R.id.overlay_view);
            selectBtn = view.findViewById(R.id.select_btn);
            playBtn = view.findViewById(R.id.playBtn);
        }
    }

    /**
     * Held by reference, and setVideos replaces it without notifying, so callers must trigger a
     * redraw themselves.
     */
    private List<VideoDetailsData> videos;
    private VideosByUserFragment.OnVideoFragmentInteractionListener mListener;
    private String userName;

    /**
     * Flag count item is selected
     */
    private int selectedNum;
    /**
     * Ids of the items selected in the list
     */
    private HashMap<String, Boolean> selectionMap;

    public VideoListAdapter(List<VideoDetailsData> items, VideosByUserFragment.OnVideoFragmentInteractionListener listener, String owner) {
        this.videos = items;
        this.mListener = listener;
        this.userName = owner;
        selectedNum = 0;
        selectionMap = new HashMap<>();
    }

    /**
     * Selection is tested only by key presence; the stored value is always true.
     */
    private boolean checkPhotoSelected(String id) {
        return selectionMap.containsKey(id);
    }

    /**
     * The count is the map's size, so it always matches the ids actually selected.
     */
    public int getSelectedNum() {
        return selectionMap.size();
    }

    public void setSelectedNum(int selectedNum) {
        this.selectedNum = selectedNum;
    }

    /**
     * Returns a fresh list, so changes made by the caller do not touch the selection; the order
     * follows HashMap iteration and is unspecified.
     */
    public ArrayList<String> getSelectedIds() {
        return new ArrayList<>(selectionMap.keySet());
    }

    /**
     * Takes the thumbnails of the first five videos in list order, so the list must hold at least
     * five videos.
     */
    public ArrayList<String> getListThumbnails() {
        ArrayList<String> listThumbnails = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            listThumbnails.add(videos.get(i).getThumbnail());
        }
        return listThumbnails;
    }

    /**
     * Replaces the map rather than clearing it, tells the listener the action mode ended, then
     * redraws so every overlay and check icon is hidden.
     */
    public void disSelectAll() {
        selectionMap = new HashMap<>();
        mListener.onActionModeVideoCancelled();
        notifyDataSetChanged();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Type 2 gets the inherited loading footer; every other type inflates the same video row
     * layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 2 is the loading footer type
        if (2 == viewType) {
            return getFooterViewHolder(parent);
        }

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_item_layout, parent, false);
        return new VideoViewHolder(v);
    }

    /**
     * Binds the thumbnail center-cropped with nophotos as placeholder and error image, then shows
     * the overlay and check icon only when the video's id is in selectionMap.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
        if (rawHolder instanceof VideoViewHolder) {
            final VideoViewHolder holder = (VideoViewHolder) rawHolder;
            final int pos = holder.getAdapterPosition();
            final VideoDetailsData video = videos.get(pos);

            Picasso.with(holder.mView.getContext())
                    .load(video.getThumbnail())
                    .fit()
                    .placeholder(R.drawable.nophotos)
                    .error(R.drawable.nophotos)
                    .centerCrop()
                    .into(holder.thumbnail);
            if (checkPhotoSelected(video.getId())) {
                holder.overlayView.setVisibility(View.VISIBLE);
                holder.selectBtn.setImageResource(R.drawable.ic_checked);
            } else {
                holder.overlayView.setVisibility(View.GONE);
                // Clearing the drawable matters because holders are recycled: a row that last
                // showed a selected video would otherwise keep its check mark.
                holder.selectBtn.setImageDrawable(null);
            }
            holder.duration.setText(video.getDuration());
            holder.duration.setVisibility(View.GONE);

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        mListener.onVideoFragmentInteraction(video, userName);
                    }
                }
            });

            // The cap is 2 while ads are shown and 10 otherwise. For example, with ads on and 2
            // videos selected, tapping a third shows the limit toast and leaves the map unchanged.
            // Tapping a selected video removes it.
            holder.selectBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int MAX_SIZE = 2;
                    if (!HQApplication.isShowAds) {
                        MAX_SIZE = 10;
                    }
                    if (!checkPhotoSelected(video.getId())) {
                        if (getSelectedNum() < MAX_SIZE) {
                            selectionMap.put(video.getId(), true);
                        } else {
                            String message = holder.mView.getContext().getString(HQApplication.isShowAds ? R.string.video_select_limit : R.string.video_select_limit_upgraded, MAX_SIZE);
                            Toast.makeText(Utils.applicationContext, message, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (selectionMap.containsKey(video.getId())) {
                            selectionMap.remove(video.getId());
                        }
                    }
                    // Every row is redrawn, not just this one, and the listener then gets the new
                    // selection size even when the cap blocked the add.
                    notifyDataSetChanged();
                    mListener.onVideoClicked(selectionMap.size(), VideoListAdapter.this);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        if (isLoading) {
            return videos != null ? videos.size() + 1 : 1;
        } else {
            return videos == null ? 0 : videos.size();
        }
    }

    public List<VideoDetailsData> getVideos() {
        return videos;
    }

    public void setVideos(List<VideoDetailsData> videos) {
        this.videos = videos;
    }

    public VideosByUserFragment.OnVideoFragmentInteractionListener getmListener() {
        return mListener;
    }

    public void setmListener(VideosByUserFragment.OnVideoFragmentInteractionListener mListener) {
        this.mListener = mListener;
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * Sets only the flag; the caller must notify the adapter so the footer row appears or
     * disappears.
     */
    @Override
    public void setLoading(boolean loading) {
        isLoading = loading;
    }
}
