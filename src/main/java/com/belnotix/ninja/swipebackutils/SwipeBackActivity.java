/*
 * Moves the window's content view into a SwipeBackLayout once the activity is set up. Subclasses
 * call setContentView in onCreate as usual and get swipe-to-close without further work.
 */
package com.belnotix.ninja.swipebackutils;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An activity whose content sits in a SwipeBackLayout, so a swipe from a tracked edge closes it.
 */
public class SwipeBackActivity extends FragmentActivity {

    private SwipeBackLayout swipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only created here; it stays empty until onPostCreate moves the content into it.
        swipeBackLayout = new SwipeBackLayout(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after the subclass's onCreate, so the decor view's first child is already the
        // inflated content.
        super.onPostCreate(savedInstanceState);
        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        View content = decor.getChildAt(0);
        // A view can have only one parent, so it must leave the decor view before the layout can
        // take it.
        decor.removeView(content);
        swipeBackLayout.addView(content);
        decor.addView(swipeBackLayout);
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackLayout;
    }
}
