package org.ta.easy.activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.mapview.MapView;

import es.dmoral.toasty.Toasty;
import java.util.List;
import org.ta.easy.R;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.PaymentType;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.map.iMap;
import org.ta.easy.orderConfirm.FOrderConfirmView;
import org.ta.easy.orderConfirm.FPresenterOrderConfirm;
import org.ta.easy.view.recycler.OnRecyclerViewClickListener;
import org.ta.easy.view.recycler.OnRecyclerViewMenuListener;
import org.ta.easy.view.recycler.RecyclerAddressListAdapter;
import org.ta.easy.view.widget.AutoScrollableTextView;
import org.ta.easy.view.widget.SnackBarMod;

public class OrderActivity extends BaseMapActivity implements FOrderConfirmView, OnMapReadyCallback, iMap.ActivityView
{
    /**
     * Minimum number of addresses the route keeps. Deletion refuses to go below it, and the reset
     * trims the route down to it, so with 1 only the first address survives.
     */
    private static int mMinimum = 1;
    private CheckBox mBonus;
    private EditText mCommentText;
    private LinearLayout mMessage;
    private ProposePrice mProposePrice = new ProposePrice();
    private ProgressDialog mProgressDialog;
    private FPresenterOrderConfirm presenter;
    private TaxiServiceSettings settings;
    private RecyclerAddressListAdapter mAdapter;
    private TextView mPay;
    TextView bonusText, start_road, stop_road;
    TextView text_proporse_price;

    RecyclerView recyclerView;
    MapView mapview;
    String Map_name;

    String pay_cashless_string =  "cashless_payment";
    String pay_card_string = "card";
    String pay_string =  "Payment type: ";
    String pay_cash_string = "cash";

    /**
     * Passed to the presenter on the first onStart and then cleared, so later restarts of this
     * screen do not ask for the tariffs dialog again.
     */
    private boolean mShowTariffsDialog = true;
    private int mCar_type = -1;

    /**
     * Does nothing while mProgressDialog is null. The message is only used when showing.
     */
    private void setProgressDialogActive(boolean active, String message)
    {
        if (mProgressDialog != null)
        {
            if (active)
            {
                mProgressDialog.setMessage(message);
                mProgressDialog.show();
            }
            else
            {
                mProgressDialog.dismiss();
            }
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The propose-price object is saved only when enabled. Otherwise a restore keeps the fresh
        // instance from the field initializer.
        if (mProposePrice.isEnabled())
        {
            outState.putParcelable("propose_price_class", mProposePrice);
        }
        outState.putString("COMMENTS", mCommentText.getText().toString());
        outState.putBoolean("SHOW_TARIFFS_DIALOG", mShowTariffsDialog);
        // Keeps the shared singleton pointing at the same propose-price object that was just
        // saved.
        TaxiService.getInstance().set_ProposePrice(mProposePrice);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
        if (inState != null)
        {
            if (inState.containsKey("propose_price_class"))
            {
                // Replaces the field with the restored parcel, so anything still holding the old
                // instance no longer sees changes made here.
                mProposePrice = inState.getParcelable("propose_price_class");
            }
            if (inState.containsKey("COMMENTS"))
            {
                mCommentText.setText(inState.getString("COMMENTS"));
            }
            if (inState.containsKey("SHOW_TARIFFS_DIALOG"))
            {
                mShowTariffsDialog = inState.getBoolean("SHOW_TARIFFS_DIALOG");
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The flag is read here before being cleared, so only this call can carry true.
        presenter.doStart(getCurrentSettings(), getCurrentTariffs(), getOrder(), mShowTariffsDialog, mCar_type);
        mShowTariffsDialog = false;
        if (TaxiService.getInstance().get_isNewOrderActivity())
        {
            // The Yandex map view and MapKit are both started only for the new layout with the
            // "YANDEX" map. Map_name must be non-null here.
            if (Map_name.equals("YANDEX"))
            {
                mapview = findViewById(R.id.mapview);
                mapview.onStart();
                MapKitFactory.getInstance().onStart();
            }
            showCustomInformation();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Hides the "creating order" dialog whenever the screen leaves the foreground, so it does
        // not stay up over a paused activity.
        setProgressDialogActive(false, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The old layout and the new layout use different option menus.
        if (!TaxiService.getInstance().get_isNewOrderActivity())
        {
            getMenuInflater().inflate(R.menu.menu_order, menu);
        }
        else
        {
            getMenuInflater().inflate(R.menu.menu_order2, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_add)
        {
            addNextAddress();
        }
        return super.onOptionsItemSelected(item);
    }
    boolean isBackpressed = false;
    boolean Set_bonus_by_default = false;
    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed()
    {
       // Old layout: the shared order is reset to a single address before leaving, and the typed
       // comment is kept.
       if(!TaxiService.getInstance().get_isNewOrderActivity())
        {
            getClear_The_FUCKING_singleton();
            getOrder().setComment(mCommentText.getText().toString());
            super.onBackPressed();

        }
        else
        {
            View order_layout1 = findViewById(R.id.order_layout1);
            View order_layout2 = findViewById(R.id.order_layout2);
            // New layout, second panel: rebuild the start/stop summary from the route, then switch
            // back to the first panel. Road 0 must exist.
            if(order_layout2.getVisibility() == View.VISIBLE)
            {
                getOrder().setComment(mCommentText.getText().toString());
                start_road.setText(R.string.map_point);
                String buf = getOrder().getRoad(0).placeConstructor(AddressPush.Place.POINT);
                if(buf != null && !buf.isEmpty())
                {
                    start_road.setText(buf);
                }
                // The stop label shows the last address when there are two points. With more than
                // two it shows "+N" with N = size - 1, for example 4 points gives "+3".
                if(getOrder().getRoad().size() -1 > 0)
                {
                    stop_road.setText(R.string.map_point);
                    buf = getOrder().getRoad(getOrder().getRoad().size() -1).placeConstructor(AddressPush.Place.POINT);
                    if(buf != null && !buf.isEmpty())
                    {
                        stop_road.setText(buf);
                    }
                    if(getOrder().getRoad().size() > 2)
                    {
                        stop_road.setText("+" + (getOrder().getRoad().size() -1) + " " + this.getString(R.string.points));
                    }
                }
                order_layout1.setVisibility(View.VISIBLE);
                order_layout2.setVisibility(View.GONE);

            }
             // This check also runs after the panel switch above, so that same press also counts
             // toward the double-press exit.
             if (isBackpressed == true)
            {
                isBackpressed = false;
            }
            else
            {
                // A second press within 1000 ms sends the task back, finishes every activity of
                // the affinity and ends the process.
                if(doubleBackToExitPressedOnce)
                {
                    this.moveTaskToBack(true);
                    this.finishAffinity();
                    System.exit(0);
                    return;
                }

                this.doubleBackToExitPressedOnce = true;
                Toasty.info(this, R.string.back_button_press_for_exit, Toast.LENGTH_SHORT).show();

                // Clears the armed state one second after the first press, so a later single press
                // only shows the toast again.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        doubleBackToExitPressedOnce=false;
                    }
                }, 1000);
            }
        }

    }
    /**
     * Resets the shared order: comment saved, extras cleared, pre-order time set to now, car
     * tariff blanked. Road entries are removed from the end down to index mMinimum. Removing from
     * the end keeps the remaining indexes stable. A size of 4 removes indexes 3, 2 and 1.
     */
    private void getClear_The_FUCKING_singleton()
    {
        final Order order = getOrder();
        order.setComment(mCommentText.getText().toString());
        order.getTariffAdditional().clear();
        order.getPreOrderTime().atNow();
        order.setTariffCar("");
        int i = order.getRoad().size() -1;
        if(i >= mMinimum)
        {
            while(i >= mMinimum)
            {
                order.getRoad().remove(i);
                i--;
            }
        }
    }

    /**
     * Does nothing while the adapter is null. An empty list edits position 0, and a full list of 6
     * only shows a warning.
     */
    private void addNextAddress()
    {
        if(mAdapter != null && mAdapter.getItemCount() > 0)
        {
            if(mAdapter.getItemCount()>=6)
            {
                new SnackBarMod(findViewById(R.id.mainView))
                        .setDismissible()
                        .setBackground(Color.RED)
                        .setMessage(getString(R.string.maximum_address_reached, 6))
                        .setDuration(15000)
                        .build()
                        .show();
            }
            else
            {
                /**
                 * Добавляет новый адрес в маршрут
                 */
                editAddress(mAdapter.getItemCount() + 1);
            }
        }
        else
        {
            if(mAdapter != null)
            {
                editAddress(0);
            }
        }
    }

    private void initView()
    {
        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(false);
        mAdapter = initOrderRoads(recyclerView);

        mCommentText = findViewById(R.id.OrderComments);
        mMessage = findViewById(R.id.info_massage);
        ((AutoScrollableTextView)mMessage.findViewById(R.id.header)).setText(R.string.where_we_go);
        mMessage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addNextAddress();
            }
        });

        findViewById(R.id.address_menu).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                PopupMenu popup = new PopupMenu(v.getContext(), v);
                popup.getMenuInflater().inflate(R.menu.menu_address_dummy, popup.getMenu());
                popup.setOnMenuItemClickListener(getMenuListener());
                popup.show();
            }
        });
        findViewById(R.id.pay_type_menu).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                Dialog_pay_type();

            }
        });

        findViewById(R.id.tariffs_menu).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                PopupMenu popup = new PopupMenu(v.getContext(), v);
                popup.getMenuInflater().inflate(R.menu.menu_tariffs, popup.getMenu());
                popup.setOnMenuItemClickListener(getMenuListener());
                popup.show();
            }
        });

        findViewById(R.id.price_propose).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setProposePrice(mProposePrice);
                TaxiService.getInstance().set_ProposePrice(mProposePrice);

            }
        });
        bonusText = findViewById(R.id.bonusText);
        LinearLayout layout_propose = findViewById(R.id.proporse_linear);
        LinearLayout layout2_propose = findViewById(R.id.Linear_proporse);

       // Null when the current layout has no propose-price row. In that case its listeners are
       // skipped.
       if(layout_propose != null)
        {
            if(!getCurrentSettings().isUsepropose_price())
            {
                LinearLayout prices = findViewById(R.id.proporse_price_lin);
                (findViewById(R.id.proporse_linear)).setVisibility(View.GONE);
            }
            layout_propose.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // With one address or none there is no destination to price, so the user is
                    // offered to add one instead.
                    if(getOrder().getRoad().size() <= 1)
                    {
                        final AlertDialog ak = new AlertDialog.Builder(OrderActivity.this).create();
                        ak.setTitle(getString(R.string.add_endpoint));
                        ak.setMessage(getString(R.string.add_point_to_price));
                        ak.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.add), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                addNextAddress();
                                dialog.dismiss();
                            }
                        });
                        ak.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                        ak.show();

                    }
                    else
                    {
                        setProposePrice(mProposePrice);

                    }
                }
            });
        }
        text_proporse_price = findViewById(R.id.text_proporse_price);
       mBonus = findViewById(R.id.pay_bonuses);
       // Bonuses are pre-checked only in the old layout, only when the flag is set, and only if
       // the checkbox is visible.
       if (!TaxiService.getInstance().get_isNewOrderActivity() )
        {
          if(Set_bonus_by_default)
          {
              if (mBonus.getVisibility() == View.VISIBLE)
              {
                  mBonus.setChecked(true);
                  getOrder().setUseBonus(mBonus.isChecked());
              }


          }
        }
        mBonus.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getOrder().setUseBonus(mBonus.isChecked());
                // Any bonus toggle changes the price, so it is recalculated right away.
                presenter.doCalculatePrice();
            }
        });

        mPay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                    Dialog_pay_type();

            }
        });
        // The invoice row is shown only when the service settings request it.
        findViewById(R.id.invoice).setVisibility(settings.isShowRequestInvoice() ? View.VISIBLE : View.GONE);
        ((CheckBox) findViewById(R.id.send)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                presenter.setRequestInvoice(isChecked);
            }
        });
        findViewById(R.id.tariff).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                presenter.doOpenTariffsSelection(getCurrentTariffs());
            }
        });

        findViewById(R.id.pre_order).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                presenter.doOpenDatePicker(getOrder().getPreOrderTime());
            }
        });

        findViewById(R.id.btnAction).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The button is disabled before the request so repeated taps cannot create a
                // second order.
                view.setClickable(false);
                view.setEnabled(false);


                // If none of the three comparisons match, the order keeps the payment type it
                // already had.
                if(mPay.getText().equals(String.format(pay_string,pay_card_string)))
                    {
                        getOrder().setPaymentType(PaymentType.PAY_CARD);

                    }
                if(mPay.getText().equals(String.format(pay_string,pay_cashless_string)))
                    {
                        getOrder().setPaymentType(PaymentType.CASHLESS);

                    }
                if(mPay.getText().equals(String.format(pay_string,pay_cash_string)))
                    {
                        getOrder().setPaymentType(PaymentType.CASH);
                    }
                // A price of 0.0 is sent when no price is being proposed.
                presenter.doActionCreateOrder(mProposePrice.isPropose() ? mProposePrice.getPrice() : 0.0, mCommentText.getText().toString());
                TaxiService.getInstance().set_ProposePrice(mProposePrice);
                // The progress dialog shown here is hidden again in onPause.
                setProgressDialogActive(true, getString(R.string.creating_order));
            }
        });
        set_buttons((Button) findViewById(R.id.btnAction), TaxiService.getInstance().getBrandColor());
        // The car choice button is visible only when the settings allow selecting a car.
        if(!(getCurrentSettings().isCarSelectAvailable()))
        {
            ((Button)findViewById(R.id.btnChoice)).setVisibility(View.GONE);
        }
        else        {
            ((Button)findViewById(R.id.btnChoice)).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.btnChoice).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                    choiceCar(getOrder());
            }
        });
        if (TaxiService.getInstance().get_isNewOrderActivity())
        {
            ((ImageView)findViewById(R.id.imageView6)).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    addNextAddress();
                }
            });
        }
    }

    private RecyclerAddressListAdapter initOrderRoads(RecyclerView recyclerView)
    {
        final RecyclerAddressListAdapter adapter = new RecyclerAddressListAdapter(this);
        adapter.setOnRecyclerViewClickListener(new OnRecyclerViewClickListener()
        {
            @Override
            public void onClick(View v, int position)
            {
                getOrder().setComment(mCommentText.getText().toString());
                editAddress(position);

            }
        });
        adapter.setOnRecyclerViewMenuListener(new OnRecyclerViewMenuListener()
        {
            @Override
            public void onMenuItemClick(View view, int position, MenuItem item)
            {
                switch (item.getItemId())
                {
                    case R.id.menu_add:
                        addNextAddress();
                        break;
                    case R.id.menu_edit:
                        editAddress(position);
                        break;
                    case R.id.menu_delete:
                        // The adapter row and the order's road list are trimmed separately. The
                        // road entry goes only while more than mMinimum addresses exist, otherwise
                        // a warning is shown.
                        adapter.onItemDismiss(position, mMinimum);

                        Order order = getOrder();
                        List<AddressPush> roads = order.getRoad();
                        if (roads.size() > mMinimum && roads.size() >= position)
                        {
                            roads.remove(position);
                            order.setRoad(roads);
                            // Old layout recalculates the price after a deletion. The new layout
                            // redraws the route below instead.
                            if (!TaxiService.getInstance().get_isNewOrderActivity())
                            {
                                presenter.doCalculatePrice();
                            }
                        }
                        else
                        {
                            new SnackBarMod(findViewById(R.id.mainView))
                                    .setDismissible()
                                    .setBackground(Color.RED)
                                    .setMessage(getString(R.string.minimum_address_reached, mMinimum))
                                    .setDuration(15000)
                                    .build()
                                    .show();
                        }
                        // The "where we go" hint shows while the route has no destination.
                        mMessage.setVisibility(roads.size() <= 1 ? View.VISIBLE : View.GONE);

                        if (TaxiService.getInstance().get_isNewOrderActivity())
                        {
                            drawRoad();

                        }
                        // Stop label: more than two points gives "+N points", exactly two gives
                        // the last address, fewer than two clears it and drops bold.
                        if (TaxiService.getInstance().get_isNewOrderActivity())
                        {
                            if(getOrder().getRoad().size() > 2)
                            {
                                stop_road.setTypeface(null, Typeface.BOLD);
                                stop_road.setText("+" + (getOrder().getRoad().size()-1) + " " + OrderActivity.this.getString(R.string.points));
                            }
                            if(getOrder().getRoad().size() == 2)
                            {
                                stop_road.setTypeface(null, Typeface.BOLD);
                                String buf = getOrder().getRoad(getOrder().getRoad().size() -1).placeConstructor(AddressPush.Place.POINT);
                                if(buf != null && !buf.isEmpty())
                                {
                                    stop_road.setText(buf);
                                }
                            }
                            if(getOrder().getRoad().size() < 2)
                            {
                                stop_road.setTypeface(null, Typeface.NORMAL);
                                stop_road.setText("");
                            }
                            // Both views are looked up again before the start/stop labels are
                            // rebuilt. The stop label rules match the back-press summary.
                            TextView start_road = findViewById(R.id.start_position_order);
                            stop_road = findViewById(R.id.stop_position_order);
                            start_road.setText(R.string.map_point);
                            String buf = getOrder().getRoad(0).placeConstructor(AddressPush.Place.POINT);
                            if(buf != null && !buf.isEmpty())
                            {
                                start_road.setText(buf);
                            }
                            if(getOrder().getRoad().size() -1 > 0)
                            {
                                stop_road.setTypeface(null, Typeface.BOLD);
                                stop_road.setText(R.string.map_point);
                                buf = getOrder().getRoad(getOrder().getRoad().size() -1).placeConstructor(AddressPush.Place.POINT);
                                if(buf != null && !buf.isEmpty())
                                {
                                    stop_road.setText(buf);
                                }
                                if(getOrder().getRoad().size() > 2)
                                {
                                    stop_road.setText("+" + (getOrder().getRoad().size() -1) + " " + OrderActivity.this.getString(R.string.points));
                                }
                            }
                        }
                        break;
                }
            }
        });
        recyclerView.setLayoutManager(adapter.getLayoutManager());
        recyclerView.setAdapter(adapter);
        return adapter;
    }


}
