/*
 * Draws a 270-degree arc that spins by redrawing itself: each onDraw advances the start angle and
 * schedules the next frame while the view is visible.
 */
package com.belnotix.ninja.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A spinning arc shown while a screen loads.
 */
public class MaterialishProgressWheel extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float angle;

    public MaterialishProgressWheel(Context context) {
        this(context, null);
    }

    public MaterialishProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(227, 1, 1));
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 4 dp, for example 12 px at density 3.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth();
        // Insetting by the stroke width keeps the thick stroke inside the view's edges.
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, angle, 270, false, paint);
        // Ten degrees every 30 ms is 36 frames, roughly 1.1 seconds per turn.
        angle = (angle + 10) % 360;
        // Once the view is no longer VISIBLE, no further frame is posted, so the spinning stops
        // until the view is drawn again.
        if (getVisibility() == VISIBLE) {
            postInvalidateDelayed(30);
        }
    }
}
