/*
 * Manages the saved payment cards. onCreate wires the adapter, its row menu and the add button,
 * then requestCards loads the server list into the adapter. The add button hands off to
 * WfpSdkWrapper, and an OK result for REQUEST_ADD_CARD reloads the list. Row menu actions go
 * through manageCard, which on success updates the default card kept in TaxiService and reloads
 * the list; every server error is shown as a toast.
 */
package org.ta.easy.activity.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import es.dmoral.toasty.Toasty;

import java.util.List;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.instances.Cards;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.payment.wayforpay.QueryCardMenage;
import org.ta.easy.queries.payment.wayforpay.QueryCards;
import org.ta.easy.queries.payment.wayforpay.WfpSdkWrapper;
import org.ta.easy.view.recycler.OnRecyclerViewMenuListener;
import org.ta.easy.view.recycler.RecyclerCardsListAdapter;
import org.ta.easy.view.widget.StatefulRecyclerView;

/**
 * Drawer screen of the saved payment cards: the list from the server, "default" and "delete"
 * (asked first) from a row's menu, and "add a card".
 */
public class PaymentCards extends BaseActivity implements OnRecyclerViewMenuListener {

    /**
     * onMenuItemClick looks up the tapped card here by position, so the adapter must hold the same
     * rows that are on screen; it is filled only through setDataChanged with the server list.
     */
    private RecyclerCardsListAdapter mAdapter;

    @Override
    public int setResourceLayout() {
        return R.layout.activity_payment_cards;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new RecyclerCardsListAdapter(this, false);
        mAdapter.setOnRecyclerViewMenuListener(this);

        StatefulRecyclerView recyclerView = findViewById(R.id.cards_list);
        recyclerView.setEmptyView(findViewById(R.id.cards_empty_view));
        recyclerView.setLayoutManager(mAdapter.getLayoutManager());
        recyclerView.setAdapter(mAdapter);

        Button add = findViewById(R.id.cards_add);
        set_buttons(add, TaxiService.getInstance().getBrandColor());
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wrapper is not kept. Its result comes back through onActivityResult with
                // REQUEST_ADD_CARD.
                new WfpSdkWrapper(PaymentCards.this, getOptions());
            }
        });
        requestCards();
    }

    /**
     * Builds new Options from the TaxiService and Customer singletons on every call, so each query
     * uses the service and customer current at that moment.
     */
    private Options getOptions() {
        return new Options(TaxiService.getInstance(), Customer.getInstance());
    }

    private void requestCards() {
        // The rows are replaced only on success; on error the previous rows stay and a toast shows
        // the error message.
        new QueryCards(getOptions(), new QueryCards.OnWfpCardsListener() {
            @Override
            public void onSuccess(List<Cards> cards) {
                mAdapter.setDataChanged(cards);
            }

            @Override
            public void onError(Exception error) {
                Toasty.error(getApplicationContext(), error.getMessage()).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == WfpSdkWrapper.REQUEST_ADD_CARD && resultCode == RESULT_OK) {
            requestCards();
        }
    }

    @Override
    public void onMenuItemClick(View view, final int position, MenuItem item) {
        // The card is captured as final so that the delete confirmation, which runs later, acts on
        // the card that was tapped.
        final Cards card = mAdapter.getItem(position);
        switch (item.getItemId()) {
            case R.id.menu_default:
                manageCard(card, QueryCardMenage.Action.DEFAULT);
                break;

            case R.id.menu_delete:
                new AlertDialog.Builder(this).setMessage(R.string.payment_card_will_be_deleted)
                        .setTitle(R.string.remove_card)
                        .setCancelable(true)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The delete request is sent only after OK; cancel or back
                                // dismisses the dialog without a request.
                                manageCard(card, QueryCardMenage.Action.DELETE);
                            }
                        })
                        .create()
                        .show();
                break;
        }
    }

    private void manageCard(final Cards card, final QueryCardMenage.Action action) {
        new QueryCardMenage(getOptions(), card.getId(), action, new QueryCardMenage.OnWfpSetDefaultListener() {
            @Override
            public void onSuccess() {
                // The locally kept default card follows the server. Making a card default stores
                // its number; deleting the card that is default resets the value; deleting any
                // other card leaves it unchanged.
                if (action == QueryCardMenage.Action.DEFAULT) {
                    TaxiService.getInstance().setCard_default(card.getCardNumber());
                } else if (card.getCardNumber().equals(TaxiService.getInstance().getCard_default())) {
                    // "0" is the value of no default card
                    TaxiService.getInstance().setCard_default("0");
                }
                // The list is fetched again after each successful action, so the rows show the
                // server's state rather than a local edit.
                requestCards();
            }

            @Override
            public void onError(Exception error) {
                Toasty.error(getApplicationContext(), error.getMessage()).show();
            }
        });
    }
}
