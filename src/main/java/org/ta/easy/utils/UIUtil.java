/*
 * Watches the window's layout through a global-layout listener registered on the container,
 * comparing the decor view's height with its visible frame. A static WeakHashMap maps each
 * container to its listener, so adding twice does nothing and any UIUtil instance can remove the
 * listener. An entry disappears once its container is collected. Removing a listener also shows a
 * container that the listener had hidden.
 */
package org.ta.easy.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Hides a container while the soft keyboard covers the lower part of the window, and shows it again
 * when the keyboard closes. The listener is kept per container, so another UIUtil can remove it.
 */
public class UIUtil {

    /** The keyboard counts as open when it hides more than this part of the window. */
    private static final float KEYBOARD_PART = 0.15f;

    private static final Map<View, KeyboardListener> LISTENERS = new WeakHashMap<>();

    public void addViewTreeObserver(Activity activity, View container) {
        // Null arguments, or a container already watched, leave everything as it is.
        if (activity == null || container == null || LISTENERS.containsKey(container)) {
            return;
        }
        KeyboardListener listener = new KeyboardListener(activity, container);
        LISTENERS.put(container, listener);
        container.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    public void removeViewTreeObserver(Activity activity, View container) {
        if (container == null) {
            return;
        }
        KeyboardListener listener = LISTENERS.remove(container);
        if (listener != null) {
            container.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
            // A container hidden for the keyboard is shown again.
            if (listener.mKeyboardOpen) {
                container.setVisibility(View.VISIBLE);
            }
        }
    }

    private static final class KeyboardListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private final Activity mActivity;
        private final View mContainer;
        private boolean mKeyboardOpen = false;

        KeyboardListener(Activity activity, View container) {
            mActivity = activity;
            mContainer = container;
        }

        @Override
        public void onGlobalLayout() {
            // The decor view is measured, so the whole window counts, not only the container.
            View root = mActivity.getWindow().getDecorView();
            Rect visible = new Rect();
            root.getWindowVisibleDisplayFrame(visible);
            int height = root.getHeight();
            // Before the first layout the sizes are 0, and nothing is decided.
            if (height <= 0 || visible.height() <= 0) {
                return;
            }
            // For example, with a 2000 px window whose visible frame ends at 1400, 600 px are
            // covered. That is above the 300 px threshold (0.15 of 2000), so the keyboard counts
            // as open.
            boolean open = height - visible.bottom > height * KEYBOARD_PART;
            // Visibility changes only when the state flips, so repeated layouts don't override a
            // visibility set elsewhere in the meantime.
            if (open != mKeyboardOpen) {
                mKeyboardOpen = open;
                mContainer.setVisibility(open ? View.GONE : View.VISIBLE);
            }
        }
    }
}
