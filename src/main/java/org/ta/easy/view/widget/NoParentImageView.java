/*
 * Keeps an image from taking on its parent's pressed state, so a pressed row does not make the
 * image inside it look pressed.
 */
package org.ta.easy.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that does not take over its parent's pressed state: when the row it sits in is
 * pressed, the image keeps its normal look and only shows pressed when touched itself.
 */
public class NoParentImageView extends AppCompatImageView {

    public NoParentImageView(Context context) {
        super(context);
    }

    public NoParentImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoParentImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setPressed(boolean pressed) {
        // A press that arrives while the parent view is pressed is dropped, since that is how the
        // state spreads down from the parent. A press on the image alone passes, and so does every
        // release, so the image never stays pressed.
        if (pressed && getParent() instanceof View && ((View) getParent()).isPressed()) {
            return;
        }
        super.setPressed(pressed);
    }
}
