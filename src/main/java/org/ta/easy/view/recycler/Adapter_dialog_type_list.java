/*
 * RecyclerView adapter over a list of type names, one row each with an icon, the name and a radio
 * button tinted in the service's brand colour. The checked state lives only in TaxiService:
 * binding reads it, and a tap writes the tapped position and rebinds every row, so only the stored
 * row looks checked. The list is used as given, so changing it needs a notify call from its owner.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.CompoundButtonCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.ta.easy.R;
import org.ta.easy.instances.TaxiService;

import java.util.List;

/**
 * The payment types of the payment dialog as a single-choice list. The checked row is the index
 * kept in TaxiService (get_New_dialog_type_pay); tapping a row stores its index there, where the
 * dialog's OK button reads it. When showCard is set, the last row is the card payment.
 */
public class Adapter_dialog_type_list extends RecyclerView.Adapter<Adapter_dialog_type_list.ViewHolder> {

    /**
     * The caller's list itself is kept and read at bind time.
     */
    private final List<String> mTypes;
    private final Context mContext;
    private final boolean mShowCard;

    public Adapter_dialog_type_list(List<String> types, Context context, boolean showCard) {
        mTypes = types;
        mContext = context;
        mShowCard = showCard;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_dialog_type_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.name.setText(mTypes.get(position));
        // Row 0 is cash unless the only row is the card; the other non-card row is cashless.
        if (mShowCard && position == mTypes.size() - 1) {
            holder.icon.setImageResource(R.drawable.ic_credit_card);
        } else if (position == 0) {
            holder.icon.setImageResource(R.drawable.tariff_icon);
        } else {
            holder.icon.setImageResource(R.drawable.ic_briefcase_outline);
        }
        // Read on each bind, so a brand colour changed later shows on rows as they are rebound.
        int color = TaxiService.getInstance().getBrandColor();
        CompoundButtonCompat.setButtonTintList(holder.check, ColorStateList.valueOf(color));
        holder.icon.setColorFilter(color);
        // The radio buttons share no group, so this comparison alone decides which one is checked.
        holder.check.setChecked(position == TaxiService.getInstance().get_New_dialog_type_pay());

        View.OnClickListener select = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter position at tap time, not the bound one, which may be stale after
                // the list changed; NO_POSITION means the row is being removed.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                TaxiService.getInstance().set_New_dialog_type_pay(pos);
                // Rebinds every row so the previously checked button is cleared, since nothing
                // else unchecks it.
                notifyDataSetChanged();
            }
        };
        holder.itemView.setOnClickListener(select);
        // The button gets the same listener, so a tap on it also goes through TaxiService instead
        // of only toggling itself.
        holder.check.setOnClickListener(select);
    }

    @Override
    public int getItemCount() {
        return mTypes.size();
    }

    /**
     * Looks up the three row views once per inflated row, so binding does no lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final RadioButton check;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.pay_type_icon);
            name = itemView.findViewById(R.id.pay_type_name);
            check = itemView.findViewById(R.id.pay_type_check);
        }
    }
}
