package app.path;

public class PathPoint {
    float control1X, control1Y, control2X, control2Y;
    public float pointX, pointY;
    int type;
    /**
     * Type 0 falls to the evaluator's jump branch; line() produces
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

    // STRAIGHT: the evaluator moves along a straight line to this point.
    public static PathPoint line(float x, float y) {
        // lineTo therefore builds straight-line segments.
        return new PathPoint(STRAIGHT, x, y);
    }

    public static PathPoint cubic(float c0x, float c0y, float c1x, float c1y, float x, float y) {
        return new PathPoint(c0x, c0y, c1x, c1y, x, y);
    }
}
