/*
 * Lists groups with a name, an avatar and a group indicator icon, filters them by name, and passes
 * a tapped group to the shared friend listener with isFriend set to false. The constructor leaves
 * copiedValues empty. Until setCopiedValues has run, filter clears the shown list and finds
 * nothing to put back. The avatar URL is the group's profile picture when it has one. Otherwise it
 * is built from the group id by Utils.getImageURLForIdLarge.
 */
package easy.facebook.downloader.adapter;

import android.facebook.downloader.apidownload.models.FacebookGroup;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import easy.facebook.downloader.R;
import easy.facebook.downloader.utils.Utils;
import easy.facebook.downloader.view.CircleTransform;

import java.util.ArrayList;
import java.util.List;

public class GroupListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list, which is shown as is and rewritten in place by filter.
     */
    private final List<FacebookGroup> mValues;
    private List<FacebookGroup> copiedValues;

    private final FriendRecyclerViewAdapter.OnFriendFragmentInteractionListener mListener;

    public GroupListAdapter(List<FacebookGroup> items, FriendRecyclerViewAdapter.OnFriendFragmentInteractionListener listener) {
        mValues = items;
        copiedValues = new ArrayList<>();
        mListener = listener;

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflate the custom layout
        View friendView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.group_list_item, parent, false);
        return new ViewHolder(friendView);


    }

    /**
     * Takes a snapshot of mValues as the full list that filter searches or restores.
     */
    public void setCopiedValues(){
        copiedValues.clear();
        copiedValues.addAll(mValues);
    }

    /**
     * Lower-cases each group name but not the text, so only lower-case text can match. For
     * example, "club" matches "Chess Club", but "Club" does not.
     */
    public void filter(String text) {
        mValues.clear();
        // Empty text restores the full snapshot.
        if (Utils.isEmpty(text)) {
            mValues.addAll(copiedValues);
            notifyDataSetChanged();
            return;
        }

        for (FacebookGroup item : copiedValues) {
            if (item.getName() != null && item.getName().toLowerCase().contains(text)) {
                mValues.add(item);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            final ViewHolder viewHolder = (ViewHolder) holder;
            final int safePosition = viewHolder.getAdapterPosition();
            final FacebookGroup friend = mValues.get(safePosition);
            if (!TextUtils.isEmpty(friend.getName())) {
                viewHolder.nameView.setText(friend.getName());
            } else {
                viewHolder.nameView.setText("No Name");
            }
            // Chooses the URL in this order: the profile picture first, then the id-based URL, and
            // none if both are empty.
            String bgURL = null;
            // The indicator is set to the group icon and made visible on every bind.
            viewHolder.pageIndicator.setImageResource(R.drawable.ic_group);
            if (!TextUtils.isEmpty(friend.getProfilePic())) {
                bgURL = friend.getProfilePic();
            } else if(!TextUtils.isEmpty(friend.getId())){
                bgURL = Utils.getImageURLForIdLarge(friend.getId());
            }
            if (!TextUtils.isEmpty(bgURL)) {
                // Both sides are resized to Utils.dp(54) and center-cropped before the transform.
                // The default icon is shown while loading and on failure.
                Picasso.with(viewHolder.mView.getContext())
                        .load(bgURL)
                        .centerCrop()
                        .resize(Utils.dp(54),Utils.dp(54))
                        .transform(new CircleTransform())
                        .placeholder(R.drawable.ic_user_default)
                        .error(R.drawable.ic_user_default)
                        .into(viewHolder.avatarImage);
            }
            viewHolder.pageIndicator.setVisibility(View.VISIBLE);
            viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {

                        // Looks the group up again at the bind-time position and reports its id
                        // and name with isFriend set to false.
                        final FacebookGroup friend = mValues.get(safePosition);
                        mListener.onFriendFragmentInteraction(friend.getId(), friend.getName(),false);

                    }
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        return null == mValues ? 0 : mValues.size();
    }

    /**
     * Uses the same view ids as the friend row, plus the ivPage indicator.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView nameView;
        public final ImageView avatarImage;
        public final ImageView pageIndicator;


        public ViewHolder(View view) {
            super(view);

            mView = view;
            nameView = view.findViewById(R.id.friend_name_txtView);
            avatarImage = view.findViewById(R.id.profile_image);
            pageIndicator = view.findViewById(R.id.ivPage);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + nameView.getText() + "'";
        }
    }

}
