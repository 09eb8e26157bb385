/*
 * Undoes one pending tap for ImageTapListener by decrementing the shared clickCount; only the
 * reset that brings it to zero restores the idle offset, while earlier ones pass 0. It does
 * nothing once the fragment has no activity.
 */
package com.calnedor.appforchildren;

class ResetIdleRunnable implements Runnable {
    final CharacterImageView image;
    final ImageTapListener listener;

    ResetIdleRunnable(ImageTapListener listener, CharacterImageView image) {
        this.listener = listener;
        this.image = image;
    }

    @Override
    public void run() {
        if (this.listener.airplaneFragment.getActivity() != null) {
            float x = this.listener.clickCount.decrementAndGet() == 0 ? this.listener.idleImageValue : 0.0f;
            this.image.setIdleImages(x);
        }
    }
}
