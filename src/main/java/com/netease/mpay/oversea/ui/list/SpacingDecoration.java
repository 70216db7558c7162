/*
 * Adds spacing between the cells of a grid RecyclerView. The horizontal gap is split across each
 * row's columns so that every cell gives up the same total width. Every row except the last gets
 * bottom spacing.
 */
package com.netease.mpay.oversea.ui.list;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingDecoration extends RecyclerView.ItemDecoration {
    private int spacing;
    private int bottomSpacing;
    private int spanCount;
    private int horizontalGap;

    public SpacingDecoration(int spanCount, int spacing, int bottomSpacing) {
        this.spacing = spacing;
        this.bottomSpacing = bottomSpacing;
        this.spanCount = spanCount;
        if (spanCount > 1) {
            // Each cell gives up spacing*(spanCount-1)/spanCount pixels of width in total. For
            // example, 3 columns with spacing 30 give 30*2/3 = 20. With a single column no
            // horizontal gap is added.
            horizontalGap = spacing * (spanCount - 1) / spanCount;
        } else {
            horizontalGap = 0;
        }
    }

    private boolean isLastRow(int count, int spanCount, int index) {
        // Finds where the last row starts. For example, 7 items in 3 columns leave a tail of 1, so
        // index 6 is the last row. For 6 items the remainder is 0, so the tail becomes a full row
        // and the last row starts at index 3.
        int tailCount = count % spanCount;
        if (tailCount <= 0) {
            tailCount = spanCount;
        }
        int lastRowFirstIndex = count - tailCount;
        if (index < lastRowFirstIndex) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int count = parent.getAdapter().getItemCount();
        // An empty list or a non-positive span count adds no offsets, which also avoids dividing
        // by zero.
        if (count <= 0 || spanCount <= 0) {
            return;
        }
        int index = parent.getChildAdapterPosition(view);
        // The left offset grows by column and the right offset takes the rest of the gap. With 3
        // columns, spacing 30 and gap 20, the columns get left 0, 10, 20 and right 20, 10, 0.
        // Neighbouring cells then sit 20+10 = 30 apart.
        int leftOffset = (index % spanCount) * (spacing - horizontalGap);
        int rightOffset = horizontalGap - leftOffset;
        int bottomOffset = isLastRow(count, spanCount, index) ? 0 : bottomSpacing;
        outRect.set(leftOffset, 0, rightOffset, bottomOffset);
    }

}
