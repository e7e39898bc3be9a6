/*
 * RecyclerView that removes its adapter whenever it is detached from the window, so a detached
 * list keeps no reference to the adapter or its item views.
 */
package com.mivorio.dev413647.app993834;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true makes RecyclerView remove and recycle the existing item views as the
        // adapter is dropped.
        swapAdapter(null, true);
    }
}
