/*
 * A RecyclerView with the three standard constructors that overrides scrollTo so that absolute
 * scroll requests only log an error.
 */
package com.jalrono.cabs.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;

public class CustomRecyclerView extends RecyclerView {

    public CustomRecyclerView(Context context) {
        super(context);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void scrollTo(int x, int y) {
        // Nothing is passed to the superclass here, so a call with any x and y leaves the list
        // where it is; other scrolling is inherited from RecyclerView unchanged.
        Log.e("CustomRecyclerView", "CustomRecyclerView does not support scrolling to an absolute position.");
    }
}
