/*
 * Keeps runtime permission requests in a static map from request code to listener.
 * QueryPermission.getCheckPermission answers at once when the activity already holds everything.
 * Otherwise it stores the listener and asks the system for the missing permissions. The activity's
 * result callback must forward to the static onRequestPermissionsResult, which takes the listener
 * out and reports either a full grant or the denied names. At start it also passes TaxiService the
 * stored isNew_Activity flag together with the application context.
 */
package org.ta.easy;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.instances.TaxiService;

/**
 * The application: gives TaxiService its context at start and keeps the runtime permission
 * requests that the activities make until their answers come back.
 */
public class PermissionApplication extends Application {

    public interface OnPermissionListener {
        void onPermissionGranted();

        void onPermissionDenied(String[] permissions);
    }

    /**
     * Listeners waiting for an answer, by request code.
     */
    private static final SparseArray<OnPermissionListener> sListeners = new SparseArray<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // TaxiService.get_isNewOrderActivity reads the preference through this context.
        TaxiService.getInstance().set_isNewOrderActivity(this,
                getSharedPreferences("UserInfo", MODE_PRIVATE).getBoolean("isNew_Activity", false));
    }

    /**
     * Passes the answer of a request made by QueryPermission to its listener.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes with no waiting listener are ignored. The listener is removed before it is called,
        // so each request is answered at most once.
        OnPermissionListener listener = sListeners.get(requestCode);
        if (listener == null) return;
        sListeners.remove(requestCode);
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A permission with no matching result entry counts as denied. For example,
            // permissions {A, B} with results {GRANTED} give denied {B}.
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED)
                denied.add(permissions[i]);
        }
        // An empty permissions array goes to onPermissionDenied with an empty array, never to
        // onPermissionGranted.
        if (denied.isEmpty() && permissions.length > 0)
            listener.onPermissionGranted();
        else
            listener.onPermissionDenied(denied.toArray(new String[0]));
    }

    /**
     * A set of permissions asked for under one request code.
     */
    public static class QueryPermission {
        private final int mRequestCode;
        private final String[] mPermissions;

        public QueryPermission(int requestCode, String... permissions) {
            mRequestCode = requestCode;
            mPermissions = permissions;
        }

        /**
         * Calls the listener at once when every permission is held, otherwise asks the user for
         * the missing ones and calls it with the answer.
         */
        public void getCheckPermission(Activity activity, OnPermissionListener listener) {
            List<String> missing = new ArrayList<>();
            for (String permission : mPermissions) {
                if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                    missing.add(permission);
            }
            if (missing.isEmpty()) {
                listener.onPermissionGranted();
                return;
            }
            // Storing under the request code replaces any listener still waiting on that code. The
            // answer arrives later through onRequestPermissionsResult.
            sListeners.put(mRequestCode, listener);
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), mRequestCode);
        }
    }
}
