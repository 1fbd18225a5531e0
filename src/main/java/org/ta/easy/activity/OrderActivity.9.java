package org.ta.easy.activity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import org.ta.easy.R;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.map.iMap;
import org.ta.easy.orderConfirm.FOrderConfirmView;
import org.ta.easy.orderConfirm.FPresenterOrderConfirm;
import org.ta.easy.view.recycler.Adapter_dialog_type_list;

public class OrderActivity extends BaseMapActivity implements FOrderConfirmView, OnMapReadyCallback, iMap.ActivityView {

    private FPresenterOrderConfirm presenter;
    private boolean use_cashless_payment;
    private TextView mPay;
    int pay_type_number;

    String pay_cashless_string = "cashless_payment";
    String pay_card_string = "card";
    String pay_string = "Payment type: ";
    String pay_cash_string = "cash";
    /**
     * Default order is cash, cashless, card; pay_type_dialog replaces this array with capitalised
     * labels whose length and order depend on the tariff.
     */
    String[] pay_types = {pay_cash_string, pay_cashless_string, pay_card_string};
    ArrayList<String> pay_typer = new ArrayList<>();
    boolean mBonus2_Ise_use = false;
    boolean Send_mail_Ise_use = false;
    String Bonus_Text;
    Adapter_dialog_type_list adapter_dialog_type_list;
    private TaxiServiceSettings settings;
    TextView text_proporse_price;
    TextView text_type_cash;
    CheckBox mBonus2;
    ImageView imageView10;
    String price_tarif1 = "";
    String price_bonus1 = "";
    boolean isUseBonuse =false ;
  boolean UseBonusSystem =false ;
   boolean Set_cashless_by_default =false ;
    AppCompatImageView image_pay_type;
    TextView default_card;
    /**
     * Price holder for the proposed-price feature; every amount is kept in hundredths of the
     * currency unit so the stepper works on whole numbers.
     */
    public static class ProposePrice implements Parcelable {

        private static final String PARCEL = "propose_price_class";

        private float min;
        private float max;
        private float current;
        private float increment;
        private float price;
        private float difference;
        private boolean enabled;
        private boolean propose;

        public ProposePrice() {
            enabled = false;
            propose = false;
        }

        // Values are stored multiplied by 100
        void update(double min1, double max1, double pcurrent,  double increment1) {
            // Example: update(2.5, 10, 5, 0.5) stores min 250, max 1000, current 500, increment
            // 50, and price starts equal to current.
            this.min = (float) min1 * 100f;
            this.max = (float) max1 * 100f;
                this.current = (float)pcurrent*100f;
            this.increment = (float) increment1*100f;
            this.price = this.current;

            // Only update() sets enabled; a freshly built instance reports disabled until prices
            // arrive.
            this.enabled = true;
        }

        public boolean isEnabled() {
            return enabled;
        }

        boolean isPropose() {
            return propose;
        }

        public float getMin() {
            return min;
        }

        public float getMax() {
            return max;
        }

        float getValue() {
            return current;
        }

        public float getIncValue() {
            return current + this.difference;
        }

        public float getIncrement() {
            return increment;
        }

        /**
         * p is in hundredths. difference is always the non-negative distance from current: with
         * current 500, both setPrice(580) and setPrice(420) store 80.
         */
        public void setPrice(float p) {
            if (p > this.current) {
                this.difference = p - this.current;
            } else {
                this.difference = this.current - p;
            }
            // Any call marks the price as proposed, even when p equals current.
            this.price = p;
            this.propose = true;
        }

        /**
         * Converts back to units: a stored 420 returns 4.2.
         */
        public double getPrice() {
            return (float) this.price / 100f;
        }

        /**
         * Returns to the unproposed state, with price equal to current and no difference.
         */
        public void doResetValue() {

            this.price = this.current;
            this.difference = 0f;
            this.propose = false;

        }

        /**
         * Same scaling as getPrice: a difference of 80 returns 0.8.
         */
        float getDifference() {
            return this.difference / 100f;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Field order here must match the Parcel constructor exactly; the two booleans go
            // first, as single bytes.
            dest.writeByte(this.enabled ? (byte) 0x01 : 0x00);
            dest.writeByte(this.propose ? (byte) 0x01 : 0x00);
            dest.writeFloat(this.min);
            dest.writeFloat(this.max);
            dest.writeFloat(this.current);
            dest.writeFloat(this.increment);
            dest.writeFloat(this.price);
            dest.writeFloat(this.difference);
        }

        /**
         * Reads in the same order writeToParcel wrote them.
         */
        ProposePrice(Parcel in) {
            this.enabled = in.readByte() != 0;
            this.propose = in.readByte() != 0;
            this.min = in.readFloat();
            this.max = in.readFloat();
            this.current = in.readFloat();
            this.increment = in.readFloat();
            this.price = in.readFloat();
            this.difference = in.readFloat();
        }

        public static final Parcelable.Creator<ProposePrice> CREATOR = new Parcelable.Creator<ProposePrice>() {
            @Override
            public ProposePrice createFromParcel(Parcel source) {
                return new ProposePrice(source);
            }

            @Override
            public ProposePrice[] newArray(int size) {
                return new ProposePrice[size];
            }
        };
    }


   @Override
   protected void getInitializeView(Order order) {
    }

    @Override
    protected int getActivityToolbarMenu() {
        return 0;
    }

    @Override
    protected int getActivityIndex() {
        return 0;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    public void useConfirmButton(boolean use) {
    }

    @Override
    public void showGpsButton(boolean show) {
    }

    @Override
    public void setOrder(Order order) {
    }

    @Override
    public void setPlaceMapTitlePoint(String point) {
    }

    @Override
    public void setMapTitleAddress(String address) {
    }

    /**
     * Builds and shows a new payment-type dialog on each call; the checkbox states it restores
     * come from fields, because the inflated view is fresh every time.
     */
    public void pay_type_dialog() {

        if (TaxiService.getInstance().get_isNewOrderActivity()) {
            if (TaxiService.getInstance().get_isNewOrderActivity() && Set_cashless_by_default) {
                // The label is compared with pay_types[0] after capitalising the first letter.
                // Capitalising again leaves an entry that is already capitalised unchanged, so
                // this works before and after the array is rebuilt below.
                if (text_type_cash.getText().toString().equals(pay_types[0].substring(0, 1).toUpperCase() + pay_types[0].substring(1)))
                { TaxiService.getInstance().set_New_dialog_type_pay(0); }
            }
            if ((use_cashless_payment)&&(TaxiService.getInstance().get_isNewOrderActivity())) {
                if (pay_types.length > 1) {
                    if (text_type_cash.getText().toString().equals(pay_types[1].substring(0, 1).toUpperCase() + pay_types[1].substring(1)))
                    { TaxiService.getInstance().set_New_dialog_type_pay(1); }
                }
            }
        }
        // Recomputes the price each time the dialog opens.
        presenter.doCalculatePrice();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_type_pay, null);
        final AlertDialog deleteDialog = new AlertDialog.Builder(this).create();
        deleteDialog.setView(view);
        LinearLayoutManager LayoutManager = new LinearLayoutManager(this);
        RecyclerView mRecyclerView = view.findViewById(R.id.list_pay_type);
        Button button = view.findViewById(R.id.button3);
        set_buttons(button, TaxiService.getInstance().getBrandColor());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(pay_types.length<pay_type_number){pay_type_number=0;}
                // The chosen index comes from TaxiService, not from this field. It must be smaller
                // than the pay_types length built for this dialog, which can be 1, 2 or 3.
                pay_type_number = TaxiService.getInstance().get_New_dialog_type_pay();
                if (pay_type_number == 0) {
                    mPay.setText(String.format(pay_string, pay_types[0].substring(0, 1).toLowerCase() + pay_types[0].substring(1)));
                    if (TaxiService.getInstance().get_isNewOrderActivity()) {text_type_cash.setText(pay_types[0].substring(0, 1).toUpperCase() + pay_types[0].substring(1)); }

                }
                if (pay_type_number == 1) {
                    mPay.setText(String.format(pay_string, pay_types[1].substring(0, 1).toLowerCase() + pay_types[1].substring(1)));
                    if (TaxiService.getInstance().get_isNewOrderActivity()) {text_type_cash.setText(pay_types[1].substring(0, 1).toUpperCase() + pay_types[1].substring(1)); }
                }
                if (pay_type_number == 2) {
                    mPay.setText(String.format(pay_string, pay_types[2].substring(0, 1).toLowerCase() + pay_types[2].substring(1)));
                    if (TaxiService.getInstance().get_isNewOrderActivity()) {text_type_cash.setText(pay_types[2].substring(0, 1).toUpperCase() + pay_types[2].substring(1)); }
                }
                // The icon and default_card visibility follow the text now in mPay; only the card
                // branch calls doPayments and shows default_card.
                if (mPay.getText().equals(String.format(pay_string, pay_cash_string.substring(0, 1).toLowerCase() + pay_cash_string.substring(1)))) {
                    image_pay_type.setImageResource(R.drawable.tariff_icon);
                    default_card.setVisibility(View.INVISIBLE);
                }
                if (mPay.getText().equals(String.format(pay_string, pay_cashless_string.substring(0, 1).toLowerCase() + pay_cashless_string.substring(1)))) {
                    image_pay_type.setImageResource(R.drawable.ic_briefcase_outline);
                    default_card.setVisibility(View.INVISIBLE);
                }
                if (mPay.getText().equals(String.format(pay_string, pay_card_string.substring(0, 1).toLowerCase() + pay_card_string.substring(1)))) {
                    image_pay_type.setImageResource(R.drawable.ic_credit_card);
                    doPayments();
                    default_card.setVisibility(View.VISIBLE);
                }
                deleteDialog.dismiss();
            }
        });
        Button cancel = view.findViewById(R.id.button2);

        // Cancel closes without touching mPay, text_type_cash or the stored choice.
        cancel.setOnClickListener(new View.OnClickListener() {  @Override    public void onClick(View view) {deleteDialog.dismiss();}});

        // The invoice row appears only in the new-order flow and only when settings allow it.
        // Send_mail_Ise_use carries the checkbox state into later openings.
        if(TaxiService.getInstance().get_isNewOrderActivity()) {
            ((LinearLayout) view.findViewById(R.id.invoice)).setVisibility(settings.isShowRequestInvoice() ? View.VISIBLE : View.GONE);
            AppCompatCheckBox mSend2 = view.findViewById(R.id.send2);
            mSend2.setChecked(Send_mail_Ise_use);
            mSend2.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    presenter.setRequestInvoice(isChecked);
                    Send_mail_Ise_use = isChecked;
                }
            });
        } else {
            ((LinearLayout) view.findViewById(R.id.invoice)).setVisibility(View.GONE);
        }


        if(TaxiService.getInstance().get_isNewOrderActivity()) {
            // mBonus2 and imageView10 are rebound to the views of the dialog just inflated;
            // earlier references point at dismissed dialogs.
            mBonus2 = (CheckBox) view.findViewById(R.id.pay_bonuses);
            imageView10 = (ImageView) view.findViewById(R.id.imageView10);
            mBonus2.setVisibility(settings.isUseBonusSystem() ? View.VISIBLE : View.GONE);
            // imageView10 is shown exactly when the bonus checkbox is hidden.
            imageView10.setVisibility(!settings.isUseBonusSystem() ? View.VISIBLE : View.GONE);
            mBonus2.setChecked(mBonus2_Ise_use);
            mBonus2.setText(Html.fromHtml(Bonus_Text));
            // Forces the box on when bonuses were already in use, even if mBonus2_Ise_use was
            // false.
            if (UseBonusSystem && mBonus2.getVisibility() == View.VISIBLE) {
                if(isUseBonuse) {
                    mBonus2.setChecked(true);
                }
            }

            mBonus2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When the label equals the no_bonuses string, a click cannot turn the box on;
                    // it is unchecked again and the order is left unchanged.
                    if (!mBonus2.getText().toString().equals(getString(R.string.no_bonuses))) {
                        getOrder().setUseBonus(mBonus2.isChecked());
                        mBonus2_Ise_use = mBonus2.isChecked();
                        presenter.doCalculatePrice();
                        if (!mBonus2.isChecked()) {
                            isUseBonuse = false;
                            price_bonus1 = "";
                            String  st = price_tarif1;
                            text_proporse_price.setText(Html.fromHtml(st), TextView.BufferType.SPANNABLE);
                        } else {
                            isUseBonuse = true;
                            // The bonus part of the price is appended in green HTML after the
                            // tariff price; unchecking shows only price_tarif1 and clears
                            // price_bonus1.
                            String  st = price_tarif1+"<font color=\"#57CA3B\">"+price_bonus1+"</font>";
                            if (text_proporse_price != null)  text_proporse_price.setText(Html.fromHtml(st));
                        }
                        get_pr_tar(getOrder());
                    }
                    else {
                        mBonus2.setChecked(false);
                    }
                }
            });
        } else {

                mBonus2 = (CheckBox) view.findViewById(R.id.pay_bonuses);
                mBonus2.setVisibility(View.GONE);
           imageView10 = (ImageView) view.findViewById(R.id.imageView10);
                imageView10.setVisibility(View.GONE);


        }








        mRecyclerView.setLayoutManager(LayoutManager);
        // pay_typer is shared across openings, so it is cleared first; without this every opening
        // would append duplicate entries.
        pay_typer.clear();
        // Payment options depend on the current tariff's order type: "0" offers cash plus cashless
        // and/or card, "1" offers cash and cashless only, "2" offers card only, and any other
        // value offers none.
        String order_type =getCurrentTariffs().getTariff(TaxiService.getInstance().get_Cartype()).getOrder_type_in_app();
        boolean show_card=true;
        switch (order_type){
            case "0":{
                if(use_cashless_payment){
                    if(settings.isCardPayEnable()) {
                        // The array is sized 3 whenever settings allow card payment. Slot 2 stays
                        // null and pay_typer holds two entries when TaxiService has card payment
                        // off.
                        pay_types = new String[3];
                    }else {
                        pay_types = new String[2];
                    }
                    // наличными
                    pay_types[0] = pay_cash_string.substring(0, 1).toUpperCase()+ pay_cash_string.substring(1) ;
                    pay_typer.add( pay_types[0].substring(0, 1).toUpperCase() + pay_types[0].substring(1));
                    pay_types[1] = pay_cashless_string.substring(0, 1).toUpperCase()+ pay_cashless_string.substring(1) ;
                    pay_typer.add( pay_types[1].substring(0, 1).toUpperCase() + pay_types[1].substring(1));
                    if ((settings.isCardPayEnable())&&(TaxiService.getInstance().get_isCardpayEnable())) {
                    pay_types[2] = pay_card_string.substring(0, 1).toUpperCase()+ pay_card_string.substring(1) ;
                    pay_typer.add(pay_types[2].substring(0, 1).toUpperCase() + pay_types[2].substring(1));
                }else {show_card=false;}
                }
                else {
                    pay_types = new String[2];
                    pay_types[0] = pay_cash_string.substring(0, 1).toUpperCase()+ pay_cash_string.substring(1) ;
                    pay_typer.add( pay_types[0].substring(0, 1).toUpperCase() + pay_types[0].substring(1));
                    // Without cashless payment, card takes slot 1, so index 1 means card here, not
                    // cashless.
                    if (TaxiService.getInstance().get_isCardpayEnable()) {
                        pay_types[1] = pay_card_string.substring(0, 1).toUpperCase()+ pay_card_string.substring(1) ;
                        pay_typer.add( pay_types[1].substring(0, 1).toUpperCase() + pay_types[1].substring(1));
                    }else {show_card=false;}
                }
                break;
            }
            case "1":{
                show_card=false;
                if(use_cashless_payment){
                    // Card is never offered for order type "1", whatever the settings say.
                    pay_types = new String[2];
                    // наличными
                    pay_types[0] = pay_cash_string.substring(0, 1).toUpperCase()+ pay_cash_string.substring(1) ;
                    pay_typer.add( pay_types[0].substring(0, 1).toUpperCase() + pay_types[0].substring(1));
                    pay_types[1] = pay_cashless_string.substring(0, 1).toUpperCase()+ pay_cashless_string.substring(1) ;
                    pay_typer.add( pay_types[1].substring(0, 1).toUpperCase() + pay_types[1].substring(1));
                }
                else {
                    pay_types = new String[1];
                    // наличными
                    pay_types[0] = pay_cash_string.substring(0, 1).toUpperCase()+ pay_cash_string.substring(1) ;
                    pay_typer.add( pay_types[0].substring(0, 1).toUpperCase() + pay_types[0].substring(1));
                }
                break;
            }
            // For order type "2", index 0 is card in both branches.
            case "2":{
                if(use_cashless_payment){
                    pay_types = new String[1];
                    pay_types[0] = pay_card_string.substring(0, 1).toUpperCase()+ pay_card_string.substring(1) ;
                    pay_typer.add( pay_types[0].substring(0, 1).toUpperCase() + pay_types[0].substring(1));
                }
                else {
                    pay_types = new String[1];
                    pay_types[0] = pay_card_string.substring(0, 1).toUpperCase()+ pay_card_string.substring(1) ;
                    pay_typer.add( pay_types[0].substring(0, 1).toUpperCase() + pay_types[0].substring(1));}
                break;
            }
            // pay_types keeps the array from the previous opening and pay_typer stays empty, so
            // the list shows no options.
            default: {
                show_card=false;
            }
        }

        // show_card passes the same card availability to the adapter that decided whether a card
        // entry was added.
        adapter_dialog_type_list = new Adapter_dialog_type_list(pay_typer, OrderActivity.this,show_card);
        mRecyclerView.setAdapter(adapter_dialog_type_list);

        deleteDialog.show();


    }


}
