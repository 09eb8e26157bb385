/*
 * Describes one draggable view: weak references to the view and to a callback told when the item
 * is picked and released, an enabled flag, an id and a stored scale. Because view and callback are
 * weakly held, either may be gone, and the notify methods then do nothing.
 */
package app.drag;

import android.view.View;

import java.lang.ref.WeakReference;

public class DragItem {

    private WeakReference<DragItemCallback> callbackRef;
    /**
     * Disabled items are skipped when the controller looks for an item to pick.
     */
    private boolean enabled = true;
    private int pointerId;
    private float scaleX;
    private WeakReference<View> viewRef;
    private float scaleY;

    public DragItem(View view, DragItemCallback callback, int pointerId) {
        this.viewRef = new WeakReference(view);
        this.callbackRef = new WeakReference(callback);
        this.pointerId = pointerId;
        scaleX=1.0f;
        scaleY=1.0f;
    }

    public int getPointerId() {
        return pointerId;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public WeakReference<View> getView() {
        return viewRef;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    /**
     * Items with the same pointer id are equal, and hashCode agrees, so a set holds at most one
     * item per id.
     */
    public boolean equals(Object obj) {
        return obj instanceof DragItem && getPointerId() == ((DragItem) obj).getPointerId();
    }

    public void notifyReleased() {
        DragItemCallback callback = this.callbackRef.get();
        if (callback != null) {
            callback.onReleased(this);
        }
    }

    public void notifyPicked() {

        DragItemCallback callback = this.callbackRef.get();
        if (callback != null) {
            callback.onPicked(this);
        }
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int hashCode() {
        return getPointerId();

    }

    public void setScale(float scaleX, float scaleY) {
        this.scaleX=scaleX;
        this.scaleY=scaleY;
    }
}
