/*
 * Adds a vertical gap of mSpace pixels above each list item except the one at adapter position 0,
 * and sets the left, right and bottom offsets to zero.
 */
package com.ixsario.khbu.weight;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    int mSpace = 0;

    @Override
    public void getItemOffsets(Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        outRect.left = 0 ;

        outRect.right = 0 ;
        outRect.bottom = 0 ;

        //不是第一个的格子都设一个顶部的间距
        int p = parent.getChildAdapterPosition(view) ;
        // A view being removed can report RecyclerView.NO_POSITION (-1), which is not 0, so it
        // also gets the gap.
        if (p != 0) {
            outRect.top = mSpace;
        } else {
            outRect.top = 0;
        }

    }

    public SpaceItemDecoration(int space) {
        this.mSpace = space;
    }
}
