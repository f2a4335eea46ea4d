/*
 * A ListView that hands itself to an optional callback after each measure pass, so outside code
 * can read its measured size and adjust layout. The constructors only forward to ListView, and
 * with no callback set it measures like a plain ListView.
 */
package com.belnotix.ninja.materialdialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class MeasureCallbackListView extends ListView {

    public interface Callback {
        void onMeasureList(ListView listView);
    }

    public MeasureCallbackListView(Context context) {
        super(context);
    }

    public MeasureCallbackListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeasureCallbackListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private Callback mCallback;

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super runs first so the measured width and height are already set when the callback
        // reads them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mCallback != null)
            mCallback.onMeasureList(this);
    }
}
