/*
 * Draws one stroked arc that starts at the left of its box (180 degrees) and sweeps by a settable
 * angle, so a full 360 gives a whole ring. Stroke width and box size are set in dp and converted
 * to pixels once, in the constructor; setAngle only stores the value, which shows on the next
 * draw.
 */
package com.appnext.appnextinterstitial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class Circle extends View {
    private Paint            paint;
    private RectF            rect;
    private float            angle;
    private static final int START_ANGLE_POINT = 180;

    public Circle(Context context, AttributeSet attrs, String color) {
        super(context, attrs);

        int strokeWidth = convertDpToPixel(context, 2);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.parseColor(color));

        // The box is inset by the stroke width and spans 27 dp, so the stroke, drawn centred on
        // the oval's edge, is not cut off at the top and left.
        rect = new RectF(strokeWidth, strokeWidth, strokeWidth + convertDpToPixel(context, 27), strokeWidth + convertDpToPixel(context, 27));

        // Starts as a full circle.
        angle = 360;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawArc(rect, START_ANGLE_POINT, angle, false, paint);
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    private static int convertDpToPixel(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Scales by densityDpi over 160; at 480 dpi, 2 dp gives 2 * 3 = 6 px, and the int cast
        // drops any fraction.
        float px = dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        return (int) px;
    }

}
