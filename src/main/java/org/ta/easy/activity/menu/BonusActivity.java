/*
 * Shows the customer's bonus balance. onCreate puts a loading text in the balance view and sends
 * the "get_bonus" command with the current service and customer. On an answer the text becomes the
 * amount, formatted with the service currency; it becomes an error text when the answer has no
 * numeric "bonus" or the request fails.
 */
package org.ta.easy.activity.menu;

import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.CommandQuery;
import org.ta.easy.queries.api.utils.Options;

/**
 * The customer's bonus balance, asked from the server (get_bonus).
 */
public class BonusActivity extends BaseActivity {
    private static final String TAG = "BonusActivity";

    private TextView mBalance;

    @Override
    public int setResourceLayout() {
        return R.layout.activity_bonus;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBalance = findViewById(R.id.bonus_balance);
        mBalance.setText(R.string.bonus_loading);

        CommandQuery.send(new Options(TaxiService.getInstance(), Customer.getInstance()), "get_bonus", null,
                new CommandQuery.OnAnswerListener() {
            @Override
            public void onAnswer(JSONObject answer) {
                try {
                    // getDouble throws JSONException when "bonus" is missing or not a number, and
                    // the catch below then shows the error text instead of leaving the loading
                    // text in place.
                    double bonus = answer.getDouble("bonus");
                    mBalance.setText(getString(R.string.bonus_balance_value, bonus, TaxiService.getInstance().getCurrency()));
                } catch (JSONException e) {
                    mBalance.setText(R.string.bonus_error);
                }
            }

            @Override
            public void onFail(CommandQuery.Fail fail) {
                mBalance.setText(R.string.bonus_error);
            }
        });
    }
}
