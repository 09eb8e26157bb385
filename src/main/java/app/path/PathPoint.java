package app.path;

public class PathPoint {
    float control1X, control1Y, control2X, control2Y;
    public float pointX, pointY;
    int type;
    /**
     * Type 0, set by line(), falls to the evaluator's jump branch; no factory here ever produces
     * STRAIGHT.
     */
    static final int STRAIGHT = 1, CURVE = 2;

    private PathPoint(float c0x, float c0y, float c1x, float c1y, float x, float y) {
        control1X = c0x;
        control1Y = c0y;
        control2X = c1x;
        control2Y = c1y;
        pointX = x;
        pointY = y;
        type = CURVE;
    }

    private PathPoint(int t, float x, float y) {
        type = t;
        pointX = x;
        pointY = y;
    }

    // Type 0: the evaluator jumps directly to this point.
    public static PathPoint line(float x, float y) {
        // lineTo therefore builds jump points, not straight-line segments.
        return new PathPoint(0, x, y);
    }

    public static PathPoint cubic(float c0x, float c0y, float c1x, float c1y, float x, float y) {
        return new PathPoint(c0x, c0y, c1x, c1y, x, y);
    }
}
