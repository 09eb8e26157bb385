/*
 * Drop target that counts as hit when the dragged view's center comes within a radius of a fixed
 * rectangle's center, forwarding enter, leave and drop events to a listener. The listener is held
 * weakly, so events stop silently once it is collected. The target id serves as identity for
 * equality and is matched against the dragged item's pointer id.
 */
package app.drag;

import android.graphics.Rect;
import android.view.View;

import java.lang.ref.WeakReference;

public class DropTarget implements DragListener {

    public final Rect bounds;
    private final int radius;
    public final int targetId;
    /**
     * Hover flag set by the drag controller; starts false.
     */
    private boolean enabled;
    private WeakReference<DropTargetListener> listenerRef;

    public DropTarget(DropTargetListener listener, int targetId, Rect bounds, int radius) {
        listenerRef = new WeakReference(listener);
        this.radius = radius;
        this.targetId = targetId;
        this.bounds = bounds;
        enabled = false;
    }

    @Override
    public void onDragEnter(DragItem item, int x, int y, int xOffset, int yOffset, View view, Object dragInfo) {

        DropTargetListener listener = listenerRef.get();
        if (listener != null) {
            listener.onEntered(item, this);
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isHit(DragItem item, float x, float y, int xOffset, int yOffset, View view, int pointerId) {
        // A target accepts only the item whose pointer id equals this target's id.
        if (targetId != pointerId) {
            return false;
        }
        // The view's current box is its layout position plus translation, and the event's x and y
        // are not used; e.g. left 100, top 100, a 100 by 100 size and translation (50, 150) give
        // center (200, 300), a hit on bounds centered there for any radius of zero or more.
        float f = (float) view.getLeft() + view.getTranslationX();
        float f2 = (float) view.getTop() + view.getTranslationY();
        int w = view.getWidth();
        int h = view.getHeight();
        Rect currentBounds = new Rect((int) f, (int) f2, (int) (f + ((float) w)), (int) (f2 + ((float) h)));
        // Hit when the dragged view's center lies within radius of the target's center.
        return Math.sqrt(Math.pow((double) (this.bounds.centerX() - currentBounds.centerX()), 2.0d) + Math.pow((double) (this.bounds.centerY() - currentBounds.centerY()), 2.0d)) <= ((double) this.radius);
    }

    public void onDragDrop(DragItem item, int x, int y, int xOffset, int yOffset, View view, Object dragInfo) {

        DropTargetListener listener = listenerRef.get();
        if (listener != null) {
            listener.onDropped(item, this);
        }
    }

    public void onDragLeave(DragItem item, int x, int y, int xOffset, int yOffset, View view, Object dragInfo) {

        DropTargetListener listener = listenerRef.get();
        if (listener != null) {
            listener.onExited(item, this);
        }
    }

    /**
     * Equal to any DragListener with the same id, consistent with hashCode.
     */
    public boolean equals(Object obj) {

        return obj instanceof DragListener &&
                getId() == ((DragListener) obj).getId();
    }

    public int getId() {
        return targetId;
    }

    public int hashCode() {
        return getId();
    }
}
