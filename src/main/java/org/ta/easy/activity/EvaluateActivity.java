/*
 * Rates the driver of a finished order. The send button is disabled on its first tap, and the star
 * rating is rounded to a whole number and sent with the comment through CommandQuery. Whatever the
 * answer, the screen then clears the task and opens the pick-up map. A status of 1 in the answer
 * means the rating was accepted. Any other status, or a failed request, shows an error toast.
 */
package org.ta.easy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.R;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.CommandQuery;
import org.ta.easy.queries.api.utils.Options;

/**
 * The driver rating of a finished order ("evaluate_order_id"): sends it to the server
 * (rate_driver), then opens the pick-up map.
 */
public class EvaluateActivity extends BaseActivity {
    private static final String TAG = "EvaluateActivity";

    @Override
    public int setResourceLayout() {
        return R.layout.activity_evaluate;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 0 when the extra is missing, and it is sent as a string.
        final int idOrder = getIntent().getIntExtra("evaluate_order_id", 0);
        final RatingBar rating = findViewById(R.id.evaluate_rating);
        final EditText comment = findViewById(R.id.evaluate_comment);
        final Button send = findViewById(R.id.evaluate_send);
        set_buttons(send, TaxiService.getInstance().getBrandColor());
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second tap cannot send twice. It is never re-enabled, because
                // every answer leaves this screen.
                send.setEnabled(false);
                // Math.round turns half stars into whole ones, so 3.5 becomes 4.
                sendRating(idOrder, Math.round(rating.getRating()), comment.getText().toString());
            }
        });
    }

    private void sendRating(int idOrder, int rating, String comment) {
        JSONObject fields = new JSONObject();
        try {
            fields.put("id_order", String.valueOf(idOrder));
            fields.put("rating", rating);
            fields.put("comment", comment);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CommandQuery.send(new Options(TaxiService.getInstance(), Customer.getInstance()), "rate_driver", fields,
                new CommandQuery.OnAnswerListener() {
            @Override
            public void onAnswer(JSONObject answer) {
                // A missing status reads as 0 and is treated as a failure.
                if (answer.optInt("status", 0) == 1)
                    Toast.makeText(getApplicationContext(), R.string.evaluate_thanks, Toast.LENGTH_SHORT).show();
                else
                    Toasty.error(getApplicationContext(), getString(R.string.evaluate_error)).show();
                openPickUp();
            }

            @Override
            public void onFail(CommandQuery.Fail fail) {
                Toasty.error(getApplicationContext(), fail.getMessage()).show();
                openPickUp();
            }
        });
    }

    private void openPickUp() {
        Intent intent = new Intent(this, MapAddressPickUp.class);
        // Clearing the task leaves the pick-up map as the only screen, so back does not return to
        // the rating.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
