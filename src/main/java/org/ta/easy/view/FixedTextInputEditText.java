/*
 * Overrides only getHint. On qualifying phones it returns the hint of the nearest enclosing
 * TextInputLayout when that layout has one, and otherwise the field's own hint. The check of maker
 * and version runs once, when the class loads.
 */
package org.ta.easy.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewParent;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * A TextInputEditText for Meizu (Flyme) phones before Android 6: their TextView draws the hint
 * itself, so a hint that the TextInputLayout floats above the field is not found there and the
 * field breaks. On those phones the field answers with its layout's hint; elsewhere it behaves as
 * the plain TextInputEditText.
 */
public class FixedTextInputEditText extends TextInputEditText {

    /**
     * The maker's name is compared in lower case, so "Meizu" and "MEIZU" both match.
     */
    private static final boolean FLYME_HINT_FIX = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
            && Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("meizu");

    public FixedTextInputEditText(Context context) {
        super(context);
    }

    public FixedTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedTextInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public CharSequence getHint() {
        if (FLYME_HINT_FIX) {
            TextInputLayout layout = findLayout();
            // Outside a TextInputLayout, or when the layout has no hint, the field's own hint is
            // used.
            if (layout != null && layout.getHint() != null) {
                return layout.getHint();
            }
        }
        return super.getHint();
    }

    private TextInputLayout findLayout() {
        ViewParent parent = getParent();
        // Walks every ancestor rather than only the parent, since the field can sit in an inner
        // container of the layout; the walk stops at the root, whose parent is null.
        while (parent != null) {
            if (parent instanceof TextInputLayout) {
                return (TextInputLayout) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }
}
