/*
 * Builds a drag-and-drop puzzle on a JakeDragLayer, then turns the same layer into a driving
 * scene. onCreateView reads the PUZZLE_6 data and creates the views in a fixed order, because
 * child order decides drawing order and nextChildIndex relies on it. Outlines become drop targets
 * and tray pieces become drag items. Each onDropped places the large image and either reveals the
 * next piece or, after the last one, swaps the puzzle for the truck and slides the scene, and
 * startEngine runs when the slide ends. From then on, every frame tick from the update loop posts
 * at most one stepCatRow to the main-thread handler. Lifecycle and focus events go through
 * FocusStateTracker, which turns them into updateScheduler commands.
 */
package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import com.zennetix.JakeDragLayer;
import app.drag.DragController;
import app.drag.DragItem;
import app.drag.DragItemCallback;
import app.drag.DropTarget;
import app.drag.DropTargetListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * PUZZLE_6, the fire truck: the child builds it from eight parts, one at a time from the tray at
 * top right, each dragged onto its own outline. Then the scene slides up and the fire truck
 * (FireTruckLayout) drives with its lights and siren past hills and mountains, and rows of trees
 * (TreeView) with a cat in each (CatRow) come along the road; a tapped cat is rescued.
 */
public class FireTruckFragment extends BaseFragment implements FocusStateTracker.StateListener, DropTargetListener, DragItemCallback, AnimationCallback {

	/**
	 * All posted work goes through this handler (star removal, the scene swap, cat steps), so
	 * onPause can cancel all of it with one removeCallbacksAndMessages call.
	 */
	private Handler handler = new Handler();
	private JakeDragLayer dragLayer;
	private GameImageViewInterpolated magicStarsView;
	private PuzzleTheme puzzleData;
	/**
	 * Index of the next tray piece to reveal; showNextPiece reads it and then increments it.
	 */
	private int currentPieceIndex;
	/**
	 * Large images, indexed by drop target id, that onDropped shows in place of an outline.
	 */
	private int[] pieceFrameIds;
	/**
	 * Tray images; their count sets pieceCount, and so the number of drops that completes the
	 * puzzle.
	 */
	private int[] pieceResIds;
	/**
	 * Unscaled outline sizes, with x as width and y as height.
	 */
	private Point[] pieceBounds;
	private List<GameImageViewInterpolated> placedPieces;
	private int nextChildIndex;
	/**
	 * Unscaled top-left corners of the outlines.
	 */
	private Point[] piecePositions;

	private GlobalTouchController.TouchLock touchController;
	private DragController dragController;
	private int pieceCount;
	/**
	 * Counts drops; the puzzle is complete when it equals pieceCount.
	 */
	private int pieceCompletedCount;
	/**
	 * Unscaled slot sizes of the tray pieces, read from getTargetPositions.
	 */
	private Point[] pieceSizes;
	private int[] pieceSoundIds;
	private int[] pieceImageIds;
	/**
	 * Outline views, in the same order as the drop target ids given in createPieces.
	 */
	private ArrayList<View> pieceImageViews;
	/**
	 * For each tray step, the indexes into pieceImageViews of the outlines revealed at that step.
	 */
	private int[][] pieceGroups;
	private SoundPool soundPool;
	/**
	 * Maps a raw resource id to the sample id SoundPool returned for it.
	 */
	private SparseIntArray soundIdMap;
	// menu button
	private ImageView menuButton;
	private ImageView buttonBar;
	private ImageView menuTouchArea;
	private ImageView puzzleBackground;
	private List<DragItem> pieceHolders;
	private ViewRegistry updateScheduler;
	private SoundPlayer soundPlayer;
	private FocusStateTracker lifecycleReporter;

	// The drive after the puzzle uses the truck scene's scenery and its driving speeds.
	private static final float hillSpeed = DisplayUtil.scaleWidth(10.0f);
	private static final float mountainSpeed = DisplayUtil.scaleWidth(11.4f);
	// The trees and cats move at the road's speed; their frames scale it to the screen themselves.
	private static final float roadSpeed = 11.6f;
	private ScrollingStrip hillsBackground;
	private ScrollingTileLayout mountainsView;
	private ImageView roadView;
	private FireTruckLayout fireTruck;
	private EngineSoundPlayer sirenSound;
	/**
	 * Negative scaled distance by which every scene layer moves up after the puzzle.
	 */
	private int slideOffset;
	private CatRow catRow;
	/**
	 * A tree that has been added but not yet laid out; stepCatRow waits until its width is
	 * positive before placing it.
	 */
	private TreeView pendingTree;
	/**
	 * The tree of the current row whose right edge lies furthest right; the next row waits for it.
	 */
	private TreeView rowEnd;
	/**
	 * Set only in startEngine; until then onFinished posts no cat steps.
	 */
	private boolean catsRunning;
	/**
	 * At most one stepCatRow is queued at a time. The loop thread sets this flag, and the main
	 * thread clears it just before the step runs.
	 */
	private final AtomicBoolean catStepPosted = new AtomicBoolean(false);

	/**
	 * Removes a tree, and the cat in it, once it has moved fully off the left edge.
	 */
	private class TreeRemover extends AnimationListener.AbstractAnimationListener {
		@Override
		public void onFrame(UpdateListener target) {
		}

		@Override
		public void onStateChanged(UpdateListener target) {
			TreeView tree = (TreeView) target;
			AnimatedFrames frames = tree.getCurrentModelInUse();
			// isStopped is set only in placeTreeAndCat, so a tree still waiting to be placed at
			// the right edge is never removed. The edge test means the whole width has passed x =
			// 0.
			if (frames != null && frames.isStopped() && tree.getX() + tree.getWidth() < 0) {
				// Clearing the moving flag keeps the removal from running again.
				frames.setStopped(false);
				dragLayer.removeView(tree);
				updateScheduler.removeVisitor(tree);
				// scene is the cat that createTree attached, so it leaves the layer, the touch
				// controller and the update loop together with its tree.
				if (tree.scene != null) {
					dragLayer.removeView(tree.scene);
					touchController.removeView(tree.scene);
					updateScheduler.removeVisitor(tree.scene);
				}
			}
		}
	}

	@Override
	public void onReleased(DragItem dragItem) {}

	@Override
	public void onEntered(DragItem dragItem, DropTarget dropTarget) {}

	@Override
	public void onExited(DragItem dragItem, DropTarget dropTarget) {}

	private void createMagicStars() {
		// animation - define view and set position
		magicStarsView = new GameImageViewInterpolated(getContext());
		// The star burst is 748 by 372 scaled units, placed at 215, 174 over the area where the
		// truck is built.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(748), DisplayUtil.scaleHeightRound(372), Gravity.TOP | Gravity.START);
		magicStarsView.setLayoutParams(params);
		magicStarsView.setX(DisplayUtil.roundScaleWidth(215.0f));
		magicStarsView.setY(DisplayUtil.roundScaleHeight(174.0f));
		// animation - generate sequence of frames and define parameters for update
		AnimatedFrames animation = new AnimatedFrames();
		animation.setFrameResIds(new int[] { R.drawable.firetruck_magic_stars_0, R.drawable.firetruck_magic_stars_1,
				R.drawable.firetruck_magic_stars_2, R.drawable.firetruck_magic_stars_3, R.drawable.firetruck_magic_stars_4
		});
		// Indexes into the five resources above, played in this order.
		animation.setFrameOrder(new int[] { 1, 2, 3, 4, 0, 1, 1 });
		animation.setToFrame(0);
		animation.setFrameDuration(8);
		animation.setInitialized(true);
		magicStarsView.setModels(animation);
		magicStarsView.onFinished();
		magicStarsView.addListener2(new AnimationListener.AbstractAnimationListener() {
			@Override
			public void onFrame(UpdateListener target) {
			}

			@Override
			public void onStateChanged(UpdateListener target) {
			}

			@Override
			public void onModelEvent(UpdateListener target, int phase, AnimatedModelView.AnimationEvent event) {
				// The stars finish once. They are dropped from updates, menu taps are restored,
				// and the view is removed on the next pass.
				if (event == AnimatedModelView.AnimationEvent.ANIMATION && target == magicStarsView) {
					// Removing the view from updates here, and from the layer only in a later
					// posted run, keeps the layer from changing while this event is being
					// delivered.
					updateScheduler.removeVisitor(target);
					setMenuTouchEnabled(true);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (getActivity() != null) {
								dragLayer.removeView(magicStarsView);
							}
						}
					});
				}
			}
		});
		dragLayer.addView(magicStarsView);
		// play sound
		soundPlayer.playSound(getContext(), R.raw.magic_wand);
		updateScheduler.addVisitor(magicStarsView);
	}

	private void createButtonBar() {
		buttonBar = new ImageView(getContext());
		// The bar's y is the reference line: the road, the truck and the trees are placed against
		// buttonBar.getY(), so it must exist before they are created.
		int y = DisplayUtil.roundScaleHeight(590.0f);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtil.screenLongSide, DisplayUtil.scaleHeightRound(186), Gravity.TOP | Gravity.START);
		buttonBar.setLayoutParams(params);
		buttonBar.setY(y);
		buttonBar.setX(0.0f);
		DisplayUtil.setBackgroundNoScale(getResources(), buttonBar, R.drawable.iphone5_firetruck_buttonbar);
		dragLayer.addView(buttonBar);
	}

	private void setMenuTouchEnabled(boolean enabled) {
		touchController.setViewEnabled(menuTouchArea, enabled);
	}

	private void createPieces() {
		pieceImageViews = new ArrayList<>();
		// One padding for every drop target, 18% of the short side; for example 194 px on a screen
		// 1080 px high.
		final int padding = (int) (DisplayUtil.screenShortSide * 0.18f);
		// create piece outlines and apply properties
		View pieceView;
		Resources resources = getResources();
		// The loop's local pieceCount, taken from pieceFrameIds, hides the field of the same name.
		for (int i = 0, pieceCount = pieceFrameIds.length; i < pieceCount; ++i) {
			pieceView = new ImageView(getContext());
			DisplayUtil.setBackgroundDrawable(pieceView, DisplayUtil.getDrawable(resources, pieceImageIds[i]));
			Point piecePosition = pieceBounds[i];
			int width = DisplayUtil.scaleWidthRound(piecePosition.x);
			int height = DisplayUtil.scaleHeightRound(piecePosition.y);
			Point pieceOffset = piecePositions[i];
			int leftMargin = DisplayUtil.roundScaleWidth(pieceOffset.x);
			int topMargin = DisplayUtil.roundScaleHeight(pieceOffset.y);

			// set pieces border
			FrameLayout.LayoutParams pieceParams = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
			pieceParams.setMargins(leftMargin, topMargin, 0, 0);
			pieceView.setLayoutParams(pieceParams);
			dragLayer.addView(pieceView);
			pieceImageViews.add(pieceView);
			// Outlines start invisible; showNextPiece reveals them through pieceGroups, and
			// onDropped hides the one that gets filled.
			pieceView.setAlpha(0.0f);
			// The target rectangle matches the outline's margins in layer coordinates. Its id is
			// i, which onDropped uses to index pieceFrameIds, pieceSoundIds and pieceImageViews.
			Rect pieceBounds = new Rect(leftMargin, topMargin, width + leftMargin, height + topMargin);
			DropTarget dropTarget = new DropTarget(this, i, pieceBounds, padding);
			dragController.addTarget(dropTarget);
		}
	}

	/**
	 * Shows the tray piece at currentPieceIndex and the outlines linked to it. Every outline is
	 * revealed at or before the step of its own piece.
	 */
	private void showNextPiece() {
		DragItem target = pieceHolders.get(currentPieceIndex);
		// getView().get() can return null; the piece then stays hidden and disabled, but its
		// outlines are still revealed.
		View pieceView = (View) target.getView().get();
		if (pieceView != null) {
			pieceView.setAlpha(1.0f);
			target.setEnabled(true);
		}

		for (int index: pieceGroups[currentPieceIndex]) {
			pieceImageViews.get(index).setAlpha(1.0f);
		}

		// onDropped stops calling this after the last piece, which keeps the index in range.
		++currentPieceIndex;
	}

	private void createPuzzleBackground() {
		puzzleBackground = new ImageView(getContext());
		DisplayUtil.setBackgroundDrawable(puzzleBackground, DisplayUtil.getDrawable(getResources(), R.drawable.puzzle_piece_background_1));
		int height = DisplayUtil.scaleHeightRound(222);
		// Width follows the height at a 210:222 ratio, and the right-hand margin then pins the
		// tray to the top-right corner.
		int width = DisplayUtil.proportionalWidth(height, 222.0f, 210.0f);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
		params.setMargins(DisplayUtil.screenLongSide - width, 0, 0, 0);
		puzzleBackground.setLayoutParams(params);
		dragLayer.addView(puzzleBackground);
	}

	private void createPuzzlePieces() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeResource below only fills outWidth and outHeight and
		// decodes no pixels.
		options.inJustDecodeBounds = true;
		pieceHolders = new ArrayList<>();
		// space for the puzzle
		Resources resources = getResources();
		Point[] canvasPositions = puzzleData.getSlotPositions();
		int backgroundWidth = puzzleBackground.getLayoutParams().width;
		float backgroundLeftPos = ((FrameLayout.LayoutParams) puzzleBackground.getLayoutParams()).leftMargin;
		// Horizontal centre of the tray, used only by the wide-screen layout.
		int backgroundMiddle = (int) (backgroundLeftPos + backgroundWidth / 2.0f);
		int index = 0;
		for (int resId: pieceResIds) {
			AnimatedModelView pieceHolder = new AnimatedModelView(getContext());
			DisplayUtil.setBackgroundDrawable(pieceHolder, DisplayUtil.getDrawable(resources, resId));

			BitmapFactory.decodeResource(getResources(), resId, options);
			int height = DisplayUtil.scaleHeightRound(options.outHeight);
			int width = DisplayUtil.scaleWidthRound(options.outWidth);

			// set pieces border
			Point piecePosition = pieceSizes[index];
			int pieceScaledWidth = DisplayUtil.scaleWidthRound(piecePosition.x);
			int pieceScaledHeight = DisplayUtil.scaleHeightRound(piecePosition.y);
			Point canvasPosition = canvasPositions[index];
			int leftMargin = DisplayUtil.roundScaleWidth(canvasPosition.x);
			int topMargin = DisplayUtil.roundScaleHeight(canvasPosition.y);

			// On wide screens, slots shrink to 89% and are centred on the background, shifted
			// right by 2% of its width.
			if (DisplayUtil.isWideScreen) {
				pieceScaledWidth *= 0.89f;
				pieceScaledHeight *= 0.89f;
				// Example: tray left edge 1700 and width 220 give a middle of 1810. A slot 100
				// wide then gets 1810 - 50 + 4.4, truncated to 1764.
				leftMargin = (int) (backgroundMiddle - pieceScaledWidth / 2 + 0.02f * backgroundWidth);
			}

			FrameLayout.LayoutParams pieceParams = new FrameLayout.LayoutParams(pieceScaledWidth, pieceScaledHeight, Gravity.TOP | Gravity.START);
			pieceParams.setMargins(leftMargin, topMargin, 0, 0);
			pieceHolder.setLayoutParams(pieceParams);
			dragLayer.addView(pieceHolder);
			pieceHolder.setAlpha(0.0f);
			// The item id is its index, the same as its position in pieceHolders, so showNextPiece
			// can take items in tray order.
			DragItem item = new DragItem(pieceHolder, this, index);
			item.setEnabled(false);

			// The drag scale is the image's native size over its slot size, never below 1.
			float scaleFactorX = (float) width / pieceScaledWidth;
			float scaleFactorY = (float) height / pieceScaledHeight;
			item.setScale(scaleFactorX > 1.0f ? scaleFactorX : 1.0f, scaleFactorY > 1.0f ? scaleFactorY : 1.0f);
			dragController.addItem(item);
			pieceHolders.add(item);
			++index;
		}

		// Only the first piece is shown. Each drop reveals the next one, with the outlines grouped
		// under it in pieceGroups.
		showNextPiece();
	}

	private void createMenuButton() {
		Resources resources = getResources();
		// background = main menu image
		int topMargin = DisplayUtil.roundScaleHeight(-11.0f);
		// The left offset follows the top offset at a ratio of 13 to 11, so both scale together;
		// an unscaled top of -11 gives a left of -13.
		int leftMargin = DisplayUtil.proportionalWidth(topMargin, -11.0f, -13.0f);
		menuButton = new ImageView(getContext());
		DisplayUtil.setBackgroundDrawable(menuButton, DisplayUtil.getDrawable(resources, puzzleData.getBackButtonImage()));
		int height = DisplayUtil.scaleHeightRound(108);
		float heightF = height;
		// Width follows the height at a 132:108 ratio.
		int width = DisplayUtil.proportionalWidth(heightF, 108.0f, 132.0f);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
		params.setMargins(leftMargin, topMargin, 0, 0);
		menuButton.setLayoutParams(params);
		// A transparent filter leaves the image unchanged. The tap handler swaps in a dark one as
		// feedback.
		menuButton.getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP);

		// The touch area is 20% larger than the button so near misses still count.
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams((int) (width * 1.2f), (int) (heightF * 1.2f),
				Gravity.TOP | Gravity.START);
		menuTouchArea = new ImageView(getContext());
		menuTouchArea.setAlpha(0.0f);
		// The touch area has no margins, so it sits at the layer's top-left corner, while the
		// button is offset by negative margins.
		menuTouchArea.setLayoutParams(params2);
		menuTouchArea.setOnTouchListener(new PressReleaseListener() {
			@Override
			public void onTap(View view) {
				menuButton.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
				DisplayUtil.playSound(soundPool, soundIdMap.get(R.raw.buttonclick));
				openMenu();
			}
		});
		// The touch area is added after the button, so it lies above it in the layer.
		touchController.addView(menuTouchArea, true);
		dragLayer.addView(menuButton);
		dragLayer.addView(menuTouchArea);
	}

	/**
	 * The stars play over the finished truck; the outlines, the tray and the placed parts go away,
	 * the fire truck takes their place and the scene slides up.
	 */
	private void onAllPiecesPlaced() {
		// The truck is created at once and inserted below the tray. The posted run then removes
		// the tray and the puzzle views in a later pass, after onDropped has returned.
		createFireTruck();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// If the fragment is detached by the time the post runs, none of the swap happens.
				if (getActivity() != null) {
					createMagicStars();
					dragLayer.removeView(puzzleBackground);
					DisplayUtil.recycleViewBackground(puzzleBackground);
					for (View view: pieceImageViews) {
						dragLayer.removeView(view);
						DisplayUtil.recycleViewBackground(view);
					}
					for (View view: placedPieces) {
						touchController.removeView(view);
						dragLayer.removeView(view);
					}
					animateIntoScene();
					menuButton.bringToFront();
					menuButton.invalidate();
				}
			}
		});
	}

	private void createFireTruck() {
		fireTruck = new FireTruckLayout(getContext());
		fireTruck.init(1.0f, updateScheduler);
		// Placed as the truck scene places its truck: centred 50 scaled units right of the screen
		// centre, 40 units above the button bar.
		float x = DisplayUtil.screenLongSide / 2.0f + DisplayUtil.scaleWidthRound(50) - fireTruck.getLayoutParams().width / 2.0f;
		float y = buttonBar.getY() - fireTruck.getLayoutParams().height - DisplayUtil.scaleHeightRound(40);
		fireTruck.setX(x);
		fireTruck.setY(y);
		// Inserted at the tray's index, so the truck draws below the tray, the outlines, the
		// pieces and the menu.
		dragLayer.addView(fireTruck, dragLayer.indexOfChild(puzzleBackground));
	}

	private void animateIntoScene() {
		// Every layer moves up by slideOffset, a negative value, over 700 ms, as in the truck scene.
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet
				.play(ObjectAnimator.ofFloat(fireTruck, "translationY", fireTruck.getY() + slideOffset))
				.with(ObjectAnimator.ofFloat(mountainsView, "translationY", mountainsView.getY() + slideOffset))
				.with(ObjectAnimator.ofFloat(hillsBackground, "translationY", hillsBackground.getY() + slideOffset))
				.with(ObjectAnimator.ofFloat(roadView, "translationY", roadView.getY() + slideOffset))
				.with(ObjectAnimator.ofFloat(magicStarsView, "translationY", magicStarsView.getY() + slideOffset))
				.with(ObjectAnimator.ofFloat(buttonBar, "translationY", buttonBar.getY() + slideOffset));
		animatorSet.setDuration(700);
		animatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (getActivity() != null) {
					startEngine();
				}
			}
		});
		// The button bar covers the layers moving up behind it. The posted run then brings the
		// menu button to the front after this.
		buttonBar.bringToFront();
		animatorSet.start();
	}

	/**
	 * Lights and siren on (the siren loops as the passing fire truck's does in the police car
	 * scene), the scenery scrolls and the rows of trees with cats start.
	 */
	private void startEngine() {
		fireTruck.setLightsOn(true);
		sirenSound = new EngineSoundPlayer(getContext(), R.raw.firesiren);
		sirenSound.start();
		mountainsView.setRunning(true);
		hillsBackground.setRunning(true);
		catRow = new CatRow();
		// Set last, so onFinished starts posting steps only once catRow exists.
		catsRunning = true;
	}

	/**
	 * One step per frame tick. A row takes CatRow's maxCats cats: each tree is added at the right
	 * edge in one step, and in the next, once laid out, its cat is placed CatRow's spacing from
	 * the row's first cat and the tree under it. When the whole row has come onto the screen the
	 * next row starts.
	 */
	private void stepCatRow() {
		// Each step does one thing. For example, with maxCats = 3 it goes: add tree 0, place it,
		// add tree 1, place it, add tree 2, place it, then wait for the row's end. A tree that has
		// not been laid out yet holds up the row until its width is known.
		if (pendingTree != null) {
			if (pendingTree.getWidth() > 0) {
				placeTreeAndCat(pendingTree);
				pendingTree = null;
			}
		} else if (catRow.getCatCount() < catRow.maxCats) {
			// The current count is the new cat's index in the row, and it also picks the kind of
			// tree.
			pendingTree = createTree(catRow.getCatCount());
		} else if (rowEnd.getX() + rowEnd.getWidth() <= DisplayUtil.screenLongSide) {
			catRow = new CatRow();
			rowEnd = null;
		}
	}

	private TreeView createTree(int index) {
		TreeView tree = new TreeView(getContext());
		tree.setupFireTree(roadSpeed);
		// The two kinds of tree take turns along a row.
		if (index % 2 == 0) {
			tree.setWoodTree();
		} else {
			tree.setTownTree();
		}
		// Trees start at the right edge of the screen and stand with their bottom on top of the
		// button bar.
		tree.setX(DisplayUtil.screenLongSide);
		tree.setY(buttonBar.getY() - tree.getLayoutParams().height);
		tree.addListener2(new TreeRemover());
		// Trees stand behind the fire truck.
		dragLayer.addView(tree, dragLayer.indexOfChild(fireTruck));
		updateScheduler.addVisitor(tree);

		// The cat waits at the right edge until placeTreeAndCat sets its final spot.
		final ObstacleView cat = catRow.addCat(getContext(), tree.treeType, index);
		tree.scene = cat;
		cat.setX(DisplayUtil.screenLongSide);
		cat.onFinished();
		cat.setOnTouchListener(new PointerDownListener() {
			@Override
			public void onPointerDown(View view, float pressedX, float pressedY) {
				if (getActivity() != null) {
					rescueCat(cat);
				}
			}
		});
		if (!DisplayUtil.isCoordsEnabled()) {
			cat.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
		}
		// Cats are drawn and touched over the truck but under the menu button.
		touchController.addViewBefore(cat, menuTouchArea, true);
		dragLayer.addView(cat, dragLayer.indexOfChild(menuButton));
		updateScheduler.addVisitor(cat);
		return tree;
	}

	/**
	 * The cat sits at the tree's trunk point, moved by its tree offset (anchorPoint) and its own
	 * offset (targetPoint). Tree and cat then move left at the road's speed.
	 */
	private void placeTreeAndCat(TreeView tree) {
		ObstacleView cat = tree.scene;
		// After the first cat, the cat comes first: its centre is the first cat's centre plus the
		// spacing. Example: first cat at x 1920, 100 wide, spacing 400: centre 2370, so this
		// 100-wide cat sits at 2320. The tree then moves by the gap, so its trunk point,
		// anchorPoint and targetPoint line up with the cat, as in the first-cat case.
		if (catRow.getCatCount() > 1) {
			ObstacleView first = catRow.getCats().get(0);
			float centre = first.getX() + first.getWidth() / 2.0f + catRow.computeCatSpacing();
			cat.setX(centre - cat.getLayoutParams().width / 2.0f);
			tree.setX(tree.getX() + cat.getX() - cat.anchorPoint.x - cat.targetPoint.x - tree.computeTrunkX(tree));
		} else {
			cat.setX(tree.computeTrunkX(tree) + cat.anchorPoint.x + cat.targetPoint.x);
		}
		cat.setY(tree.getY() + cat.anchorPoint.y + cat.targetPoint.y);
		// Tracks the tree with the furthest right edge so far; stepCatRow compares against it.
		if (rowEnd == null || tree.getX() + tree.getWidth() > rowEnd.getX() + rowEnd.getWidth()) {
			rowEnd = tree;
		}
		cat.getCurrentModelInUse().setScale(roadSpeed);
		tree.stopCurrentModel();
		cat.stopCurrentModel();
		// This flag is what TreeRemover checks, so a tree becomes removable only after it has been
		// placed.
		tree.getCurrentModelInUse().setStopped(true);
		cat.getCurrentModelInUse().setStopped(true);
		tree.setAlpha(1.0f);
	}

	/**
	 * The first tap rescues the cat: its first sound, and its rescued look, the extra animation
	 * for the kind that has one and the second image for the others. Later taps play its second
	 * sound.
	 */
	private void rescueCat(ObstacleView cat) {
		// isRescued flips only once, so only the first tap changes the cat's look.
		if (!cat.isRescued) {
			cat.isRescued = true;
			soundPlayer.playSound(getContext(), cat.firstSoundResId);
			if (cat.hasExtraAnimation) {
				cat.resetModel();
			} else {
				cat.applyCachedBitmap();
			}
		} else {
			soundPlayer.playSound(getContext(), cat.secondSoundResId);
		}
	}

	private void createHills() {
		// Two of the three images appear twice, so the strip holds five tiles made from three
		// images.
		int[] hills = new int[] { R.drawable.truck_hills_0_0, R.drawable.truck_hills_0_1,
				R.drawable.truck_hills_0_2, R.drawable.truck_hills_0_1, R.drawable.truck_hills_0_2
		};
		hillsBackground = new ScrollingStrip(getContext());
		hillsBackground.setY(DisplayUtil.roundScaleHeight(220.0f));
		hillsBackground.init(getContext(), hills, hillSpeed);
		updateScheduler.addVisitor(hillsBackground);
		dragLayer.addView(hillsBackground);
	}

	private void createMountains() {
		mountainsView = new ScrollingTileLayout(getContext(), null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtil.screenLongSide, DisplayUtil.scaleHeightRound(370),
				Gravity.TOP | Gravity.START);
		mountainsView.setY(DisplayUtil.roundScaleHeight(220.0f));
		mountainsView.setLayoutParams(params);
		int[] mountains = new int[] {
				R.drawable.truck_hills_1_0, R.drawable.truck_hills_1_1, R.drawable.truck_hills_1_2
		};
		mountainsView.init(mountains, mountainSpeed, DisplayUtil.roundScaleWidth(10.0f), DisplayUtil.roundScaleWidth(10.0f),
				DisplayUtil.scaleWidthRound(150) - DisplayUtil.screenLongSide);
		// Added after the hills, so the mountains draw over them.
		dragLayer.addView(mountainsView);
		updateScheduler.addVisitor(mountainsView);
	}

	private void createRoad() {
		roadView = new ImageView(getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtil.screenLongSide, DisplayUtil.scaleHeightRound(127), Gravity.TOP | Gravity.START);
		roadView.setLayoutParams(params);
		// The road's bottom meets the top of the button bar.
		roadView.setY(buttonBar.getY() - params.height);
		DisplayUtil.setBackgroundResource(getResources(), roadView, R.drawable.iphone5_truck_road);
		dragLayer.addView(roadView);
	}

	private void loadBackground() {
		// No fire-truck background exists; the truck scene's landscape is used.
		DisplayUtil.setBackgroundResource(getResources(), dragLayer, R.drawable.iphone5_truck_background);
	}

	private void openMenu() {
		ParentActivity parent = getParentActivity();
		if (parent != null) {
			parent.showScreen(Screen.MENU, 0);
		}
	}

	private void loadSounds() {
		int[] resources = { R.raw.pickup_1, R.raw.buttonclick };
		soundIdMap = new SparseIntArray();
		// A pool of two streams for the two short effects; soundIdMap turns a raw id into the
		// sample id that playSound needs.
		soundPool = DisplayUtil.createSoundPool(2);
		for (int id : resources) {
			soundIdMap.put(id, soundPool.load(getContext(), id, 1));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.police_car_view, container, false);
		dragLayer = rootView.findViewById(R.id.layer6);
		dragLayer.setClipChildren(false);
		soundPlayer = new SoundPlayer();
		soundPlayer.start();
		// Background music stops 520 ms after the view is created; onPause cancels this post if
		// the fragment is being removed.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				MusicPlayer.stopMusic();
			}
		}, 520);

		lifecycleReporter = new FocusStateTracker(this);
		currentPieceIndex = 0;
		slideOffset = DisplayUtil.roundScaleHeight(-136.0f);
		// Dropped pieces are inserted from child index 5 upward: above the button bar, the
		// scenery and the tray, below the outlines and the tray pieces.
		nextChildIndex = 5;
		puzzleData = PieceType.PUZZLE_6.getPuzzleInfo();
		pieceResIds = puzzleData.getSmallImages();
		pieceFrameIds = puzzleData.getLargeImages();
		pieceBounds = puzzleData.getPieceSizes();
		pieceImageIds = puzzleData.getBaseImages();
		piecePositions = puzzleData.getScatterPositions();
		pieceSoundIds = puzzleData.getSoundEffects();
		// Counted from the tray images, one drop for each.
		pieceCount = pieceResIds.length;
		pieceCompletedCount = 0;
		pieceSizes = puzzleData.getTargetPositions();
		pieceGroups = puzzleData.getLinkedPieces();

		loadSounds();
		loadBackground();

		touchController = new GlobalTouchController.TouchLock();
		dragController = new DragController(getContext());
		dragLayer.setDragController(dragController);
		dragLayer.setNonDragController(touchController);
		updateScheduler = AnimatorFactory.create(this, getContext());
		// This order sets both drawing order and dependencies: the road uses the button bar's y,
		// the tray pieces read the tray's layout, and child index 5 for dropped pieces relies on
		// exactly five views coming before the outlines.
		createButtonBar();
		createHills();
		createMountains();
		createRoad();
		createPuzzleBackground();
		createPieces();
		createPuzzlePieces();
		createMenuButton();

		FrameLayout.LayoutParams trayParams = (FrameLayout.LayoutParams) puzzleBackground.getLayoutParams();
		// The tray's rectangle, built the same way as the drop targets' rectangles, becomes the
		// drag controller's touch bounds.
		Rect bounds = new Rect(trayParams.leftMargin, trayParams.topMargin, trayParams.width + trayParams.leftMargin, trayParams.height + trayParams.topMargin);
		dragController.setTouchBounds(bounds);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The loop is stopped before backgrounds are recycled, so no update draws a recycled view.
		updateScheduler.handleCommand(CarAction.STOP_AND_FULL_RELEASE, lifecycleReporter);
		if (dragLayer != null) {
			DisplayUtil.recycleViewBackground(dragLayer);
		}
		if (menuButton != null) {
			DisplayUtil.recycleViewBackground(menuButton);
		}
		if (placedPieces != null) {
			for (View imageView: placedPieces) {
				DisplayUtil.recycleViewBackground(imageView);
			}
			placedPieces.clear();
			placedPieces = null;
		}
		if (pieceHolders != null) {
			for (DragItem item: pieceHolders) {
				View pieceView = (View) item.getView().get();
				if (pieceView != null) {
					DisplayUtil.recycleViewBackground(pieceView);
				}
			}
			pieceHolders.clear();
			pieceHolders = null;
		}
		if (sirenSound != null) {
			sirenSound.release();
			sirenSound = null;
		}
		if (fireTruck != null) {
			fireTruck.release(updateScheduler);
		}
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		if (buttonBar != null) {
			DisplayUtil.recycleViewBackground(buttonBar);
		}
		if (puzzleBackground != null) {
			DisplayUtil.recycleViewBackground(puzzleBackground);
		}
		soundPlayer.shutdown();
	}

	@Override
	public void onPause() {
		super.onPause();
		lifecycleReporter.onFocusEvent(FocusStateTracker.FocusState.pause);
		// Leaving the fragment stops the loop and soft-releases it. A plain pause only sends
		// PAUSE, and onResume reports the running state again.
		if (isRemoving()) {
			dragLayer.setClipChildren(true);
			if (DisplayUtil.isSoundEnabled()) {
				ViewCompat.setClipBounds(dragLayer, new Rect(0, 0, DisplayUtil.screenLongSide, DisplayUtil.screenShortSide));
			}
			// Pending posted work is cleared so delayed work does not run after this pause.
			handler.removeCallbacksAndMessages(null);
			updateScheduler.handleCommand(CarAction.STOP_AND_SOFT_RELEASE, lifecycleReporter);
		} else {
			updateScheduler.handleCommand(CarAction.PAUSE, lifecycleReporter);
		}
		if (sirenSound != null) {
			sirenSound.pause();
		}
		// autoPause pauses every stream in the pool; onResume resumes them with autoResume.
		soundPool.autoPause();
	}

	@Override
	public View createContentView() {
		return dragLayer;
	}

	@Override
	public void onProgress(double spin) {
	}

	@Override
	public void onFinished() {
		// Called on the frame loop's thread every tick: one step of the row of cats runs on the
		// main thread.
		if (catsRunning && !catStepPosted.getAndSet(true)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					catStepPosted.set(false);
					if (getActivity() != null) {
						stepCatRow();
					}
				}
			});
		}
	}

	@Override
	public void onPaused() {
		// Sends START to the update scheduler whenever the tracker makes this callback.
		updateScheduler.handleCommand(CarAction.START, lifecycleReporter);
	}

	@Override
	public void onResume() {
		super.onResume();
		lifecycleReporter.onFocusEvent(FocusStateTracker.FocusState.onresume_running);
		soundPool.autoResume();
		if (sirenSound != null) {
			sirenSound.resume();
		}
	}

	@Override
	public void onPicked(DragItem dragItem) {
		View pieceView = (View) dragItem.getView().get();
		if (pieceView != null) {
			DisplayUtil.playSound(soundPool, soundIdMap.get(R.raw.pickup_1));
			// The piece grows to its drag scale over 200 ms; for example 1.5 for an image 150 wide
			// in a slot 100 wide.
			pieceView.animate().scaleX(dragItem.getScaleX()).scaleY(dragItem.getScaleY()).setDuration(200).start();
		}
	}

	@Override
	public void onDropped(DragItem dragItem, DropTarget dropTarget) {
		// A dropped piece is disabled so it cannot be dragged again.
		dragItem.setEnabled(false);
		++pieceCompletedCount;
		// The sound is copied into a final local so the tap listener below can replay it.
		final int sound = pieceSoundIds[dropTarget.targetId];
		// The outline is hidden and replaced by the large image at exactly the target's bounds.
		pieceImageViews.get(dropTarget.targetId).setAlpha(0.0f);
		// create image view for enabled drop position
		View createdView = new GameImageViewInterpolated(getContext());
		DisplayUtil.setBackgroundDrawable(createdView, DisplayUtil.getDrawable(getResources(), pieceFrameIds[dropTarget.targetId]));

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dropTarget.bounds.width(), dropTarget.bounds.height(),
				Gravity.TOP | Gravity.START);
		createdView.setX(dropTarget.bounds.left);
		createdView.setY(dropTarget.bounds.top);
		createdView.setLayoutParams(params);
		// Each drop takes the next index, so placed pieces keep their drop order in the layer.
		dragLayer.addView(createdView, nextChildIndex++);
		if (placedPieces == null) {
			placedPieces = new ArrayList<>();
		}
		placedPieces.add((GameImageViewInterpolated) createdView);
		// make view clickable
		createdView.setOnTouchListener(new PointerDownListener() {
			@Override
			public void onPointerDown(View view, float pressedX, float pressedY) {
				if (getActivity() != null) {
					soundPlayer.playSound(getContext(), sound);
				}
			}
		});
		if (!DisplayUtil.isCoordsEnabled()) {
			createdView.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
		}
		touchController.addView(createdView, true);
		// give user feedback
		soundPlayer.playSound(getContext(), sound);
		// Each drop adds exactly one, so the puzzle completes on the drop whose count equals the
		// number of tray pieces.
		if (pieceCompletedCount == pieceCount) {
			// Menu taps stay off until the stars have finished.
			setMenuTouchEnabled(false);
			onAllPiecesPlaced();
			// Play sound if puzzle is complete
			soundPlayer.playSoundWithVolume(getContext(), R.raw.sucess6_short_extreme, 0.75f);
		} else {
			showNextPiece();
		}
	}

	@Override
	public void onFrameAttached(ViewRegistry registry) {
	}

	@Override
	public void onFrameDetached(ViewRegistry registry) {
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Window focus is passed to the tracker as one of two events, which it turns into
		// scheduler commands.
		if (hasFocus) {
			lifecycleReporter.onFocusEvent(FocusStateTracker.FocusState.onWindowFocusChangedFocused);
		}
		else {
			lifecycleReporter.onFocusEvent(FocusStateTracker.FocusState.onWindowFocusChangedNotFocused);
		}
	}
}
