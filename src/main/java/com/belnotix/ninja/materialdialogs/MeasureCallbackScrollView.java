/*
 * A ScrollView that hands itself to an optional callback after each measure pass, so outside code
 * can read its measured size and react. The constructors only forward to ScrollView, and with no
 * callback set it measures like a plain ScrollView.
 */
package com.belnotix.ninja.materialdialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MeasureCallbackScrollView extends ScrollView {

    public interface Callback {
        void onMeasureScroll(ScrollView scrollView);
    }

    public MeasureCallbackScrollView(Context context) {
        super(context);
    }

    public MeasureCallbackScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeasureCallbackScrollView(Context context, AttributeSet attrs, int defStyle) {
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
            mCallback.onMeasureScroll(this);
    }
}
