/*
 * Checks a promo code. The trimmed text is rejected when empty. Otherwise the button is disabled
 * and an OkAsyncQuery GET to the service's promo URI starts. Both a parsed answer and a failure
 * re-enable the button and write into the answer text. The answer is read as a JSON object
 * containing a promo object, whose message is shown.
 */
package org.ta.easy.activity.menu;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import es.dmoral.toasty.Toasty;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.utils.net.OkAsyncQuery;

/**
 * Sends a promo code to the service (TaxiService.getPromoUri) and shows the server's answer. An
 * empty code is refused.
 */
public class ActivityPromo extends BaseActivity {
    private static final String TAG = "ActivityPromo";

    private TextView mAnswer;
    private Button mSend;

    @Override
    public int setResourceLayout() {
        return R.layout.activity_promo;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText code = findViewById(R.id.promo_code);
        mAnswer = findViewById(R.id.promo_answer);
        mSend = findViewById(R.id.promo_send);
        set_buttons(mSend, TaxiService.getInstance().getBrandColor());
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String promo = code.getText().toString().trim();
                if (promo.isEmpty()) {
                    Toasty.error(getApplicationContext(), R.string.promo_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                mSend.setEnabled(false);
                sendPromo(promo);
            }
        });
    }

    private void sendPromo(final String promo) {
        new OkAsyncQuery() {
            {
                // The request starts in the instance initializer, that is, as soon as the
                // anonymous query object is created.
                getQuery(TaxiService.getInstance().getPromoUri(promo));
            }

            @Override
            protected void onParse(ResponseBody body, String result, String request, int code) {
                // Re-enabled on every answer so another code can be tried.
                mSend.setEnabled(true);
                try {
                    // A promo object without a message shows an empty text. A body that is not
                    // JSON, or that lacks the promo object, shows promo_error.
                    mAnswer.setText(new JSONObject(result).getJSONObject("promo").optString("message"));
                } catch (JSONException e) {
                    mAnswer.setText(R.string.promo_error);
                }
            }

            @Override
            protected void onError(IOException e, int code) {
                mSend.setEnabled(true);
                mAnswer.setText(R.string.promo_error);
            }
        };
    }
}
