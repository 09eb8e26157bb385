/*
 * Stores the fragment, wagon view, group, wagon and stop index for one tap target, and when
 * executed posts a ButtonClickRunnable that reads those fields back.
 */
package com.calnedor.appforchildren;

class ButtonTapListener implements BoatScene.Action {
    final TrainView3 wagonView;
    final WagonGroup group;
    final TrainWagon wagon;
    final int stopIndex;
    final TrainFragment fragment;

    ButtonTapListener(TrainFragment fragment, TrainView3 view, WagonGroup group,
                      TrainWagon wagon, int stopIndex) {
        this.fragment = fragment;
        this.wagonView = view;
        this.group = group;
        this.wagon = wagon;
        this.stopIndex = stopIndex;
    }

    @Override
    public void execute() {
        // Once the fragment has no host activity, nothing is posted.
        if (fragment.getHostActivity() != null) {
            fragment.handler.post(new ButtonClickRunnable(this));
        }
    }
}
