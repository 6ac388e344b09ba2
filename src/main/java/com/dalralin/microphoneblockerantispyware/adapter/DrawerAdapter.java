/*
 * Supplies a RecyclerView with a navigation drawer made of one header row at position 0 followed
 * by one row per string in the menu_items array. getItemViewType marks position 0 as type 0 and
 * every other position as type 1. onCreateViewHolder inflates the header or entry layout for that
 * type, and onBindViewHolder fills the entry rows. The titles, descriptions and iconIds arrays are
 * read in parallel, so index i of each describes the same entry.
 */
package com.dalralin.microphoneblockerantispyware.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalralin.microphoneblockerantispyware.MainMicBlockerActivity;
import com.dalralin.microphoneblockerantispyware.R;

public class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Parallel arrays loaded once in the constructor; the length of titles alone sets the row
     * count.
     */
    private String [] titles;
    private String [] descriptions;

    private MainMicBlockerActivity activity;

    /**
     * Icon for each entry, in the same order as the menu_items strings; row p uses iconIds[p - 1].
     */
    private int [] iconIds = new int[]{R.drawable.ic_error_24dp, R.drawable.ic_settings_black_24dp,
            R.drawable.auto_lock_menu, R.drawable.ic_acsessmanager, R.drawable.ic_smart_icon
            ,R.drawable.ic_share_24dp, R.drawable.ic_markunread_black_24dp, R.drawable.ic_thumb_up_24dp
            , R.drawable.ic_help_black_24dp};

    public DrawerAdapter(MainMicBlockerActivity activity){
        titles = activity.getResources().getStringArray(R.array.menu_items);
        descriptions = activity.getResources().getStringArray(R.array.menu_desc);
        this.activity = activity;
    }

    private boolean isHeaderPosition(int pos){
        return pos == 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types come only from getItemViewType, which returns 0 or 1, so the null fallback is not
        // reached through this adapter.
        if(viewType == 1){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_drawer_item, parent, false);
            return new MenuItemViewHolder(view, viewType);
        }else if(viewType == 0){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_drawer_header, parent, false);
            return new HeaderViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Position 0 is the header, so menu entries are offset by one.
        if(holder instanceof MenuItemViewHolder){
            MenuItemViewHolder viewHolder = (MenuItemViewHolder) holder;
            // For example, row 3 shows titles[2], descriptions[2] and iconIds[2].
            viewHolder.titleText.setText(titles[position - 1]);
            viewHolder.descText.setText(descriptions[position - 1]);
            viewHolder.iconImage.setImageResource(iconIds[position - 1]);
        }else if(holder instanceof HeaderViewHolder){
        }

    }

    @Override
    public int getItemCount() {
        // One extra row for the header: eight titles give nine rows, positions 0 to 8.
        return titles.length + 1;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeaderPosition(position) ? 0 : 1;
    }

    public class MenuItemViewHolder extends RecyclerView.ViewHolder{

        TextView titleText, descText;
        ImageView iconImage;

        public MenuItemViewHolder(View itemView, int viewType) {
            super(itemView);

            // Child views are looked up once per inflated row, so each rebind only sets text and
            // images.
            titleText = itemView.findViewById(R.id.tvMenuItem);
            descText = itemView.findViewById(R.id.tvMenuDesc);
            iconImage = itemView.findViewById(R.id.ivMenuImage);
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder{

        View view;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
        }
    }
}
