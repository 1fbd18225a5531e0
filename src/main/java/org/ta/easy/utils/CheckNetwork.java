package org.ta.easy.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import org.ta.easy.utils.net.OkAsyncQuery;

/**
 * Check connection to network and internet
 */
@SuppressLint("ObsoleteSdkInt")
public final class CheckNetwork extends ContextWrapper{

    /**
     *  Check connection to network and internet
     */
    public interface OnCheckNetwork {
        void onNetwork(boolean isNetwork);
        void onInternet(boolean isInternet);
    }

    /**
     * System service that reports the network state
     */
    private final ConnectivityManager mConnectivityManager;

    /**
     * @param base context
     */
    public CheckNetwork(Context base) {
        super(base);
        mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    }

    /**
     * Check available network and, if requested, internet access.
     * <p>Internet access is only checked in background below API 28, otherwise it is reported as available.</p>
     *
     * @param _internet flag if need check internet
     * @param listener receives the results, nothing is done if null
     */
    public void isNetworkAvailable(boolean _internet, @Nullable OnCheckNetwork listener) {
        if(listener != null){
            if(isOnline()){
                listener.onNetwork(true);
                // From API 28 (P) no request is made, and internet is reported as available.
                if(_internet && Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                    new UrlCheck2("https://connectivity-check.example", listener);
                else listener.onInternet(true);
            }else listener.onNetwork(false);
        }
    }

    /**
     * @return true if there is an active network
     * @see #isNetworkAvailable(boolean, OnCheckNetwork)
     */
    @SuppressLint("WrongConstant")
    public boolean isOnline(){
        // Only tests that an active network exists, not that it can reach the internet. A missing
        // ConnectivityManager counts as offline.
        NetworkInfo activeNetworkInfo = mConnectivityManager != null?
                mConnectivityManager.getActiveNetworkInfo(): null;
        return activeNetworkInfo != null;
    }

    /**
     * Internal class for check in background task
     */
    @Deprecated
    private static class UrlCheck extends AsyncTask<URLConnection, Void, Boolean> {

        /**
         * Listener to upload result
         */
        private final OnCheckNetwork mListener;

        /**
         * Default constructor
         * @param _url string of url to check
         * @param listener uploader, can't be null!
         */
        UrlCheck(@NonNull String _url, @NonNull OnCheckNetwork listener) {
            mListener = listener;
            try {
                // The check starts from the constructor. An IOException from openConnection is
                // reported as no internet at once, on the calling thread.
                execute(new URL(_url).openConnection());
            } catch (IOException e) {
                mListener.onInternet(false);
                Log.e(getClass().getName(), "Error checking internet connection", e);
            }
        }

        /**
         * Default constructor
         * @param listener uploader, can't be null!
         */
        UrlCheck(@NonNull OnCheckNetwork listener) {
            this("http://clients3.google.com/generate_204", listener);
        }

        @WorkerThread
        @Override
        protected Boolean doInBackground(URLConnection... connections) {
            try {
                // The URL must be http or https, since the connection is cast to
                // HttpURLConnection.
                HttpURLConnection connection = (HttpURLConnection) connections[0];
                connection.setRequestProperty("User-Agent", "Android");
                // Asks the server not to keep the connection alive, so each check opens a fresh
                // one.
                connection.setRequestProperty("Connection", "close");
                // Only the connect phase is limited to 1.5 seconds. Reading uses the connection's
                // default timeout.
                connection.setConnectTimeout(1500);
                connection.connect();
                final int respondCode = connection.getResponseCode();
                final int length = connection.getContentLength();
                return (respondCode == 204 && length <= 0);
            } catch (IOException e) {
                Log.e(getClass().getName(), "Error checking internet connection", e);
            }
            return false;
        }

        @MainThread
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            mListener.onInternet(result);
        }
    }

    /**
     * Runs the check through OkAsyncQuery. The request starts from the constructor, so creating an
     * instance is enough.
     */
    private static class UrlCheck2 extends OkAsyncQuery {

        /**
         * Listener to upload result
         */
        private final OnCheckNetwork mListener;

        /**
         * Default constructor
         * @param _url string of url to check
         * @param listener uploader, can't be null!
         */
        UrlCheck2(@NonNull String _url, @NonNull OnCheckNetwork listener) {
            // Assigned before the query is started, since the callbacks read it.
            mListener = listener;
            addHeaders(new Headers.Builder()
                    .add("User-Agent", "Android")
                    .add("Connection", "close")
            );
            getQuery(Uri.parse(_url), false, 2);
        }

        /**
         * Default constructor
         * @param listener uploader, can't be null!
         */
        UrlCheck2(@NonNull OnCheckNetwork listener) {
            this("http://clients3.google.com/generate_204", listener);
        }

        @Override
        protected void onParse(ResponseBody _body, @Nullable String _html, String _request, int _code) {
            mListener.onInternet(_code == 204 && (_html == null || _html.isEmpty()));
        }

        @Override
        protected void onError(IOException _e, int _code) {
            mListener.onInternet(false);
        }
    }
}
