/*
 * Checks PathEvaluator's interpolation between PathPoints: a cubic end point bends along a Bézier
 * curve, a line end point is reached linearly.
 */
package app.path;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PathEvaluatorTest {
    private final PathEvaluator evaluator = new PathEvaluator();

    @Test
    public void curveSegmentFollowsTheCubicBezier() {
        PathPoint start = PathPoint.line(0, 0);
        PathPoint end = PathPoint.cubic(0, 100, 100, 100, 100, 0);
        // Points (0,0), (0,100), (100,100), (100,0) at t = 0.5 weigh 1/8, 3/8, 3/8, 1/8: x = 37.5
        // + 12.5 = 50, y = 37.5 + 37.5 = 75.
        PathPoint mid = evaluator.evaluate(0.5f, start, end);
        assertEquals(50f, mid.pointX, 1e-4);
        assertEquals(75f, mid.pointY, 1e-4);
        assertEquals(100f, evaluator.evaluate(1f, start, end).pointX, 1e-4);
    }

    @Test
    public void lineEndPointIsReachedAlongAStraightLine() {
        // A quarter of the way from (0,0) to (40,80) is (10,20).
        PathPoint p = evaluator.evaluate(0.25f, PathPoint.line(0, 0), PathPoint.line(40, 80));
        assertEquals(10f, p.pointX, 1e-4);
        assertEquals(20f, p.pointY, 1e-4);
    }
}
