/*
 * Plays the hands-flap sound through the fragment's sound pool, looking up its loaded id by raw
 * resource. CarEntryAnimationListener posts it 600 ms after an entry animation starts.
 */
package com.calnedor.appforchildren;

class ShowHandsFlapRunnable implements Runnable {
    final CarEntryAnimationListener listener;

    ShowHandsFlapRunnable(CarEntryAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (this.listener.airplaneFragment.getActivity() != null) {
            DisplayUtil.playSound(this.listener.airplaneFragment.soundPool, this.listener.airplaneFragment.soundIds.get(R.raw.handsflap));
        }
    }
}
