/*
 * Drop target contract used by DragController: isHit tests whether the dragged view is over the
 * target, the enter, leave and drop methods report those events, the enabled flag holds hover
 * state, and getId identifies the target.
 */
package app.drag;

import android.view.View;

public interface DragListener {

    void onDragEnter(DragItem item,
                     int x,
                     int y,
                     int xOffset,
                     int yOffset,
                     View dragView,
                     Object dragInfo);

    boolean isEnabled();

    void setEnabled(boolean value);

    /**
     * pointerId carries the dragged item's id, which a target can compare with its own id.
     */
    boolean isHit(DragItem item,
                  float x,
                  float y,
                  int xOffset,
                  int yOffset,
                  View dragView,
                  int pointerId);

    void onDragDrop(DragItem item,
                    int x,
                    int y,
                    int xOffset,
                    int yOffset,
                    View dragView,
                    Object dragInfo);

    void onDragLeave(DragItem item, int x, int y, int xOffset, int yOffset, View dragView, Object dragInfo);

    int getId();
}
