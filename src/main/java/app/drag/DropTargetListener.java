/*
 * Receives the drop, enter and exit events a DropTarget forwards.
 */
package app.drag;

public interface DropTargetListener {

    void onDropped(DragItem item, DropTarget dropTarget);

    void onEntered(DragItem item, DropTarget dropTarget);

    void onExited(DragItem item, DropTarget dropTarget);
}
