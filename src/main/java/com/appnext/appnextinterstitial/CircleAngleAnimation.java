/*
 * Animates a Circle's arc by setting its angle to a linear blend of the start angle and the target
 * on each frame, then redrawing the view.
 */
package com.appnext.appnextinterstitial;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Sweeps the circle's arc from its current angle to the target angle.
 */
public class CircleAngleAnimation extends Animation {

    private Circle circle;
    private float startAngle;
    private float targetAngle;

    public CircleAngleAnimation(Circle circle, int targetAngle) {
        this.circle = circle;
        // The start angle is read once, when the animation is built, and not when it starts.
        this.startAngle = circle.getAngle();
        this.targetAngle = targetAngle;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: a start of 90, a target of 270 and an interpolatedTime of 0.5 give 90 + 180 ×
        // 0.5 = 180.
        circle.setAngle(startAngle + (targetAngle - startAngle) * interpolatedTime);
        circle.invalidate();
    }
}
