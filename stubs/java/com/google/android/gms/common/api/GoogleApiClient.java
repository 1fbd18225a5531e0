// Stand-in for Google Play services' GoogleApiClient (the real one needs Google Play services on
// the device): only its connection callbacks interface.
package com.google.android.gms.common.api;

import android.os.Bundle;

/**
 * Has only the connection callbacks interface, none of the real client's methods such as connect.
 */
public abstract class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }
}
