/*
 * Shows a user's albums as rows with a square thumbnail and a title, and passes a tapped album
 * with the stored user name to a listener. Paging state comes from BaseAdapter. While isLoading is
 * set, getItemCount adds one slot past the albums, BaseAdapter.getItemViewType marks that last
 * slot as a footer, and onCreateViewHolder inflates the footer layout for it instead of an album
 * row. setAlbums and setLoading only change fields, so the rows change only after the adapter is
 * notified.
 */
package easy.facebook.downloader.adapter;

import android.facebook.downloader.apidownload.Utils;
import android.facebook.downloader.apidownload.models.AlbumDetails;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import easy.facebook.downloader.AlbumsByUserFragment;
import easy.facebook.downloader.R;
import easy.facebook.downloader.view.SquaredImageView;

import java.util.List;

public class AlbumListAdapter extends BaseAdapter {
    private List<AlbumDetails> albums;
    private AlbumsByUserFragment.OnAlbumInteractionListener mListener;
    private String userName;




    /**
     * Keeps the list by reference without copying it. A null list counts as zero albums, or as
     * just the footer while loading.
     */
    public AlbumListAdapter(List<AlbumDetails> albums,String userName, AlbumsByUserFragment.OnAlbumInteractionListener mListener){
        this.albums = albums;
        this.mListener = mListener;
        this.userName = userName;
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The footer slot gets the loading row, and every other view type gets an album row.
        if(TYPE_FOOTER == viewType){
           return getFooterViewHolder(parent);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_list_item, parent, false);
        return new AlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      // Footer holders fail this check, so only album rows are bound.
      if(holder instanceof AlbumViewHolder) {
          AlbumViewHolder albumHolder = (AlbumViewHolder) holder;
          // Indexes albums by the holder's current adapter position rather than by the position
          // argument.
          final int adapterPosition = albumHolder.getAdapterPosition();
          final AlbumDetails album = albums.get(adapterPosition);

          // Without a thumbnail, the placeholder drawable itself is loaded through Picasso, so a
          // recycled row ends up showing the placeholder and not an earlier album's image.
          if (!Utils.isEmpty(album.getThumbnail())) {
              Picasso.with(albumHolder.mView.getContext())
                      .load(album.getThumbnail()).fit()
                      .placeholder(R.drawable.nophotos)
                      .error(R.drawable.nophotos)
                      .centerCrop().into(albumHolder.thumbnail);
          }else{
              Picasso.with(albumHolder.mView.getContext())
                      .load(R.drawable.nophotos).fit()
                      .placeholder(R.drawable.nophotos)
                      .error(R.drawable.nophotos)
                      .centerCrop().into(albumHolder.thumbnail);
          }

          // An empty title is shown as an ellipsis.
          if (!Utils.isEmpty(album.getTitle())) {
              albumHolder.name.setText(album.getTitle());
          }else{
              albumHolder.name.setText("...");
          }
          // mListener is read when the row is tapped, so a listener set later through setmListener
          // still gets the click. While it is null, taps do nothing.
          albumHolder.mView.setOnClickListener(v -> {
              if (null != mListener) {
                  mListener.onAlbumClicked(album, userName);
              }
          });
      }



    }


    @Override
    public int getItemCount() {
        // Example: 10 albums while loading gives 11 items, with the footer at position 10. With
        // loading off, the same list gives 10.
        if(isLoading){
            return null == albums ? 1 : 1 + albums.size();
        }else {
            return null == albums ? 0 : albums.size();
        }

    }

    public AlbumsByUserFragment.OnAlbumInteractionListener getmListener() {
        return mListener;
    }

    public void setmListener(AlbumsByUserFragment.OnAlbumInteractionListener mListener) {
        this.mListener = mListener;
    }

    public List<AlbumDetails> getAlbums() {
        return albums;
    }

    public void setAlbums(List<AlbumDetails> albums) {
        this.albums = albums;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * Only sets the flag and does not notify, so the footer slot appears or goes on the next
     * notify call.
     */
    @Override
    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    /**
     * Holds the row's root view, which serves as the click target and the Picasso context, along
     * with its thumbnail and title views.
     */
    public class AlbumViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        SquaredImageView thumbnail;
        TextView name;
        public AlbumViewHolder(View view) {
            super(view);
            mView = view;
            thumbnail = view.findViewById(R.id.album_thumbnail);
            name = view.findViewById(R.id.album_name);
        }


    }




}
