/*
 * Tracks a drag that starts near an enabled edge. It slides the content with the finger and
 * decides on release whether to finish the activity. onInterceptTouchEvent records where the touch
 * went down and whether it starts a drag. onTouchEvent then moves the first child and resolves the
 * gesture; the two share the dragging flag and downX.
 */
package com.belnotix.ninja.swipebackutils;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds a screen's content and closes the screen when the content is swiped away from a tracked edge.
 */
public class SwipeBackLayout extends FrameLayout {

    /**
     * A bit flag; setEdgeTrackingEnabled takes a mask of such bits.
     */
    public static final int EDGE_LEFT = 1;

    private final Activity activity;
    /**
     * Twenty density-independent pixels turned into pixels, so at density 2.0 a touch must go down
     * within 40 px of the left.
     */
    private final float edgeSize;
    /**
     * Zero until setEdgeTrackingEnabled is called, and then no touch starts a drag.
     */
    private int trackedEdges;
    private boolean dragging;
    private float downX;

    public SwipeBackLayout(Activity activity) {
        super(activity);
        this.activity = activity;
        edgeSize = 20 * activity.getResources().getDisplayMetrics().density;
    }

    public void setEdgeTrackingEnabled(int edgeFlags) {
        trackedEdges = edgeFlags;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            dragging = (trackedEdges & EDGE_LEFT) != 0 && downX <= edgeSize;
        }
        // Returning true takes the rest of the gesture away from the children, so a swipe from the
        // edge never reaches the content's own views.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) {
            return false;
        }
        View content = getChildAt(0);
        // Clamped at zero, so dragging back past the start never moves the content left.
        float dx = Math.max(0, event.getX() - downX);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                content.setTranslationX(dx);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // More than a third of the width is needed to close: on a 1080 px wide layout, 361
                // px closes and 360 px snaps back. A cancel always snaps back.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && dx > getWidth() / 3f) {
                    activity.finish();
                    // No exit animation, since the content has already slid away under the finger.
                    activity.overridePendingTransition(0, 0);
                } else {
                    content.setTranslationX(0);
                }
                break;
        }
        return true;
    }
}
