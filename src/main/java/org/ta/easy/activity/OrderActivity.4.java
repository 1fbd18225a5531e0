package org.ta.easy.activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import org.ta.easy.R;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.PreOrderTime;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.instances.TaxiServiceTariffs;
import org.ta.easy.map.iMap;
import org.ta.easy.orderConfirm.FOrderConfirmView;
import org.ta.easy.orderConfirm.FPresenterOrderConfirm;
import org.ta.easy.view.recycler.RecyclerAddressListAdapter;
import org.ta.easy.view.widget.SnackBarMod;

/**
 * Take order activity with UI
 */
@SuppressWarnings("All")
public class OrderActivity extends BaseMapActivity
        implements FOrderConfirmView, OnMapReadyCallback, iMap.ActivityView {

    private LinearLayout mMessage;
    private TextView mPay;

    /**
     * "0.0" is the value setCalculatedPrice treats as "no distance calculated".
     */
    private String mDistance = "0.0";
    private String mDuration = "";
    private ProposePrice mProposePrice = new ProposePrice();

    CheckBox mBonus2;
    String Bonus_Text;
    AppCompatImageView image_pay_type;
    ImageView imageView10;
    TextView text_type_cash, text_proporse_price;
    Button create_order_button;

    int pay_type_number;

    private CheckBox mBonus;
    private EditText mCommentText;
    private String mTariffName;
    private String mCurrency;
    private RecyclerAddressListAdapter mAdapter;
    private FPresenterOrderConfirm presenter;

    private boolean use_cashless_payment;
    private TaxiServiceSettings settings;

    private PopupMenu.OnMenuItemClickListener getMenuListener() {
        return new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_add:
                       addNextAddress();
                        return false;
                    case R.id.menu_tariff:
                        presenter.doOpenTariffsSelection(getCurrentTariffs());
                        break;
                    case R.id.menu_pay_choose:
                        Dialog_pay_type();
                        break;
                    case R.id.menu_recount:
                        if (mProposePrice.isEnabled()) {
                            // Recount drops any user price adjustment before asking for a new
                            // calculation, so the new price starts from the plain tariff.
                            mProposePrice.doResetValue();
                        }
                        TaxiService.getInstance().set_ProposePrice(mProposePrice);
                        presenter.doCalculatePrice();
                        break;
                }
                return false;
            }
        };
    }



    @Override
    public void doUpdateAddressList(List<AddressPush> data) {
        // The hint message stays visible while the route has at most one address.
        mMessage.setVisibility(data.size() <= 1 ? View.VISIBLE : View.GONE);
        mAdapter.setDataChanged(data);
        mAdapter.notifyDataSetChanged();
    }



    String pay_cashless_string = "cashless_payment";
    String pay_card_string = "card";

    String pay_string = "Payment type: ";
    String pay_cash_string = "cash";

    /**
     * Index order is cash, cashless, card. doPayCheckEnabled replaces this array depending on the
     * payment type and settings.
     */
    String[] pay_types = {pay_cash_string, pay_cashless_string, pay_card_string};
    String price_tarif1 = "";
    String price_bonus1 = "";

    boolean isUseBonuse = false;


    double order_price = 0;
    boolean Set_cashless_by_default = false;


    @Override
    public void doInsertBonusToField(
            double balancemMin,
            double balanceMy, double available, double real) {
        // Show or hide ID of bonuses-block
        findViewById(R.id.bonuses).setVisibility(balanceMy <= 0.0 ? View.GONE : View.VISIBLE);
        if (mBonus2 != null) {
            mBonus2.setVisibility(balanceMy <= 0.0 ? View.GONE : View.VISIBLE);
            imageView10.setVisibility(balanceMy <= 0.0 ? View.GONE : View.VISIBLE);
        }
        // Without bonuses the checkbox text and price line are left as they were.
        if (balanceMy <= 0.0) return; // return if client has none bonuses

        // The en/UK locale keeps '.' as the decimal separator, so the formatted balance can be
        // read back with Double.parseDouble. For example, 7.5 gives "7.5" and 10.0 gives "10".
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(new Locale("en", "UK"));
        formatter.applyPattern("#.##");
        String sMy = formatter.format(balanceMy);
        String sMin = formatter.format(balancemMin);
        String sAvailable = formatter.format(real);
        // The available amount is rounded to a whole number, so the bonus shown in the price line
        // is whole. For example, 12.7 gives "13".
        String _sAvailable = new DecimalFormat("#").format(real);

        // The bonus checkbox is disabled when the balance is below the minimum or nothing can be
        // spent on this order.
        if (balanceMy < balancemMin || real <= 0.0) {
            mBonus.setText(Html.fromHtml(getString(R.string.min_bonuses, sMin, sMy)), TextView.BufferType.SPANNABLE);
            getString(R.string.min_bonuses, sMin, sMy);
            mBonus.setEnabled(false);
        } else {
            double bonus1_;
            String bonus;
            mBonus.setEnabled(true);

            // A positive cap limits the bonus to the available amount. Otherwise the whole balance
            // is offered.
            if (balanceMy > available && available > 0.0) {
                mBonus.setText(Html.fromHtml(getString(R.string.bonus_available, sMy, sAvailable)), TextView.BufferType.SPANNABLE);

                bonus = getString(R.string.bonus_available, sMy, sAvailable);
                bonus1_ = Double.parseDouble(_sAvailable);

            } else {
                mBonus.setText(Html.fromHtml(getString(R.string.bonus_all, sMy)), TextView.BufferType.SPANNABLE);
                bonus = getString(R.string.bonus_all, sMy);
                bonus1_ = Double.parseDouble(sMy);

            }


            if (mBonus2 != null) {
                mBonus2.setVisibility(balanceMy <= 0.0 ? View.GONE : View.VISIBLE);
                mBonus2.setText(Html.fromHtml(bonus));
                Bonus_Text = bonus;
            }


            if (text_proporse_price != null)
                text_proporse_price.setSelected(true);

            // With more than one route id the price is shown as approximate with "~". Otherwise it
            // is shown as a starting price. The int cast truncates, so 149.9 is shown as 149.
            if (TaxiService.getInstance().getSizeId_route() > 1) {
                price_tarif1 = "<small><small>" + "~" + "</small></small>" + (int) order_price + "<small><small>" + TaxiService.getInstance().getCurrency() + "</small></small>";

            } else {
                price_tarif1 = "<small><small>" + getString(R.string.from) + "</small></small> " + ((int) order_price) + "<small><small>" + TaxiService.getInstance().getCurrency() + "</small></small>";


            }
            price_bonus1 = " -" + new DecimalFormat("#").format(bonus1_) + "<small><small><small>\u0411</small></small></small>";
            // The bonus deduction is appended in green only while bonuses are in use. Otherwise
            // only the tariff price is shown.
            if (isUseBonuse) {
                String priceWithBonus = price_tarif1 + "<font color=\"#57CA3B\">" + price_bonus1 + "</font>";
                if (text_proporse_price != null)
                    text_proporse_price.setText(Html.fromHtml(priceWithBonus));
            } else {
                if (text_proporse_price != null)
                    text_proporse_price.setText(Html.fromHtml(price_tarif1));
            }


        }
    }

    @Override
    public void doInsertCommentToField(String comment) {
        // A null or empty comment does not overwrite text already in the field.
        if (comment != null && !comment.isEmpty())
            mCommentText.setText(comment);
    }

    @Override
    public void doInsertCalculateInformation(
            boolean isPercent,
            boolean isMarkup,
            double proposePrice,
            String distance,
            double differencePrice,
            String duration) {

        mDistance = distance;
        mDuration = duration;

        // Any user price adjustment is added on top of the calculated price before display. The
        // same object is then stored on TaxiService for later use.
        if (mProposePrice.isEnabled()) {
            proposePrice += mProposePrice.getDifference();
        }
        TaxiService.getInstance().set_ProposePrice(mProposePrice);

        setCalculatedPrice(distance, proposePrice, duration);

        StringBuilder builder = new StringBuilder();
        // Integer.toHexString of an opaque ARGB colour gives eight digits, and substring(2) drops
        // the alpha byte to leave RRGGBB for the HTML font tag. For example, 0xFF112233 gives
        // "ff112233" and then "112233". A colour with a zero alpha byte gives fewer digits, so
        // this relies on opaque colours.
        String percentColor = Integer.toHexString(
                ContextCompat.getColor(getBaseContext(), R.color.md_blue_500)).substring(2);
        if (differencePrice > 0.0) {
            percentColor = Integer.toHexString(
                    ContextCompat.getColor(getBaseContext(), R.color.md_green_500)).substring(2);
        }
        if (differencePrice < 0.0) {
            percentColor = Integer.toHexString(
                    ContextCompat.getColor(getBaseContext(), R.color.md_red_500)).substring(2);
        }

        builder.append(String.format("<font color='#828282'><b>%1$s</b>:&nbsp;%2$s</font>",
                getString(R.string.tariff), mTariffName));
        // A non-zero difference adds a markup or discount line, either as a percentage or as an
        // amount in the current currency.
        if (differencePrice > 0.0 || differencePrice < 0.0) {
            builder.append("<br>");
            builder.append(String.format("<font color='#%s'>", percentColor));
            builder.append(String.format("%s:&nbsp;", getString(isMarkup ? R.string.markup : R.string.discount)));
            if (isPercent) {
                // "%%" produces a literal percent sign.
                builder.append(String.format("%s%%</font>&nbsp;", differencePrice));
            } else {
                builder.append(String.format("%1$s %2$s</font>&nbsp;", differencePrice, mCurrency));
            }
        }
        ((TextView) findViewById(R.id.markup_bonus)).setText(
                Html.fromHtml(builder.toString()), TextView.BufferType.SPANNABLE);
    }

    private void setCalculatedPrice(String distance, double price, String duration) {
        // Only the exact string "0.0" counts as "no distance calculated". In that case the alert
        // is shown and the minimum-price text is used instead of the approximate one.
        boolean flag = !distance.equals("0.0");
        findViewById(R.id.calc_alert).setVisibility(flag ? View.GONE : View.VISIBLE);
        if (flag) {
            StringBuilder builder = new StringBuilder(getString(R.string.approximate));
            builder.append("<br>");
            // Two decimal places in the device locale.
            builder.append(String.format(Locale.getDefault(), "<b>%1$.02f %2$s</b>",
                    price, mCurrency));
            builder.append(String.format(" %1$s %2$s.", distance,
                    TaxiService.getInstance().getMeasure(getBaseContext())));
            if (duration != null && !duration.isEmpty()) {
                builder.append(String.format(" %s", duration));
            }
            ((TextView) findViewById(R.id.orderPrice)).setText(
                    Html.fromHtml(builder.toString()), TextView.BufferType.SPANNABLE);
        } else {
            ((TextView) findViewById(R.id.orderPrice)).setText(String.format(
                    getString(R.string.price_min), price, mCurrency));
        }
    }

    @Override
    public void doCalculationDistanceError() {
        // The error stays on screen for 15 seconds unless dismissed.
        new SnackBarMod(findViewById(R.id.mainView)).setDismissible().setBackground(Color.RED).
                setMessage(R.string.distance_calc_failed).setDuration(15000).build().show();
    }

    @Override
    public void doSwitchVisibilityProgressBar(int state) {
        // state must be a View visibility constant.
        findViewById(R.id.progress).setVisibility(state);
    }

    @Override
    public void doFillTariffName(TaxiServiceTariffs.Tariff tariff) {

        ImageView icon1_ordertype = (ImageView) findViewById(R.id.img_tariff_icon1);
        ImageView icon2_ordertype = (ImageView) findViewById(R.id.img_tariff_icon2);

        if (tariff != null) {
            // A negative tariff id stands for the default tariff, so the default name is used.
            if (tariff.getId() < 0) {
                mTariffName = getString(R.string.defaults);
            } else {
                mTariffName = tariff.getName();
                if (tariff.getOrder_type_in_app() != null) {

                    // Order type "0" shows both icons and hides the card icon when card payment is
                    // off. "1" and "2" hide the first icon and put a single icon in the second
                    // slot. Other values leave both icons as they were.
                    switch (tariff.getOrder_type_in_app()) {
                        case "0":
                            icon1_ordertype.setVisibility(View.VISIBLE);
                            Glide.with(getApplicationContext()).load(R.drawable.tariff_icon).into(icon1_ordertype);
                            Glide.with(getApplicationContext()).load(R.drawable.ic_credit_card).into(icon2_ordertype);
                            if (!settings.isCardPayEnable()) {
                                icon2_ordertype.setVisibility(View.INVISIBLE);
                            }

                            break;
                        case "1":
                            icon1_ordertype.setVisibility(View.INVISIBLE);
                            Glide.with(getApplicationContext()).load(R.drawable.tariff_icon).into(icon2_ordertype);

                            break;
                        case "2":
                            icon1_ordertype.setVisibility(View.INVISIBLE);
                            Glide.with(getApplicationContext()).load(R.drawable.ic_credit_card).into(icon2_ordertype);
                            break;


                    }


                }
            }
        } else {
            mTariffName = getString(R.string.defaults);
        }
    }

    @Override
    public void doOrderAction(OrderAction action) {
        // The progress dialog is closed before either outcome is handled.
        setProgressDialogActive(false, null);
        switch (action) {
            case OPEN_ORDER:
                Intent intent = new Intent(this, MapPendingOrder.class);
                // NEW_TASK with CLEAR_TASK removes this screen from the back stack. Back from the
                // pending order then does not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("THIS_IS_WHOLE_ORDER", getOrder());
                startActivity(intent);
                break;
            // After a failed order both action buttons are enabled again so the user can retry.
            case FAIL_ORDER:
                if (create_order_button != null)
                    create_order_button.setClickable(true);
                if (create_order_button != null)
                    create_order_button.setEnabled(true);

                findViewById(R.id.btnAction).setClickable(true);
                findViewById(R.id.btnAction).setEnabled(true);

                break;
        }
    }

    @Override
    public void doHideUsesVisa(final Boolean muHideUsesVisa) {
        // The Boolean is unboxed here, so a null argument throws.
        findViewById(R.id.card).setVisibility(muHideUsesVisa ? View.GONE : View.VISIBLE);
    }

    @Override
    public void doInsertPreOrderToField(PreOrderTime time) {
        TextView textView = (TextView) findViewById(R.id.message);
        // Both branches store the time on the order. Only a real pre-order shows the formatted
        // date.
        if (!time.isPreOrder()) {
            textView.setText(getResources().getString(R.string.time_select));
            getOrder().setPreOrderTime(time);
        } else {
            SimpleDateFormat format = new SimpleDateFormat("dd:MM:yyyy HH:mm", Locale.getDefault());
            String dateTime = format.format(time.getInMilliseconds());
            textView.setText(dateTime);
            getOrder().setPreOrderTime(time);
        }

    }

    @Override
    public void doPreOrderFieldVisible(int visibility) {
        findViewById(R.id.pre_order).setVisibility(visibility);
    }

    @Override
    public void doPayCheckEnabled(String type_pay) {

        pay_type_number = 0;
        int tariff_def = settings.getTariffDefault();

        // This loop runs before the type_pay null check. A car type that is not numeric throws
        // NumberFormatException even when no payment type is given. When several tariffs match,
        // the last index wins.
        for (int i = 0; i < getCurrentTariffs().getTariffList().size(); i++) {
            if (Integer.parseInt(getCurrentTariffs().getTariff(i).getCarType()) == tariff_def) {
                tariff_def = i;
            }
        }
        if (type_pay == null) {
            return;
        }
        // Rules by payment type. "0" offers cash plus cashless, and card when enabled; without
        // cashless it offers cash and card. "1" offers cash plus cashless, or cash only. "2"
        // offers card only. Any other value leaves pay_types unchanged.
        switch (type_pay) {
            case "0":
                if (use_cashless_payment) {
                    if (settings.isCardPayEnable())
                        pay_types = new String[3];
                    else
                        pay_types = new String[2];

                    pay_types[0] = pay_cash_string;
                    pay_types[1] = pay_cashless_string;

                    if (TaxiService.getInstance().get_isNewOrderActivity()) {

                        if (Set_cashless_by_default) {
                            // Capitalises the first letter for display, so "cashless_payment"
                            // becomes "Cashless_payment". This needs a non-empty string.
                            text_type_cash.setText(pay_types[1].substring(0, 1).toUpperCase() + pay_types[1].substring(1));
                            mPay.setText(String.format(pay_string, pay_cashless_string));
                            // Index 1 in pay_types is the cashless entry.
                            TaxiService.getInstance().set_New_dialog_type_pay(1);
                        } else {
                            text_type_cash.setText(pay_types[0].substring(0, 1).toUpperCase() + pay_types[0].substring(1));
                            mPay.setText(String.format(pay_string, pay_cash_string));
                        }

                    }

                    pay_types[1] = pay_cashless_string;
                    if (settings.isCardPayEnable()) {
                        pay_types[2] = pay_card_string;
                        image_pay_type.setImageResource(R.drawable.tariff_icon);
                    }
                    if (!TaxiService.getInstance().get_isNewOrderActivity()) {
                        if (Set_cashless_by_default) {
                            mPay.setText(String.format(pay_string, pay_cashless_string));

                            image_pay_type.setImageResource(R.drawable.ic_briefcase_outline);
                        }
                    }
                } else {
                    pay_types = new String[2];
                    pay_types[0] = pay_cash_string;
                    if (TaxiService.getInstance().get_isNewOrderActivity()) {
                        text_type_cash.setText(pay_types[0].substring(0, 1).toUpperCase() + pay_types[0].substring(1));
                    }
                    pay_types[1] = pay_card_string;
                    mPay.setText(String.format(pay_string, pay_cash_string));
                    image_pay_type.setImageResource(R.drawable.tariff_icon);
                }
                break;

            case "1":
                if (use_cashless_payment) {
                    pay_types = new String[2];
                    pay_types[0] = pay_cash_string;
                    pay_types[1] = pay_cashless_string;

                    if (TaxiService.getInstance().get_isNewOrderActivity()) {

                        if (Set_cashless_by_default) {
                            text_type_cash.setText(pay_types[1].substring(0, 1).toUpperCase() + pay_types[1].substring(1));
                            TaxiService.getInstance().set_New_dialog_type_pay(1);
                            mPay.setText(String.format(pay_string, pay_cashless_string));
                        } else {
                            text_type_cash.setText(pay_types[0].substring(0, 1).toUpperCase() + pay_types[0].substring(1));
                            mPay.setText(String.format(pay_string, pay_cash_string));
                        }

                    }

                    pay_types[1] = pay_cashless_string;
                    mPay.setText(String.format(pay_string, pay_cash_string));

                    image_pay_type.setImageResource(R.drawable.tariff_icon);
                    if (!TaxiService.getInstance().get_isNewOrderActivity()) {
                        if (Set_cashless_by_default) {
                            mPay.setText(String.format(pay_string, pay_cashless_string));
                            image_pay_type.setImageResource(R.drawable.ic_briefcase_outline);
                        }
                    }
                } else {
                    pay_types = new String[1];
                    pay_types[0] = pay_cash_string;
                    if (TaxiService.getInstance().get_isNewOrderActivity()) {
                        text_type_cash.setText(pay_types[0].substring(0, 1).toUpperCase() + pay_types[0].substring(1));
                    }
                    mPay.setText(String.format(pay_string, pay_cash_string));
                    image_pay_type.setImageResource(R.drawable.tariff_icon);
                }


                break;
            case "2":
                pay_types = new String[1];
                pay_types[0] = pay_card_string;
                mPay.setText(String.format(pay_string, pay_types[0]));

                image_pay_type.setImageResource(R.drawable.ic_credit_card);
                // The card-only case also updates the new-order screen label.
                if (TaxiService.getInstance().get_isNewOrderActivity()) {
                    text_type_cash.setText(pay_card_string.substring(0, 1).toUpperCase() + pay_card_string.substring(1));
                    Log.e("dgfkdfgh34", mPay.getText().toString());

                }

                // Card-only payment continues straight into doPayments.
                doPayments();
                break;

        }
    }

    private void editAddress(int pos) {
        Intent intent = new Intent(this, MapAddressEdit.class);
        intent.putExtra("index", pos);
        // The result comes back to onActivityResult with request code 888.
        startActivityForResult(intent, 888);
    }

    private void choiceCar(Order order) {

        Intent intent = new Intent(this, ChoiceCar.class);
        // The first route point is the start place, so the order needs at least one point.
        intent.putExtra("THIS_IS_BEGIN_PLACE", order.getRoad(0).getLatitudeLongitude());
        intent.putExtra("THIS_IS_OUR_ORDER", order);
        // The result comes back to onActivityResult with request code 999.
        startActivityForResult(intent, 999);
    }
}
