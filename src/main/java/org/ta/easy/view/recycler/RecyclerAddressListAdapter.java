/*
 * Keeps its own list of route addresses and binds each one to an address row with a letter taken
 * from its position, a title and an optional second line. Callers fill the list with
 * setDataChanged, remove rows through onItemDismiss, and receive taps and popup menu choices
 * through the two listener interfaces. The listeners are read when the user acts, not when the row
 * is bound; only the menu button's visibility is fixed at bind time. getLayoutManager supplies the
 * vertical list layout the rows are built for.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.ta.easy.R;
import org.ta.easy.instances.AddressPush;

import java.util.ArrayList;
import java.util.List;

/**
 * The addresses of a route, one row each: a letter (A for the start, B, C... for the stops), the
 * point title and the address line. A tap on the row goes to the click listener, the row's menu
 * button opens add, edit and delete for the menu listener. Without a menu listener the button is
 * hidden (read-only list of the pending order).
 */
public class RecyclerAddressListAdapter extends RecyclerView.Adapter<RecyclerAddressListAdapter.ViewHolder> {

    /**
     * Used only to build the layout manager; rows inflate from the parent's context.
     */
    private final Context mContext;
    private final List<AddressPush> mData = new ArrayList<>();
    private OnRecyclerViewClickListener mClickListener;
    private OnRecyclerViewMenuListener mMenuListener;

    public RecyclerAddressListAdapter(Context context) {
        mContext = context;
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
    }

    /**
     * The rows are a copy of the given list, so removing a row leaves the caller's list alone.
     */
    public void setDataChanged(List<AddressPush> data) {
        // The rows are replaced without a change notice, so the list shows them only once the
        // adapter is next notified or set on the list.
        mData.clear();
        if (data != null) {
            mData.addAll(data);
        }
    }

    /**
     * Removes the row at position while more than minimum rows are listed.
     */
    public void onItemDismiss(int position, int minimum) {
        // With minimum 2 and two rows, nothing is removed; with three rows, one can be. Positions
        // outside the list are ignored as well.
        if (mData.size() > minimum && position >= 0 && position < mData.size()) {
            mData.remove(position);
            notifyItemRemoved(position);
            // Rows after the removed one move up a place, and their letters come from the
            // position, so they are rebound: removing B from A, B, C turns C into B.
            notifyItemRangeChanged(position, mData.size() - position);
        }
    }

    public void setOnRecyclerViewClickListener(OnRecyclerViewClickListener listener) {
        mClickListener = listener;
    }

    public void setOnRecyclerViewMenuListener(OnRecyclerViewMenuListener listener) {
        mMenuListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_address, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        AddressPush address = mData.get(position);
        // The letter is computed from the position: 0 gives A, 2 gives C.
        holder.letter.setText(String.valueOf((char) ('A' + position)));

        String point = address.placeConstructor(AddressPush.Place.POINT);
        String line = address.placeConstructor(AddressPush.Place.ADDRESS);
        // A missing or empty point title falls back to the unknown-address string.
        if (point == null || point.isEmpty()) {
            holder.title.setText(R.string.views_address_unknown);
        } else {
            holder.title.setText(point);
        }
        // The second line is hidden when it adds nothing, that is, when it is empty or the same
        // text as the title.
        if (line == null || line.isEmpty() || line.equals(point)) {
            holder.subtitle.setVisibility(View.GONE);
        } else {
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setText(line);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than taken from the bind, since rows can
                // move after binding, for example after onItemDismiss. NO_POSITION means the row
                // is leaving the list.
                int pos = holder.getAdapterPosition();
                if (mClickListener != null && pos != RecyclerView.NO_POSITION) {
                    mClickListener.onClick(v, pos);
                }
            }
        });

        // Holders are reused, so the visibility is set on every bind in both directions.
        holder.menu.setVisibility(mMenuListener != null ? View.VISIBLE : View.GONE);
        holder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The position is fixed when the menu opens; it is what the listener receives even
                // if the rows change while the popup is shown.
                final int pos = holder.getAdapterPosition();
                if (mMenuListener == null || pos == RecyclerView.NO_POSITION) {
                    return;
                }
                PopupMenu popup = new PopupMenu(v.getContext(), v);
                popup.getMenuInflater().inflate(R.menu.menu_recycler_address_list, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Every choice is reported as handled; the listener decides what each item
                        // does.
                        mMenuListener.onMenuItemClick(v, pos, item);
                        return true;
                    }
                });
                popup.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Holds the row's views, looked up once per inflated layout so that binding does not search
     * for them again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView letter;
        final TextView title;
        final TextView subtitle;
        final ImageButton menu;

        ViewHolder(View itemView) {
            super(itemView);
            letter = itemView.findViewById(R.id.address_letter);
            title = itemView.findViewById(R.id.address_title);
            subtitle = itemView.findViewById(R.id.address_subtitle);
            menu = itemView.findViewById(R.id.address_item_menu);
        }
    }
}
