/*
 * Switches between the list and a separate empty view by the adapter's item count. setAdapter
 * moves a single data observer from the old adapter to the new one. Insert, remove and full change
 * events from the adapter re-run the check, and setEmptyView runs it at once. Without an empty
 * view, the list's own visibility is never touched.
 */
package org.ta.easy.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that shows its empty view instead of itself while its adapter has no items, and
 * follows every change of the adapter's data.
 */
public class StatefulRecyclerView extends RecyclerView {

    private View mEmptyView;

    /**
     * Range changes and moves are not listened to, since they leave the item count unchanged.
     */
    private final AdapterDataObserver mObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyState();
        }
    };

    public StatefulRecyclerView(Context context) {
        super(context);
    }

    public StatefulRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public StatefulRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        updateEmptyState();
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        // Unregistering from the old adapter keeps it from showing or hiding this list after it
        // has been replaced.
        Adapter old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(mObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
        }
        updateEmptyState();
    }

    private void updateEmptyState() {
        if (mEmptyView == null) {
            return;
        }
        Adapter adapter = getAdapter();
        // A null adapter counts as empty.
        boolean empty = adapter == null || adapter.getItemCount() == 0;
        mEmptyView.setVisibility(empty ? VISIBLE : GONE);
        // Hides the list itself, so the layout needs to give the empty view a place of its own.
        setVisibility(empty ? GONE : VISIBLE);
    }
}
