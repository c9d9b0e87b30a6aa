/*
 * A RecyclerView that drops its adapter when it leaves the window, so a detached list keeps no
 * adapter and no views.
 */
package com.mivorio.dev455392.app986883;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        // Release the adapter and its views once detached
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current child views. A reattached view shows
        // nothing until a new adapter is set.
        swapAdapter(null, true);
    }
}
