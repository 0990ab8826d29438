/*
 * Adds a fixed gap of space pixels below every list item, the last one included, since only the
 * bottom offset is set.
 */
package com.pelvafen.android.iwanvpn.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 列表条目之间的间隔
 */
public class SpacesDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public SpacesDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = space;
    }
}
