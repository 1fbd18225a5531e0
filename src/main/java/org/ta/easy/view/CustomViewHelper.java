/*
 * Builds the app's shared AlertDialogs around one Context: choosing and dialling a phone number, a
 * privacy policy that must be accepted or declined, and the service's welcome text. The policy and
 * welcome texts are rendered as HTML with tappable links. Accepting the policy writes a
 * preference, then sends privacy_policy_agree to the server through CommandQuery. On the answer it
 * rewrites TaxiService's settings with the agreement set.
 */
package org.ta.easy.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.R;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.CommandQuery;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.instances.TaxiServiceSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialogs shared by the screens: the phone call chooser, the privacy policy and the service's
 * welcome message.
 */
public class CustomViewHelper {
    private static final String TAG = "CustomViewHelper";

    /** Preference written when the privacy policy is agreed to. */
    private static final String PREF_PRIVACY_AGREE = "privacy_policy_agree";

    /**
     * Used by the phone and welcome dialogs and by sendPrivacyAgree; showOurPrivacy builds on the
     * context passed to it instead.
     */
    private final Context mContext;

    public CustomViewHelper(Context context) {
        mContext = context;
    }

    /**
     * Calls the service: straight away when it has one phone, otherwise after a choice from the
     * list. The phone permission must already be granted.
     */
    public void getCallTo(List<String> phones) {
        // An empty driver phone adds no driver row.
        getCallTo(phones, "");
    }

    /**
     * As getCallTo(phones), with the driver's phone first in the list when it is not empty.
     */
    public void getCallTo(List<String> phones, String driverPhone) {
        // numbers and titles are filled in step, so a tapped index picks the matching number.
        final List<String> numbers = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        // Blank entries are skipped and the kept ones trimmed. Example: driver " 0501 " with
        // phones ["0441", " "] gives numbers [0501, 0441] and a two-row dialog; with no driver
        // phone the same list dials 0441 at once.
        if (driverPhone != null && !driverPhone.trim().isEmpty()) {
            numbers.add(driverPhone.trim());
            titles.add(mContext.getString(R.string.views_call_driver, driverPhone.trim()));
        }
        if (phones != null) {
            for (String phone : phones) {
                if (phone != null && !phone.trim().isEmpty()) {
                    numbers.add(phone.trim());
                    titles.add(phone.trim());
                }
            }
        }
        // Nothing to call, so no dialog and no intent.
        if (numbers.isEmpty()) {
            return;
        }
        if (numbers.size() == 1) {
            call(numbers.get(0));
            return;
        }
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.views_call_title)
                .setItems(titles.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        call(numbers.get(which));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void call(String number) {
        // ACTION_CALL dials without asking, which needs the CALL_PHONE permission; without it
        // startActivity throws SecurityException.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        // Android refuses to start an activity from a non-Activity context unless the activity
        // opens a new task.
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
    }

    /**
     * Shows the privacy policy (text, or the address of a page) until the user answers. Agreeing
     * stores the answer in the given preferences and tells the server, whose settings carry the
     * agreement from then on; declining closes the screen.
     */
    public void showOurPrivacy(final Context context, String policy, final SharedPreferences.Editor editor) {
        String text = policy == null ? "" : policy.trim();
        // A bare address becomes a link to itself; any other text is taken as HTML as given.
        if (text.startsWith("http://") || text.startsWith("https://")) {
            text = String.format("<a href=\"%s\">%s</a>", text, text);
        }
        TextView view = new TextView(context);
        // 16 dp converted to pixels for this screen's density, e.g. 32 px at density 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        view.setPadding(padding, padding, padding, padding);
        view.setText(Html.fromHtml(text));
        // LinkMovementMethod makes the links in the rendered text open when tapped.
        view.setMovementMethod(LinkMovementMethod.getInstance());

        // Not cancelable: back presses and outside taps are ignored, so the dialog closes only
        // through one of its two buttons.
        new AlertDialog.Builder(context)
                .setTitle(R.string.views_privacy_title)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.views_privacy_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The preference is set before the server is told, so a failed send still
                        // leaves it true locally.
                        editor.putBoolean(PREF_PRIVACY_AGREE, true).apply();
                        sendPrivacyAgree();
                    }
                })
                .setNegativeButton(R.string.views_privacy_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining is stored as false and closes the screen when the context is
                        // an Activity; otherwise only the dialog closes.
                        editor.putBoolean(PREF_PRIVACY_AGREE, false).apply();
                        if (context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                    }
                })
                .show();
    }

    /**
     * A failure only produces a log line, and nothing here retries.
     */
    private void sendPrivacyAgree() {
        JSONObject fields = new JSONObject();
        try {
            fields.put("agree", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CommandQuery.send(new Options(TaxiService.getInstance(), Customer.getInstance()), "privacy_policy_agree", fields,
                new CommandQuery.OnAnswerListener() {
            @Override
            public void onAnswer(JSONObject answer) {
                Log.i(TAG, "privacy_policy_agree " + answer);
                // the settings that the screens read carry the agreement, stored as get_settings' would be
                TaxiService service = TaxiService.getInstance();
                // The settings JSON is read back from the content values' "title" entry, the
                // agreement is added, and the result is stored with the helper's context as the
                // Activity.
                try {
                    service.setSettings(new TaxiServiceSettings(new JSONObject(service.getSettings().getContentValues()
                            .getAsString("title")).put("privacy_policy_agree", true)), (Activity) mContext);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(CommandQuery.Fail fail) {
                Log.e(TAG, "privacy_policy_agree " + fail.getMessage());
            }
        });
    }

    /**
     * The service's welcome text in a dialog titled with the service's name.
     */
    public void showWelcomeMessage(TaxiServiceInfo info) {
        TextView view = new TextView(mContext);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                mContext.getResources().getDisplayMetrics());
        view.setPadding(padding, padding, padding, padding);
        view.setText(Html.fromHtml(info.getWelcome()));
        view.setMovementMethod(LinkMovementMethod.getInstance());
        // Cancelable, unlike the policy dialog, since nothing depends on the answer.
        new AlertDialog.Builder(mContext)
                .setTitle(info.getName())
                .setView(view)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
