/*
 * Collects snackbar settings through chained setters and applies them only in build, which makes a
 * new Snackbar on each call. The defaults are an empty message, the long duration, the theme's
 * colours and no close action. The snackbar comes back unshown, so the caller must call show on
 * it.
 */
package org.ta.easy.view.widget;

import android.graphics.Color;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.StringRes;

import com.google.android.material.snackbar.Snackbar;

import org.ta.easy.R;

/**
 * Builds a Snackbar on the given view: message, duration in milliseconds, background colour and,
 * when dismissible, a close action that hides it early.
 */
public class SnackBarMod {

    private final View mView;
    private CharSequence mMessage = "";
    /**
     * Also accepts Snackbar's LENGTH_ constants, which are not positive; a positive value counts
     * as milliseconds.
     */
    private int mDuration = Snackbar.LENGTH_LONG;
    /**
     * Null keeps the theme's background and text colours.
     */
    private Integer mBackground;
    private boolean mDismissible;

    public SnackBarMod(View view) {
        mView = view;
    }

    public SnackBarMod setDismissible() {
        mDismissible = true;
        return this;
    }

    public SnackBarMod setBackground(@ColorInt int color) {
        mBackground = color;
        return this;
    }

    public SnackBarMod setMessage(CharSequence message) {
        mMessage = message;
        return this;
    }

    public SnackBarMod setMessage(@StringRes int message) {
        // The string is resolved at once through the view's context, which the constructor always
        // provides.
        mMessage = mView.getContext().getString(message);
        return this;
    }

    public SnackBarMod setDuration(int milliseconds) {
        mDuration = milliseconds;
        return this;
    }

    public Snackbar build() {
        final Snackbar snackbar = Snackbar.make(mView, mMessage, mDuration);
        // With a custom background, the text and action are turned white to stand out against it.
        if (mBackground != null) {
            snackbar.setBackgroundTint(mBackground);
            snackbar.setTextColor(Color.WHITE);
            snackbar.setActionTextColor(Color.WHITE);
        }
        if (mDismissible) {
            snackbar.setAction(R.string.views_close, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Refers to the snackbar being built, which is why that variable is final.
                    snackbar.dismiss();
                }
            });
        }
        return snackbar;
    }
}
