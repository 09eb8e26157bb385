/*
 * Builds the falling parachute characters and places them beside the airplane. createForIndex maps
 * an index from 0 to 10 to one of eleven builder methods. Each builder sizes a CharacterImageView
 * to 70% of a bitmap's bounds, attaches a three-resource AnimatedFrames model that cycles the
 * first two frames, and records a variant number and a sound resource. create takes the index from
 * a TrainView3's depth. positionFor is independent of the builders and returns the scene point for
 * slot n of a group of pop characters, with every slot on one row.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.view.Gravity;
import android.widget.FrameLayout;

public class ParachuteFactory {

    /**
     * depth is used directly as the variant index, so any depth outside 0 to 10 yields variant 0
     * through the fallback in createForIndex.
     */
    public static CharacterImageView create(Context context, TrainView3 trainView) {
        return createForIndex(trainView.depth, context);
    }

    /**
     * Template every builder follows: measure a drawable, size the view, configure a model, fill
     * the view's fields, and only then call setModels and onFinished, so both calls run on a fully
     * configured view and model.
     */
    private static CharacterImageView createDude0(Context context) {
        CharacterImageView r = new CharacterImageView(context);
        AnimatedFrames model2;

        BitmapFactory.Options bounds;
        // Only outWidth and outHeight of this result are used, and only to size the view, not to
        // pick animation frames.
        bounds = DisplayUtil.getBitmapBounds(context.getResources(), R.drawable.airplane_dude0_parachute_0);

        // Each side is 70% of the bitmap size before display scaling, so a 200 by 300 bitmap gives
        // 140 by 210, which roundScaleWidth and roundScaleHeight turn into the layout size.
        FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(DisplayUtil.roundScaleWidth(bounds.outWidth * .7f),
                DisplayUtil.roundScaleHeight(bounds.outHeight * .7f), Gravity.TOP | Gravity.START);
        r.setLayoutParams(vlp);

        model2 = new AnimatedFrames();
        // Three frame resources are registered, but the order below cycles only the first two;
        // CharacterImageView.setClickedImages reads getFrames()[2] directly, outside that order.
        model2.setFrameResIds(R.drawable.airplane_dude0_parachute_1,
                R.drawable.airplane_dude0_parachute_2, R.drawable.airplane_dude0_parachute_3);
        model2.setFrameOrder(0, 1);
        // Starts on frame 0 with the model marked ready but stopped and uninitialized; every
        // builder leaves the model in this same state.
        model2.setToFrame(0);
        model2.setInitialized(false);
        model2.setStopped(true);
        model2.setReady(true);
        // Frame duration 12, scale 3, angle 270 and frame order 0, 1 are the same in every
        // builder; only the drawables, the variant number and the sound differ.
        model2.setFrameDuration(12);
        model2.setScaleAndAngle(3, 270);
        r.variantIndex = 0;
        r.pendingUpdates.set(1);
        r.soundResId = R.raw.a038003147_happy_short_1;
        // setModels and onFinished come after every field, including the pending-update count of
        // 1, has been set; all builders keep this order.
        r.setModels(model2);
        r.onFinished();
        return r;
    }

    /**
     * Variant 1 takes the same sizes and model values as variant 0 and is sized from dude1's first
     * frame resource; here scale and angle are set before the frame duration.
     */
    private static CharacterImageView createDude1(Context context) {
        CharacterImageView r = new CharacterImageView(context);
        AnimatedFrames model2;

        BitmapFactory.Options bounds;
        bounds = DisplayUtil.getBitmapBounds(context.getResources(), R.drawable.airplane_dude1_parachute_1);

        FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(DisplayUtil.roundScaleWidth(bounds.outWidth * .7f),
                DisplayUtil.roundScaleHeight(bounds.outHeight * .7f), Gravity.TOP | Gravity.START);
        r.setLayoutParams(vlp);

        model2 = new AnimatedFrames();
        model2.setFrameResIds(R.drawable.airplane_dude1_parachute_1,
                R.drawable.airplane_dude1_parachute_2, R.drawable.airplane_dude1_parachute_3);
        model2.setFrameOrder(0, 1);
        model2.setToFrame(0);
        model2.setInitialized(false);
        model2.setStopped(true);
        model2.setReady(true);
        model2.setScaleAndAngle(3, 270);
        model2.setFrameDuration(12);
        r.variantIndex = 1;
        r.pendingUpdates.set(1);
        r.soundResId = R.raw.a036764609_happy_short;
        r.setModels(model2);
        r.onFinished();
        return r;
    }

    /**
     * Variant 10 is reached from case 10 of createForIndex; apart from its drawables and sound it
     * matches the other builders, and it calls setReady before setStopped.
     */
    private static CharacterImageView createDude10(Context context) {
        CharacterImageView r = new CharacterImageView(context);
        AnimatedFrames model2;

        BitmapFactory.Options bounds;
        bounds = DisplayUtil.getBitmapBounds(context.getResources(), R.drawable.airplane_dude10_parachute_1);

        FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(DisplayUtil.roundScaleWidth(bounds.outWidth * .7f),
                DisplayUtil.roundScaleHeight(bounds.outHeight * .7f), Gravity.TOP | Gravity.START);
        r.setLayoutParams(vlp);

        model2 = new AnimatedFrames();
        model2.setFrameResIds(R.drawable.airplane_dude10_parachute_1,
                R.drawable.airplane_dude10_parachute_2, R.drawable.airplane_dude10_parachute_3);
        model2.setFrameOrder(0, 1);
        model2.setToFrame(0);
        model2.setInitialized(false);
        model2.setReady(true);
        model2.setStopped(true);
        model2.setScaleAndAngle(3, 270);
        model2.setFrameDuration(12);
        r.variantIndex = 10;
        r.pendingUpdates.set(1);
        r.soundResId = R.raw.a025246037_simple_male_success_shout;
        r.setModels(model2);
        r.onFinished();
        return r;
    }

    /**
     * Variant 2 is built like the others from the dude2 drawables, with its own sound resource.
     */
    private static CharacterImageView createDude2(Context context) {
        CharacterImageView r = new CharacterImageView(context);
        AnimatedFrames model2;

        BitmapFactory.Options bounds;
        bounds = DisplayUtil.getBitmapBounds(context.getResources(), R.drawable.airplane_dude2_parachute_1);

        FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(DisplayUtil.roundScaleWidth(bounds.outWidth * .7f),
                DisplayUtil.roundScaleHeight(bounds.outHeight * .7f), Gravity.TOP | Gravity.START);
        r.setLayoutParams(vlp);

        model2 = new AnimatedFrames();
        model2.setFrameResIds(R.drawable.airplane_dude2_parachute_1,
                R.drawable.airplane_dude2_parachute_2, R.drawable.airplane_dude2_parachute_3);
        model2.setFrameOrder(0, 1);
        model2.setToFrame(0);
        model2.setInitialized(false);
        model2.setReady(true);
        model2.setStopped(true);
        model2.setScaleAndAngle(3, 270);
        model2.setFrameDuration(12);
        r.variantIndex = 2;
        r.pendingUpdates.set(1);
        r.soundResId = R.raw.puzzle9_juppi;
        r.setModels(model2);
        r.onFinished();
        return r;
    }

    /**
     * Variant 3 repeats the steps of variant 2 with the dude3 drawables and its own sound.
     */
    private static CharacterImageView createDude3(Context context) {
        CharacterImageView r = new CharacterImageView(context);
        AnimatedFrames model2;

        BitmapFactory.Options bounds;
        bounds = DisplayUtil.getBitmapBounds(context.getResources(), R.drawable.airplane_dude3_parachute_1);

        FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(DisplayUtil.roundScaleWidth(bounds.outWidth * .7f),
                DisplayUtil.roundScaleHeight(bounds.outHeight * .7f), Gravity.TOP | Gravity.START);
        r.setLayoutParams(vlp);

        model2 = new AnimatedFrames();
        model2.setFrameResIds(R.drawable.airplane_dude3_parachute_1,
                R.drawable.airplane_dude3_parachute_2, R.drawable.airplane_dude3_parachute_3);
        model2.setFrameOrder(0, 1);
        model2.setToFrame(0);
        model2.setInitialized(false);
        model2.setReady(true);
        model2.setStopped(true);
        model2.setScaleAndAngle(3, 270);
        model2.setFrameDuration(12);
        r.variantIndex = 3;
        r.pendingUpdates.set(1);
        r.soundResId = R.raw.a034131636_happy_short;
        r.setModels(model2);
        r.onFinished();
        return r;
    }

    /**
     * Variant 4 calls the model setters in a different order, but the values it stores equal those
     * of every other builder.
     */
    private static CharacterImageView createDude4(Context context) {
        CharacterImageView r = new CharacterImageView(context);
        AnimatedFrames model2;

        BitmapFactory.Options bounds;
        bounds = DisplayUtil.getBitmapBounds(context.getResources(), R.drawable.airplane_dude4_parachute_1);

        FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(DisplayUtil.roundScaleWidth(bounds.outWidth * .7f),
                DisplayUtil.roundScaleHeight(bounds.outHeight * .7f), Gravity.TOP | Gravity.START);
        r.setLayoutParams(vlp);

        model2 = new AnimatedFrames();
        model2.setFrameResIds(R.drawable.airplane_dude4_parachute_1,
                R.drawable.airplane_dude4_parachute_2, R.drawable.airplane_dude4_parachute_3);
        model2.setFrameOrder(0, 1);
        model2.setToFrame(0);
        model2.setInitialized(false);
        model2.setStopped(true);
        model2.setScaleAndAngle(3, 270);
        model2.setReady(true);
        model2.setFrameDuration(12);
        r.variantIndex = 4;
        r.pendingUpdates.set(1);
        r.soundResId = R.raw.puzzle11_yoho;

        r.setModels(model2);
        r.onFinished();
        return r;
    }

    /**
     * Variant 5 calls setReady first among the state setters and ends with the same final values
     * as the rest.
     */
    private static CharacterImageView createDude5(Context context) {
        CharacterImageView r = new CharacterImageView(context);
        AnimatedFrames model2;

        BitmapFactory.Options bounds;
        bounds = DisplayUtil.getBitmapBounds(context.getResources(), R.drawable.airplane_dude5_parachute_1);

        FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(DisplayUtil.roundScaleWidth(bounds.outWidth * .7f),
                DisplayUtil.roundScaleHeight(bounds.outHeight * .7f), Gravity.TOP | Gravity.START);
        r.setLayoutParams(vlp);

        model2 = new AnimatedFrames();
        model2.setFrameResIds(R.drawable.airplane_dude5_parachute_1,
                R.drawable.airplane_dude5_parachute_2, R.drawable.airplane_dude5_parachute_3);
        model2.setFrameOrder(0, 1);
        model2.setToFrame(0);
        model2.setReady(true);
        model2.setInitialized(false);
        model2.setStopped(true);
        model2.setScaleAndAngle(3, 270);
        model2.setFrameDuration(12);
        r.variantIndex = 5;
        r.pendingUpdates.set(1);
        r.soundResId = R.raw.a033764162_happy_short;
        r.setModels(model2);
        r.onFinished();
        return r;
    }

    /**
     * Variant 6 uses the same template and values; only the drawables, the index and the sound
     * resource change.
     */
    private static CharacterImageView createDude6(Context context) {
        CharacterImageView r = new CharacterImageView(context);
        AnimatedFrames model2;

        BitmapFactory.Options bounds;
        bounds = DisplayUtil.getBitmapBounds(context.getResources(), R.drawable.airplane_dude6_parachute_1);

        FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(DisplayUtil.roundScaleWidth(bounds.outWidth * .7f),
                DisplayUtil.roundScaleHeight(bounds.outHeight * .7f), Gravity.TOP | Gravity.START);
        r.setLayoutParams(vlp);

        model2 = new AnimatedFrames();
        model2.setFrameResIds(R.drawable.airplane_dude6_parachute_1,
                R.drawable.airplane_dude6_parachute_2, R.drawable.airplane_dude6_parachute_3);
        model2.setFrameOrder(0, 1);
        model2.setToFrame(0);
        model2.setInitialized(false);
        model2.setStopped(true);
        model2.setScaleAndAngle(3, 270);
        model2.setReady(true);
        model2.setFrameDuration(12);
        r.variantIndex =6;
        r.pendingUpdates.set(1);
        r.soundResId = R.raw.rewardfall_chipmunk_laughing_at_2;

        r.setModels(model2);
        r.onFinished();
        return r;
    }

    /**
     * Variant 7 follows the same steps with the dude7 drawables and its own sound.
     */
    private static CharacterImageView createDude7(Context context) {
        CharacterImageView r = new CharacterImageView(context);

        AnimatedFrames model2;

        BitmapFactory.Options bounds;
        bounds = DisplayUtil.getBitmapBounds(context.getResources(), R.drawable.airplane_dude7_parachute_1);

        FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(DisplayUtil.roundScaleWidth(bounds.outWidth * .7f),
                DisplayUtil.roundScaleHeight(bounds.outHeight * .7f), Gravity.TOP | Gravity.START);
        r.setLayoutParams(vlp);

        model2 = new AnimatedFrames();
        model2.setFrameResIds(R.drawable.airplane_dude7_parachute_1,
                R.drawable.airplane_dude7_parachute_2, R.drawable.airplane_dude7_parachute_3);
        model2.setFrameOrder(0, 1);
        model2.setToFrame(0);
        model2.setInitialized(false);
        model2.setStopped(true);
        model2.setScaleAndAngle(3, 270);
        model2.setReady(true);
        model2.setFrameDuration(12);
        r.variantIndex = 7;
        r.pendingUpdates.set(1);
        r.soundResId = R.raw.a024467348_happy_short;

        r.setModels(model2);
        r.onFinished();
        return r;
    }

    /**
     * Variant 8 uses the dude8 drawables; its layout factor, frame order, timing and transform
     * match the rest.
     */
    private static CharacterImageView createDude8(Context context) {
        CharacterImageView r = new CharacterImageView(context);
        AnimatedFrames model2;

        BitmapFactory.Options bounds;
        bounds = DisplayUtil.getBitmapBounds(context.getResources(), R.drawable.airplane_dude8_parachute_1);

        FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(DisplayUtil.roundScaleWidth(bounds.outWidth * .7f),
                DisplayUtil.roundScaleHeight(bounds.outHeight * .7f), Gravity.TOP | Gravity.START);
        r.setLayoutParams(vlp);

        model2 = new AnimatedFrames();
        model2.setFrameResIds(R.drawable.airplane_dude8_parachute_1,
                R.drawable.airplane_dude8_parachute_2, R.drawable.airplane_dude8_parachute_3);
        model2.setFrameOrder(0, 1);
        model2.setToFrame(0);
        model2.setInitialized(false);
        model2.setStopped(true);
        model2.setReady(true);
        model2.setScaleAndAngle(3, 270);
        model2.setFrameDuration(12);
        r.variantIndex = 8;
        r.pendingUpdates.set(1);
        r.soundResId = R.raw.rewardfall_success_laughter_real;

        r.setModels(model2);
        r.onFinished();
        return r;
    }

    /**
     * Variant 9 puts the dude9 drawables and its own sound on the shared template, and its view is
     * sized from dude9's first frame resource.
     */
    private static CharacterImageView createDude9(Context context) {
        CharacterImageView r = new CharacterImageView(context);
        AnimatedFrames model2;

        BitmapFactory.Options bounds;
        bounds = DisplayUtil.getBitmapBounds(context.getResources(), R.drawable.airplane_dude9_parachute_1);

        FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(DisplayUtil.roundScaleWidth(bounds.outWidth * .7f),
                DisplayUtil.roundScaleHeight(bounds.outHeight * .7f), Gravity.TOP | Gravity.START);
        r.setLayoutParams(vlp);

        model2 = new AnimatedFrames();
        model2.setFrameResIds(R.drawable.airplane_dude9_parachute_1,
                R.drawable.airplane_dude9_parachute_2, R.drawable.airplane_dude9_parachute_3);
        model2.setFrameOrder(0, 1);
        model2.setToFrame(0);
        model2.setInitialized(false);
        model2.setStopped(true);
        model2.setReady(true);
        model2.setScaleAndAngle(3, 270);
        model2.setFrameDuration(12);
        r.variantIndex = 9;
        r.pendingUpdates.set(1);
        r.soundResId = R.raw.rewardfall_falling_fear_moan_real;

        r.setModels(model2);
        r.onFinished();
        return r;
    }

    /**
     * Case labels are matched by value, so listing 10 right after 1 changes nothing; each index
     * from 0 to 10 returns a new view for that variant.
     */
    public static CharacterImageView createForIndex(int index, Context context) {
        switch(index) {
        case 0:
            return createDude0(context);

        case 1:
            return createDude1(context);

        case 10:
            return createDude10(context);

        case 2:
            return createDude2(context);

        case 3:
            return createDude3(context);

        case 4:
            return createDude4(context);

        case 5:
            return createDude5(context);

        case 6:
            return createDude6(context);

        case 7:
            return createDude7(context);

        case 8:
            return createDude8(context);

        case 9:
            return createDude9(context);
        }

       // Any other index, whether negative or above 10, falls back to variant 0 instead of
       // failing, so every input gets a view.
       return createDude0(context);
    }

    /**
     * Every defined slot has the same y: airPlaneSceneY plus half of airplaneHeight plus the
     * scaled -140. The half is taken in float, so an odd height keeps it, and a height of 101 adds
     * 50.5. Only x varies, as airPlaneSceneX plus a scaled offset. If pop is outside 2 to 6, or n
     * is not below pop, no branch assigns anything and the point stays (0, 0).
     */
    public static PointF
        positionFor(int pop, int n, float airPlaneSceneX, float airPlaneSceneY, int airplaneHeight){
        PointF r = new PointF(0, 0);

        // With two characters, slot 0 sits at offset 400 and slot 1 at 170.
        if (pop==2) {
            if (n == 0) {
                r.x = airPlaneSceneX + DisplayUtil.roundScaleWidth(400);
                r.y = airPlaneSceneY + airplaneHeight/2.0f + DisplayUtil.roundScaleHeight(-140);
            }
            if (n == 1) {
                r.x = airPlaneSceneX + DisplayUtil.roundScaleWidth(170);
                r.y = airPlaneSceneY + airplaneHeight/2.0f + DisplayUtil.roundScaleHeight(-140);
            }

        } else if (pop==3) {
            // With three, the new slot 1 goes furthest out at 700, so pop 3 and n 1 give
            // airPlaneSceneX plus the scaled 700, while slots 0 and 2 keep 400 and 170.
            if (n == 0) {
                r.x = airPlaneSceneX + DisplayUtil.roundScaleWidth(400);
                r.y = airPlaneSceneY + airplaneHeight/2.0f + DisplayUtil.roundScaleHeight(-140);
            }
            if (n == 1) {
                r.x = airPlaneSceneX + DisplayUtil.roundScaleWidth(700);
                r.y = airPlaneSceneY + airplaneHeight/2.0f + DisplayUtil.roundScaleHeight(-140);
            }
            if (n == 2) {
                r.x = airPlaneSceneX + DisplayUtil.roundScaleWidth(170);
                r.y = airPlaneSceneY + airplaneHeight/2.0f + DisplayUtil.roundScaleHeight(-140);
            }

        } else if (pop==4) {
            // With four, slots 0 and 3 share offset 170, so those two characters get the same
            // point.
            if (n == 0) {
                r.x = airPlaneSceneX + DisplayUtil.roundScaleWidth(170);
                r.y = airPlaneSceneY + airplaneHeight/2.0f + DisplayUtil.roundScaleHeight(-140);
            }
            if (n == 1) {
                r.x = airPlaneSceneX + DisplayUtil.roundScaleWidth(700);
                r.y = airPlaneSceneY + airplaneHeight/2.0f + DisplayUtil.roundScaleHeight(-140);
            }
            if (n == 2) {
                r.x = airPlaneSceneX + DisplayUtil.roundScaleWidth(400);
                r.y = airPlaneSceneY + airplaneHeight/2.0f + DisplayUtil.roundScaleHeight(-140);
            }
            if (n == 3) {
                r.x = airPlaneSceneX + DisplayUtil.roundScaleWidth(170);
                r.y = airPlaneSceneY + airplaneHeight/2.0f + DisplayUtil.roundScaleHeight(-140);
            }

        } else if (pop==5) {
            // Five uses offsets 170, 600, 400, 800 and 170, so slots 0 and 4 coincide.
            if (n == 0) {
                r.x = airPlaneSceneX + DisplayUtil.roundScaleWidth(170);
                r.y = airPlaneSceneY + airplaneHeight/2.0f + DisplayUtil.roundScaleHeight(-140);
            }
            if (n == 1) {
                r.x = airPlaneSceneX + DisplayUtil.roundScaleWidth(600);
                r.y = airPlaneSceneY + airplaneHeight/2.0f + DisplayUtil.roundScaleHeight(-140);
            }
            if (n == 2) {
                r.x = airPlaneSceneX + DisplayUtil.roundScaleWidth(400);
                r.y = airPlaneSceneY + airplaneHeight/2.0f + DisplayUtil.roundScaleHeight(-140);
            }
            if (n == 3) {
                r.x = airPlaneSceneX + DisplayUtil.roundScaleWidth(800);
                r.y = airPlaneSceneY + airplaneHeight/2.0f + DisplayUtil.roundScaleHeight(-140);
            }
            if (n == 4) {
                r.x = airPlaneSceneX + DisplayUtil.roundScaleWidth(170);
                r.y = airPlaneSceneY + airplaneHeight/2.0f + DisplayUtil.roundScaleHeight(-140);
            }

        } else if (pop==6) {
            // Six starts at 150 instead of 170 and repeats 150 for slot 5, with 600, 400, 800 and
            // 500 in between.
            if (n == 0) {
                r.x = airPlaneSceneX + DisplayUtil.roundScaleWidth(150);
                r.y = airPlaneSceneY + airplaneHeight/2.0f + DisplayUtil.roundScaleHeight(-140);
            }
            if (n == 1) {
                r.x = airPlaneSceneX + DisplayUtil.roundScaleWidth(600);
                r.y = airPlaneSceneY + airplaneHeight/2.0f + DisplayUtil.roundScaleHeight(-140);
            }
            if (n == 2) {
                r.x = airPlaneSceneX + DisplayUtil.roundScaleWidth(400);
                r.y = airPlaneSceneY + airplaneHeight/2.0f + DisplayUtil.roundScaleHeight(-140);
            }
            if (n == 3) {
                r.x = airPlaneSceneX + DisplayUtil.roundScaleWidth(800);
                r.y = airPlaneSceneY + airplaneHeight/2.0f + DisplayUtil.roundScaleHeight(-140);
            }
            if (n == 4) {
                r.x = airPlaneSceneX + DisplayUtil.roundScaleWidth(500);
                r.y = airPlaneSceneY + airplaneHeight/2.0f + DisplayUtil.roundScaleHeight(-140);
            }
            if (n == 5) {
                r.x = airPlaneSceneX + DisplayUtil.roundScaleWidth(150);
                r.y = airPlaneSceneY + airplaneHeight/2.0f + DisplayUtil.roundScaleHeight(-140);
            }
        }
        return r;
    }
}
