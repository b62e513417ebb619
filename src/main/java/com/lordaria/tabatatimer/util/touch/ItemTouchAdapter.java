package com.lordaria.tabatatimer.util.touch;

/**
 * The adapter side of a list that rows can be dragged and swiped in (see ItemTouchCallback).
 */
public interface ItemTouchAdapter {

    /**
     * A row was dragged from one position to another. Returns true when the move was made.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * A row was swiped away.
     */
    void onItemDismiss(int position);
}
