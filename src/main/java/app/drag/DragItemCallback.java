/*
 * Receives notice when a DragItem is picked up and released.
 */
package app.drag;

public interface DragItemCallback {

    void onPicked(DragItem item);

    void onReleased(DragItem item);
}
