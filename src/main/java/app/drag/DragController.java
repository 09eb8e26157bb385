/*
 * Drags one registered view at a time with a single pointer and decides whether it lands on its
 * paired target. In onTouchEvent, a down event picks the first enabled item whose area contains
 * the touch, a move translates that view by its offset from the down point, and lifting or
 * cancelling the tracking pointer either drops the view on its target or animates it back. Items
 * and targets are matched by list position, so addItem and addTarget must be called in the same
 * order.
 */
package app.drag;

import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Rect;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.zennetix.JakeDragLayer;
import com.calnedor.appforchildren.DisplayUtil;
import com.calnedor.appforchildren.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DragController {

    /**
     * Sound id returned by SoundPool.load and played each time animateBack runs.
     */
    private final int bounceSoundId;
    private boolean dragging;
    /**
     * Id of the pointer driving the current drag; -1 means none is tracked, which lets the next
     * down event try to start a drag.
     */
    private int activePointerId;
    private List<DragItem> items;
    /**
     * Slop in pixels, -1 until first computed.
     */
    private int cachedSlop = -1;
    /**
     * Parallel to items: the target at index j belongs to the item at index j.
     */
    private ArrayList<DragListener> targets = new ArrayList<>();
    private DragListener activeTarget;
    private float downX;
    private boolean hoverEnabled;
    private View draggedView;
    private Rect touchBounds;
    private float downY;
    private JakeDragLayer dragLayer;
    /**
     * Weak so the controller does not keep the context alive; animateBack skips the animation once
     * it is gone.
     */
    private WeakReference<Context> contextRef;
    private AnimatorListenerAdapter endListener;
    private DragItem activeItem;
    private View parentView;
    private final SoundPool soundPool;

    public DragController(Context context) {
        items = new ArrayList<>();
        contextRef = new WeakReference<Context>(context);
        dragging = false;
        activePointerId = -1;
        hoverEnabled = false;
        soundPool = DisplayUtil.createSoundPool(1);
        bounceSoundId = this.soundPool.load(context, R.raw.bounce1, 1);
    }

    /**
     * Plays the bounce sound and animates the dragged view back to zero translation and unit scale
     * over 300 ms with deceleration, running reset when the animation ends; without a view or
     * context it resets at once.
     */
    private void animateBack() {

        Context context = contextRef.get();
        if (draggedView == null || context == null) {
            reset();
            return;
        }

        DisplayUtil.playSound(this.soundPool, this.bounceSoundId);

        PropertyValuesHolder tx = PropertyValuesHolder.ofFloat("translationX", 0f);
        PropertyValuesHolder ty = PropertyValuesHolder.ofFloat("translationY", 0f);
        PropertyValuesHolder sx = PropertyValuesHolder.ofFloat("scaleX", 1f);
        PropertyValuesHolder sy = PropertyValuesHolder.ofFloat("scaleY", 1f);
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(draggedView, tx, ty, sx, sy);

        // Created once and reused by every later return animation.
        if (endListener == null) {
            endListener = new AnimatorListenerAdapter() {
                public void onAnimationEnd(android.animation.Animator animation) {
                    reset();
                }
            };
        }

        anim.addListener(endListener);
        anim.setDuration(300);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.start();
    }

    /**
     * Clears all drag state and tells the item's callback it was released; the view is left where
     * the animation put it.
     */
    private void reset() {
        activeTarget = null;
        activePointerId = -1;
        if (draggedView != null) {
            draggedView = null;
        }
        if (activeItem != null) {
            activeItem.notifyReleased();
            activeItem = null;
        }
        dragging = false;
    }

    /**
     * Only the target chosen at pick-up is tested, using the item's pointer id; the item argument
     * is passed as null.
     */
    private DragListener findTargetAt(float x, float y) {
        if (activeTarget != null && activeTarget.isHit(null, x, y, 0, 0, draggedView, activeItem.getPointerId())) {
            return activeTarget;
        }

        return null;
    }

    /**
     * Rounds 8% of the screen's short side to the nearest pixel and caches it, e.g. 1080 * 0.08 +
     * 0.5 = 86.9, stored as 86.
     */
    private int getHorizontalSlop() {
        if (cachedSlop < 0) {
            cachedSlop = (int) (DisplayUtil.screenShortSide * 0.08f + 0.5f);
        }
        return cachedSlop;
    }

    private int getVerticalSlop() {
        if (cachedSlop < 0) {
            cachedSlop = (int) (DisplayUtil.screenLongSide * 0.03f + 0.5f);
        }

        return cachedSlop;
    }

    /**
     * Synchronized with addItem and getItems, so the item list is not changed mid-scan. Only down
     * events can start a drag, and only when none is active.
     */
    private synchronized boolean tryStartDrag(MotionEvent event) {

        int action = event.getActionMasked();
        switch (action) {

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {

                if (dragging) {
                    return false;
                }

                int pointerIndex = event.getActionIndex();
                int pointerId = event.getPointerId(pointerIndex);

                int hSlop = getHorizontalSlop();
                int vSlop = getVerticalSlop();

                int j = 0;
                // j counts the items scanned so far, so targets.get(j) is the target at the hit
                // item's index.
                for (DragItem item : getItems()) {

                    WeakReference<View> viewRef = item.getView();
                    View child = viewRef.get();
                    if (child == null) {
                        return true;
                    }

                    if (item.isEnabled()) {

                        float x = event.getX(pointerIndex);
                        float y = event.getY(pointerIndex);

                        boolean isHit = false;
                        // A set touch bounds rectangle replaces the per-view test, so the first
                        // enabled item in list order wins whenever the touch is inside it.
                        if (touchBounds != null) {
                            isHit = touchBounds.contains((int) x, (int) y);
                        } else {
                            // The view's on-screen rectangle is widened on each side by the slop
                            // margins before the hit test.
                            Rect r = new Rect();
                            child.getGlobalVisibleRect(r);
                            r.inset(-vSlop, -hSlop);
                            isHit=r.contains((int) x, (int) y);
                        }

                        if (isHit) {

                            dragging = true;
                            // The down point becomes the origin for later translations, so the
                            // view follows the finger without jumping.
                            downX = x;
                            downY = y;
                            activeTarget = targets.get(j);
                            draggedView = child;
                            activeItem = item;
                            item.notifyPicked();
                            activePointerId = pointerId;

                            return true;
                        }
                    }

                    j++;
                }
            }
        }

        return false;
    }

    /**
     * Ends a successful drop: hides the dragged view with GONE and clears state, but unlike reset
     * it does not notify the item's callback.
     */
    private void endDrag() {

        activeTarget = null;
        activePointerId = -1;
        if (draggedView != null) {
            draggedView.setVisibility(View.GONE);
            draggedView = null;
        }
        if (activeItem != null) {
            activeItem = null;
        }
        dragging = false;
    }

    public synchronized void addItem(DragItem item) {
        items.add(item);
    }

    public synchronized void addTarget(DragListener target) {
        targets.add(target);
    }

    public void clear() {
        targets.clear();
        items.clear();
    }

    public boolean isDragging(KeyEvent keyEvent) {
        return dragging;
    }

    /**
     * Passes unhandled focus moves to the parent view, or reports them unhandled when none is set.
     */
    public boolean onUnhandledMove(View focused, int direction) {
        return (parentView == null) ? false : parentView.dispatchUnhandledMove(focused, direction);
    }

    public synchronized List<DragItem> getItems() {
        return items;
    }

    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getActionMasked();
        switch (action) {

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {

                // A down event while a pointer is already tracked falls through and returns false.
                if (activePointerId == -1) {
                    return tryStartDrag(event);
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {

                if (activePointerId != -1) {
                    int pointerIndex = event.findPointerIndex(activePointerId);

                    if (pointerIndex != -1 && draggedView != null) {

                        float x = event.getX(pointerIndex);
                        float y = event.getY(pointerIndex);

                        // Translation is the pointer's offset from the down point, e.g. down at
                        // (100, 200) and now at (130, 260) moves the view by (30, 60).
                        float xAdjusted = x - downX;
                        float yAdjusted = y - downY;

                        draggedView.setTranslationX(xAdjusted);
                        draggedView.setTranslationY(yAdjusted);

                        // With hover on, enter is reported on every move while the paired target
                        // is hit and marks it enabled; leave is reported only if it was marked, so
                        // it fires once per exit.
                        if (hoverEnabled) {

                            DragListener target = findTargetAt(x, y);
                            if (target != null) {
                                target.onDragEnter(null, (int) x, (int) y, 0, 0, draggedView, null);
                                target.setEnabled(true);
                            } else if (activeTarget.isEnabled()) {
                                activeTarget.onDragLeave(null, (int) x, (int) y, 0, 0, draggedView, null);
                                activeTarget.setEnabled(false);
                            }
                        }



                        return true;
                    }
                }
            }
            break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {

                int pointerIndex = event.getActionIndex();
                int pointerId = event.getPointerId(pointerIndex);

                // Only the pointer that started the drag ends it; up events from other pointers
                // are ignored.
                if (pointerId == activePointerId) {

                    // Cleared before the outcome is handled, while dragging stays true until
                    // endDrag or reset, so tryStartDrag still refuses new drags during the return
                    // animation.
                    activePointerId = -1;

                    final float x = event.getX(pointerIndex);
                    final float y = event.getY(pointerIndex);

                    final DragListener target = findTargetAt(x, y);
                    if (target != null) {

                        // Made transparent before the drop callback runs; endDrag then sets it
                        // GONE.
                        draggedView.setAlpha(0f);

                        target.onDragDrop(activeItem, (int) x, (int) y, 0, 0, draggedView, null );

                        endDrag();
                    } else {

                        animateBack();
                    }

                    return true;
                }
            }
                break;
        }

        return false;
    }

    public void setDragLayer(JakeDragLayer dragLayer) {
        this.dragLayer = dragLayer;
    }

    public void setHoverEnabled(boolean b) {
        hoverEnabled = b;
    }

    /**
     * When set, this rectangle, in the touch event's coordinates, is the hit area for every item
     * instead of each view's own area.
     */
    public void setTouchBounds(Rect bounds) {
        this.touchBounds = bounds;
    }
}
