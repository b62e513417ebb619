package com.lordaria.tabatatimer.util.touch;

/**
 * A row that shows when it is picked up for a drag or swipe, and clears that look when let go.
 */
public interface ItemTouchHelperViewHolder {

    void onItemSelected(int position);

    void onItemClear(int position);
}
