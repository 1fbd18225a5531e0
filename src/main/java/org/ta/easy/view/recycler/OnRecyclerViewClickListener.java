/*
 * Callback the list adapters use to report a tapped row by its adapter position.
 */
package org.ta.easy.view.recycler;

import android.view.View;

/**
 * Called when a row of a list is tapped; position is the adapter position of the row.
 */
public interface OnRecyclerViewClickListener {
    void onClick(View v, int position);
}
