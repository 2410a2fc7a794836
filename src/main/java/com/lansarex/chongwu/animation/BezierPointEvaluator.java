/*
 * Moves a Point along a quadratic Bezier curve between the animated start and end values, pulled
 * toward a control point fixed at construction.
 */
package com.lansarex.chongwu.animation;

import android.animation.TypeEvaluator;
import android.graphics.Point;

public class BezierPointEvaluator implements TypeEvaluator<Point> {

    //  控制点
    private Point controlPoint;

    public BezierPointEvaluator(Point point) {
        this.controlPoint = point;
    }

    @Override
    public Point evaluate(float fraction, Point startValue, Point endValue) {
        float leftFraction = 1 - fraction;
        // 贝塞尔公式
        float x = leftFraction * leftFraction * startValue.x + 2 * fraction * leftFraction * controlPoint.x + fraction * fraction * endValue.x;
        float y = leftFraction * leftFraction * startValue.y + 2 * fraction * leftFraction * controlPoint.y + fraction * fraction * endValue.y;
        Point point = new Point();
        // Casting truncates: start x 0, control x 3 and end x 0 at fraction 0.5 give 1.5, which is
        // stored as 1.
        point.x = (int) x;
        point.y = (int) y;
        return point;
    }
}
