/*
 * Static helpers for a screen-scaled Android app, covering sizing, image memory, view geometry and
 * audio. initScreenSize sets scaleWidth and scaleHeight against a 1136x640 design size, and
 * through computeMemoryScale it picks bitmapScale and downscaleBitmaps from the heap class. Call
 * it before any scaling or image loading; until then the scales are 1 and bitmaps load at full
 * size. getCachedDrawable and recycleBitmap share cachedImages and bitmapToResId to
 * reference-count bitmaps that several views reuse. Other helpers bake view scale into FrameLayout
 * params, create and play SoundPool and MediaPlayer sounds, run timer-driven volume fades, and
 * restart or kill the process.
 */
package com.calnedor.appforchildren;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class DisplayUtil {

    /**
     * Multipliers from design pixels to screen pixels, set by initScreenSize: long side over 1136
     * and short side over 640. They stay 1 until that call.
     */
    public static float scaleWidth = 1;
    public static float scaleHeight = 1;
    /**
     * Raw long and short screen sides in pixels, whatever the orientation, stored by
     * initScreenSize.
     */
    public static int screenLongSide;
    public static int screenShortSide;

    // bitmap downscaling settings, chosen from the available heap size
    public static boolean downscaleBitmaps;
    /**
     * Factor applied to decoded bitmap sizes when downscaleBitmaps is set; computeMemoryScale sets
     * it to 0.35, 0.6, 0.75 or 1.0.
     */
    public static double bitmapScale = 1;

    public static int selectedPage = 0;
    public static int requestedOrientation = 0;

    private static Random random;
    static boolean isWideScreen;

    /**
     * Set by computeMemoryScale when the heap class is at most 75% of 96 MB.
     */
    public static boolean lowMemory;

    /**
     * Pairs a decoded drawable with the number of holders still using it; the bitmap is recycled
     * only when that number falls to zero.
     */
    private static class CachedImage {
        private BitmapDrawable drawable;
        /**
         * Starts at 0. getCachedDrawable increments it once per call and recycleBitmap decrements
         * it once per call, so each get needs exactly one matching recycle.
         */
        private int refCount;

        public CachedImage(BitmapDrawable drawable) {
            this.drawable = drawable;
            refCount = 0;
        }

        public void release() {
            refCount--;
        }

        public void acquire() {
            refCount++;
        }
    }

    /**
     * Resource id to shared drawable. Guarded by synchronizing on this map in getCachedDrawable
     * and recycleBitmap.
     */
    public final static Map<Integer, CachedImage> cachedImages = new HashMap<Integer, CachedImage>();
    /**
     * Reverse lookup from a cached bitmap to its resource id, so recycleBitmap can tell cached
     * bitmaps from privately owned ones.
     */
    public final static Map<Bitmap, Integer> bitmapToResId = new HashMap<Bitmap, Integer>();

    private static Typeface typeface;

    private static int unusedIndex = 0;

    /**
     * The scale helpers differ only in rounding. The "round" variants add 0.5 and cast, which
     * rounds halves up for positive values but truncates toward zero for negatives: -1.2 + 0.5 =
     * -0.7 gives 0.
     */
    public static float scaleWidth(float value) {
        return value * scaleWidth;
    }

    public static float scaleHeight(float value) {
        return value * scaleHeight;
    }

    /**
     * Rounds up, so any fractional pixel grows to a whole one: 10 with a scale of 1.69 is 16.9,
     * which gives 17.
     */
    public static float scaleWidthCeil(float value) {
        return (float) Math.ceil(value * scaleWidth);
    }

    public static float floorScaleWidth(float value) {
        return (float) Math.floor(value * scaleWidth);
    }

    public static int roundScaleWidth(float value) {
        return (int) (value * scaleWidth + 0.5f);
    }

    public static float scaleWidthFloat(float value) {
        return value * scaleWidth;
    }

    public static int roundScaleHeight(float value) {
        return (int) (value * scaleHeight + 0.5f);
    }

    public static int scaleWidthRound(int value) {
        return (int) (value * scaleWidth + 0.5f);
    }

    public static int scaleHeightRound(int value) {
        return (int) (value * scaleHeight + 0.5f);
    }

    // hide navigation and status bar on content level
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setFullScreen(final Window window) {
        // Immersive sticky mode keeps the bars hidden and shows them only briefly after an edge
        // swipe. The layout flags lay content out as if the bars were absent, so it does not jump
        // when they appear.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN;

        window.getDecorView().setSystemUiVisibility(uiOptions);
    }

    public static void computeMemoryScale(Context context) {

        // Per-app heap limit in megabytes as reported by ActivityManager.
        int heapSize = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

        // heap size relative to a 96 MB heap
        double ratio = (double) heapSize / 96d;

        // Thresholds on the heap ratio. A 32 MB heap gives 0.333, so scale 0.35 and low memory. 64
        // MB gives 0.667, so 0.6 and low memory. 96 MB gives exactly 1.0, so 0.75 without the
        // low-memory flag. 128 MB gives 1.33, so full-size bitmaps.
        if (ratio <= 0.34) {
            bitmapScale = 0.35;
            downscaleBitmaps = true;
            lowMemory = true;
        } else if (ratio <= 0.75) {
            bitmapScale = 0.6f;
            downscaleBitmaps = true;
            lowMemory = true;
        } else if (ratio <= 1.0) {
            bitmapScale = 0.75;
            downscaleBitmaps = true;
            lowMemory = false;
        } else {
            bitmapScale = 1.0;
            downscaleBitmaps = false;
            lowMemory = false;
        }

        Log.v("memory", "heapsize: " + Integer.toString(heapSize) + " scale down factor " + bitmapScale + ", memory ratio " + ratio);
    }

    static void initScreenSize(Context context, int width, int height) {

        Log.d("wdith", "screen width " + width +
                        ", height " + height +
                        ", iphone5 height 640"
        );

        // Long and short sides are taken independently of orientation, so a portrait 1080x1920
        // report yields the same scales as landscape.
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        screenLongSide = longSide;
        // For a 1920x1080 screen, scaleWidth is 1920/1136 ≈ 1.690 and scaleHeight is 1080/640 =
        // 1.6875; the two axes are scaled separately, so aspect ratio is not preserved exactly.
        scaleWidth = (float) longSide / 1136f;
        screenShortSide = shortSide;
        scaleHeight = (float) shortSide / 640f;

        // The memory scale is recomputed on every screen init, so bitmapScale and downscaleBitmaps
        // are ready before images load.
        computeMemoryScale(context);

        // An exact 16:9 screen such as 1920x1080 is not wide, because the test is strictly
        // greater; 2280x1080 (≈2.11) is.
        double ratio = (double) screenLongSide / (double) screenShortSide;
        // wider than 16:9
        isWideScreen = ratio > 16.0 / 9.0;
    }

    public static boolean isCoordsEnabled() {
        return true;
    }


    public static boolean isSoundEnabled() {
        return true;
    }

    // true for Amazon devices other than the listed models
    private static boolean isKindleFire() {
        // Equality checks are exact and case-sensitive on MODEL and MANUFACTURER.
        final String model = android.os.Build.MODEL;
        final String man = android.os.Build.MANUFACTURER;
        String array[] = { "KFOT", "Kindle Fire" };

        if (man.equals("Amazon")) {
            for (int x = 0; x < array.length; x++) {
                if (model.equals(array[x])) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Surface.ROTATION_90 is reverse landscape on those Amazon devices, Surface.ROTATION_270 on
     * every other device.
     */
    public static boolean isReverseLandscape(int rotation) {
        if (isKindleFire()) {
            return rotation == Surface.ROTATION_90;
        } else {
            return rotation == Surface.ROTATION_270;
        }
    }

    public static void killProcess() {
        Log.d("tusan", "killing process " + android.os.Process.myPid());
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void applyScaleToLayout(View view) {
        // The view's layout params must be FrameLayout.LayoutParams or the cast throws, and the
        // view must already be laid out, since getWidth and getHeight supply the unscaled size.
        FrameLayout.LayoutParams lp = ((FrameLayout.LayoutParams) view.getLayoutParams());
        float xScale = view.getScaleX();
        float yScale = view.getScaleY();

        // Scale and translation are folded into real size and margins. For a 100 px wide view at
        // scaleX 0.5, newWidth is 50 and the left margin grows by 50 - 25 = 25, so the center
        // stays where the scaled view drew it.
        float newWidth = xScale * view.getWidth();
        float newHeight = yScale * view.getHeight();
        float selfPivotX = view.getWidth() / 2f;
        float selfPivotY = view.getHeight() / 2f;

        float translationX = view.getTranslationX();
        float translationY = view.getTranslationY();

        float leftMargin = lp.leftMargin + translationX;
        float topMargin = lp.topMargin + translationY;

        lp.width = (int) (newWidth + 0.5f);
        lp.height = (int) (newHeight + 0.5f);

        leftMargin += selfPivotX - newWidth / 2;
        topMargin += selfPivotY - newHeight / 2;

        lp.leftMargin = (int) (leftMargin + 0.5f);
        lp.topMargin = (int) (topMargin + 0.5f);

        // After the params carry the visual geometry, transforms are reset to identity so the
        // scale is not applied twice.
        view.setLayoutParams(lp);
        view.setTranslationX(0);
        view.setTranslationY(0);
        view.setScaleX(1);
        view.setScaleY(1);

        // Recurses into FrameLayout children, baking each child's own scale and translation
        // against its own size and margins.
        if (view instanceof FrameLayout) {
            FrameLayout child = (FrameLayout) view;
            for (int i = 0; i < child.getChildCount(); i++) {
                applyScaleToLayout(child.getChildAt(i));
            }
        }
    }

    // scale is baked from the center point
    public static void bakeScaleCentered(View view) {
        // Same arithmetic as applyScaleToLayoutFlat: scaling is taken about the view center,
        // whatever pivot is actually set.
        FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) view.getLayoutParams());
        int selfWidth = view.getWidth();
        int selfHeight = view.getHeight();
        float selfScaleX = view.getScaleX();
        float selfScaleY = view.getScaleY();
        float newWidth = selfScaleX * selfWidth;
        float newHeight = selfScaleY * selfHeight;
        float selfPivotX = selfWidth / 2f;
        float selfPivotY = selfHeight / 2f;

        float selfTranslationX = view.getTranslationX();
        float selfTranslationY = view.getTranslationY();

        float bakedLeft = params.leftMargin + selfTranslationX;
        float bakedTop = params.topMargin + selfTranslationY;

        // Sizes and margins are rounded to the nearest whole pixel by adding 0.5 before the int
        // cast.
        params.width = (int) (newWidth + 0.5f);
        params.height = (int) (newHeight + 0.5f);

        bakedLeft += selfPivotX - newWidth / 2;
        bakedTop += selfPivotY - newHeight / 2;

        params.leftMargin = (int) (bakedLeft + 0.5f);
        params.topMargin = (int) (bakedTop + 0.5f);

        view.setLayoutParams(params);
        view.setScaleX(1);
        view.setScaleY(1);

        view.setTranslationX(0);
        view.setTranslationY(0);
    }

    // scale is baked around the view's pivot point
    public static void bakeScalePivot(View view) {
        // Uses the view's actual pivot, and afterwards resets the pivot to 0 together with scale
        // and translation.
        FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) view.getLayoutParams());
        int selfWidth = view.getWidth();
        int selfHeight = view.getHeight();
        float selfScaleX = view.getScaleX();
        float selfScaleY = view.getScaleY();
        float selfPivotX = view.getPivotX();
        float selfPivotY = view.getPivotY();

        float newWidth = selfScaleX * selfWidth;
        float newHeight = selfScaleY * selfHeight;

        float selfTranslationX = view.getTranslationX();
        float selfTranslationY = view.getTranslationY();

        float bakedLeft = params.leftMargin + selfTranslationX;
        float bakedTop = params.topMargin + selfTranslationY;

        params.width = (int) (newWidth + 0.5f);
        params.height = (int) (newHeight + 0.5f);

        // The left edge moves by the growth times the pivot's fraction of the width. With a width
        // of 100, scale 2 and pivotX 25, growth is 100 and the margin drops by 25, keeping the
        // pivot point fixed on screen. A pivot of 0 keeps the left edge still.
        bakedLeft -= (newWidth - selfWidth) * (selfPivotX / selfWidth);
        bakedTop -= (newHeight - selfHeight) * (selfPivotY / selfHeight);

        params.leftMargin = (int) (bakedLeft + 0.5f);
        params.topMargin = (int) (bakedTop + 0.5f);

        view.setLayoutParams(params);
        view.setScaleX(1);
        view.setScaleY(1);

        view.setTranslationX(0);
        view.setTranslationY(0);

        // With the pivot at the top-left, any later scale grows the view right and down from its
        // new margins.
        view.setPivotX(0);
        view.setPivotY(0);
    }


    /**
     * Identical to applyScaleToLayout except it does not descend into children.
     */
    public static void applyScaleToLayoutFlat(View view) {
        FrameLayout.LayoutParams lp = ((FrameLayout.LayoutParams) view.getLayoutParams());
        float xScale = view.getScaleX();
        float yScale = view.getScaleY();

        float newWidth = xScale * view.getWidth();
        float newHeight = yScale * view.getHeight();
        float selfPivotX = view.getWidth() / 2f;
        float selfPivotY = view.getHeight() / 2f;

        float translationX = view.getTranslationX();
        float translationY = view.getTranslationY();

        float leftMargin = lp.leftMargin + translationX;
        float topMargin = lp.topMargin + translationY;

        lp.width = (int) (newWidth + 0.5f);
        lp.height = (int) (newHeight + 0.5f);

        leftMargin += selfPivotX - newWidth / 2;
        topMargin += selfPivotY - newHeight / 2;

        lp.leftMargin = (int) (leftMargin + 0.5f);
        lp.topMargin = (int) (topMargin + 0.5f);

        view.setLayoutParams(lp);
        view.setTranslationX(0);
        view.setTranslationY(0);
        view.setScaleX(1);
        view.setScaleY(1);
    }

    // @returns
    //  playing stream id, or 0 if nothing was played
    public static int playSound(SoundPool soundPool, final int resId) {
        // Plays at full volume on both channels.
        return playSoundWithVolume(soundPool, resId, 1f);
    }

    public static int playSoundWithVolume(SoundPool soundPool, final int resId, float volume) {

        // A zero id or missing pool returns 0, the same value the method returns when nothing was
        // played.
        if (resId == 0 || soundPool == null) {
            return 0;
        }

        int playingStreamID = 0;
        try {
            // Left and right volume equal, priority 1, loop count 0 (play once) and rate 1 (normal
            // speed). The value passed as resId goes to SoundPool.play as its sound ID.
            playingStreamID = soundPool.play(resId, volume, volume, 1, 0, 1f);
        } catch (Exception e) {
            // Any runtime failure from play is logged and reported as stream 0.
            Log.e("playsound", "soundpool probably null", e);
        }

        return playingStreamID;
    }

    public static void tagViewCoords(View view) {
        if (!isCoordsEnabled()) {
            view.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
    }

    public synchronized static void recycleViewBackground(View view) {
        // Null view or no background is a no-op; only BitmapDrawable backgrounds are recycled,
        // other drawables are left attached.
        if (view == null || view.getBackground() == null) {
            return;
        }
        if (view.getBackground() instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) view.getBackground();
            if (bd != null) {
                Bitmap bmp = bd.getBitmap();
                if (bmp != null && !bmp.isRecycled()) {
                    // The background is detached before recycling so the view never draws a
                    // recycled bitmap.
                    setBackgroundDrawable(view, null);
                    recycleBitmap(bmp);
                }
            }
        }
    }

    public static void recycleBitmap(Bitmap bitmap) {

        // Locks the cache map, the same lock getCachedDrawable holds, so a count change and a
        // lookup cannot interleave.
        synchronized (cachedImages) {

            if (bitmap != null) {
                // A bitmap absent from bitmapToResId was decoded by loadDrawable directly and has
                // this caller as its only owner.
                Integer resId = bitmapToResId.get(bitmap);
                if (resId == null) {
                    // not loaded through the image cache
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                } else {
                    // A cached bitmap loses one reference per call; it is recycled and both maps
                    // cleared only when the count reaches zero, so views still sharing it keep a
                    // valid bitmap.
                    CachedImage ci = cachedImages.get(resId);
                    ci.release();

                    if (ci.refCount <= 0) {
                        if (!bitmap.isRecycled()) {
                            // Both map entries are removed together so the next getCachedDrawable
                            // for this id decodes a fresh bitmap instead of returning a recycled
                            // one.
                            bitmapToResId.remove(bitmap);
                            bitmap.recycle();
                            cachedImages.remove(resId);
                            Log.d("image", "recycleBitmap cached image: " + bitmap + ", bitmapToResId.size " + bitmapToResId.size() + ", imageCache.size " + cachedImages.size());
                        }
                    }
                }
            }
        }
    }

    public synchronized static void recycleImageViewBitmap(ImageView view) {
        if (view == null || view.getDrawable() == null) {
            return;
        }
        if (view.getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) view.getDrawable();
            if (bd != null) {
                Bitmap bmp = bd.getBitmap();
                if (bmp != null && !bmp.isRecycled()) {
                    view.setImageDrawable(null);
                    recycleBitmap(bmp);
                }
            }
        }
    }

    public static void restartApp(Context ctx) {
        Log.d("tusan", "restart app process " + android.os.Process.myPid());
        // CLEAR_TOP with NEW_TASK launches ParentActivity from a non-activity context and finishes
        // activities above it if it is already in the task.
        Intent i = new Intent(ctx.getApplicationContext(), ParentActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The launch is requested first; this process is then killed, so the activity starts in a
        // new process.
        ctx.startActivity(i);
        // wait briefly before killing the process
        try {
            // Blocks the calling thread for 300 ms between the launch request and the kill.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        killProcess();
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static void setBackgroundResource(Resources resources, View view, int resId) {
        setBackgroundDrawable(view, getDrawable(resources, resId));
    }

    public static int proportionalHeight(float currentWidthPixels, float currentSourceWidthPixels, float currentSourceHeightPixels) {
        // Keeps the source aspect ratio: width 300 with a 200x100 source gives 300 * 100 / 200 =
        // 150.
        return (int) (currentWidthPixels * currentSourceHeightPixels / currentSourceWidthPixels + 0.5f);
    }

    public static void setBackgroundWithLayout(Resources resources, View view, int resId) {
        // Goes through getDrawable, so an id already in the cache adds a reference that a later
        // recycle must release.
        BitmapDrawable drawable = getDrawable(resources, resId);
        setBackgroundDrawable(view, drawable);

        BitmapFactory.Options bitmapBounds = getBitmapBounds(resources, resId);
        // Layout size comes from the resource's bounds scaled by the screen factors, not from the
        // decoded bitmap, so it is the same whether or not bitmaps were downscaled for memory.
        FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(scaleWidthRound(bitmapBounds.outWidth), scaleHeightRound(bitmapBounds.outHeight), Gravity.START | Gravity.TOP);
        view.setLayoutParams(rlp);
    }

    public static int calcHeightFromWidth(Resources resources, int width, int resId) {
        BitmapFactory.Options bitmapBounds = new BitmapFactory.Options();
        bitmapBounds.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the size into the options; no pixel memory is allocated.
        BitmapFactory.decodeResource(resources, resId, bitmapBounds);
        int h = bitmapBounds.outHeight;
        int w = bitmapBounds.outWidth;
        // Rounded to nearest: width 300 with a 200x100 image gives 150.
        return (int) ((float) width * h / w + 0.5f);
    }


    // uses the shared image cache
    public static void setBackgroundNoScale(Resources resources, View view, int resId) {
        // Always adds a cache reference, even on first load, so the background must later be
        // released through recycleBitmap.
        BitmapDrawable drawable = getCachedDrawable(resources, resId);
        setBackgroundDrawable(view, drawable);
    }

    public static int proportionalWidth(float currentHeight, float currentSourceHeightPixels, float currentSourceWidthPixels) {
        // Inverse of proportionalHeight: height 150 with a 200x100 source gives 150 * 200 / 100 =
        // 300.
        return (int)(currentHeight * currentSourceWidthPixels / currentSourceHeightPixels + 0.5f);
    }

    public static void applyTranslation(View view, app.path.PathPoint pp) {
        view.setTranslationX(pp.pointX);
        view.setTranslationY(pp.pointY);
    }

    public static int calcWidthFromHeight(Resources resources, int height, int resId) {
        BitmapFactory.Options bitmapBounds = new BitmapFactory.Options();
        bitmapBounds.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, bitmapBounds);
        int h = bitmapBounds.outHeight;
        int w = bitmapBounds.outWidth;
        Log.d("calc", "calcWidthFromGivenHeight: height " + h + ", width " + w);
        // Truncates rather than rounds: height 150 on a 300x200 image gives 150 * 300 / 200 = 225.
        return (int)((float) height * w / h);
    }

    public static void setTypeface(Typeface typeface) {
        DisplayUtil.typeface = typeface;
    }

    public static BitmapDrawable getDrawable(Resources resources, int resId) {
        // Reuses and counts a cached entry if one exists; otherwise the bitmap is decoded
        // privately and is not added to the cache.
        if (cachedImages.containsKey(resId)) {
            return getCachedDrawable(resources, resId);
        } else {
            return loadDrawable(resources, resId, bitmapScale, downscaleBitmaps);
        }
    }

    private static String resourcePrefix = "";

    public static void initResourcePrefix(Context context) {
        resourcePrefix = "android.resource://" + context.getPackageName() + "/";
    }

    private static BitmapDrawable loadDrawable(Resources resources, int resId, double scale, boolean bitmapDownscale) {
        BitmapDrawable drawable;
        // Downscaling targets scale times the resource bounds: a 1000x500 image at 0.6 asks for
        // 600x300.
        if (bitmapDownscale) {
            BitmapFactory.Options bitmapBounds = getBitmapBounds(resources, resId);
            double w = scale * bitmapBounds.outWidth;
            double h = scale * bitmapBounds.outHeight;
            drawable = decodeScaledDrawable(resources, (int) (h + 0.5), (int) (w + 0.5), resId);
        } else {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Without downscaling, inScaled false decodes at the stored pixel size with no density
            // scaling.
            opts.inScaled = false;
            Bitmap bmp = BitmapFactory.decodeResource(resources, resId, opts);
            drawable = new BitmapDrawable(resources, bmp);
        }
        return drawable;
    }

    public static BitmapDrawable getCachedDrawable(Resources resources, int resId){
        synchronized (cachedImages) {
            // The whole lookup-or-load runs under the map lock, so two threads asking for the same
            // id cannot decode it twice.
            CachedImage ci = cachedImages.get(resId);
            if (ci == null) {
                ci = new CachedImage(loadDrawable(resources, resId, bitmapScale, downscaleBitmaps));
                cachedImages.put(resId, ci);
                // Registered in the reverse map so recycleBitmap later treats this bitmap as
                // shared.
                bitmapToResId.put(ci.drawable.getBitmap(), resId);
            } else {
                Log.d("image", "using cached image: resID " + resId);
            }
            // Counts every call, including the first load, so a drawable handed to N holders needs
            // N recycle calls before it is freed.
            ci.acquire();
            return ci.drawable;
        }
    }


    public static void setTrackVolume(AudioTrack track, float volume) {

        // AudioTrack.setVolume exists from API 21; older releases use setStereoVolume with the
        // same gain on both channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTrackVolumeApi21(track, volume);
        } else {
            track.setStereoVolume(volume, volume);
        }
    }

    public static MediaPlayer createMediaPlayer(Context context, int resId) {
        return createMediaPlayerWithVolume(context, resId, 1.0f);
    }

    @TargetApi(21)
    private static void setTrackVolumeApi21(AudioTrack track, float volume) {
        track.setVolume(volume);
    }

    public static MediaPlayer createMediaPlayerWithVolume(Context context, int resId, float volume) {
        // MediaPlayer.create returns an already prepared player.
        MediaPlayer player = MediaPlayer.create(context, resId);
        player.setVolume(volume, volume);
        // On completion the player is reset and released, so the returned object cannot be
        // restarted once it has finished playing.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.reset();
                player.release();
            }
        });
        return player;
    }


    private static boolean isLargerThan(int h, int w, Bitmap bitmap) {
        int height = bitmap.getHeight();
        int width =  bitmap.getWidth();

        // Both dimensions must be strictly larger; an image larger in only one direction is not
        // resized.
        return height > h && width > w;
    }


    public static BitmapDrawable decodeScaledDrawable(Resources res, int h, int w, int resId) {
        long t1 = System.currentTimeMillis();
        // Decodes at full size first and only then shrinks, so peak memory holds the full bitmap.
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId);

        long t2 = System.currentTimeMillis();

        if (isLargerThan(h, w, bitmap)) {
            t1 = System.currentTimeMillis();

            // Dimensions are forced to exactly w by h with filtering, even if that differs
            // slightly from the source aspect ratio.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);

            t2 = System.currentTimeMillis();

            t1 = System.currentTimeMillis();
            // createScaledBitmap may hand back the same instance when no resize is needed, so the
            // source is recycled only when a new bitmap was made.
            if (scaledBitmap != bitmap) {
                bitmap.recycle();
            }

            t2 = System.currentTimeMillis();

            bitmap = scaledBitmap;
        }

        return new BitmapDrawable(res, bitmap);
    }


    /**
     * vol is a step index clamped to 0..stepCount. The returned index must be fed back on the next
     * call; a null player leaves it unchanged.
     */
    private static int stepFadeVolume(int vol, int step, MediaPlayer player, int stepCount, float lastVolume) {

        if (player != null) {

            vol += step;
            if (vol < 0) {
                vol = 0;
            } else if (vol > stepCount) {
                vol = stepCount;
            }

            // Logarithmic curve. With stepCount 100, vol 99 gives ln 1 = 0 and x = 1; vol 90 gives
            // 1 - ln 10 / ln 100 = 0.5; vol 0 gives 0. Loudness therefore drops slowly at first
            // and fast near the end.
            float x = 1f - (float) Math.log(stepCount - vol) / (float) Math.log(stepCount);
            if (x < 0) {
                x = 0f;
            } else if (x > lastVolume) {
                x = lastVolume;
            }
            try {
                // Volume is set only while playing; an IllegalStateException from a released or
                // wrongly stated player is logged rather than thrown.
                if (player.isPlaying()) {
                    player.setVolume(x, x);
                }
            } catch (IllegalStateException e) {
                Log.e("funka", "udpatev", e);
            }
        }
        return vol;
    }

    /**
     * Width of each image is scaled by scaleWidth and height follows its aspect: a 200x100 image
     * at scaleWidth 1.5 gives 300x150.
     */
    public static Point[] calcPoints(Resources resources, int... resIds) {
        Point[] sizes = new Point[resIds.length];
        int idx = 0;
        for  (int resId: resIds) {
            BitmapFactory.Options bounds = getBitmapBounds(resources, resId);
            int w = scaleWidthRound(bounds.outWidth);
            int h = proportionalHeight(w, bounds.outWidth, bounds.outHeight);
            sizes[idx] = new Point(w, h);
            idx++;
        }
        return sizes;
    }


    public static void fadeInTrack(final AudioTrack track, final int durationMillis, final float startVolume, final float endVolume) {
        int minIntervalMillis = 30;
        // Durations under 30 ms are raised to 30, which makes the fade a single step.
        int intervalMillis = durationMillis < minIntervalMillis ? minIntervalMillis : durationMillis;

        float maxVolue = 1.0f;
        float minVolume = 0.0f;
        // Both ends are clamped to 0..1; if the clamped end is not above the start, nothing is
        // scheduled.
        final float finalEnd = endVolume > maxVolue ? maxVolue : (endVolume <= minVolume ? minVolume : endVolume);
        final float startVal = startVolume < minVolume ? minVolume : (startVolume >= maxVolue ? maxVolue : startVolume);

        float diff = finalEnd - startVal;

        if (diff <= 0) {
            return;
        }

        // Each 30 ms tick raises the volume by the fraction of the duration it covers. 600 ms from
        // 0 to 1 gives 0.05 per tick and 20 ticks.
        final float stepSize =  (float) minIntervalMillis / (float) intervalMillis * diff;

        try {
            // A daemon timer, so its thread does not keep the process alive; each fade owns its
            // own timer.
            final Timer timer = new Timer(true);
            TimerTask tt = new TimerTask() {
                float value = startVal;
                @Override
                public void run() {
                    // Clamped to the target so the last tick lands exactly on finalEnd and the
                    // stop test matches.
                    value = Math.min(value + stepSize, finalEnd);
                    boolean success = true;
                    try {
                        setTrackVolume(track, value);
                    } catch (Exception e) {
                        success = false;
                    }
                    // The timer stops on reaching the target or on the first failure to set the
                    // volume, for example on a released track.
                    if (!success || value >= finalEnd) {
                        timer.cancel();
                        timer.purge();
                    }
                }
            };

            timer.schedule(tt, minIntervalMillis, minIntervalMillis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same schedule and clamping as fadeInTrack, applied to a MediaPlayer's volume.
     */
    public static void fadeInPlayer(final MediaPlayer player, final int durationMillis, final float startVolume, final float endVolume) {
        int minIntervalMillis = 30;
        int intervalMillis = durationMillis < minIntervalMillis ? minIntervalMillis : durationMillis;

        float maxVolue = 1.0f;
        float minVolume = 0.0f;
        final float finalEnd = endVolume > maxVolue ? maxVolue : (endVolume <= minVolume ? minVolume : endVolume);
        final float startVal = startVolume < minVolume ? minVolume : (startVolume >= maxVolue ? maxVolue : startVolume);

        float diff = finalEnd - startVal;

        if (diff <= 0) {
            return;
        }

        final float stepSize =  (float) minIntervalMillis / (float) intervalMillis * diff;

        try {
            final Timer timer = new Timer(true);
            TimerTask tt = new TimerTask() {
                float value = startVal;
                @Override
                public void run() {
                    value = Math.min(value + stepSize, finalEnd);
                    boolean success = true;
                    try {
                        player.setVolume(value, value);
                    } catch (Exception e) {
                        success = false;
                    }
                    if (!success || value >= finalEnd) {
                        timer.cancel();
                        timer.purge();
                    }
                }
            };

            timer.schedule(tt, minIntervalMillis, minIntervalMillis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void scheduleVolumeFade(final int durationMillis, final MediaPlayer player,
                                           final int steps, final boolean stopAndRelease,
                                           final boolean pauseOnEnd) {
        // upper bound for the volume during the fade
        final float lastVolume = steps / 100f;

        try {
            final Timer timer = new Timer(true);
            TimerTask tt = new TimerTask() {
                // Counts down from steps to 0 by one per tick through stepFadeVolume.
                int vol = steps;
                @Override
                public void run() {
                    // Each tick lowers the index by one and applies the logarithmic volume for
                    // that step.
                    vol = stepFadeVolume(vol, -1, player, steps, lastVolume);
                    boolean isPlaying = false;
                    try {
                        // An IllegalStateException leaves isPlaying false, which ends the fade at
                        // once.
                        isPlaying = player.isPlaying();
                    } catch (IllegalStateException e) {
                    }

                    // The fade ends at step zero or as soon as the player has stopped playing by
                    // other means; stop, release and pause errors are swallowed so the timer is
                    // still cancelled.
                    if (vol == 0 || !isPlaying) {
                        try {
                            // Stop-and-release is checked first, so it wins if both flags are set;
                            // with neither, the player is left playing at volume zero.
                            if (stopAndRelease) {
                                player.stop();
                                player.release();
                            } else if (pauseOnEnd){
                                player.pause();
                            }
                        } catch (Exception e) {

                        }
                        timer.cancel();
                        timer.purge();
                    }
                }
            };
            // Tick interval spreads the duration over the steps, at least 1 ms: 2000 ms with 100
            // steps ticks every 20 ms.
            int delay = durationMillis / steps;
            if (delay == 0) {
                delay = 1;
            }
            timer.schedule(tt, delay, delay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The player is released at the end, so the caller must not use it afterwards.
     */
    public static void fadeOutAndStop(final int durationMillis, final MediaPlayer player, final int steps) {
        scheduleVolumeFade(durationMillis, player, steps, true, false);
    }


    /**
     * Mirror of fadeInTrack going down: start and end are clamped to 0..1, and nothing runs unless
     * start is above end.
     */
    public static void fadeOutTrack(final AudioTrack track, final int durationMillis, final float startVolume, final float endVolume) {
        int minIntervalMillis = 30;
        int intervalMillis = durationMillis < minIntervalMillis ? minIntervalMillis : durationMillis;

        float maxVolue = 1.0f;
        float minVolume = 0.0f;
        // A start at or below 0 becomes 0, which then fails the diff test and schedules nothing.
        final float finalStart = startVolume > maxVolue ? maxVolue : (startVolume <= minVolume ? minVolume :  startVolume);
        final float finalEnd = endVolume < minVolume ? minVolume : (endVolume > maxVolue ? maxVolue : endVolume);

        float diff = finalStart - finalEnd;

        if (diff <= 0) {
            return;
        }

        // Same step rule as the fade-in: 300 ms from 1 to 0 gives 0.1 per 30 ms tick.
        final float stepSize = diff * ((float) minIntervalMillis / (float) intervalMillis);

        try {
            final Timer timer = new Timer(true);
            TimerTask tt = new TimerTask() {
                float value = finalStart;
                @Override
                public void run() {
                    // Clamped at finalEnd so the last tick sets the exact target and stops the
                    // timer.
                    value = Math.max(value - stepSize, finalEnd);
                    setTrackVolume(track, value);
                    if (value <= finalEnd) {
                        timer.cancel();
                        timer.purge();
                    }
                }
            };

            timer.schedule(tt, minIntervalMillis, minIntervalMillis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same schedule as fadeOutTrack, but a failure to set the player volume also stops the timer.
     */
    public static void fadeOutPlayer(final MediaPlayer player, final int durationMillis, final float startVolume, final float endVolume) {
        int minIntervalMillis = 30;
        int intervalMillis = durationMillis < minIntervalMillis ? minIntervalMillis : durationMillis;

        float maxVolue = 1.0f;
        float minVolume = 0.0f;
        final float finalStart = startVolume > maxVolue ? maxVolue : (startVolume <= minVolume ? minVolume :  startVolume);
        final float finalEnd = endVolume < minVolume ? minVolume : (endVolume > maxVolue ? maxVolue : endVolume);

        float diff = finalStart - finalEnd;

        if (diff <= 0) {
            return;
        }

        final float stepSize = diff * ((float) minIntervalMillis / (float) intervalMillis);

        try {
            final Timer timer = new Timer(true);
            TimerTask tt = new TimerTask() {
                float value = finalStart;
                @Override
                public void run() {
                    value = Math.max(value - stepSize, finalEnd);
                    boolean success = true;
                    try {
                        player.setVolume(value, value);
                    } catch (Exception e) {
                        success = false;
                    }
                    if (!success || value <= finalEnd) {
                        timer.cancel();
                        timer.purge();
                    }
                }
            };

            timer.schedule(tt, minIntervalMillis, minIntervalMillis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The player stays alive and paused, ready to resume.
     */
    public static void fadeOutAndPause(final int durationMillis, final MediaPlayer player, final int steps) {
        scheduleVolumeFade(durationMillis, player, steps, false, true);
    }

    /**
     * From API 21 the pool is built with game-usage audio attributes; earlier releases use the
     * constructor with the music stream.
     */
    public static SoundPool createSoundPool(int numSoundsToPlayConcurrently) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return createSoundPoolApi21(numSoundsToPlayConcurrently);
        } else {
            return createSoundPoolLegacy(numSoundsToPlayConcurrently);
        }
    }

    private static SoundPool createSoundPoolLegacy(int numSoundsToPlayConcurrently) {
        // Plays on the music stream, so it follows the media volume setting.
        return new SoundPool(numSoundsToPlayConcurrently, AudioManager.STREAM_MUSIC, 100);
    }

    @TargetApi(21)
    private static SoundPool createSoundPoolApi21(int numSoundsToPlayConcurrently) {
        AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                .build();
        SoundPool sp = new SoundPool.Builder()
                .setAudioAttributes(aa)
                .setMaxStreams(numSoundsToPlayConcurrently)
                .build();
        return sp;
    }

    public static BitmapFactory.Options getBitmapBounds(Resources resources, int resId) {

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Only size fields are filled; the call allocates no pixels.
        BitmapFactory.decodeResource(resources, resId, bounds);
        return  bounds;
    }


    public static Typeface getTypeface() {
        return typeface;
    }


    /**
     * The generator is created lazily on first use. The result is in 0..max-1, and max must be
     * positive or nextInt throws.
     */
    public static int nextRandom(int max) {
        if (random == null) {
            random = new Random();
        }
        return random.nextInt(max);
    }
}
