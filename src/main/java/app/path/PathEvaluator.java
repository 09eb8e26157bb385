package app.path;

import android.animation.TypeEvaluator;

/**
 * Interpolates between two path points: a cubic Bezier curve, a straight line,
 * or a jump to the end point, depending on the end point's type.
 */
public class PathEvaluator implements TypeEvaluator<PathPoint> {

    @Override
    public PathPoint evaluate(float t, PathPoint startValue, PathPoint endValue) {
        float x, y;

        // The end point's type selects the segment shape; the start point only supplies its
        // coordinates.
        if (endValue.type == PathPoint.CURVE) {
            float oneMinusT = 1 - t;
            // Cubic Bezier with weights (1-t)^3, 3(1-t)^2 t, 3(1-t) t^2 and t^3; at t = 0.5 they
            // are 0.125, 0.375, 0.375 and 0.125.
            x = oneMinusT * oneMinusT * oneMinusT * startValue.pointX +
                    3 * oneMinusT * oneMinusT * t * endValue.control1X +
                    3 * oneMinusT * t * t * endValue.control2X +
                    t * t * t * endValue.pointX;
            y = oneMinusT * oneMinusT * oneMinusT * startValue.pointY +
                    3 * oneMinusT * oneMinusT * t * endValue.control1Y +
                    3 * oneMinusT * t * t * endValue.control2Y +
                    t * t * t * endValue.pointY;
        } else if (endValue.type == PathPoint.STRAIGHT) {
            x = startValue.pointX + (t * (endValue.pointX - startValue.pointX));
            y = startValue.pointY + (t * (endValue.pointY - startValue.pointY));
        } else {
            x = endValue.pointX;
            y = endValue.pointY;
        }
        // The result is a straight-line point, so a value returned here never carries control
        // points.
        return PathPoint.line(x, y);
    }
}
