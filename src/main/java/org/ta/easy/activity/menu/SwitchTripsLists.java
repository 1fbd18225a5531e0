/*
 * Shows the customer's trips. onCreate sets up an empty list whose empty view carries a loading
 * text, then sends "get_trips". readTrips turns the "current" and "past" arrays into ready-made
 * row strings kept in mCurrent and mPast, and showTrips puts whichever list the radio group
 * selects into the adapter. Switching the radio only swaps these cached lists and sends no new
 * request.
 */
package org.ta.easy.activity.menu;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.CommandQuery;
import org.ta.easy.queries.api.utils.Options;

/**
 * The customer's trips from the server (get_trips), switching between the current and the past
 * ones.
 */
public class SwitchTripsLists extends BaseActivity {
    private static final String TAG = "SwitchTripsLists";

    /**
     * Both lists are filled once per answer and read again by showTrips on every switch, so they
     * hold the rows the adapter does not currently show.
     */
    private final List<String> mCurrent = new ArrayList<>();
    private final List<String> mPast = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private RadioGroup mSwitch;
    private TextView mEmpty;

    @Override
    public int setResourceLayout() {
        return R.layout.activity_switch_trips_lists;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEmpty = findViewById(R.id.trips_empty);
        // mEmpty also works as a status line: it reads loading until the answer arrives, then
        // empty or error. It is visible only while the adapter has no rows.
        mEmpty.setText(R.string.trips_loading);
        ListView list = findViewById(R.id.trips_list);
        list.setEmptyView(mEmpty);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(mAdapter);
        mSwitch = findViewById(R.id.trips_switch);
        mSwitch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showTrips();
            }
        });

        CommandQuery.send(new Options(TaxiService.getInstance(), Customer.getInstance()), "get_trips", null,
                new CommandQuery.OnAnswerListener() {
            @Override
            public void onAnswer(JSONObject trips) {
                try {
                    // A missing array just empties that list. An element that is not an object
                    // throws JSONException, which ends in the error text; the lists then keep
                    // whatever readTrips had added before the throw.
                    readTrips(trips.optJSONArray("current"), mCurrent);
                    readTrips(trips.optJSONArray("past"), mPast);
                    mEmpty.setText(R.string.trips_empty);
                    showTrips();
                } catch (JSONException e) {
                    mEmpty.setText(R.string.trips_error);
                }
            }

            @Override
            public void onFail(CommandQuery.Fail fail) {
                mEmpty.setText(R.string.trips_error);
            }
        });
    }

    /**
     * Clears the list first, then builds one trip_row string per trip from its date, route, price,
     * the service currency and its status. optString turns a missing field into an empty string,
     * so a trip with only a date and a price shows a blank route and status.
     */
    private void readTrips(JSONArray array, List<String> list) throws JSONException {
        list.clear();
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject trip = array.getJSONObject(i);
            list.add(getString(R.string.trip_row, trip.optString("date"), trip.optString("route"),
                    trip.optString("price"), TaxiService.getInstance().getCurrency(), trip.optString("status")));
        }
    }

    private void showTrips() {
        mAdapter.clear();
        // Any checked id other than trips_past, including nothing checked, shows the current
        // trips.
        mAdapter.addAll(mSwitch.getCheckedRadioButtonId() == R.id.trips_past ? mPast : mCurrent);
    }
}
