// Stand-in for Google Play services' Task (the real tasks library comes with Google Play
// services): the result of an asynchronous call; success listeners are called on the main thread
// once it succeeds, and an activity's listener is dropped when that activity is gone.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> mWaiting = new ArrayList<>();
    private boolean mComplete;
    private boolean mSuccessful;
    private TResult mResult;

    public Task() {
    }

    /** Completes the task with a result and calls the listeners added so far. */
    public void setResult(TResult result) {
        complete(true, result);
    }

    /** Completes the task as failed: success listeners are not called. */
    public void setFailed() {
        complete(false, null);
    }

    /**
     * The listener is still called while the activity is only stopped, unlike Play services, which
     * drops an activity's listener in onStop.
     */
    public Task<TResult> addOnSuccessListener(final Activity activity,
                                              final OnSuccessListener<? super TResult> listener) {
        Runnable call = new Runnable() {
            @Override
            public void run() {
                if (mSuccessful && !activity.isFinishing() && !activity.isDestroyed()) {
                    listener.onSuccess(mResult);
                }
            }
        };
        synchronized (this) {
            if (!mComplete) {
                mWaiting.add(call);
                return this;
            }
        }
        mHandler.post(call);
        return this;
    }

    private void complete(boolean successful, TResult result) {
        List<Runnable> calls;
        synchronized (this) {
            if (mComplete) {
                throw new IllegalStateException("Task is already complete");
            }
            mComplete = true;
            mSuccessful = successful;
            mResult = result;
            calls = new ArrayList<>(mWaiting);
            mWaiting.clear();
        }
        for (Runnable call : calls) {
            mHandler.post(call);
        }
    }
}
