/*
 * Robolectric tests for DragController, DragItem and DropTarget on a 1136x640 layout. The test
 * class is itself the item callback and the target listener and logs each callback into events, so
 * tests assert the exact sequence of picks, drops and releases. piece adds a 100x100 view with an
 * item and a target of the same id; touches go through controller.onTouchEvent, and the delayed
 * bounce-back is driven by idling the main looper.
 */
package app.drag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.calnedor.appforchildren.DisplayUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DragControllerTest implements DragItemCallback, DropTargetListener {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final FrameLayout parent = new FrameLayout(context);
    private DragController controller;

    /**
     * Log lines use getPointerId(), which the expected strings show equals the id given to piece.
     */
    @Override public void onPicked(DragItem item) { events.add("picked " + item.getPointerId()); }
    @Override public void onReleased(DragItem item) { events.add("released " + item.getPointerId()); }
    @Override public void onDropped(DragItem item, DropTarget t) { events.add("dropped " + item.getPointerId() + " on " + t.targetId); }
    /**
     * Enter and exit are not logged, so the expected lists hold only picks, drops and releases.
     */
    @Override public void onEntered(DragItem item, DropTarget t) { }
    @Override public void onExited(DragItem item, DropTarget t) { }

    @Before
    public void setUp() {
        DisplayUtil.screenLongSide = 1136;
        DisplayUtil.screenShortSide = 640;   // slop: 8% of 640 = 51 px
        parent.layout(0, 0, 1136, 640);
        // The screen sizes are static fields, set before a new controller is built for every test.
        controller = new DragController(context);
    }

    /** A 100x100 piece at (left, 0) with item id == target id == id, target centred at (cx, cy). */
    private View piece(int id, int left, int cx, int cy) {
        View v = new View(context);
        parent.addView(v);
        v.layout(left, 0, left + 100, 100);
        controller.addItem(new DragItem(v, this, id));
        // The target is a 100x100 box around (cx, cy) with a hit radius of 30.
        controller.addTarget(new DropTarget(this, id, new Rect(cx - 50, cy - 50, cx + 50, cy + 50), 30));
        return v;
    }

    private static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    public void pickNeedsAnEnabledItemWithinSlop() {
        piece(1, 0, 550, 350);
        DragItem item = controller.getItems().get(0);

        // The piece spans x 0..100; x 160 is 60 px past its edge, beyond the 51 px slop, so
        // nothing is picked.
        assertFalse(controller.onTouchEvent(event(MotionEvent.ACTION_DOWN, 160, 50)));
        item.setEnabled(false);
        // A disabled item is skipped even with the touch inside it.
        assertFalse(controller.onTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 50)));
        item.setEnabled(true);
        // x 140 is 40 px past the edge, within slop, so the pick succeeds and is logged.
        assertTrue(controller.onTouchEvent(event(MotionEvent.ACTION_DOWN, 140, 50)));
        assertEquals(List.of("picked 1"), events);
    }

    @Test
    public void dropOnItsOwnTargetHidesThePiece() {
        View v = piece(1, 0, 550, 350);
        controller.onTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 50));
        assertTrue(controller.onTouchEvent(event(MotionEvent.ACTION_MOVE, 560, 340)));
        // Translation follows the finger: 560 - 50 = 510. The view centre becomes (560, 340),
        // about 14 px from the target centre (550, 350), inside radius 30.
        assertEquals(510f, v.getTranslationX(), 0);
        assertTrue(controller.onTouchEvent(event(MotionEvent.ACTION_UP, 560, 340)));

        assertEquals(List.of("picked 1", "dropped 1 on 1"), events);
        // A successful drop fades the piece fully and removes it from layout.
        assertEquals(0f, v.getAlpha(), 0);
        assertEquals(View.GONE, v.getVisibility());
    }

    @Test
    public void missOrOtherTargetBouncesBack() {
        piece(1, 0, 550, 350);
        View second = piece(2, 200, 800, 350);

        controller.onTouchEvent(event(MotionEvent.ACTION_DOWN, 250, 50));
        // Piece 2 (x 200..300) moves by (300, 300), so its centre (250, 50) lands exactly on
        // target 1's centre (550, 350); the ids differ, so it is not a hit.
        controller.onTouchEvent(event(MotionEvent.ACTION_MOVE, 550, 350));   // centred on target 1
        controller.onTouchEvent(event(MotionEvent.ACTION_UP, 550, 350));
        // The release is not reported at ACTION_UP; it arrives only once the main looper runs the
        // bounce-back.
        assertEquals(List.of("picked 2"), events);

        // 400 ms of looper time lets the bounce finish, restoring translation 0 and reporting the
        // release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(List.of("picked 2", "released 2"), events);
        assertEquals(0f, second.getTranslationX(), 0);
        assertEquals(View.VISIBLE, second.getVisibility());
    }

    @Test
    public void dropTargetHitsOnlyItsOwnIdWithinRadiusOfItsCentre() {
        DropTarget target = new DropTarget(this, 3, new Rect(100, 100, 200, 200), 20);
        View v = new View(context);
        v.layout(0, 0, 50, 50);
        v.setTranslationX(115);              // view centre (140, 150): 10 px from (150, 150)
        v.setTranslationY(125);
        // isHit is judged from the view's laid-out position plus translation, and from the id; the
        // other arguments are zero or null here.
        assertTrue(target.isHit(null, 0, 0, 0, 0, v, 3));
        assertFalse(target.isHit(null, 0, 0, 0, 0, v, 4));
        v.setTranslationX(145);              // (170, 150): exactly the radius
        assertTrue(target.isHit(null, 0, 0, 0, 0, v, 3));
        // Centre (171, 150) is 21 px away, beyond the 20 px radius, which shows a distance equal
        // to the radius still counts as a hit.
        v.setTranslationX(146);
        assertFalse(target.isHit(null, 0, 0, 0, 0, v, 3));
    }
}
