/*
 * Handles taps on a character image. A tap normally swaps in clicked images, plays the character's
 * sound and posts a ResetIdleRunnable after a delay that depends on the variant. clickCount is
 * shared with that runnable: only the first of overlapping taps gets the clicked offset, and the
 * idle offset returns only when the last pending reset runs. When the airplane's pendingUpdates
 * equals 5, about half of all taps instead spin the stored character image, and each spin
 * alternates between its own sound and a spinning sound.
 */
package com.calnedor.appforchildren;

import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

class ImageTapListener extends PointerDownListener {
    final AirplaneFragment airplaneFragment;
    final CharacterImageView characterImage;
    final float idleImageValue;
    /**
     * Counts taps whose reset has not yet run; ResetIdleRunnable decrements it.
     */
    AtomicInteger clickCount = new AtomicInteger(0);
    private final float clickedImageValue = DisplayUtil.scaleHeightRound(-67);
    private boolean useFirstSound = true;

    ImageTapListener(AirplaneFragment airplaneFragment, CharacterImageView characterImage) {
        this.airplaneFragment = airplaneFragment;
        this.characterImage = characterImage;
        this.idleImageValue = DisplayUtil.scaleHeightRound(40);
    }

    private void spin(CharacterImageView view) {
        view.frameCount = randomVariant();
        // frameIndex steps up and wraps from 3 back to 1, so after a spin it holds 1 or 2 (for
        // example, 2 becomes 3 and is then reset to 1).
        int i = view.frameIndex + 1;
        view.frameIndex = i;
        if (i >= 3) {
            view.frameIndex = 1;
        }
        view.landed = true;
        // Alternate between the character's own sound and the spinning sound
        if (this.useFirstSound) {
            this.airplaneFragment.soundPlayer.playSound(this.airplaneFragment.getContext(), view.soundResId);
        } else {
            this.airplaneFragment.soundPlayer.playSound(this.airplaneFragment.getContext(), R.raw.a008910566_comedy_fall_spinning_cartoon_short);
        }
        this.useFirstSound = !this.useFirstSound;
    }

    private int randomVariant() {
        return DisplayUtil.nextRandom(2) == 0 ? 1 : 2;
    }

    private void showClicked(CharacterImageView view) {
        float f;
        // getAndIncrement returns the count before this tap, so only a tap with no reset pending
        // gets the clicked offset; later overlapping taps pass 0.
        if (this.clickCount.getAndIncrement() == 0) {
            f = this.clickedImageValue;
        } else {
            f = 0.0f;
        }
        view.setClickedImages(f);
        // Delay in ms before the idle images return: 400 by default, or longer for variants 5, 6,
        // 8, 9 and 10.
        int speed = 400;
        if (view.variantIndex == 10) {
            speed = 530;
        } else if (view.variantIndex == 9) {
            speed = 630;
        } else if (view.variantIndex == 8) {
            speed = 600;
        } else if (view.variantIndex == 6) {
            speed = 550;
        } else if (view.variantIndex == 5) {
            speed = 530;
        }
        this.airplaneFragment.mainHandler.postDelayed(new ResetIdleRunnable(this, view), speed);
        this.airplaneFragment.soundPlayer.playSound(this.airplaneFragment.getContext(), view.soundResId);
    }

    @Override // com.calnedor.appforchildren.PointerDownListener
    public void onPointerDown(View view, float x, float y) {
        if (this.airplaneFragment.getActivity() != null) {
            // spin acts on the characterImage stored at construction, while showClicked acts on
            // the view that was tapped.
            if (this.airplaneFragment.airplane.pendingUpdates.get() == 5 && DisplayUtil.nextRandom(2) != 0) {
                spin(this.characterImage);
                return;
            }
            showClicked((CharacterImageView) view);
        }
    }
}
