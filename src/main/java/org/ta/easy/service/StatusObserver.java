/*
 * Runs order-status polling in a started Service. Its timer and its answer handling both run on
 * the main looper through ManageTimerHandler. Static fields hold the followed order id, the
 * listener and the last answer, so screens use observe and removeListener without binding, and a
 * screen that registers late gets the last answer at once. Each tick schedules the next one before
 * its request goes out. Each answer is posted back to the handler, checked against the order still
 * followed, stored, and passed on.
 */
package org.ta.easy.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.CommandQuery;
import org.ta.easy.queries.api.utils.Options;

import java.lang.ref.WeakReference;

/**
 * Follows the pending order: every few seconds asks the taxi server for the order's status
 * ("get_order_status") and hands each answer, on the main thread, to the screen that listens.
 * A finished or cancelled order is marked on the shared Order and TaxiService, and the service
 * stops itself.
 */
public class StatusObserver extends Service {

    private static final String TAG = "StatusObserver";
    /**
     * Milliseconds between status requests, used as the Handler delay.
     */
    private static final long PERIOD = 5000;

    /**
     * Gets each status answer on the main thread; answer is the object under "get_order_status".
     */
    public interface OnStatusListener {
        void onStatusChanged(OrderStatus status, JSONObject answer);
    }

    /**
     * 0 means no order was set through observe; the service then follows the shared Order's id.
     */
    private static int sOrderId = 0;
    private static OnStatusListener sListener;
    private static OrderStatus sLastStatus;
    private static JSONObject sLastAnswer;

    private ManageTimerHandler mHandler;
    private ManageTimerWrapper mManageTimer;

    public static void loadService(Context context, Class<? extends Service> service) {
        context.startService(new Intent(context, service));
    }

    /**
     * Follows idOrder from now on and sends its answers to listener; the last answer already had
     * for that order is handed over at once.
     */
    public static void observe(int idOrder, OnStatusListener listener) {
        // Switching to another order drops the last answer, so a listener for the new order is
        // never handed the old order's status.
        if (idOrder != sOrderId) {
            sOrderId = idOrder;
            sLastStatus = null;
            sLastAnswer = null;
        }
        sListener = listener;
        // For the same order the newest stored answer is replayed, so a screen that registers
        // again gets the current status without waiting for the next tick.
        if (sLastAnswer != null && listener != null) {
            listener.onStatusChanged(sLastStatus, sLastAnswer);
        }
    }

    public static void removeListener(OnStatusListener listener) {
        // Only the current listener is cleared, so an older screen removing itself can't detach a
        // newer one.
        if (sListener == listener) {
            sListener = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new ManageTimerHandler(this);
        mManageTimer = new ManageTimerWrapper(mHandler, PERIOD);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service. start does nothing while the timer
        // runs, so repeated startService calls don't add ticks.
        mManageTimer.start();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mManageTimer.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private int getObservedOrderId() {
        // For example, after observe(42) this is 42. With no observe call it is the shared Order's
        // id, and 0 or less means there is nothing to follow.
        return sOrderId > 0 ? sOrderId : Order.getInstance().getIdOrder();
    }

    private void requestStatus() {
        final int idOrder = getObservedOrderId();
        if (idOrder <= 0) {
            Log.i(TAG, "no pending order, stop");
            stopSelf();
            return;
        }
        // The next tick is scheduled before the request, so polling keeps its period even when an
        // answer is late or never comes.
        mManageTimer.next();

        JSONObject fields = new JSONObject();
        try {
            fields.put("id_order", idOrder);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            // The next tick is already scheduled, so a failed field build skips only this round.
            return;
        }
        CommandQuery.send(new Options(TaxiService.getInstance(), Customer.getInstance()), "get_order_status", fields,
                new CommandQuery.OnAnswerListener() {
            @Override
            public void onAnswer(JSONObject answer) {
                // An answer that OrderStatus can't parse is logged and dropped; polling goes on.
                OrderStatus status = OrderStatus.parse(answer);
                if (status == null) {
                    Log.e(TAG, "status answer: " + answer);
                    return;
                }
                // The answer is posted to the main-looper handler with the order id it was asked
                // for and the status as its code. onStatus therefore runs on the main thread and
                // compares that id with whatever order is followed by then.
                mHandler.obtainMessage(ManageTimerHandler.MSG_STATUS, idOrder, status.getCode(), answer)
                        .sendToTarget();
            }

            @Override
            public void onFail(CommandQuery.Fail fail) {
                // A failed request is only logged; the next tick asks again.
                Log.e(TAG, "status request failed: " + fail.getMessage());
            }
        });
    }

    private void onStatus(int idOrder, OrderStatus status, JSONObject answer) {
        // an answer for an order no longer followed is dropped
        if (idOrder != getObservedOrderId()) {
            return;
        }
        // When the id came from the shared Order, storing it here keeps later ticks on this order
        // even if Order changes.
        sOrderId = idOrder;
        sLastStatus = status;
        sLastAnswer = answer;
        Order order = Order.getInstance();
        // The shared Order is updated only while it still holds this same order.
        if (order.getIdOrder() == idOrder) {
            order.setStatus(status);
        }
        // an unpaid card trip goes to payment first, so it does not count as ended yet
        if (status == OrderStatus.ORDER_COMPLETE && answer.optInt("need_pay", 0) != 1) {
            TaxiService.getInstance().set_isOrderEnd(true);
        }
        if (sListener != null) {
            sListener.onStatusChanged(status, answer);
        }
        // Both end states stop the ticks and the service. ORDER_COMPLETE stops them even when
        // payment is still due.
        if (status == OrderStatus.ORDER_COMPLETE || status == OrderStatus.ORDER_CANCELED) {
            mManageTimer.stop();
            stopSelf();
        }
    }

    /**
     * Runs the polling on the main thread: MSG_TICK asks the server, MSG_STATUS delivers an
     * answer (arg1 the order id, arg2 the status code, obj the answer).
     */
    public static class ManageTimerHandler extends Handler {

        static final int MSG_TICK = 1;
        static final int MSG_STATUS = 2;
        /**
         * The reference is weak, so pending messages don't keep a destroyed service alive; once it
         * is collected they are ignored.
         */
        private final WeakReference<StatusObserver> mService;

        ManageTimerHandler(StatusObserver service) {
            // The main looper makes requestStatus, onStatus and the listener run on the main
            // thread, whatever thread CommandQuery answers on.
            super(Looper.getMainLooper());
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            StatusObserver service = mService.get();
            if (service == null) {
                return;
            }
            switch (msg.what) {
                case MSG_TICK:
                    service.requestStatus();
                    break;
                case MSG_STATUS:
                    // getByCode rebuilds the status from the code carried in arg2.
                    service.onStatus(msg.arg1, OrderStatus.getByCode(msg.arg2), (JSONObject) msg.obj);
                    break;
            }
        }
    }

    /**
     * Starts, repeats and stops the ticks of a ManageTimerHandler.
     */
    public static class ManageTimerWrapper {

        private final ManageTimerHandler mHandler;
        private final long mPeriod;
        /**
         * Once stop sets this false, next no longer schedules anything, so a tick being handled at
         * that moment ends the chain.
         */
        private boolean mRunning = false;

        ManageTimerWrapper(ManageTimerHandler handler, long period) {
            mHandler = handler;
            mPeriod = period;
        }

        /** The first tick comes at once; a second start while running changes nothing. */
        void start() {
            if (mRunning) {
                return;
            }
            mRunning = true;
            mHandler.sendEmptyMessage(ManageTimerHandler.MSG_TICK);
        }

        void next() {
            if (mRunning) {
                // Pending ticks are removed first, so only one tick is ever queued, even if
                // start's first tick and a next overlap.
                mHandler.removeMessages(ManageTimerHandler.MSG_TICK);
                mHandler.sendEmptyMessageDelayed(ManageTimerHandler.MSG_TICK, mPeriod);
            }
        }

        void stop() {
            mRunning = false;
            // Only ticks are removed; an answer already in flight can still arrive as MSG_STATUS.
            mHandler.removeMessages(ManageTimerHandler.MSG_TICK);
        }
    }
}
