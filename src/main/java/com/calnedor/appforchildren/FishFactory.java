/*
 * Creates fish ImageViews. BaseFish sizes the view and sets its background from the subclass's
 * main drawable, and each subclass supplies a fixed id, drawable, three sounds and a two-element
 * drawable array for each season. createFish maps an index to a subclass. pickFish, called on an
 * instance, picks that index from a first-cast flag, a stage counter and the caller's
 * patienceBars, so the instance's state carries over between calls. advanceStage switches which
 * patience counts are favored.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Random;

public class FishFactory {
    private final int fishLimit = 3;
    /**
     * Source for the random fallback in pickFish, shared by every call on this instance.
     */
    private Random random = new Random();
    /**
     * Selects which patience-bar counts isFavoredFish favors; only advanceStage changes it, and it
     * only grows.
     */
    private int stage = 0;
    /**
     * True until the first pickFish call, which clears it.
     */
    private boolean firstCast = true;

    /**
     * Base view for a fish that can be caught.
     */
    public static abstract class BaseFish extends ImageView {
        /**
         * getFishResId is called from this constructor before subclass fields are initialised, so
         * overrides must return constants, as the ones here do.
         */
        public BaseFish(Context context) {
            super(context);
            loadFishImage();
        }

        private void loadFishImage() {
            int resId = getFishResId();
            // Only the image's outWidth and outHeight are used; both pass through DisplayUtil's
            // scaling before they become the layout size.
            BitmapFactory.Options options = DisplayUtil.getBitmapBounds(getResources(), resId);
            int w = DisplayUtil.scaleWidthRound(options.outWidth);
            int h = DisplayUtil.scaleHeightRound(options.outHeight);
            
            DisplayUtil.setBackgroundResource(getResources(), this, resId);
            // The layout params give the view its scaled size and place it at the top-left of a
            // FrameLayout parent.
            setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.START | Gravity.TOP));
        }

        protected abstract int getFishResId();
        protected abstract int getSoundOnTouch();
        protected abstract int getLandingSound();
        protected abstract int getSuccessSound();
        protected abstract int[] getSummerFishingResId();
        protected abstract int[] getWinterResId();

        /**
         * Any season other than SUMMER, null included, returns the winter array; each subclass
         * builds a new two-element array on every call.
         */
        public int[] getSeasonResIds(BoatScene.Season season) {
            return season == BoatScene.Season.SUMMER ? getSummerFishingResId() : getWinterResId();
        } 
        public void setBezierLocationXy(app.path.PathPoint outputRef) {
            DisplayUtil.applyTranslation(this, outputRef);
        }
        
        public abstract int getFishId();
    }

    public static class FishZero extends BaseFish {
        public FishZero(Context context) { super(context); }
        @Override public int getFishId() { return 0; }
        @Override protected int getFishResId() { return R.drawable.boat_dude_1_fishing_fish_0; }
        @Override protected int getSoundOnTouch() { return R.raw.fish4_short; }
        @Override protected int getLandingSound() { return R.raw.a040364699_impact_short; }
        @Override protected int getSuccessSound() { return R.raw.treeman_happy; }
        @Override protected int[] getSummerFishingResId() { return new int[] { R.drawable.boat_dude_1_fishing_fish_0_0, R.drawable.boat_dude_1_fishing_fish_0_1 }; }
        @Override protected int[] getWinterResId() { return new int[] { R.drawable.boat_dude_1_snow_fishing_fish_0_0, R.drawable.boat_dude_1_snow_fishing_fish_0_1 }; }
    }

    public static class FishOne extends BaseFish {
        public FishOne(Context context) { super(context); }
        @Override public int getFishId() { return 1; }
        @Override protected int getFishResId() { return R.drawable.boat_dude_1_fishing_fish_1; }
        @Override protected int getSoundOnTouch() { return R.raw.a010916977_octopus; }
        @Override protected int getLandingSound() { return R.raw.a040364699_impact_short; }
        @Override protected int getSuccessSound() { return R.raw.puzzle13_jihaa; }
        @Override protected int[] getSummerFishingResId() { return new int[] { R.drawable.boat_dude_1_fishing_fish_1_0, R.drawable.boat_dude_1_fishing_fish_1_1 }; }
        @Override protected int[] getWinterResId() { return new int[] { R.drawable.boat_dude_1_snow_fishing_fish_1_0, R.drawable.boat_dude_1_snow_fishing_fish_1_1 }; }
    }

    public static class FishTwo extends BaseFish {
        public FishTwo(Context context) { super(context); }
        @Override public int getFishId() { return 2; }
        @Override protected int getFishResId() { return R.drawable.boat_dude_1_fishing_fish_2; }
        @Override protected int getSoundOnTouch() { return R.raw.chicken_landing; }
        @Override protected int getLandingSound() { return R.raw.chicken_landing; }
        @Override protected int getSuccessSound() { return R.raw.a038416765_weee; }
        @Override protected int[] getSummerFishingResId() { return new int[] { R.drawable.boat_dude_1_fishing_fish_2_0, R.drawable.boat_dude_1_fishing_fish_2_1 }; }
        @Override protected int[] getWinterResId() { return new int[] { R.drawable.boat_dude_1_snow_fishing_fish_2_0, R.drawable.boat_dude_1_snow_fishing_fish_2_1 }; }
    }

    public static class FishThree extends BaseFish {
        public FishThree(Context context) { super(context); }
        @Override public int getFishId() { return 3; }
        @Override protected int getFishResId() { return R.drawable.boat_dude_1_fishing_fish_3; }
        @Override protected int getSoundOnTouch() { return R.raw.fish4_short; }
        @Override protected int getLandingSound() { return R.raw.a040364699_impact_short; }
        @Override protected int getSuccessSound() { return R.raw.a038416765_weee; }
        @Override protected int[] getSummerFishingResId() { return new int[] { R.drawable.boat_dude_1_fishing_fish_3_0, R.drawable.boat_dude_1_fishing_fish_3_1 }; }
        @Override protected int[] getWinterResId() { return new int[] { R.drawable.boat_dude_1_snow_fishing_fish_3_0, R.drawable.boat_dude_1_snow_fishing_fish_3_1 }; }
    }

    public static class FishFour extends BaseFish {
        public FishFour(Context context) { super(context); }
        @Override public int getFishId() { return 4; }
        @Override protected int getFishResId() { return R.drawable.boat_dude_1_fishing_fish_4; }
        @Override protected int getSoundOnTouch() { return R.raw.shark_touch; }
        @Override protected int getLandingSound() { return R.raw.a040364699_impact_short; }
        @Override protected int getSuccessSound() { return R.raw.rewardfall_success_laughter; }
        @Override protected int[] getSummerFishingResId() { return new int[] { R.drawable.boat_dude_1_fishing_fish_4_0, R.drawable.boat_dude_1_fishing_fish_4_1 }; }
        @Override protected int[] getWinterResId() { return new int[] { R.drawable.boat_dude_1_snow_fishing_fish_4_0, R.drawable.boat_dude_1_snow_fishing_fish_4_1 }; }
    }

    public static class FishFive extends BaseFish {
        public FishFive(Context context) { super(context); }
        @Override public int getFishId() { return 5; }
        @Override protected int getFishResId() { return R.drawable.boat_dude_1_fishing_fish_5; }
        @Override protected int getSoundOnTouch() { return R.raw.a037011797_beer_can_drop_06; }
        @Override protected int getLandingSound() { return R.raw.a037011797_beer_can_drop_06; }
        @Override protected int getSuccessSound() { return R.raw.a038416775_cartoon_voices_woo_hoo_hooray; }
        @Override protected int[] getSummerFishingResId() { return new int[] { R.drawable.boat_dude_1_fishing_fish_5_0, R.drawable.boat_dude_1_fishing_fish_5_1 }; }
        @Override protected int[] getWinterResId() { return new int[] { R.drawable.boat_dude_1_snow_fishing_fish_5_0, R.drawable.boat_dude_1_snow_fishing_fish_5_1 }; }
    }

    /**
     * Static and stateless: indexes 1 to 5 each pick one subclass, and any other value, including
     * 0, negatives and values above 5, falls to FishZero.
     */
    public static BaseFish createFish(Context context, int index) {
        switch (index) {
            case 1: return new FishOne(context);
            case 2: return new FishTwo(context);
            case 3: return new FishThree(context);
            case 4: return new FishFive(context);
            case 5: return new FishFour(context);
            default: return new FishZero(context);
        }
    }

    /**
     * Stage 0 favors counts 5 and 9, stage 1 favors 9 and 14, stage 2 favors 5, 8 and 11, and any
     * later stage reuses 5 and 9.
     */
    private boolean isFavoredFish(int index) {
        if (stage == 0) return (index == 5 || index == 9) && index != 0;
        if (stage == 1) return (index == 9 || index == 14) && index != 0;
        if (stage == 2) return (index == 5 || index == 8 || index == 11) && index != 0;
        return (index == 5 || index == 9) && index != 0;
    }

    /**
     * Works in priority order: the first call on an instance gives index 3 whatever patienceBars
     * is, and later calls give index 5 for a favored count or a random index otherwise. Example:
     * at stage 1, patienceBars 14 leads to createFish(context, 5), while 10 leads to a random
     * index.
     */
    public BaseFish pickFish(Context context, int patienceBars) {
        int index;
        if (firstCast) {
            index = 3; // First cast always gives fish 3
            firstCast = false;
        } else if (isFavoredFish(patienceBars)) {
            index = 5;
        } else {
            // Otherwise a random fish from 0-4
            index = random.nextInt(5);
        }
        
        // Every path builds a new view for the given context; no fish is cached.
        return createFish(context, index);
    }
    
    /**
     * Takes effect on the next pickFish call that gets past the first-cast branch.
     */
    public void advanceStage() {
        stage++;
    }
}
