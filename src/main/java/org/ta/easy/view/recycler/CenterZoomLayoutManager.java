/*
 * Scales every laid-out child of a linear list by how far its middle lies from the list's middle,
 * measured along the scrolling axis. onLayoutChildren and the scroll override for the current
 * orientation first let the parent place the children, then call scaleChildren, so the scale
 * always matches the positions just placed. A scroll along the other axis leaves the scales alone.
 * Scaling only changes how a child is drawn, not the space it takes in the layout.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager that shrinks its items by their distance to the centre of the list: the
 * item in the middle keeps its full size, items at the edges are drawn up to SHRINK_AMOUNT
 * smaller.
 */
public class CenterZoomLayoutManager extends LinearLayoutManager {

    /**
     * Largest fraction taken off: a child at or beyond the cut-off distance is drawn at 0.85 of
     * its size.
     */
    private static final float SHRINK_AMOUNT = 0.15f;
    /**
     * Fraction of half the list's size at which the shrinking stops growing.
     */
    private static final float SHRINK_DISTANCE = 0.9f;

    public CenterZoomLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        scaleChildren();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        if (getOrientation() == HORIZONTAL) {
            scaleChildren();
        }
        return scrolled;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        if (getOrientation() == VERTICAL) {
            scaleChildren();
        }
        return scrolled;
    }

    private void scaleChildren() {
        boolean horizontal = getOrientation() == HORIZONTAL;
        float size = horizontal ? getWidth() : getHeight();
        // Before the first measure the size is 0, which would make d1 zero and the division below
        // meaningless, so nothing is scaled.
        if (size <= 0) {
            return;
        }
        float midpoint = size / 2f;
        float d1 = SHRINK_DISTANCE * midpoint;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == null) {
                continue;
            }
            float childMidpoint = horizontal
                    ? (getDecoratedLeft(child) + getDecoratedRight(child)) / 2f
                    : (getDecoratedTop(child) + getDecoratedBottom(child)) / 2f;
            // Worked: a list 1000 px wide gives midpoint 500 and d1 450. A child centred at 275 is
            // 225 away, so its scale is 1 - 0.15 * 225 / 450 = 0.925. A child centred at 0 is
            // capped at 450 and gets 0.85.
            float d = Math.min(d1, Math.abs(midpoint - childMidpoint));
            float scale = 1f - SHRINK_AMOUNT * d / d1;
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }
}
