// Small working replacement for the EasyFlipView library (not served here): a FrameLayout with two
// children, the back face (first) and the front face (second); flipTheView turns the card over to
// show the other face, with a turn about the vertical axis when asked to animate.
package com.wajahatkarim3.easyflipview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class EasyFlipView extends FrameLayout {

    private static final long FLIP_DURATION = 400;

    private View mBack;
    private View mFront;
    private boolean mFrontShown = true;

    public EasyFlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() != 2) {
            throw new IllegalStateException("EasyFlipView can host only two direct children");
        }
        mBack = getChildAt(0);
        mFront = getChildAt(1);
        mFront.setVisibility(VISIBLE);
        mBack.setVisibility(GONE);
    }

    public void flipTheView(boolean withAnimation) {
        final View shown = mFrontShown ? mFront : mBack;
        final View hidden = mFrontShown ? mBack : mFront;
        mFrontShown = !mFrontShown;
        shown.animate().cancel();
        hidden.animate().cancel();
        shown.setRotationY(0f);
        hidden.setRotationY(0f);
        if (!withAnimation) {
            shown.setVisibility(GONE);
            hidden.setVisibility(VISIBLE);
            return;
        }
        // The shown face turns edge-on, then the other face turns from edge-on to flat.
        shown.animate().rotationY(90f).setDuration(FLIP_DURATION / 2).withEndAction(new Runnable() {
            @Override
            public void run() {
                shown.setVisibility(GONE);
                shown.setRotationY(0f);
                hidden.setRotationY(-90f);
                hidden.setVisibility(VISIBLE);
                hidden.animate().rotationY(0f).setDuration(FLIP_DURATION / 2);
            }
        });
    }
}
