/*
 * Inflates the card offer layout and wires its two buttons. Adding a card hands the hosting
 * activity and the current service and customer to WfpSdkWrapper, then closes the sheet; closing
 * only dismisses it.
 */
package org.ta.easy.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.ta.easy.R;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.payment.wayforpay.WfpSdkWrapper;

/**
 * Bottom sheet shown when card payment is chosen and no card is saved: it offers to add a card,
 * which opens the card entry for the hosting activity (request 7771), or to close.
 */
public class ActionBottomDialogFragment extends BottomSheetDialogFragment {

    public static ActionBottomDialogFragment newInstance() {
        return new ActionBottomDialogFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_action_bottom_dialog, container, false);
        Button add = view.findViewById(R.id.offer_add_card);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the constructor runs here and the new wrapper is not stored.
                // requireActivity throws IllegalStateException if the fragment is no longer
                // attached.
                new WfpSdkWrapper(requireActivity(), new Options(TaxiService.getInstance(), Customer.getInstance()));
                // The sheet closes at once, whatever the wrapper goes on to do.
                dismiss();
            }
        });
        view.findViewById(R.id.offer_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
