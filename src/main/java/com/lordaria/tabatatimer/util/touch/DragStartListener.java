package com.lordaria.tabatatimer.util.touch;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Told when a row's reorder handle is touched, so the list's ItemTouchHelper can start the drag.
 */
public interface DragStartListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
