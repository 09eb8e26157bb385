/*
 * Builds six kinds of RoadObject view and keeps the live ones in a list. spawnOfType maps a type
 * number to one of the private factories and records the result, and spawnRandom gets that number
 * from DisplayUtil.nextRandom(6). Every factory follows one recipe: a two-image AnimatedFrames
 * model, a view size taken from the first image's bounds, a lane, start offsets, two raw sound
 * resource ids and a label numbered from one counter shared by all kinds. count, getObject and
 * remove read and shrink the same list under the spawner's lock.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ObjectSpawner {
    /**
     * Every factory shares this counter, so ids run across kinds: a stonepile spawned before a tv
     * gets id 0 and the tv gets id 1.
     */
    private AtomicInteger idCounter = new AtomicInteger();
    /**
     * Holds each object spawnOfType returns until remove is called; only the synchronized methods
     * touch it.
     */
    private List<RoadObject> objects = new ArrayList<>();

    /**
     * This is type 0, and spawnOfType also uses it for any unmatched type number. In every factory
     * laneIndex equals the type number that selects it.
     */
    private RoadObject createStonepile(Context context, boolean autoTimeDelta) {
        RoadObject roadObject = new RoadObject(context);
        roadObject.roadScaleX = 1f;
        roadObject.laneIndex = 0;
        // getFrameResIds()[0] below reads the first of these two drawables, so the view is sized
        // from that image alone.
        AnimatedFrames frames = new AnimatedFrames(0, autoTimeDelta);
        frames.setFrameResIds(R.drawable.truck_stonepile_0, R.drawable.truck_stonepile_1);
        frames.setToFrame(0);
        // outWidth and outHeight of the returned options feed the scaled sizes below.
        BitmapFactory.Options options = DisplayUtil.getBitmapBounds(context.getResources(), frames.getFrameResIds()[0]);
        // Stonepile divides by roadScaleX where tv and barrel types 0 and 1 multiply; with roadScaleX 1
        // both give the scaled bitmap size, rounded by the +0.5f before truncation.
        int widthPx = (int) (DisplayUtil.scaleWidthRound(options.outWidth) / roadObject.roadScaleX + 0.5f);
        int heightPx = (int) (DisplayUtil.scaleHeightRound(options.outHeight) / roadObject.roadScaleX + 0.5f);
        roadObject.setLayoutParams(new FrameLayout.LayoutParams(widthPx, heightPx, Gravity.START | Gravity.TOP));
        frames.setFrameDuration(12);
        // The order lists each of the two images twice in a row.
        frames.setFrameOrder(0, 0, 1, 1);
        frames.setInitialized(true);
        frames.setReady(true);
        frames.setAngle(180);
        roadObject.setModels(frames);
        roadObject.onFinished();
        roadObject.pendingUpdates.set(1);
        roadObject.isOnRoad = true;
        roadObject.isPaused = false;
        // Only the stonepile sets a nonzero xOffset; the other kinds set it to 0.
        roadObject.xOffset = DisplayUtil.scaleWidthRound(12);
        roadObject.startX = 0;
        roadObject.startY = 0;
        // variant and layer hold two raw sound resource ids for each kind, and several kinds share
        // one of them.
        roadObject.variant = R.raw.a006199938_stone_block_impact_01_short;
        roadObject.layer = R.raw.a008877460_rock_fall;
        roadObject.label = "stonepile id " + idCounter.getAndIncrement();
        return roadObject;
    }

    private RoadObject createStone(Context context, boolean autoTimeDelta) {
        RoadObject roadObject = new RoadObject(context);
        // Because the sizes below divide by it, 1.2 shrinks this view by about a sixth: a scaled
        // width of 100 px gives 100 / 1.2 + 0.5 = 83.8, truncated to 83 px.
        roadObject.roadScaleX = 1.2f;
        roadObject.laneIndex = 1;
        AnimatedFrames frames = new AnimatedFrames(0, autoTimeDelta);
        frames.setFrameResIds(R.drawable.truck_stone_0, R.drawable.truck_stone_1);
        frames.setToFrame(0);
        BitmapFactory.Options options = DisplayUtil.getBitmapBounds(context.getResources(), frames.getFrameResIds()[0]);
        // Divides by roadScaleX, so a larger roadScaleX makes this view smaller, unlike createTv which
        // multiplies.
        int widthPx = (int) (DisplayUtil.scaleWidthRound(options.outWidth) / roadObject.roadScaleX + 0.5f);
        // Height follows the same rule, so 60 px gives 60 / 1.2 + 0.5 = 50.5, which becomes 50 px.
        int heightPx = (int) (DisplayUtil.scaleHeightRound(options.outHeight) / roadObject.roadScaleX + 0.5f);
        roadObject.setLayoutParams(new FrameLayout.LayoutParams(widthPx, heightPx, Gravity.START | Gravity.TOP));
        frames.setFrameDuration(12);
        frames.setFrameOrder(0, 0, 1, 1);
        frames.setInitialized(true);
        frames.setReady(true);
        frames.setAngle(180);
        roadObject.setModels(frames);
        roadObject.onFinished();
        // pendingUpdates is an atomic counter, and every factory starts it at 1.
        roadObject.pendingUpdates.set(1);
        roadObject.isOnRoad = true;
        roadObject.isPaused = false;
        roadObject.xOffset = 0;
        roadObject.startX = 0;
        roadObject.startY = 0;
        // The tv kind uses the same impact sound id.
        roadObject.variant = R.raw.a008857410_impact_heavy;
        roadObject.layer = R.raw.a006200050_boulders_tumble_debris_04;
        roadObject.label = "stone id " + idCounter.getAndIncrement();
        return roadObject;
    }

    private RoadObject createTv(Context context, boolean autoTimeDelta) {
        RoadObject roadObject = new RoadObject(context);
        roadObject.roadScaleX = 1.05f;
        AnimatedFrames frames = new AnimatedFrames(0, autoTimeDelta);
        frames.setFrameResIds(R.drawable.truck_tv_0, R.drawable.truck_tv_1);
        frames.setToFrame(0);
        BitmapFactory.Options options = DisplayUtil.getBitmapBounds(context.getResources(), frames.getFrameResIds()[0]);
        // Multiplies by roadScaleX: a 100 px scaled bitmap gives 100 * 1.05 + 0.5 = 105.5, so 105 px.
        int widthPx = (int) (DisplayUtil.scaleWidthRound(options.outWidth) * roadObject.roadScaleX + 0.5f);
        int heightPx = (int) (DisplayUtil.scaleHeightRound(options.outHeight) * roadObject.roadScaleX + 0.5f);
        roadObject.setLayoutParams(new FrameLayout.LayoutParams(widthPx, heightPx, Gravity.START | Gravity.TOP));
        frames.setFrameDuration(12);
        frames.setFrameOrder(0, 0, 1, 1);
        frames.setInitialized(true);
        frames.setReady(true);
        frames.setAngle(180);
        roadObject.setModels(frames);
        roadObject.onFinished();
        // Here laneIndex is set after onFinished, while stonepile, stone and barrel type 2 set it
        // before building their frames.
        roadObject.laneIndex = 2;
        roadObject.pendingUpdates.set(1);
        roadObject.isOnRoad = true;
        roadObject.isPaused = false;
        roadObject.xOffset = 0;
        roadObject.startX = 0;
        // The tv is the only kind given a nonzero startY, and it is negative: -5 scaled height
        // units.
        roadObject.startY = DisplayUtil.scaleHeightRound(-5);
        roadObject.variant = R.raw.a008857410_impact_heavy;
        roadObject.layer = R.raw.a008890904_television_smash;
        roadObject.label = "tv id " + idCounter.getAndIncrement();
        return roadObject;
    }

    private RoadObject createBarrelType0(Context context, boolean autoTimeDelta) {
        RoadObject roadObject = new RoadObject(context);
        roadObject.roadScaleX = 1.0f;
        AnimatedFrames frames = new AnimatedFrames(0, autoTimeDelta);
        frames.setFrameResIds(R.drawable.truck_barrel0_0, R.drawable.truck_barrel0_1);
        frames.setToFrame(0);
        BitmapFactory.Options options = DisplayUtil.getBitmapBounds(context.getResources(), frames.getFrameResIds()[0]);
        // With roadScaleX 1.0 the product is just the scaled bitmap width, and +0.5 before
        // truncation rounds it, so 100 stays 100.
        int widthPx = (int) (DisplayUtil.scaleWidthRound(options.outWidth) * roadObject.roadScaleX + 0.5f);
        int heightPx = (int) (DisplayUtil.scaleHeightRound(options.outHeight) * roadObject.roadScaleX + 0.5f);
        roadObject.setLayoutParams(new FrameLayout.LayoutParams(widthPx, heightPx, Gravity.START | Gravity.TOP));
        frames.setFrameDuration(12);
        frames.setFrameOrder(0, 0, 1, 1);
        frames.setInitialized(true);
        frames.setReady(true);
        frames.setAngle(180);
        roadObject.setModels(frames);
        roadObject.onFinished();
        roadObject.laneIndex = 3;
        roadObject.pendingUpdates.set(1);
        roadObject.isOnRoad = true;
        roadObject.isPaused = false;
        roadObject.xOffset = 0;
        roadObject.startX = 0;
        roadObject.startY = 0;
        roadObject.variant = R.raw.a041665449_metal_55_gallon_drum_barrel_im;
        roadObject.layer = R.raw.a041665516_metal_55_gallon_drum_barrel_ro;
        roadObject.label = "barrell type 0 id " + idCounter.getAndIncrement();
        return roadObject;
    }

    private RoadObject createBarrelType1(Context context, boolean autoTimeDelta) {
        RoadObject roadObject = new RoadObject(context);
        roadObject.roadScaleX = 1.0f;
        AnimatedFrames frames = new AnimatedFrames(0, autoTimeDelta);
        frames.setFrameResIds(R.drawable.truck_barrel1_0, R.drawable.truck_barrel1_1);
        frames.setToFrame(0);
        BitmapFactory.Options options = DisplayUtil.getBitmapBounds(context.getResources(), frames.getFrameResIds()[0]);
        int widthPx = (int) (DisplayUtil.scaleWidthRound(options.outWidth) * roadObject.roadScaleX + 0.5f);
        int heightPx = (int) (DisplayUtil.scaleHeightRound(options.outHeight) * roadObject.roadScaleX + 0.5f);
        roadObject.setLayoutParams(new FrameLayout.LayoutParams(widthPx, heightPx, Gravity.START | Gravity.TOP));
        frames.setFrameDuration(12);
        frames.setFrameOrder(0, 0, 1, 1);
        frames.setInitialized(true);
        frames.setReady(true);
        frames.setAngle(180);
        roadObject.setModels(frames);
        roadObject.onFinished();
        roadObject.laneIndex = 4;
        roadObject.pendingUpdates.set(1);
        roadObject.isOnRoad = true;
        roadObject.isPaused = false;
        roadObject.xOffset = 0;
        // Barrel type 1 is the only kind that starts with a nonzero startX.
        roadObject.startX = DisplayUtil.scaleHeightRound(20);
        roadObject.startY = 0;
        roadObject.variant = R.raw.a041665449_metal_55_gallon_drum_barrel_im;
        // Barrel type 2 shares this layer sound id, and barrel type 0 shares the variant above.
        roadObject.layer = R.raw.a041665468_metal_55_gallon_drum_barrel_im_1;
        roadObject.label = "barrell type 1 id " + idCounter.getAndIncrement();
        return roadObject;
    }

    private RoadObject createBarrelType2(Context context, boolean autoTimeDelta) {
        RoadObject roadObject = new RoadObject(context);
        roadObject.roadScaleX = 1.0f;
        roadObject.laneIndex = 5;
        AnimatedFrames frames = new AnimatedFrames(0, autoTimeDelta);
        frames.setFrameResIds(R.drawable.truck_barrel2_0, R.drawable.truck_barrel2_1);
        frames.setToFrame(0);
        BitmapFactory.Options options = DisplayUtil.getBitmapBounds(context.getResources(), frames.getFrameResIds()[0]);
        // Barrel type 2 divides, like stonepile and stone, unlike barrel types 0 and 1. At
        // roadScaleX 1.0 either way gives the same size.
        int widthPx = (int) (DisplayUtil.scaleWidthRound(options.outWidth) / roadObject.roadScaleX + 0.5f);
        int heightPx = (int) (DisplayUtil.scaleHeightRound(options.outHeight) / roadObject.roadScaleX + 0.5f);
        roadObject.setLayoutParams(new FrameLayout.LayoutParams(widthPx, heightPx, Gravity.START | Gravity.TOP));
        frames.setFrameDuration(12);
        frames.setFrameOrder(0, 0, 1, 1);
        frames.setInitialized(true);
        frames.setReady(true);
        frames.setAngle(180);
        roadObject.setModels(frames);
        roadObject.onFinished();
        roadObject.pendingUpdates.set(1);
        roadObject.isOnRoad = true;
        roadObject.isPaused = false;
        roadObject.xOffset = 0;
        roadObject.startX = 0;
        roadObject.startY = 0;
        roadObject.variant = R.raw.a023313046_hollow_metal_barrel_hit_impact;
        roadObject.layer = R.raw.a041665468_metal_55_gallon_drum_barrel_im_1;
        roadObject.label = "barrell type 2 id " + idCounter.getAndIncrement();
        return roadObject;
    }


    /**
     * Any number nextRandom returns outside 0 to 5 falls to the stonepile default in spawnOfType.
     * The object is added to the list like any other spawn, with autoTimeDelta true.
     */
    public synchronized RoadObject spawnRandom(Context context) {
        return spawnOfType(context, DisplayUtil.nextRandom(6), true);
    }

    public synchronized int count() {
        return objects.size();
    }

    /**
     * Returns null instead of throwing for an index below 0 or at or past count(), for example
     * index 3 of a three-item list.
     */
    public synchronized RoadObject getObject(int index) {
        RoadObject result = null;
        if (index < 0 || index >= objects.size()) {
        } else {
            result = objects.get(index);
        }
        return result;
    }

    /**
     * Removes the first entry equal to roadObject; an object that is not in the list leaves the
     * list unchanged.
     */
    public synchronized void remove(RoadObject roadObject) {
        objects.remove(roadObject);
    }

    /**
     * type picks the factory: 0 stonepile, 1 stone, 2 tv, 3 to 5 barrel types 0 to 2, and anything
     * else stonepile. autoTimeDelta goes to the AnimatedFrames constructor. The result is added to
     * the list before returning, so it counts in count() until remove is called.
     */
    public synchronized RoadObject spawnOfType(final Context context, final int type, final boolean autoTimeDelta) {
        final RoadObject result;
        switch (type) {
            case 0:
                result = createStonepile(context, autoTimeDelta);
                break;
            case 1:
                result = createStone(context, autoTimeDelta);
                break;
            case 2:
                result = createTv(context, autoTimeDelta);
                break;
            case 3:
                result = createBarrelType0(context, autoTimeDelta);
                break;
            case 4:
                result = createBarrelType1(context, autoTimeDelta);
                break;
            case 5:
                result = createBarrelType2(context, autoTimeDelta);
                break;
            default:
                result = createStonepile(context, autoTimeDelta);
        }
        objects.add(result);
        return result;
    }
}
