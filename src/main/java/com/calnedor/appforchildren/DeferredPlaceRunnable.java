/*
 * Passes the place listener's view, group, wagon and drop-off index to moveToDropOff when the
 * fragment's handler runs it.
 */
package com.calnedor.appforchildren;

class DeferredPlaceRunnable implements Runnable {
    final PlaceAnimEndListener listener;

    DeferredPlaceRunnable(PlaceAnimEndListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.fragment.moveToDropOff(listener.wagonView, listener.group,
                listener.wagon, listener.dropOffIndex);
    }
}
