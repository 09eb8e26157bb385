package com.zennetix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.drag.DragController;

import com.calnedor.appforchildren.GlobalTouchController.TouchEventListener;

import java.lang.ref.WeakReference;

/**
 * Routes key and touch input to a drag controller first, holding both controllers by weak
 * reference so this layer does not keep them alive.
 */
public class JakeDragLayer extends FrameLayout
{
    private WeakReference<DragController> dragController;
    private WeakReference<TouchEventListener> nonDragController;

	/** Used to create a new JakeDragLayer from XML. */
	public JakeDragLayer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Let the DragController handle the key event first.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
        // Throws if setDragController was never called, because dragController is still null then.
        DragController controller = dragController.get();

            return controller != null ?
                    (controller.isDragging(event) || super.dispatchKeyEvent(event)) : super.dispatchKeyEvent(event);
	}

    /**
     * Passes touch events to the drag controller; events it does not handle,
     * and all move events, also go to the non-drag controller.
     */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
    {
        DragController controller = dragController.get();
        // A cleared or missing controller counts as not having handled the event.
        boolean wasHandled = controller != null && controller.onTouchEvent(ev);
        int action = ev.getActionMasked();

        // Move events go to the non-drag listener even when the drag controller consumed them, so
        // both can track motion.
        if (!wasHandled || action == MotionEvent.ACTION_MOVE) {
            // Throws if setNonDragController was never called and this branch is reached.
            TouchEventListener non = nonDragController.get();

            if (non != null) {
                non.dispatchTouchEvent(ev);
            }
        }

        // Always returns false, so the parent treats every touch as unhandled by this layer.
        return false;
    }

	/**
	 * Lets the drag controller handle unhandled moves when one is set.
	 */
	@Override
	public boolean dispatchUnhandledMove(View focused, int direction)
	{
        DragController controller = dragController.get();

            return controller != null ? controller.onUnhandledMove(focused, direction) : super.dispatchUnhandledMove(focused, direction);

    }

	/**
	 * Tells DragLayer on which interactions to forward events to the given {@link app.drag.DragController}.
	 *
	 * @param controller
	 *            the drag controller to handle drag interactions
     *
	 */
	public void setDragController(DragController controller)
	{
		// Registers this layer with the controller too, so a null controller throws here.
		this.dragController = new WeakReference<DragController>(controller);
		controller.setDragLayer(this);
	}

	public void setNonDragController(TouchEventListener controller)
	{
		this.nonDragController = new WeakReference<TouchEventListener>(controller);
	}
}
