package com.valmelia.maknin.algerie;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces the grid's tiles: half the spacing on every side of a tile, so neighbours are the
 * full spacing apart.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int halfSpacing;

    public GridSpacingDecoration(Context context, float dp) {
        float px = dp * context.getResources().getDisplayMetrics().density;
        // Half the spacing in pixels, rounded: 8 dp at density 2 is 16 px, so 8 px on each side
        // and 16 px between neighbours.
        halfSpacing = Math.round(px / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
            RecyclerView.State state) {
        // Every tile gets the same offsets, so the grid's outer edge also has half the spacing.
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
