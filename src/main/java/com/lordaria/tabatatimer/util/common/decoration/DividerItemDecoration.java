/*
 * Reserves a gap of size pixels below every list item except the last, and draws a rectangle of
 * the chosen colour into that gap, inset by the margin. getItemOffsets and onDraw both skip the
 * last adapter position, so the reserved space and the drawn lines stay in step. The Builder turns
 * dimension resources into pixels and supplies the defaults: colour 0, margin 0, size 1 pixel.
 */
package com.lordaria.tabatatimer.util.common.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A horizontal line of the given colour and height between the items of a vertical list, inset
 * by a margin on the left and the right. A transparent colour leaves just the space.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int margin;
    private final int size;

    private DividerItemDecoration(Builder builder) {
        paint.setColor(builder.color);
        margin = builder.margin;
        size = builder.size;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // With no adapter every item counts as last and gets no gap. With 5 items, positions 0 to
        // 3 get size pixels below them and position 4 gets none.
        boolean last = parent.getAdapter() == null || position == parent.getAdapter().getItemCount() - 1;
        outRect.set(0, 0, 0, last ? 0 : size);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // A colour of 0 draws nothing, but getItemOffsets still reserves the gap.
        if (paint.getColor() == 0) {
            return;
        }

        int left = parent.getPaddingLeft() + margin;
        int right = parent.getWidth() - parent.getPaddingRight() - margin;
        // -1 when there is no adapter.
        int lastPosition = parent.getAdapter() != null ? parent.getAdapter().getItemCount() - 1 : -1;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) == lastPosition) {
                continue;
            }
            // Adding translationY makes the line follow an item while it animates; the rectangle
            // fills the gap from top to top + size.
            int top = child.getBottom() + Math.round(child.getTranslationY());
            canvas.drawRect(left, top, right, top + size, paint);
        }
    }

    public static class Builder {
        private final Context context;
        private int margin;
        private int color;
        /**
         * One pixel unless sizeRes sets another height.
         */
        private int size = 1;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder marginRes(int dimenRes) {
            // Resources are read at call time, so the context must be usable while the Builder is
            // in use; getDimensionPixelSize gives whole pixels.
            margin = context.getResources().getDimensionPixelSize(dimenRes);
            return this;
        }

        public Builder color(int color) {
            this.color = color;
            return this;
        }

        public Builder sizeRes(int dimenRes) {
            size = context.getResources().getDimensionPixelSize(dimenRes);
            return this;
        }

        public DividerItemDecoration build() {
            return new DividerItemDecoration(this);
        }
    }
}
