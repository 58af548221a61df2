/*
 * Base for paged list adapters. While isLoading is true, a subclass counts one extra item, this
 * class reports that last position as TYPE_FOOTER, and getFooterViewHolder inflates the footer row
 * for it. Every other position is TYPE_ITEM.
 */
package easy.facebook.downloader.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import easy.facebook.downloader.R;

public abstract class BaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    public static final int TYPE_ITEM = 1;
    public static final int TYPE_FOOTER = 2;
    protected boolean isLoading = false;

    @Override
    public int getItemViewType(int position) {
        // Relies on the subclass's getItemCount already including the footer slot. For example, 3
        // items plus the footer gives a count of 4, so position 3 is the footer.
        if(isLoading && position == getItemCount() -1){
            return TYPE_FOOTER;
        }else{
            return TYPE_ITEM;
        }
    }



    public FooterViewHolder getFooterViewHolder (ViewGroup parent){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_footer_item, parent, false);
        return new FooterViewHolder(view);
    }


    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {

        public View View;

        public FooterViewHolder(View view) {
            super(view);
            this.View = view;
        }
    }
}
