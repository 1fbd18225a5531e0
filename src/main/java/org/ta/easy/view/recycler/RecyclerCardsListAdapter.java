/*
 * Binds a list of saved cards to card rows that show the number text and a default mark.
 * setDataChanged copies the cards and redraws every row, and getItem gives the card behind a
 * position that the menu listener reports. The readOnly flag, fixed at construction, and the
 * presence of a menu listener together decide whether each row's menu button is shown.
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
import org.ta.easy.instances.Cards;

import java.util.ArrayList;
import java.util.List;

/**
 * The customer's saved cards, one row each: the masked number and a mark on the default card.
 * The row's menu button opens "default" and "delete" for the menu listener; a read-only list and
 * a list without a menu listener have no button.
 */
public class RecyclerCardsListAdapter extends RecyclerView.Adapter<RecyclerCardsListAdapter.ViewHolder> {

    private final Context mContext;
    private final boolean mReadOnly;
    /**
     * The adapter's own copy of the cards, so later changes to the caller's list are not seen
     * until setDataChanged is called again.
     */
    private final List<Cards> mData = new ArrayList<>();
    private OnRecyclerViewMenuListener mMenuListener;

    public RecyclerCardsListAdapter(Context context, boolean readOnly) {
        mContext = context;
        mReadOnly = readOnly;
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
    }

    /**
     * Replaces the rows with a copy of cards and redraws the list.
     */
    public void setDataChanged(List<Cards> cards) {
        mData.clear();
        if (cards != null) {
            mData.addAll(cards);
        }
        // Whole-list refresh, since the new cards may differ in any row.
        notifyDataSetChanged();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the current rows; it is meant for
     * positions reported by the listener.
     */
    public Cards getItem(int position) {
        return mData.get(position);
    }

    public void setOnRecyclerViewMenuListener(OnRecyclerViewMenuListener listener) {
        mMenuListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        Cards card = mData.get(position);
        holder.number.setText(card.getCardNumber());
        // Set both ways on every bind, since a reused holder may still carry the mark of another
        // card.
        holder.isDefault.setVisibility(card.isDefault() ? View.VISIBLE : View.GONE);

        // The button shows only when the list is editable and a listener is set.
        holder.menu.setVisibility(!mReadOnly && mMenuListener != null ? View.VISIBLE : View.GONE);
        holder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The position is read at tap time, so a row that moved since binding reports its
                // current place; NO_POSITION means the row is being removed.
                final int pos = holder.getAdapterPosition();
                if (mMenuListener == null || pos == RecyclerView.NO_POSITION) {
                    return;
                }
                PopupMenu popup = new PopupMenu(v.getContext(), v);
                popup.getMenuInflater().inflate(R.menu.menu_card, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The listener gets the menu button, the position and the chosen item, and
                        // the click always counts as handled.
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
     * Holds the row's views, looked up once per inflated layout.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView number;
        final TextView isDefault;
        final ImageButton menu;

        ViewHolder(View itemView) {
            super(itemView);
            number = itemView.findViewById(R.id.card_item_number);
            isDefault = itemView.findViewById(R.id.card_item_default);
            menu = itemView.findViewById(R.id.card_item_menu);
        }
    }
}
