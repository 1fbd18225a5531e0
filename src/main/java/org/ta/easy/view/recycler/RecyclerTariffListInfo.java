/*
 * Binds tariffs to selectable cards, drawing each card from several parallel maps and lists read
 * by position. The names map sets the item count. The car types map turns a position into the key
 * of the price map, proposals add a signed surcharge line, and images, notes and descriptions may
 * be shorter than the names. A tap on a card stores it as the selected position, rebinds every
 * card so that only it is outlined, and then tells the click listener. The starting selection is
 * read once from TaxiService at construction.
 */
package org.ta.easy.view.recycler;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import org.ta.easy.R;
import org.ta.easy.instances.TaxiService;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The tariff carousel of the new order screen. Every card shows the tariff's picture, name, note
 * and price; the price is looked up by the tariff's car type in the prices map (as the server's
 * "tariff" value), a proposed surcharge for that position is added below it. The chosen card is
 * outlined in the brand colour; it starts at TaxiService's stored car type, used as a position.
 * The info button shows the tariff's description.
 */
public class RecyclerTariffListInfo extends RecyclerView.Adapter<RecyclerTariffListInfo.ViewHolder> {

    /**
     * Told of a card tap after the selection has already moved to that card.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private final Context mContext;
    /**
     * Tariff names keyed by position; its size is the item count, so its keys are expected to run
     * from 0 upward.
     */
    private final Map<Integer, String> mNames;
    /**
     * Maps a position to a car type; that car type, as text, is the key into mPrices.
     */
    private final Map<Integer, Integer> mCarTypes;
    /**
     * Price HTML keyed by the car type number written as a string.
     */
    private final Map<String, String> mPrices;
    /**
     * Surcharge per position; a null or 0 value shows no second line.
     */
    private final Map<Integer, Double> mProposals;
    private final Activity mActivity;
    private final List<String> mImages;
    private final List<String> mNotes;
    private final List<String> mDescriptions;
    /**
     * Waiting indicator, hidden once the adapter is attached to a list.
     */
    private final ProgressBar mProgress;
    private ItemClickListener mClickListener;
    /**
     * Position of the outlined card; a value outside the positions outlines none.
     */
    private int mSelected;

    public RecyclerTariffListInfo(Context context, Map<Integer, String> names, Map<Integer, Integer> carTypes,
                                  Map<String, String> prices, Map<Integer, Double> proposals, Activity activity,
                                  List<String> images, List<String> notes, List<String> descriptions,
                                  ProgressBar progress) {
        mContext = context;
        mNames = names;
        mCarTypes = carTypes;
        mPrices = prices;
        mProposals = proposals;
        mActivity = activity;
        mImages = images;
        mNotes = notes;
        mDescriptions = descriptions;
        mProgress = progress;
        // The stored car type is taken directly as a position.
        mSelected = TaxiService.getInstance().get_Cartype();
    }

    public void setClickListener(ItemClickListener listener) {
        mClickListener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The carousel is built once the prices are in, so the waiting indicator goes away.
        if (mProgress != null) {
            mProgress.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tariff_info, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        int brandColor = TaxiService.getInstance().getBrandColor();
        // The selection drives the name colour here and the frame stroke below.
        boolean selected = position == mSelected;

        holder.name.setText(mNames.get(position));
        holder.name.setTextColor(selected ? brandColor : Color.DKGRAY);

        // Lists shorter than the names leave the later cards without a note, image or description
        // instead of throwing.
        String note = position < mNotes.size() ? mNotes.get(position) : null;
        holder.note.setVisibility(note == null || note.isEmpty() ? View.GONE : View.VISIBLE);
        holder.note.setText(note);

        // Worked: position 1 with car type 3 reads mPrices.get("3"). A missing price shows an
        // empty line.
        String price = mPrices.get(String.valueOf(mCarTypes.get(position)));
        Double proposal = mProposals.get(position);
        if (price == null) {
            holder.price.setText("");
        } else if (proposal != null && proposal != 0) {
            // Worked: price "120" with proposal 14.6 shows 120, then a line break and a small
            // "+15" followed by the currency. %+d always prints the sign, so -5 shows as "-5".
            holder.price.setText(Html.fromHtml(String.format(Locale.getDefault(), "%s<br><small>%+d %s</small>",
                    price, Math.round(proposal), TaxiService.getInstance().getCurrency())));
        } else {
            holder.price.setText(Html.fromHtml(price));
        }

        String image = position < mImages.size() ? mImages.get(position) : null;
        if (image != null && !image.isEmpty()) {
            // Values that do not start with "http" are treated as paths and turned into a full
            // address by TaxiService. The placeholder shows while the image loads.
            String url = image.startsWith("http") ? image : TaxiService.getInstance().getUrlString(image);
            Glide.with(mContext).load(url)
                    .apply(new RequestOptions().placeholder(R.drawable.tariff_icon))
                    .into(holder.image);
        } else {
            // The image is set explicitly, since a reused holder may still show another tariff's
            // picture.
            holder.image.setImageResource(R.drawable.tariff_icon);
        }

        // Final so that the info click shows the description bound with this holder.
        final String description = position < mDescriptions.size() ? mDescriptions.get(position) : null;
        holder.info.setVisibility(description == null || description.isEmpty() ? View.GONE : View.VISIBLE);
        holder.info.setColorFilter(brandColor);
        holder.info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                // A finishing activity cannot show a dialog, so the tap is ignored then.
                if (pos == RecyclerView.NO_POSITION || mActivity.isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(mActivity)
                        .setTitle(mNames.get(pos))
                        .setMessage(Html.fromHtml(description))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });

        // A new frame is built on every bind: 8 dp corners, and a 2 dp stroke in the brand colour
        // when selected or a 1 dp light grey one otherwise. On a screen of density 3 that is 24 px
        // corners and a 6 px or 3 px stroke.
        GradientDrawable frame = new GradientDrawable();
        float density = mContext.getResources().getDisplayMetrics().density;
        frame.setCornerRadius(8 * density);
        frame.setColor(Color.WHITE);
        frame.setStroke(Math.round((selected ? 2 : 1) * density), selected ? brandColor : Color.LTGRAY);
        holder.itemView.setBackground(frame);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                // Every card is rebound because the old selection's outline and text colour must
                // go too; the listener is called only after the new selection is stored.
                mSelected = pos;
                notifyDataSetChanged();
                if (mClickListener != null) {
                    mClickListener.onItemClick(v, pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Only the names count; the other maps and lists are looked up by the same positions.
        return mNames.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;
        final TextView note;
        final TextView price;
        final ImageView info;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.tariff_image);
            name = itemView.findViewById(R.id.tariff_name);
            note = itemView.findViewById(R.id.tariff_note);
            price = itemView.findViewById(R.id.tariff_price);
            info = itemView.findViewById(R.id.tariff_info);
        }
    }
}
