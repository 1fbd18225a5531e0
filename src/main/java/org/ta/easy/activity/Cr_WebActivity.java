/*
 * Every path here ends in finishPaid, which sets the result code and the RESULT_PAID flag
 * together, so the two always agree. The charge is made right after the page starts loading,
 * without waiting for it to finish. Only a non-null reference leads to the server confirmation.
 */
package org.ta.easy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.ta.easy.R;
import org.ta.easy.queries.payment.PayOrder;
import org.ta.easy.stubs.PaymentGateway;

import java.nio.charset.StandardCharsets;

/**
 * The payment page of an order (request 314): loads the extra "url" in a WebView, as a POST of
 * "body" when "method" is POST, a GET otherwise. The page's payment is the gateway's (a billing
 * stand-in here); a paid order is confirmed to the taxi server ("idOrder") and the screen returns
 * OK with Create_Webview_createActivity = 1, an unpaid one returns cancelled with 0.
 */
public class Cr_WebActivity extends BaseActivity {

    private static final String TAG = "Cr_WebActivity";
    public static final String RESULT_PAID = "Create_Webview_createActivity";

    @Override
    public int setResourceLayout() {
        return R.layout.activity_cr_web;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        final String url = intent.getStringExtra("url");
        String method = intent.getStringExtra("method");
        String body = intent.getStringExtra("body");
        final String idOrder = intent.getStringExtra("idOrder");

        WebView webView = findViewById(R.id.cr_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps navigation inside this view instead of handing links to an
        // outside browser.
        webView.setWebViewClient(new WebViewClient());
        // A missing or blank url returns a cancelled result without loading anything or charging.
        if (url == null || url.trim().isEmpty()) {
            Log.e(TAG, "no payment page");
            finishPaid(false);
            return;
        }
        // The method is compared trimmed and case-insensitively, so " post " also posts. A missing
        // body posts zero bytes.
        if ("POST".equalsIgnoreCase(method != null ? method.trim() : "")) {
            webView.postUrl(url, (body == null ? "" : body.trim()).getBytes(StandardCharsets.UTF_8));
        } else {
            webView.loadUrl(url);
        }

        String reference = PaymentGateway.charge("page", url);
        // A null reference counts as unpaid, and the server is not contacted.
        if (reference == null) {
            finishPaid(false);
            return;
        }
        PayOrder.confirm(idOrder, "page", reference, new PayOrder.OnConfirmListener() {
            @Override
            public void onConfirm(boolean confirmed) {
                // A refused confirmation is only logged. The charge already went through, so the
                // result is still reported as paid.
                if (!confirmed) {
                    Log.e(TAG, "order " + idOrder + " paid, the server did not take the confirmation");
                }
                finishPaid(true);
            }
        });
    }

    private void finishPaid(boolean paid) {
        setResult(paid ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra(RESULT_PAID, paid ? 1 : 0));
        finish();
    }
}
