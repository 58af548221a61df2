/*
 * Lists pages with a name, an avatar and a page indicator icon, using the same row layout as the
 * group list. It filters pages by name or sub text, and passes a tapped page to the shared friend
 * listener with isFriend set to false. copiedValues starts empty, so filter only has pages to show
 * once setCopiedValues has taken a snapshot of mValues. Unlike groups, the avatar URL is built
 * from the page id first, and the stored profile picture is used only when the id is empty.
 */
package easy.facebook.downloader.adapter;

import android.facebook.downloader.apidownload.models.FacebookPage;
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

public class PageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list, which is shown and rewritten in place by filter.
     */
    private final List<FacebookPage> mValues;
    private List<FacebookPage> copiedValues;

    private final FriendRecyclerViewAdapter.OnFriendFragmentInteractionListener mListener;

    public PageListAdapter(List<FacebookPage> items, FriendRecyclerViewAdapter.OnFriendFragmentInteractionListener listener) {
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
     * Takes a snapshot of the currently shown pages as the full list used by filter.
     */
    public void setCopiedValues(){
        copiedValues.clear();
        copiedValues.addAll(mValues);
    }

    /**
     * A page matches if its lower-cased name contains the text, or if its sub text contains the
     * text as written. For example, "news" matches a page named "Daily News", and also a page
     * whose sub text holds "news".
     */
    public void filter(String text) {
        mValues.clear();
        // Empty text restores the whole snapshot.
        if (Utils.isEmpty(text)) {
            mValues.addAll(copiedValues);
            notifyDataSetChanged();
            return;
        }

        for (FacebookPage item : copiedValues) {
            if ((item.getName() != null && item.getName().toLowerCase().contains(text))
                    || (item.getSubText() != null && item.getSubText().contains(text))){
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
            final FacebookPage friend = mValues.get(safePosition);
            if (!TextUtils.isEmpty(friend.getName())) {
                viewHolder.nameView.setText(friend.getName());
            } else {
                viewHolder.nameView.setText("No Name");
            }
            String bgURL = null;
            // The indicator is set to the page icon and made visible on every bind.
            viewHolder.pageIndicator.setImageResource(R.drawable.ic_ic_page);
            // When the id is empty, the profile picture is used. If that is empty too, no load is
            // made.
            if (!TextUtils.isEmpty(friend.getId())) {
                bgURL = Utils.getImageURLForIdLarge(friend.getId());
            } else {
                bgURL = friend.getProfilePic();
            }
            if (!TextUtils.isEmpty(bgURL)) {
                // fit() sizes the image to the avatar view before the transform. The default icon
                // is shown while loading and on failure.
                Picasso.with(viewHolder.mView.getContext())
                        .load(bgURL)
                        .fit()
                        .placeholder(R.drawable.ic_user_default)
                        .transform(new CircleTransform())
                        .error(R.drawable.ic_user_default)
                        .into(viewHolder.avatarImage);
            }
            viewHolder.pageIndicator.setVisibility(View.VISIBLE);
            viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {

                        // Looks the page up again at the bind-time position and reports its id and
                        // name with isFriend set to false.
                        final FacebookPage friend = mValues.get(safePosition);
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
     * Finds the name, avatar and indicator views once per row.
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
