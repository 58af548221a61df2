/*
 * Lists friends with a name and an avatar, filters them by name, and passes a tapped friend to a
 * listener, recording the click in AppPreferences when enabled. The adapter keeps two lists.
 * mValues is the caller's list, which is shown and rewritten in place by filter. copiedValues is a
 * private snapshot that filter draws from. The snapshot is taken in the constructor and again by
 * setCopiedValues. After the caller adds items to the shared list, setCopiedValues has to run
 * before filter, because filter rebuilds mValues only from the snapshot and would drop the new
 * items.
 */
package easy.facebook.downloader.adapter;

import android.facebook.downloader.apidownload.models.Friend;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import easy.facebook.downloader.R;
import easy.facebook.downloader.utils.AppPreferences;
import easy.facebook.downloader.utils.Utils;
import easy.facebook.downloader.view.CircleTransform;

import java.util.ArrayList;
import java.util.List;

public class FriendRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared with the caller and not copied, so filter changes the caller's list as well.
     */
    private final List<Friend> mValues;
    private List<Friend> copiedValues;

    private final OnFriendFragmentInteractionListener mListener;
    private boolean shouldRecord = true;

    /**
     * Copies the items at once, so a null list throws here.
     */
    public FriendRecyclerViewAdapter(List<Friend> items, OnFriendFragmentInteractionListener listener) {
        mValues = items;
        copiedValues = new ArrayList<>();
        copiedValues.addAll(items);
        mListener = listener;

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflate the custom layout
            View friendView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.friend_list_item, parent, false);
            return new FriendRecyclerViewAdapter.ViewHolder(friendView);


    }

    /**
     * Replaces the snapshot with whatever mValues holds now. If a filter is active at that moment,
     * the filtered subset becomes the new full list.
     */
    public void setCopiedValues(){
        copiedValues.clear();
        copiedValues.addAll(mValues);
    }

    /**
     * Compares each friend's getLowerName with the text using a case-sensitive contains, and does
     * not change the text's case. For example, "ann" matches the lower name "joanna", but "Ann"
     * does not.
     */
    public void filter(String text) {
        mValues.clear();
        // Empty text restores the whole snapshot.
        if (Utils.isEmpty(text)) {
            mValues.addAll(copiedValues);
            notifyDataSetChanged();
            return;
        }

        for (Friend item : copiedValues) {
            if (item.getLowerName() != null && item.getLowerName().contains(text)) {
                mValues.add(item);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            final ViewHolder viewHolder = (ViewHolder) holder;
            // The click handler below reuses this position as it was captured at bind time.
            final int safePosition = viewHolder.getAdapterPosition();
            final Friend friend = mValues.get(safePosition);
            if (!TextUtils.isEmpty(friend.getName())) {
                viewHolder.nameView.setText(friend.getName());
            } else {
                viewHolder.nameView.setText("No Name");
            }
            // With no thumbnail no load is made, and the avatar shows the default user icon.
            final String bgURL = friend.getThumbSrc();
            if (!TextUtils.isEmpty(bgURL)) {
                // The default user icon is shown while loading and on failure. Both callbacks are
                // empty and take no action.
                Picasso.with(viewHolder.mView.getContext())
                        .load(bgURL)
                        .fit()
                        .placeholder(R.drawable.ic_user_default)
                        .transform(new CircleTransform())
                        .error(R.drawable.ic_user_default)
                        .into(viewHolder.avatarImage, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError() {

                            }
                        });
            } else {
                // Cancelling first keeps a load started for an earlier friend in this recycled row
                // from arriving after the default icon is set.
                Picasso.with(viewHolder.mView.getContext()).cancelRequest(viewHolder.avatarImage);
                viewHolder.avatarImage.setImageResource(R.drawable.ic_user_default);
            }
            viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {

                        // Looks the friend up again at the bind-time position, and reports it with
                        // isFriend set to true.
                        final Friend friend = mValues.get(safePosition);
                        mListener.onFriendFragmentInteraction(friend.getId(), friend.getName(),true);
                        // Records the click with the friend's id, name and thumbnail only while
                        // shouldRecord is true, which is its starting value.
                        if(shouldRecord){
                            AppPreferences.increaseUserClickCount(friend.getId(),friend.getName(),friend.getThumbSrc());
                        }

                    }
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        return null == mValues ? 0 : mValues.size();
    }

    public boolean isShouldRecord() {
        return shouldRecord;
    }

    public void setShouldRecord(boolean shouldRecord) {
        this.shouldRecord = shouldRecord;
    }

    /**
     * The group and page adapters use this same callback but pass false for isFriend.
     */
    public interface OnFriendFragmentInteractionListener {
        void onFriendFragmentInteraction(String id, String name, boolean isFriend);
    }

    /**
     * Looks up the name and avatar views once per row, so binding does not search the layout
     * again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView nameView;
        public final ImageView avatarImage;
        public TextView subTextView;


        public ViewHolder(View view) {
            super(view);

            mView = view;
            nameView = view.findViewById(R.id.friend_name_txtView);
            avatarImage = view.findViewById(R.id.profile_image);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + nameView.getText() + "'";
        }
    }

}
