package org.ta.easy.activity.menu;

import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.utils.net.OkAsyncPost;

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

        JSONObject body = new JSONObject();
        try {
            body.put("command", "get_bonus");
            body.put("id_taxi", String.valueOf(TaxiService.getInstance().getId()));
            body.put("phone", Customer.getInstance().getPhone());
            body.put("code", Customer.getInstance().getCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkAsyncPost post = new OkAsyncPost(String.format("https://%s/taxi/client_app/get_taxi_light.php", TaxiService.getInstance().getIp()));
        post.addHeader("Content-Type", "application/json");
        post.addBodyString(body.toString());
        post.doRequest(new OkAsyncPost.CustomCallback() {
            @Override
            public void onSucess(String response) {
                try {
                    double bonus = new JSONObject(response).getJSONObject("get_bonus").getDouble("bonus");
                    mBalance.setText(getString(R.string.bonus_balance_value, bonus, TaxiService.getInstance().getCurrency()));
                } catch (JSONException e) {
                    mBalance.setText(R.string.bonus_error);
                }
            }

            @Override
            public void onFailure(String error) {
                mBalance.setText(R.string.bonus_error);
            }
        });
    }
}
