/*
 * Runs on the fragment's handler after a tap: it shrinks the wagon view to 94 percent, plays the
 * click sound and passes the listener's view, group, wagon and stop index to moveToStopPoint.
 */
package com.calnedor.appforchildren;

class ButtonClickRunnable implements Runnable {
    final ButtonTapListener listener;

    ButtonClickRunnable(ButtonTapListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Checked again because this runs after the tap that posted it, by which time the host may
        // be gone.
        if (listener.fragment.getHostActivity() != null) {
            listener.wagonView.setScaleX(0.94f);
            listener.wagonView.setScaleY(0.94f);
            DisplayMediaHelper.createMediaPlayer(
                    listener.fragment.getContext(), R.raw.buttonclick).start();

            listener.fragment.moveToStopPoint(listener.wagonView, listener.group,
                    listener.wagon, listener.stopIndex);
        }
    }
}
