/*
 * Base for game views that switch between two models of the inherited interpolated image view,
 * while subclasses supply setup, show, hide and height measurement. showFirstModel selects model
 * 0, resets it, sets the pending update counter to 0 and marks the model initialized;
 * showSecondModel selects model 1 and sets the counter to 1.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.view.View;

public abstract class AbstractGameView extends GameImageViewInterpolated {

    public int modelIndex;
    public boolean active;
    protected GameImageViewInterpolated modelView;

    public AbstractGameView(Context context) {
        super(context);
        // Lets child views draw outside this view's bounds instead of being clipped.
        this.setClipChildren(false);
    }

    public abstract void onSetup();

    public abstract void onShow();

    public abstract float measureHeight(View view);

    public abstract void onHide();

    public synchronized void showFirstModel() {
        setCurrentModelInUse(0);
        resetCurrentModel();
        AnimatedFrames currentModel = getCurrentModelInUse();
        pendingUpdates.set(0);
        if(currentModel!=null) {
            currentModel.setInitialized(true);
        }
    }

    public synchronized void showSecondModel() {
        setCurrentModelInUse(1);
        resetCurrentModel();
        pendingUpdates.set(1);
    }

    @Override
    public void onReset() {
         super.onReset();
    }
}
