/*
 * Records path points in call order, lineTo as straight segments and cubicTo as cubic Bezier
 * segments with two control points; getPoints returns the list itself.
 */
package app.path;

import java.util.ArrayList;
import java.util.Collection;

public class PathBuilder {

    ArrayList<PathPoint> points = new ArrayList<PathPoint>();

    public void lineTo(float x, float y) {
        points.add(PathPoint.line(x, y));
    }

    public void cubicTo(float c0X, float c0Y, float c1X, float c1Y, float x, float y) {
        points.add(PathPoint.cubic(c0X, c0Y, c1X, c1Y, x, y));
    }

    public Collection<PathPoint> getPoints() {
        return points;
    }
}
