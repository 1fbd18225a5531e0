/*
 * Callback for popup menu choices on a row; it gets the chosen MenuItem together with the row and
 * is left to tell the actions apart.
 */
package org.ta.easy.view.recycler;

import android.view.MenuItem;
import android.view.View;

/**
 * Called when an item of a row's popup menu is chosen; view is the row's menu button and
 * position the adapter position of the row.
 */
public interface OnRecyclerViewMenuListener {
    void onMenuItemClick(View view, int position, MenuItem item);
}
