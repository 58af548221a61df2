/*
 * Shows mixed search results (people, pages and videos) in one RecyclerView list, with an extra
 * loading row at the end while more results are being fetched. getItemViewType maps each
 * SearchResult's type to a view type, onCreateViewHolder inflates the matching layout into a
 * SearchHolder, and onBindViewHolder fills only the views that layout supplies. Row taps and the
 * video menu's play entry go to the OnSearchItemListener, while the menu's download entry starts
 * the DownloadJob service directly. The isLoading flag and the footer holder are inherited from
 * BaseAdapter, and getItemCount and getItemViewType must agree on the extra last row while that
 * flag is set.
 */
package easy.facebook.downloader.adapter;

import android.content.Intent;
import android.facebook.downloader.apidownload.models.SearchResult;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import easy.facebook.downloader.R;
import easy.facebook.downloader.service.DownloadJob;
import easy.facebook.downloader.utils.Utils;
import easy.facebook.downloader.view.CircleTransform;
import easy.facebook.downloader.view.RoundedTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * View types 9, 10 and 11 are kept apart from 1 (null or unrecognised result) and 2 (loading
 * footer), so all five can share one adapter.
 */
public class SearchAdapter extends BaseAdapter{

    // View Types
    public static final int TYPE_ITEM_PEOPLE = 9;
    public static final int TYPE_ITEM_PAGE = 10;
    public static final int TYPE_ITEM_VIDEO = 11;

    /**
     * Held by reference, not copied, so changes made by the owner appear after a notify call;
     * entries may be null and then bind as blank rows.
     */
    private List<SearchResult> results;
    /**
     * May be null; every call through it is guarded by a null check.
     */
    OnSearchItemListener delegate;

    /**
     * Called with the tapped item both for a plain row tap and for the video popup's play entry.
     */
    public interface OnSearchItemListener {
        void onItemClicked(SearchResult item);
    }

    public SearchAdapter(List<SearchResult> results, OnSearchItemListener delegate) {
        this.results = results;
        this.delegate = delegate;
    }

    /**
     * Picks the layout from the view type: for example, 10 inflates page_list_item. Type 1 gets a
     * bare View with no children, so every SearchHolder field stays null and binding must not
     * touch them.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 2 is the loading footer type
        if (2 == viewType) {
            return getFooterViewHolder(parent);
        }

        View v = null;
        if (TYPE_ITEM_PEOPLE == viewType) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.friend_list_item, parent, false);
        }
        if (TYPE_ITEM_PAGE == viewType) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_list_item, parent, false);
        }
        if (TYPE_ITEM_VIDEO == viewType) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_list_item, parent, false);
        }
        // Type 1 (null or unknown result) gets an empty row.
        if (viewType > 1) {
            return new SearchHolder(v);
        } else {
            return new SearchHolder(new View(parent.getContext()));
        }
    }

    /**
     * Fetches the item by the holder's adapter position, branches on the view type at position,
     * and fills only the views of that type's layout. A null item gets no text, image or click
     * listener.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
        if (rawHolder != null && rawHolder instanceof SearchHolder) {
            final SearchHolder holder = (SearchHolder) rawHolder;
            final int pos = holder.getAdapterPosition();
            final SearchResult item = results.get(pos);

            if (item != null) {
                if (getItemViewType(position) == TYPE_ITEM_PEOPLE) {
                    holder.friend_name_txtView.setText(item.getTitle());
                    if (!TextUtils.isEmpty(item.getSubText())) {
                        holder.subtitle_txtView.setVisibility(View.VISIBLE);
                        holder.subtitle_txtView.setText(item.getSubText());
                    } else {
                        holder.subtitle_txtView.setVisibility(View.GONE);
                    }
                    // Prefers the result's own thumbnail and falls back to a large image URL built
                    // from its id. For example, an empty thumbnail with id "123" loads
                    // Utils.getImageURLForIdLarge("123"), and if both are empty the default icon
                    // is used.
                    String displayUrl = null;
                    if (!TextUtils.isEmpty(item.getThumbnail())) {
                        displayUrl = item.getThumbnail();
                    } else {
                        if (!TextUtils.isEmpty(item.getId())) {
                            displayUrl = Utils.getImageURLForIdLarge(item.getId());
                        }
                    }
                    if (!TextUtils.isEmpty(displayUrl)) {
                        // Loads the avatar with a circular crop, showing the default user icon
                        // while loading and if the load fails.
                        Picasso.with(holder.mView.getContext()).load(displayUrl).fit().placeholder(
                                R.drawable.ic_user_default).transform(new CircleTransform())
                                .error(R.drawable.ic_user_default).into(holder.profile_image);
                    } else {
                        // Cancelling any pending request first stops an image started for this
                        // recycled row's previous item from arriving after the default icon is
                        // set.
                        Picasso.with(holder.mView.getContext()).cancelRequest(holder.profile_image);
                        holder.profile_image.setImageResource(R.drawable.ic_user_default);
                    }
                }
                else if (getItemViewType(position) == TYPE_ITEM_PAGE) {
                    holder.friend_name_txtView.setText(item.getTitle());
                    if (!TextUtils.isEmpty(item.getSubText())) {
                        holder.subtitle_txtView.setVisibility(View.VISIBLE);
                        holder.subtitle_txtView.setText(item.getSubText());
                    } else {
                        holder.subtitle_txtView.setVisibility(View.GONE);
                    }
                    if (!TextUtils.isEmpty(item.getDescription())) {
                        holder.page_desc.setVisibility(View.VISIBLE);
                        holder.page_desc.setText(item.getDescription());
                    } else {
                        holder.page_desc.setVisibility(View.GONE);
                    }
                    // Page rows always show this view, whatever the data.
                    holder.ivPage.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(item.getThumbnail())) {
                        Picasso.with(holder.mView.getContext()).load(item.getThumbnail()).fit().placeholder(
                                R.drawable.ic_user_default).transform(new CircleTransform())
                                .error(R.drawable.ic_user_default).into(holder.profile_image);
                    } else {
                        Picasso.with(holder.mView.getContext()).cancelRequest(holder.profile_image);
                        holder.profile_image.setImageResource(R.drawable.ic_user_default);
                    }
                }
                else if (getItemViewType(position) == TYPE_ITEM_VIDEO) {
                    holder.video_title.setText(item.getTitle());
                    if (!TextUtils.isEmpty(item.getSubText())) {
                        holder.video_subtitle.setVisibility(View.VISIBLE);
                        holder.video_subtitle.setText(item.getSubText());
                    } else {
                        holder.video_subtitle.setVisibility(View.GONE);
                    }
                    if (!TextUtils.isEmpty(item.getDescription())) {
                        holder.video_views.setVisibility(View.VISIBLE);
                        holder.video_views.setText(item.getDescription());
                    } else {
                        holder.video_views.setVisibility(View.GONE);
                    }
                    if (!TextUtils.isEmpty(item.getDuration())) {
                        holder.video_duration.setVisibility(View.VISIBLE);
                        holder.video_duration.setText(item.getDuration());
                    } else {
                        holder.video_duration.setVisibility(View.GONE);
                    }
                    // Video thumbnails are resized to 120×80 dp, center-cropped and rounded, with
                    // nophotos as placeholder and error image.
                    if (!TextUtils.isEmpty(item.getThumbnail())) {
                        Picasso.with(holder.mView.getContext()).load(item.getThumbnail())
                                .transform(new RoundedTransformation()).resize(Utils.dp(120), Utils.dp(80)).centerCrop().placeholder(
                                R.drawable.nophotos).error(R.drawable.nophotos).into(holder.video_thumbnail);
                    } else {
                        Picasso.with(holder.mView.getContext()).cancelRequest(holder.video_thumbnail);
                        holder.video_thumbnail.setImageResource(R.drawable.nophotos);
                    }

                    // A new listener is set on every bind, capturing the current item, so a
                    // recycled row's menu always acts on the item it now shows.
                    holder.overMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PopupMenu popup = new PopupMenu(holder.mView.getContext(), holder.overMore);
                            popup.getMenuInflater().inflate(R.menu.video_search_menu, popup.getMenu());
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    if (menuItem.getItemId() == R.id.play) {
                                        //play video
                                        if (delegate != null) {
                                            delegate.onItemClicked(item);
                                        }
                                    } else if (menuItem.getItemId() == R.id.download) {
                                        // The service takes a list of ids, so a single video is
                                        // wrapped in a one-element list.
                                        ArrayList<String> ids = new ArrayList<String>();
                                        ids.add(item.getId());

                                        Intent downloadIntent = new Intent(holder.mView.getContext(), DownloadJob.class);
                                        downloadIntent.setAction("download_video_by_ids");
                                        downloadIntent.putStringArrayListExtra("download_ids", ids);
                                        // The result's subtext travels to the service as the
                                        // owner's name.
                                        downloadIntent.putExtra("user_owner_name_key", item.getSubText());
                                        holder.mView.getContext().startService(downloadIntent);
                                    }
                                    // Returning true marks the menu click as handled for either
                                    // entry and for any other menu id.
                                    return true;
                                }
                            });

                            popup.show();
                        }
                    });
                }
                // Set for every non-null item whatever its type, so a whole-row tap reports the
                // item just as the play entry does.
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (delegate != null) {
                            delegate.onItemClicked(item);
                        }
                    }
                });
            }
        }
    }

    /**
     * The footer check must come first: while loading, the last position equals results.size() and
     * would be out of range for results.get. For example, with 5 results and isLoading set, the
     * count is 6 and position 5 returns 2. Any non-null result whose type matches none of the
     * three checks, and any null entry, returns 1.
     */
    @Override
    public int getItemViewType(int position) {
        if (isLoading && position == getItemCount() - 1) {
            // show footer
            return 2;
        }
        if (results.get(position) != null && results.get(position).getType().equals(SearchResult.SEARCH_TYPE.PEOPLE)) {
            return TYPE_ITEM_PEOPLE;
        }

        if (results.get(position) != null && results.get(position).getType().equals(SearchResult.SEARCH_TYPE.PAGE)) {
            return TYPE_ITEM_PAGE;
        }

        if (results.get(position) != null && results.get(position).getType().equals(SearchResult.SEARCH_TYPE.VIDEO)) {
            return TYPE_ITEM_VIDEO;
        }

        return 1;
    }

    /**
     * Adds one footer row while loading, so a null list shows only the footer (1). When not
     * loading, a null list gives 0 rows.
     */
    @Override
    public int getItemCount() {
        if (isLoading) {
            return results != null ? results.size() + 1 : 1;
        } else {
            return results == null ? 0 : results.size();
        }
    }

    /**
     * One holder class serves every view type. Each lookup is guarded, so a field whose id is
     * absent from the inflated layout stays null.
     */
    public class SearchHolder extends RecyclerView.ViewHolder {
        public ImageView profile_image;
        public TextView friend_name_txtView;
        public TextView subtitle_txtView;
        public TextView page_desc;
        public View mView;

        public ImageView video_thumbnail;
        public TextView video_title;
        public TextView video_views;
        public TextView video_subtitle;
        public TextView video_duration;

        public ImageView ivPage;
        public ImageButton overMore;

        public SearchHolder(View view) {
            super(view);
            mView = view;
            if (view.findViewById(R.id.profile_image) != null) {
                profile_image = view.findViewById(R.id.profile_image);
            }
            if (view.findViewById(R.id.friend_name_txtView) != null) {
                friend_name_txtView = view.findViewById(R.id.friend_name_txtView);
            }
            if (view.findViewById(R.id.subtitle_txtView) != null) {
                subtitle_txtView = view.findViewById(R.id.subtitle_txtView);
            }
            if (view.findViewById(R.id.page_desc) != null) {
                page_desc = view.findViewById(R.id.page_desc);
            }
            if (view.findViewById(R.id.video_thumbnail) != null) {
                video_thumbnail = view.findViewById(R.id.video_thumbnail);
            }
            if (view.findViewById(R.id.video_title) != null) {
                video_title = view.findViewById(R.id.video_title);
            }
            if (view.findViewById(R.id.video_views) != null) {
                video_views = view.findViewById(R.id.video_views);
            }
            if (view.findViewById(R.id.video_subtitle) != null) {
                video_subtitle = view.findViewById(R.id.video_subtitle);
            }
            if (view.findViewById(R.id.video_duration) != null) {
                video_duration = view.findViewById(R.id.video_duration);
            }
            if (view.findViewById(R.id.ivPage) != null) {
                ivPage = view.findViewById(R.id.ivPage);
            }
            if (view.findViewById(R.id.overMore) != null) {
                overMore = view.findViewById(R.id.overMore);
            }
        }
    }
}
