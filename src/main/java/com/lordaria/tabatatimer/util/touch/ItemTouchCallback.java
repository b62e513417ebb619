/*
 * ItemTouchHelper calls these overrides, and the setters change the fields they read, so a change
 * takes effect the next time the helper asks. Moves and swipes become adapter calls with adapter
 * positions. Rows implementing ItemTouchHelperViewHolder are told when they are picked up and when
 * they are let go.
 */
package com.lordaria.tabatatimer.util.touch;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The ItemTouchHelper callback of the reorderable lists: dragging in the drag directions (up and
 * down unless set), swiping sideways, both passed on to the ItemTouchAdapter. Only rows that are
 * ItemTouchHelperViewHolders move, and only over rows of their own view type.
 */
public class ItemTouchCallback extends ItemTouchHelper.Callback {

    private final ItemTouchAdapter adapter;
    /**
     * Bit flags from ItemTouchHelper; setDirections replaces them all at once, for example with
     * LEFT | RIGHT for a horizontal list.
     */
    private int dragDirections = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
    private boolean longPressDragEnabled = true;
    private boolean dragEnabled = true;
    private boolean swipeEnabled = true;
    /**
     * Percent of a row's size that a dragged row must pass over before the two swap.
     */
    private int dragThreshold = 50;

    public ItemTouchCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    public void setDirections(int dragDirections) {
        this.dragDirections = dragDirections;
    }

    public void setLongPressDragEnabled(boolean longPressDragEnabled) {
        this.longPressDragEnabled = longPressDragEnabled;
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    public void setDragThreshold(int dragThreshold) {
        this.dragThreshold = dragThreshold;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Turning dragEnabled off also stops long-press drags, whatever longPressDragEnabled says.
        return longPressDragEnabled && dragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public float getMoveThreshold(RecyclerView.ViewHolder viewHolder) {
        // Converts the percent to the fraction the helper expects: 50 gives 0.5 and 25 gives 0.25.
        return dragThreshold / 100f;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (!(viewHolder instanceof ItemTouchHelperViewHolder)) {
            // Zero flags mean the row can be neither dragged nor swiped.
            return 0;
        }
        return makeMovementFlags(dragEnabled ? dragDirections : 0,
                swipeEnabled ? ItemTouchHelper.START | ItemTouchHelper.END : 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Returning false refuses the swap, and the adapter is not asked.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only the start of a drag or swipe is passed on; the release arrives as
        // ACTION_STATE_IDLE, often with a null holder, and is handled in clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemSelected(viewHolder.getAdapterPosition());
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // super runs first, resetting the helper's changes to the view before the row clears its
        // own look.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemClear(viewHolder.getAdapterPosition());
        }
    }
}
