/*
 * Shows a grid of photos that can be picked. The ids of picked photos are kept in selectionMap,
 * and the fragment's listener gets the new count after each tap. Paging works as in BaseAdapter:
 * while isLoading is set, one footer slot follows the photos. Selection is keyed by photo id and
 * not by position, so it holds across rebinding and list growth. Each tap rebinds every row, so
 * overlays and check marks follow the map. disSelectAll empties the selection, tells the listener
 * the action mode was cancelled, and rebinds.
 */
package easy.facebook.downloader.adapter;

import android.facebook.downloader.apidownload.Utils;
import android.facebook.downloader.apidownload.models.PhotoDetailsData;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import easy.facebook.downloader.HQApplication;
import easy.facebook.downloader.PhotosListFragment;
import easy.facebook.downloader.R;
import easy.facebook.downloader.view.SquaredImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhotoListAdapter extends BaseAdapter {
    private List<PhotoDetailsData> photos;
    private PhotosListFragment.OnPhotoFragmentInteractionListener mListener;
    private String userName;
    private int selectedNum;
    /**
     * Keys are the ids of selected photos, and only the keys are read. Its size is the count
     * reported to the listener.
     */
    private HashMap<String, Boolean> selectionMap;


    public PhotoListAdapter(List<PhotoDetailsData> photos, String userName, PhotosListFragment.OnPhotoFragmentInteractionListener mListener) {
        this.photos = photos;
        this.mListener = mListener;
        this.userName = userName;
        this.selectedNum = 0;

        this.selectionMap = new HashMap<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (TYPE_FOOTER == viewType) {
            return getFooterViewHolder(parent);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_item, parent, false);
        return new PhotoHolder(view);
    }


    /**
     * Checks the selection by id, so a photo counts as selected wherever it sits in the list.
     */
    private boolean checkPhotoSelected(String photoId) {
        return selectionMap.containsKey(photoId);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PhotoHolder) {
            final PhotoHolder photoHolder = (PhotoHolder) holder;
            // Indexes photos by the holder's adapter position. Footer holders never reach this
            // code.
            final int adapterPosition = photoHolder.getAdapterPosition();
            final PhotoDetailsData photo = photos.get(adapterPosition);
            // A null photo, or one without a thumbnail, shows the placeholder, unselected, with no
            // click handler.
            if (null != photo && !Utils.isEmpty(photo.getThumbnail())) {
                Picasso.with(photoHolder.mView.getContext())
                        .load(photo.getThumbnail())
                        .placeholder(R.drawable.nophotos)
                        .error(R.drawable.nophotos)
                        .fit().centerCrop()
                        .into(photoHolder.imageView);
                // Selected rows show the overlay and the check icon. Other rows hide the overlay
                // and clear the icon, which resets any state a recycled row still carries.
                if (checkPhotoSelected(photo.getId())) {
                    photoHolder.overlayView.setVisibility(View.VISIBLE);
                    photoHolder.selectBtn.setImageResource(R.drawable.ic_checked);
                } else {
                    photoHolder.overlayView.setVisibility(View.GONE);
                    photoHolder.selectBtn.setImageDrawable(null);
                }
                photoHolder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A tap on an unselected photo adds it, unless isShowAds is true and five
                        // or more photos are already picked. For example, with ads on and five
                        // selected, a sixth tap only shows the limit toast. A tap on a selected
                        // photo removes it.
                        if (!checkPhotoSelected(photo.getId())) {
                            if(HQApplication.isShowAds && getSelectedNum() >= 5){
                                if(HQApplication.isShowAds){
                                    Toast.makeText(easy.facebook.downloader.utils.Utils.applicationContext, photoHolder.mView.getContext().getString(R.string.photo_select_limit,getSelectedNum()), Toast.LENGTH_SHORT).show();
                                }
                            }else{
                                selectionMap.put(photo.getId(), true);
                            }

                        } else {
                            if (selectionMap.containsKey(photo.getId()))
                                selectionMap.remove(photo.getId());
                        }
                        // Rebinds all rows, then reports the updated selection size together with
                        // this adapter.
                        notifyDataSetChanged();
                        mListener.onPhotoClicked(selectionMap.size(), PhotoListAdapter.this);

                    }
                });
            } else {
                // Cancels any pending load for the recycled row, then resets it to a placeholder
                // that shows no selection and ignores taps.
                Picasso.with(photoHolder.mView.getContext()).cancelRequest(photoHolder.imageView);
                photoHolder.imageView.setImageResource(R.drawable.nophotos);
                photoHolder.overlayView.setVisibility(View.GONE);
                photoHolder.selectBtn.setImageDrawable(null);
                photoHolder.mView.setOnClickListener(null);
            }
        }
    }


    @Override
    public int getItemCount() {
        // Example: 20 photos while loading gives 21 items, with the footer at position 20.
        if (isLoading) {
            return null == photos ? 1 : 1 + photos.size();
        } else {
            return null == photos ? 0 : photos.size();
        }

    }

    /**
     * Returns the size of the map, not the selectedNum field.
     */
    public int getSelectedNum() {
        return selectionMap.size();
    }

    public void setSelectedNum(int selectedNum) {
        this.selectedNum = selectedNum;
    }

    /**
     * Returns a new list of ids in HashMap order, which does not follow the order of the grid.
     */
    public ArrayList<String> getSelectedIds() {
        return new ArrayList<>(selectionMap.keySet());
    }

    /**
     * Reads from the start of the photo list whatever the selection is. With three photos, it
     * returns three entries.
     */
    public ArrayList<String> getListThumbnails() {
        ArrayList<String> listThumb = new ArrayList<>();
        // at most the first five thumbnails
        for(int i=0; i<5 && i<photos.size(); i++){
            listThumb.add(photos.get(i).getThumbnail());
        }
        return listThumb;
    }

    /**
     * Empties the old map and replaces it with a fresh one, then notifies the listener and rebinds
     * so every overlay and check icon is cleared.
     */
    public void disSelectAll() {
        if (null != selectionMap) {
            selectionMap.clear();
        }
        selectionMap = new HashMap<>();
        Log.e("Download","disSelectAll 00000");
        mListener.onActionModeCancelled();
        Log.e("Download","disSelectAll 111111");
        notifyDataSetChanged();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }


    /**
     * Holds the row's photo view, its selection overlay, and the select button that shows the
     * check icon.
     */
    public class PhotoHolder extends RecyclerView.ViewHolder {
        public View mView;
        public SquaredImageView imageView;
        public View overlayView;
        public ImageButton selectBtn;

        public PhotoHolder(View view) {
            super(view);
            mView = view;
            imageView = view.findViewById(R.id.photo);
            overlayView = view.findViewById(R.id.overlay_view);
            selectBtn = view.findViewById(R.id.select_btn);
        }


    }
}
