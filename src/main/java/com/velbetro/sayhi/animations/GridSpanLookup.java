/*
 * Gives every position a span of 3, so in a three-span grid each item fills a whole row.
 */
package com.velbetro.sayhi.animations;

import androidx.recyclerview.widget.GridLayoutManager;

class GridSpanLookup extends GridLayoutManager.SpanSizeLookup {
    final AnimListActivity activity;

    GridSpanLookup(AnimListActivity activity) {
        this.activity=activity;
    }

    @Override
    public int getSpanSize(int position) {
        return 3;
    }
}
