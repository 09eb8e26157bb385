/*
 * Builds and keeps the row of cat obstacle views for a tree scene. createCat maps a type number to
 * one of six builders. Each builder sizes an ObstacleView from its first frame's bitmap bounds
 * divided by a per-type scale, attaches a two-frame AnimatedFrames model, and sets anchor and
 * target points, sounds and a width factor. addCat takes the next type from a ShuffledCycle,
 * appends the view to the shared cats list and alternates its active flag. computeCatSpacing reads
 * the current positions and widths of those same views and returns a spacing capped at maxSpacing.
 */
package com.calnedor.appforchildren;

import static com.calnedor.appforchildren.DisplayUtil.getBitmapBounds;
import static com.calnedor.appforchildren.DisplayUtil.nextRandom;
import static com.calnedor.appforchildren.DisplayUtil.roundScaleHeight;
import static com.calnedor.appforchildren.DisplayUtil.roundScaleWidth;
import static com.calnedor.appforchildren.DisplayUtil.scaleHeightRound;
import static com.calnedor.appforchildren.DisplayUtil.scaleWidthRound;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.calnedor.appforchildren.TreeView.TreeType;

import java.util.ArrayList;
import java.util.List;

public class CatRow {
  final int maxCats = 5;
  /**
   * Upper bound for computeCatSpacing, scaled once when the class loads; every branch, including
   * the random one, is clamped to it.
   */
  private static final float maxSpacing = scaleWidthRound(310);
  /**
   * Cats in the order they were added; computeCatSpacing reads them by index (0, 1, 2, 3, last,
   * second to last), so the order carries meaning.
   */
  private List<ObstacleView> cats = new ArrayList<ObstacleView>();
  /**
   * addCat takes each cat type from this picker and passes it straight to createCat, which builds
   * types 0 to 5 and falls back to type 0 for anything else.
   */
  private ShuffledCycle catPicker = new ShuffledCycle(6, 0);
  // Unknown types fall back to the type 0 cat.
  public static ObstacleView createCat(Context context, int type, TreeType treeType) {
    ObstacleView obstacle;
    switch (type) {
      case 5:
        obstacle = buildCatType5(context, treeType);
        break;
      case 4:
        obstacle = buildCatType4(context, treeType);
        break;
      case 3:
        obstacle = buildCatType3(context, treeType);
        break;
      case 2:
        obstacle = buildCatType2(context, treeType);
        break;
      case 1:
        obstacle = buildCatType1(context, treeType);
        break;
      case 0:
        obstacle = buildCatType0(context, treeType);
        break;
      default:
        obstacle = buildCatType0(context, treeType);
    }
    return obstacle;
  }
  private static ObstacleView buildCatType5(Context context, TreeType treeType) {
    // Type 5 is the only builder that sets frameIds, frameOrder and hasExtraAnimation = true, and
    // its layout is shrunk most (scale 1.3; the other types use 1.05 or 1.1).
    ObstacleView obstacleView = new ObstacleView(context);
    AnimatedFrames frames = new AnimatedFrames(0, true);
    // The two frames that setFrameOrder cycles through; frame 0 also decides the view's layout
    // size below.
    frames.setFrameResIds(R.drawable.firetruck_cat_5_0, R.drawable.firetruck_cat_5_1);
    frames.setToFrame(0);
    final float scale = 1.3f;
    BitmapFactory.Options bmOptions = getBitmapBounds(context.getResources(), frames.getFrameResIds()[0]);
    // Dividing the screen-scaled bitmap size by scale and adding 0.5 before the int cast rounds to
    // the nearest pixel: a scaled width of 260 gives 260 / 1.3 + 0.5 = 200.5, stored as 200.
    int width = (int) ((scaleWidthRound(bmOptions.outWidth) / scale) + 0.5f);
    int height = (int) ((scaleHeightRound(bmOptions.outHeight) / scale) + 0.5f);
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height,
        Gravity.START | Gravity.TOP);
    obstacleView.setLayoutParams(lp);
    frames.setFrameDuration(12);
    // Seventeen steps of frame indices: frame 0 for most steps and frame 1 at steps 7 and 17,
    // after which the sequence repeats under the looping flag given to the constructor.
    frames.setFrameOrder(0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1);
    frames.setInitialized(true);
    frames.setReady(true);
    frames.setAngle(180.0);
    // The model is attached only after its duration, order, flags and angle are set, and
    // resetCurrentModel is called after setModels so it acts on the newly attached frames.
    obstacleView.setModels(frames);
    obstacleView.resetCurrentModel();
    obstacleView.bottomOffset = R.drawable.firetruck_cat_5_5;
    obstacleView.isRescued = false;
    // Wood trees get a per-type anchor; every other tree type shares (-20, 70) in all six
    // builders.
    obstacleView.anchorPoint =
        treeType == TreeType.WOOD_TREE ? new Point(roundScaleWidth(7), roundScaleHeight(80))
            : new Point(roundScaleWidth(-20), roundScaleHeight(70));
    obstacleView.targetPoint = new Point(roundScaleWidth(0), roundScaleHeight(0));
    // A second frame pair with its own 12-step order, stored on the view next to the
    // extra-animation flag; no other type sets these fields.
    obstacleView.frameIds = new int[] {R.drawable.firetruck_cat_5_2, R.drawable.firetruck_cat_5_3};
    obstacleView.frameOrder = new int[] {0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    obstacleView.hasExtraAnimation = true;
    // computeCatSpacing multiplies half of the last cat's layout width by this factor, so it
    // shifts where the last cat's centre is taken to be.
    obstacleView.widthFactor = 0.57f;
    obstacleView.variant = 5;
    obstacleView.firstSoundResId = R.raw.cartoon_sheep_short;
    obstacleView.secondSoundResId = R.raw.cartoon_sheep_short;
    return obstacleView;
  }
  private static ObstacleView buildCatType0(Context context, TreeType treeType) {
    // Type 0 is also the fallback used by createCat's default branch; it differs from types 1 to 4
    // mainly in its frame duration of 7 instead of 12.
    ObstacleView obstacleView = new ObstacleView(context);
    AnimatedFrames frames = new AnimatedFrames(0, true);
    frames.setFrameResIds(R.drawable.firetruck_cat_0_0, R.drawable.firetruck_cat_0_1);
    frames.setToFrame(0);
    final float scale = 1.05f;
    BitmapFactory.Options bmOptions = getBitmapBounds(context.getResources(), frames.getFrameResIds()[0]);
    int width = (int) ((scaleWidthRound(bmOptions.outWidth) / scale) + 0.5f);
    int height = (int) ((scaleHeightRound(bmOptions.outHeight) / scale) + 0.5f);
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height,
        Gravity.START | Gravity.TOP);
    obstacleView.setLayoutParams(lp);
    frames.setFrameDuration(7);
    frames.setFrameOrder(0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1);
    frames.setInitialized(true);
    frames.setReady(true);
    frames.setAngle(180.0);
    obstacleView.setModels(frames);
    obstacleView.resetCurrentModel();
    obstacleView.bottomOffset = R.drawable.firetruck_cat_0_2;
    obstacleView.isRescued = false;
    obstacleView.anchorPoint =
        treeType == TreeType.WOOD_TREE ? new Point(roundScaleWidth(6), roundScaleHeight(83))
            : new Point(roundScaleWidth(-20), roundScaleHeight(70));
    obstacleView.targetPoint = new Point(roundScaleWidth(0), roundScaleHeight(0));
    obstacleView.hasExtraAnimation = false;
    obstacleView.widthFactor = 0.57f;
    obstacleView.variant = 0;
    obstacleView.firstSoundResId = R.raw.cartoon_cat;
    obstacleView.secondSoundResId = R.raw.cartoon_cat;
    return obstacleView;
  }
  private static ObstacleView buildCatType1(Context context, TreeType treeType) {
    ObstacleView obstacleView = new ObstacleView(context);
    AnimatedFrames frames = new AnimatedFrames(0, true);
    frames.setFrameResIds(R.drawable.firetruck_cat_1_0, R.drawable.firetruck_cat_1_1);
    frames.setToFrame(0);
    // Type 1 uses scale 1.1, so its layout is a little smaller than the 1.05 types relative to its
    // bitmap.
    final float scale = 1.1f;
    BitmapFactory.Options bmOptions = getBitmapBounds(context.getResources(), frames.getFrameResIds()[0]);
    int width = (int) ((scaleWidthRound(bmOptions.outWidth) / scale) + 0.5f);
    int height = (int) ((scaleHeightRound(bmOptions.outHeight) / scale) + 0.5f);
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height,
        Gravity.START | Gravity.TOP);
    obstacleView.setLayoutParams(lp);
    frames.setFrameDuration(12);
    frames.setFrameOrder(0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1);
    frames.setInitialized(true);
    frames.setReady(true);
    frames.setAngle(180.0);
    obstacleView.setModels(frames);
    obstacleView.resetCurrentModel();
    obstacleView.bottomOffset = R.drawable.firetruck_cat_1_2;
    obstacleView.isRescued = false;
    obstacleView.anchorPoint =
        treeType == TreeType.WOOD_TREE ? new Point(roundScaleWidth(10), roundScaleHeight(79))
            : new Point(roundScaleWidth(-20), roundScaleHeight(70));
    obstacleView.targetPoint = new Point(roundScaleWidth(0), roundScaleHeight(0));
    obstacleView.hasExtraAnimation = false;
    // Narrower width factor than type 0, which moves the centre used for spacing when this cat is
    // last in the row.
    obstacleView.widthFactor = 0.45f;
    obstacleView.variant = 1;
    obstacleView.firstSoundResId = R.raw.cat3;
    obstacleView.secondSoundResId = R.raw.cat3;
    return obstacleView;
  }
  private static ObstacleView buildCatType2(Context context, TreeType treeType) {
    ObstacleView obstacleView = new ObstacleView(context);
    AnimatedFrames frames = new AnimatedFrames(0, true);
    frames.setFrameResIds(R.drawable.firetruck_cat_2_0, R.drawable.firetruck_cat_2_1);
    frames.setToFrame(0);
    final float scale = 1.05f;
    BitmapFactory.Options bmOptions = getBitmapBounds(context.getResources(), frames.getFrameResIds()[0]);
    int width = (int) ((scaleWidthRound(bmOptions.outWidth) / scale) + 0.5f);
    int height = (int) ((scaleHeightRound(bmOptions.outHeight) / scale) + 0.5f);
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height,
        Gravity.START | Gravity.TOP);
    obstacleView.setLayoutParams(lp);
    frames.setFrameDuration(12);
    frames.setFrameOrder(0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1);
    frames.setInitialized(true);
    frames.setReady(true);
    frames.setAngle(180.0);
    obstacleView.setModels(frames);
    obstacleView.resetCurrentModel();
    obstacleView.bottomOffset = R.drawable.firetruck_cat_2_2;
    obstacleView.isRescued = false;
    obstacleView.anchorPoint =
        treeType == TreeType.WOOD_TREE ? new Point(roundScaleWidth(10), roundScaleHeight(83))
            : new Point(roundScaleWidth(-20), roundScaleHeight(70));
    // Type 2 is one of two types with a non-zero target offset (2 scaled pixels down); it also
    // plays two different sounds.
    obstacleView.targetPoint = new Point(roundScaleWidth(0), roundScaleHeight(2));
    obstacleView.hasExtraAnimation = false;
    obstacleView.widthFactor = 0.57f;
    obstacleView.variant = 2;
    obstacleView.firstSoundResId = R.raw.cat_meow;
    obstacleView.secondSoundResId = R.raw.cat_playful;
    return obstacleView;
  }
  private static ObstacleView buildCatType3(Context context, TreeType treeType) {
    ObstacleView obstacleView = new ObstacleView(context);
    AnimatedFrames frames = new AnimatedFrames(0, true);
    frames.setFrameResIds(R.drawable.firetruck_cat_3_0, R.drawable.firetruck_cat_3_1);
    frames.setToFrame(0);
    final float scale = 1.05f;
    BitmapFactory.Options bmOptions = getBitmapBounds(context.getResources(), frames.getFrameResIds()[0]);
    int width = (int) ((scaleWidthRound(bmOptions.outWidth) / scale) + 0.5f);
    int height = (int) ((scaleHeightRound(bmOptions.outHeight) / scale) + 0.5f);
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height,
        Gravity.START | Gravity.TOP);
    obstacleView.setLayoutParams(lp);
    frames.setFrameDuration(12);
    frames.setFrameOrder(0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1);
    frames.setInitialized(true);
    frames.setReady(true);
    frames.setAngle(180.0);
    obstacleView.setModels(frames);
    obstacleView.resetCurrentModel();
    obstacleView.bottomOffset = R.drawable.firetruck_cat_3_2;
    obstacleView.isRescued = false;
    obstacleView.anchorPoint =
        treeType == TreeType.WOOD_TREE ? new Point(roundScaleWidth(0), roundScaleHeight(80))
            : new Point(roundScaleWidth(-20), roundScaleHeight(70));
    // Type 3 has the largest target offset (3) and the smallest width factor (0.40) of the six
    // types.
    obstacleView.targetPoint = new Point(roundScaleWidth(0), roundScaleHeight(3));
    obstacleView.hasExtraAnimation = false;
    obstacleView.widthFactor = 0.40f;
    obstacleView.variant = 3;
    obstacleView.firstSoundResId = R.raw.cat1_longer;
    obstacleView.secondSoundResId = R.raw.cat1_longer;
    return obstacleView;
  }
  private static ObstacleView buildCatType4(Context context, TreeType treeType) {
    ObstacleView obstacleView = new ObstacleView(context);
    AnimatedFrames frames = new AnimatedFrames(0, true);
    frames.setFrameResIds(R.drawable.firetruck_cat_4_0, R.drawable.firetruck_cat_4_1);
    frames.setToFrame(0);
    final float scale = 1.05f;
    BitmapFactory.Options bmOptions = getBitmapBounds(context.getResources(), frames.getFrameResIds()[0]);
    int width = (int) ((scaleWidthRound(bmOptions.outWidth) / scale) + 0.5f);
    int height = (int) ((scaleHeightRound(bmOptions.outHeight) / scale) + 0.5f);
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height,
        Gravity.START | Gravity.TOP);
    obstacleView.setLayoutParams(lp);
    frames.setFrameDuration(12);
    frames.setFrameOrder(0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1);
    frames.setInitialized(true);
    frames.setReady(true);
    frames.setAngle(180.0);
    obstacleView.setModels(frames);
    obstacleView.resetCurrentModel();
    obstacleView.bottomOffset = R.drawable.firetruck_cat_4_2;
    obstacleView.isRescued = false;
    obstacleView.anchorPoint =
        treeType == TreeType.WOOD_TREE ? new Point(roundScaleWidth(10), roundScaleHeight(80))
            : new Point(roundScaleWidth(-20), roundScaleHeight(70));
    obstacleView.targetPoint = new Point(roundScaleWidth(0), roundScaleHeight(0));
    obstacleView.hasExtraAnimation = false;
    obstacleView.widthFactor = 0.48f;
    obstacleView.variant = 4;
    obstacleView.firstSoundResId = R.raw.cat_mjau;
    // Like type 2, type 4 uses different first and second sounds, whereas the other types repeat
    // one sound.
    obstacleView.secondSoundResId = R.raw.cat_cartoonish;
    return obstacleView;
  }
  /**
   * Returns the internal list itself, so views added later by addCat also appear in a list
   * obtained earlier.
   */
  public synchronized List<ObstacleView> getCats() {
    return cats;
  }

  public ObstacleView addCat(Context context, TreeType treeType, int offset) {
    // The type comes from the shuffled cycle; offset is read only to detect the first cat.
    int catType = catPicker.next();
    // The first cat is never type 5; pick again.
    if (offset == 0 && catType == 5) {
      catType = catPicker.next();
    }
    ObstacleView catView = createCat(context, catType, treeType);
    catView.pendingUpdates.set(1);
    cats.add(catView);
    // The parity of the new size alternates the flag: the 1st and 3rd cats get false, the 2nd and
    // 4th get true.
    catView.active = cats.size() % 2 == 0;
    return catView;
  }

  public int getCatCount() {
    return cats.size();
  }

  // Distance used to space the cats, capped at maxSpacing.
  public float computeCatSpacing() {
    // At least one cat is required: with an empty list the count == 1 test fails and cats.get(0)
    // throws IndexOutOfBoundsException.
    int count = cats.size();
    float spacing = 0;
    if (count == 1) {
      return 0;
    }
    ObstacleView cat0 = cats.get(0);
    // This centre uses getWidth(), the laid-out width, while the count <= 4 branch uses the layout
    // params width.
    final float cat0Center = cat0.getX() + (cat0.getWidth() / 2.0f);
    if (count <= 4) {
      ObstacleView catN = cats.get(count - 1);
      ObstacleView catNm1 = cats.get(count - 2);
      // Example: cat0 at x 0 with layout width 100, the second-to-last cat at x 200 with width
      // 100, and a last cat of width 120 and factor 0.5 give catNCenter 30 and spacing 200 + 100 +
      // 30 - 50 = 280.
      final float catNCenter = catN.getLayoutParams().width / 2.0f * catN.widthFactor;
      spacing = catNm1.getX() + catNm1.getLayoutParams().width + catNCenter
          - (cat0.getX() + (cat0.getLayoutParams().width / 2.0f));
    } else if (count <= 5 + 2) {
      // With five cats, centres of 50 and 250 for cats 0 and 1 give half their distance, 100.
      if (count == 5) {
        ObstacleView cat1 = cats.get(1);
        final float cat1Center = cat1.getX() + (cat1.getWidth() / 2.0f);
        spacing = 0.5f * (cat1Center - cat0Center);
      } else if (count == 6) {
        ObstacleView cat1 = cats.get(1);
        ObstacleView cat2 = cats.get(2);
        final float cat1Center = cat1.getX() + (cat1.getWidth() / 2.0f);
        final float cat2Center = cat2.getX() + (cat2.getWidth() / 2.0f);
        // Example: centres 50, 250 and 350 give 200 + 0.5 * 100 = 250, the point halfway between
        // cats 1 and 2 measured from cat 0.
        spacing = cat1Center - cat0Center + 0.5f * (cat2Center - cat1Center);
      } else if (count == 7) {
        ObstacleView cat2 = cats.get(2);
        ObstacleView cat3 = cats.get(3);
        final float cat2Center = cat2.getX() + (cat2.getWidth() / 2.0f);
        final float cat3Center = cat3.getX() + (cat3.getWidth() / 2.0f);
        // Same rule shifted one place: the distance from cat 0 to the midpoint between cats 2 and
        // 3.
        spacing = cat2Center - cat0Center + 0.5f * (cat3Center - cat2Center);
      }
    } else {
      // The 20 is added after nextRandom(280), so this never goes below scaleWidthRound(20).
      spacing = scaleWidthRound(nextRandom(280) + 20);
    }
    // Any branch's result above maxSpacing is replaced by maxSpacing, so for example the 280 from
    // the four-cat example survives only if it is below the scaled 310.
    return spacing > maxSpacing ? maxSpacing : spacing;
  }
}
