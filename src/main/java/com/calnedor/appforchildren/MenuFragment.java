/*
 * Builds the horizontally paged menu with one button per PieceType, each inside a padded frame, so
 * that one page step of HorizontalScrollViewPaging equals one middle frame. Pieces in the
 * PurchaseStore available set open their screen through selectPiece. The others get a lock icon, a
 * darker tint and, when pressed, a purchase dialog whose yes button calls
 * PurchaseManager.launchPurchase. Purchase results arrive on PurchaseCallbackImpl, are posted to
 * the handler and re-run refreshPieces and refreshLocks. The current page survives recreation
 * through the instance-state bundle and the static DisplayUtil.selectedPage. onPaused applies it
 * to the pager once, while scrollRestored is true.
 */
package com.calnedor.appforchildren;

import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class MenuFragment extends BaseFragment implements FocusStateTracker.StateListener {

    /**
     * Holds the fragment only through a WeakReference. A result that arrives after the fragment
     * has been collected is then dropped by the null checks, and the callback does not keep the
     * fragment alive.
     */
    private static class PurchaseCallbackImpl extends PurchaseManager.PurchaseCallback {

        private WeakReference<MenuFragment> fragmentRef;

        public PurchaseCallbackImpl(MenuFragment fragment) {
            fragmentRef = new WeakReference<MenuFragment>(fragment);
        }

        @Override
        public void onPurchased() {
            MenuFragment fragment = fragmentRef.get();
            if (null != fragment) {
                fragment.onPurchaseSucceeded();
            }
        }

        @Override
        public void onNotPurchased() {
            MenuFragment fragment = fragmentRef.get();
            if (null != fragment) {
                fragment.onPurchaseFailed();
            }

        }

    }

    /**
     * Runs through the handler, which is created in onCreateView on that method's thread. It
     * records a not-purchased state with the current time, then reapplies listeners, lock icons
     * and tints.
     */
    protected void onPurchaseFailed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setProgressVisible(false);
                PurchaseStore.setPurchased(getContext(), false, new Date());
                refreshPieces(pieceButtons);
                refreshLocks();
            }
        });
    }

    private void onPurchaseSucceeded() {

        // Posted to the handler like the failure path. Pieces and locks are refreshed whether or
        // not the store already reported a purchase.
        handler.post(new Runnable() {
            @Override
            public void run() {
                        setProgressVisible(false);

                                        if (!PurchaseStore.isPurchased(getContext())) {
                                            // only update purchase date once
                                            PurchaseStore.setPurchased(getContext(), true, new Date());
                                        }

                    refreshPieces(pieceButtons);
                    refreshLocks();

            }
        });

    }

    /**
     * Set by selectPiece. While it is true, onPause does not pause the music and onDestroyView
     * does not stop it.
     */
    private boolean pieceSelected;
    /**
     * Started as true in onCreateView, cleared at the start of startPurchase and set again at its
     * end.
     */
    private AtomicBoolean purchaseBusy;
    /**
     * One-shot gate for opening a piece. Only onCreateView sets it to true and tryAcquireTap
     * clears it.
     */
    private boolean tapAllowed;
    private SoundPool clickSound;
    private int clickSoundId;
    private HorizontalScrollViewPaging horizontalPager;
    /**
     * Has four fixed slots. The pager takes the first, and buildPurchaseDialog adds the no and yes
     * buttons once, so pagerItemCount stops at three.
     */
    private View[] pagerItems;
    private int pagerItemCount;
    private View rootView;
    private List<ImageButton> pieceButtons;
    private List<FrameLayout> pieceLayouts;
    /**
     * Lock icons are created lazily by showLock, one per locked PieceType. Once the piece is
     * available they are only hidden, never removed.
     */
    private Map<PieceType, View> lockViews;
    /**
     * Piece bitmaps in PieceType.values() order, recycled and nulled in onDestroyView.
     */
    private BitmapDrawable[] pieceDrawables;

    private FrameLayout purchaseLayout;
    private ImageButton yesButton;
    private ImageButton noButton;
    private Handler handler;
    private GlobalTouchController touchController;

    private GlobalTouchController.ViewArrayTouchController touchControl;
    private FocusStateTracker lifecycleTracker;
    /**
     * True while the saved page has not yet been applied to the pager.
     */
    private AtomicBoolean scrollRestored;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.menu_view, container, false);
        pagerItems = new View[4];
        pagerItemCount = 0;
        pieceSelected = false;
        tapAllowed = true;
        // Stays true until the deferred restore in onPaused has moved the pager;
        // onSaveInstanceState relies on it.
        scrollRestored = new AtomicBoolean(true);

        horizontalPager = rootView.findViewById(R.id.swipehorScroll);
        // Must run before onPaused applies DisplayUtil.selectedPage to the pager.
        restoreScroll(savedInstanceState);

        pagerItems[pagerItemCount++] = horizontalPager;

        lifecycleTracker = new FocusStateTracker(this);

        purchaseBusy = new AtomicBoolean(true);
        touchController = rootView.findViewById(R.id.container);
        Resources resources = getResources();
        BitmapDrawable menuBackground = DisplayUtil.getDrawable(resources, R.drawable.iphone_menu_background_5_1);
        DisplayUtil.setBackgroundDrawable(touchController, menuBackground);


        // Needs rootView and horizontalPager set above. It also installs the pager's tap listener
        // and page metrics.
        buildPieceButtons();

        handler = new Handler();

        setProgressVisible(false);
        setPagerEnabled(true);

        // The controller receives the pagerItems array and stays disabled until the posted
        // runnable enables it 300 ms later.
        touchControl = new GlobalTouchController.ViewArrayTouchController();
        touchControl.setViews(pagerItems);
        touchController.setTouchController(touchControl);
        touchControl.setEnabled(false);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                touchControl.setEnabled(true);
            }
        }, 300);

        // A one-stream SoundPool for the click sound, released in onDestroyView.
        clickSound = DisplayUtil.createSoundPool(1);
        clickSoundId = clickSound.load(getContext(), R.raw.buttonclick, 1);
        return rootView;
    }

    /**
     * On a fresh start nothing is read, so the page index already held in DisplayUtil.selectedPage
     * is kept, such as the one set by selectPiece.
     */
    private void restoreScroll(Bundle savedInstanceState) {
        Log.d("eee", "hor x before scrollx " + DisplayUtil.selectedPage);
        if (savedInstanceState != null) {
            // The value stored under this key by onSaveInstanceState is a page index, not a pixel
            // offset.
            DisplayUtil.selectedPage = savedInstanceState.getInt("horizontalScrollBar.getScrollX");
        }
    }

    private void buildPieceButtons() {
        Resources resources = getResources();
        pieceButtons = new ArrayList<ImageButton>();
        pieceLayouts = new ArrayList<FrameLayout>();
        lockViews = new HashMap<PieceType, View>();

        // Height is scaled from 442 design units. Width comes from DisplayUtil.proportionalWidth
        // with the 442 and 658 proportion.
        int actionbarXLout = DisplayUtil.scaleHeightRound(442);
        int pieceWidth = DisplayUtil.proportionalWidth(actionbarXLout, 442, 658);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(pieceWidth, actionbarXLout);
        FrameLayout.LayoutParams framePanelParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);


        // For example, a 600 px wide piece gives a 50 px margin.
        float pieceMargin = pieceWidth / 12f;

        // The +0.5 before the cast rounds to the nearest pixel. On a 1920 px long side with a 600
        // px piece and a 50 px margin: (1320 / 2) - 50 + 0.5 = 610.5, giving 610.
        int pieceSideMargin = (int) (((DisplayUtil.screenLongSide - pieceWidth) / 2f) - pieceMargin + 0.5f);// float margin then truncated to int

        final LinearLayout pieceContainer = rootView.findViewById(R.id.whole_piece_sel_parent);

        PieceType[] pieces = PieceType.values();
        int pieceCount = pieces.length;
        pieceDrawables = new BitmapDrawable[pieceCount];
        int pieceIndex = 0;
        for (final PieceType piece : pieces) {
            FrameLayout layout = new FrameLayout(getContext());
            // The first frame's left padding is side margin + margin + 0.5% of the long side. With
            // the numbers above: 610 + 50 + 9 + 0.5 = 669. The last frame gets left padding 610
            // and right padding 660; the others get left padding 610 only. With a single piece
            // only the first branch runs, so there is no right padding.
            if (isFirstIndex(pieceIndex)) {
                int firstMargin = (int) (pieceSideMargin + pieceMargin + (int) (DisplayUtil.screenLongSide * 0.005f) + 0.5f);
                layout.setPadding(firstMargin, 0, 0, 0);
            } else if (isLastIndex(pieceCount, pieceIndex)) {

                int lastMargin = (int) (pieceSideMargin + pieceMargin + 0.5f);
                layout.setPadding(pieceSideMargin, 0, lastMargin, 0);
            } else {
                layout.setPadding(pieceSideMargin, 0, 0, 0);
            }
            layout.setLayoutParams(framePanelParams);

            int piecePicRes = piece.drawableRes;

            BitmapDrawable piecePic = DisplayUtil.getDrawable(resources, piecePicRes);
            pieceDrawables[pieceIndex] = piecePic;

            ImageButton pieceButton = new ImageButton(getContext());
            // The PieceType tag is what refreshPieces, refreshLocks and the press listener read
            // back to decide locked or unlocked.
            pieceButton.setTag(piece);
            DisplayUtil.setBackgroundDrawable(pieceButton, piecePic);
            pieceButton.setLayoutParams(layoutParams);
            layout.addView(pieceButton);
            pieceContainer.addView(layout);
            // pieceButtons, pieceLayouts and pieceDrawables are filled in the same loop, so index
            // i refers to the same piece in all three.
            pieceButtons.add(pieceButton);
            pieceLayouts.add(layout);
            pieceIndex++;
        }

        horizontalPager.setTapListener(new TouchDispatchListener() {
            @Override
            public void onTouchDown(MotionEvent event) {
                // Turns the event into ACTION_CANCEL for every button so each drops any press it
                // tracks. The original action is then restored, because the caller keeps using the
                // same event object.
                int action = event.getActionMasked();
                event.setAction(MotionEvent.ACTION_CANCEL);
                for (ImageButton button : pieceButtons) {
                    button.dispatchTouchEvent(event);
                }
                event.setAction(action);
            }

            @Override
            public boolean onTouchMove(MotionEvent event, int pid) {
                // A button gets the event only if its global visible rectangle contains the
                // pointer. The event is shifted into that button's coordinates and the shift is
                // undone afterwards, so the next button and the caller see the original location.
                // Returns true if any button consumed it.
                boolean handled = false;
                Rect rect = new Rect();
                int x = (int) event.getX(pid);
                int y = (int) event.getY(pid);

                for (ImageButton button : pieceButtons) {
                    button.getGlobalVisibleRect(rect);
                    if (rect.contains(x, y)) {
                        float offsetX = -rect.left;
                        float offsetY = -rect.top;
                        event.offsetLocation(offsetX, offsetY);
                        handled |= button.dispatchTouchEvent(event);
                        event.offsetLocation(-offsetX, -offsetY);
                    }
                }

                return handled;
            }

            @Override
            public void onTouchUp(MotionEvent event) {
                // Unlike onTouchMove, every button gets the up event without a hit test, each
                // translated by its own offset.
                Rect rect = new Rect();

                for (ImageButton button : pieceButtons) {
                    button.getGlobalVisibleRect(rect);
                    float offsetX = -rect.left;
                    float offsetY = -rect.top;
                    event.offsetLocation(offsetX, offsetY);
                    button.dispatchTouchEvent(event);
                    event.offsetLocation(-offsetX, -offsetY);
                }
            }
        });

        // For 1920 px: 1920 - 610 - 100 + 0.5 = 1210, which equals side margin plus piece width
        // (610 + 600). One page step therefore spans one middle frame. The overflow value is 960 -
        // 50 = 910.
        int pageScroll = (int) (DisplayUtil.screenLongSide - pieceSideMargin - pieceMargin * 2 + 0.5f);
        int pageOverflowScroll = (int) (DisplayUtil.screenLongSide / 2f - pieceMargin);
        horizontalPager.setPageMetrics(pieceButtons.size() , pageScroll, pageOverflowScroll);

        refreshPieces(pieceButtons);
    }

    /**
     * The available set is read once per call. Unlocked pieces lose their lock and get the plain
     * listener; locked ones get a lock icon and the tinted listener.
     */
    private void refreshPieces(List<ImageButton> pieceButtons2) {
        Set<PieceType> availableProductSet = PurchaseStore.getAvailableProducts(getContext());
        int size = pieceButtons2.size();
        for (int i = 0; i < size; i++) {
            PieceType tag = (PieceType) pieceButtons2.get(i).getTag();
			if (availableProductSet.contains(tag)) {
                //purchased
                hideLock(tag);
                attachPieceTouch(pieceButtons2.get(i));
            } else {
                showLock(pieceLayouts.get(i), tag);
                setHighlightTouch(pieceButtons2.get(i));
            }
        }
    }

    private void attachPieceTouch(final ImageButton imageButton) {
        View.OnTouchListener createPieceListener = createPieceListener(imageButton);
        imageButton.setOnTouchListener(createPieceListener);
    }

    /**
     * Re-reads the purchase set on every press, so a piece bought after the last refresh opens
     * even through the locked listener. Unlocked presses pass the one-shot tryAcquireTap gate
     * before the click and selectPiece. Locked presses always click and open the dialog.
     */
    private HighlightTouchListener createPieceListener(final ImageButton button) {
        HighlightTouchListener createPieceListener = new HighlightTouchListener() {
            @Override
            public void onPressed(View view) {
                if (button.getTag() == null || !(button.getTag() instanceof PieceType)) {
                    return;
                }
                Set<PieceType> availableProductSet = PurchaseStore.getAvailableProducts(getContext());
                PieceType tag = (PieceType) button.getTag();
                if (availableProductSet.contains(tag)) {
                    if (tryAcquireTap()) {
                        DisplayUtil.playSound(clickSound, clickSoundId);
                        selectPiece(tag);
                    }
                } else {
                    DisplayUtil.playSound(clickSound, clickSoundId);
                    showPurchaseDialog();
                }
            }
        };
        createPieceListener.setHighlightDelayed(true);
        return createPieceListener;
    }

    /**
     * Same press logic as attachPieceTouch, with a translucent black tint at rest and a darker one
     * while highlighted, marking the piece as locked.
     */
    private void setHighlightTouch(final ImageButton imageButton) {
        HighlightTouchListener createPieceListener = createPieceListener(imageButton);
        createPieceListener.setNormalColor(0x22000000);
        createPieceListener.setHighlightColor(0x99000000);
        imageButton.setOnTouchListener(createPieceListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the pager's child views before the piece bitmaps are recycled below.
        horizontalPager.removeAllViews();
        if (touchController != null) {
            DisplayUtil.recycleViewBackground(touchController);
            touchController = null;
        }
        // After selectPiece the music is left playing; otherwise it is stopped here.
        if (!pieceSelected) {
            MusicPlayer.stopMusic();
        }
        PurchaseManager.release();
        recycleDrawables();
        clickSound.release();
    }

    private void recycleDrawables() {
        if (pieceDrawables != null) {
            // Recycles each bitmap and nulls the array, so a second call finds null and does
            // nothing.
            for (int i = 0, length = pieceDrawables.length; i < length; i++) {
                if (pieceDrawables[i] != null) {
                    pieceDrawables[i].getBitmap().recycle();
                    pieceDrawables[i] = null;
                }
            }
            pieceDrawables = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The tracker's isPaused state is what the deferred page restore in onPaused checks.
        this.lifecycleTracker.onFocusEvent(FocusStateTracker.FocusState.pause);

        // Music is paused only if no piece was chosen and isRemoving() is false.
        if (!pieceSelected && !isRemoving()) {
            MusicPlayer.pauseMusic(getContext());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.lifecycleTracker.onFocusEvent(FocusStateTracker.FocusState.onresume_running);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        int scrollX;
        // While scrollRestored is true the pager has not been moved to the saved page yet, so its
        // own page would be stale. The stored DisplayUtil.selectedPage is written instead.
        if (scrollRestored.get()) {
            Log.d("eee", "hor x onsave first time use util.scroll " + DisplayUtil.selectedPage);
            scrollX = DisplayUtil.selectedPage;
        } else {
            Log.d("eee", "hor x onsave use horizontalScrollBar.getScrollX" + horizontalPager.getCurrentpage());
            scrollX = horizontalPager.getCurrentpage();
        }
        outState.putInt("horizontalScrollBar.getScrollX", scrollX);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Forwards window focus to the FocusStateTracker, which was created with this fragment as
        // its StateListener.
        if (hasFocus) {
            this.lifecycleTracker.onFocusEvent(FocusStateTracker.FocusState.onWindowFocusChangedFocused);
        } else {
            this.lifecycleTracker.onFocusEvent(FocusStateTracker.FocusState.onWindowFocusChangedNotFocused);
        }
    }

    private void selectPiece(PieceType level) {
        // Marking the selection stops onPause and onDestroyView from pausing or stopping the
        // music. Storing level.order lets the rebuilt menu scroll back to this piece.
        pieceSelected = true;
        DisplayUtil.selectedPage = level.order;// to save currently selected index
        ParentActivity activity = getParentActivity();
        if (activity != null) {
            activity.showScreen(level.level, 1);
        }
    }

    @Override
    public View createContentView() {
        return rootView;
    }

    private void buildPurchaseDialog() {
        // Built once, and all sizes derive from a popup height of 80% of the short side. With a
        // 1080 px short side the height is 864, the title is 216 tall with margins 82 and 25, the
        // price row is 103 with 72 px text, the button row has a 17 px top margin and the buttons
        // are 336 tall.
        if (purchaseLayout == null) {
            purchaseLayout = (FrameLayout) rootView.findViewById(R.id.purchase_layout);
            double popupSize = DisplayUtil.screenShortSide * 0.8;

            int width = DisplayUtil.calcWidthFromHeight(getResources(), (int) popupSize, R.drawable.popup_new_background_897x577);

            int popupHeight = (int) popupSize;

            int popupWidth = width;
            double imageSideOffsetRatio = 0.02;

            int popupImageSideOffset = (int) (popupHeight * imageSideOffsetRatio);

            LayoutParams mainBox = new FrameLayout.LayoutParams(popupWidth, popupHeight, Gravity.CENTER);
            rootView.findViewById(R.id.purchase_main_box).setLayoutParams(mainBox);

            double photoWidth = 0.25f * popupHeight;
            int iPhotoWidth = (int) photoWidth;
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(DisplayUtil.calcWidthFromHeight(getResources(), (int) photoWidth, R.drawable.unlock_headline_839x154), (int) photoWidth);
            titleParams.gravity = Gravity.CENTER_HORIZONTAL;
            titleParams.setMargins(0, (int) (popupHeight * 0.095), 0, (int) (popupHeight * 0.03));
            rootView.findViewById(R.id.purchase_text_header).setLayoutParams(titleParams);

            photoWidth = 0.12 * popupHeight;
            iPhotoWidth = (int) photoWidth;
            TextView priceText = (TextView) rootView.findViewById(R.id.purchase_price_text);
            priceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, iPhotoWidth * 0.7f);
            priceText.setTypeface(DisplayUtil.getTypeface());

            LinearLayout.LayoutParams priceTextParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, iPhotoWidth);
            priceTextParams.gravity = Gravity.CENTER_HORIZONTAL;
            priceText.setLayoutParams(priceTextParams);

            LinearLayout.LayoutParams buttonPanelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            buttonPanelParams.gravity = Gravity.CENTER_HORIZONTAL;
            buttonPanelParams.setMargins(0, popupImageSideOffset, 0, 0);
            rootView.findViewById(R.id.purchase_button_parent).setLayoutParams(buttonPanelParams);

            photoWidth = 0.39 * popupHeight;
            int noButtonHeight = (int) photoWidth;
            // Both answer buttons use this width, taken from the no image, so they are the same
            // size. The no button also gets a right margin of 0.2 of the popup height.
            width = DisplayUtil.calcWidthFromHeight(getResources(), (int) photoWidth, R.drawable.unlock_no_175x224);
            noButton = (ImageButton) rootView.findViewById(R.id.purchase_no_button);

            LinearLayout.LayoutParams noLayoutParams = new LinearLayout.LayoutParams(width, noButtonHeight);
            noLayoutParams.setMargins(0, 0, (int) (popupHeight * 0.2), 0);
            noButton.setLayoutParams(noLayoutParams);

            noButton.setOnTouchListener(new HighlightTouchListener(true) {
                @Override
                public void onPressed(View view) {
                    hidePurchaseDialog();
                }
            });

            yesButton = (ImageButton) rootView.findViewById(R.id.purchase_yes_button);
            LinearLayout.LayoutParams yesLayoutParams = new LinearLayout.LayoutParams(width, noButtonHeight);
            yesButton.setLayoutParams(yesLayoutParams);

            yesButton.setOnTouchListener(new HighlightTouchListener(true) {
                @Override
                public void onPressed(View view) {
                    startPurchase();
                }
            });

            // Added only inside the null check, so showing the dialog again does not overflow the
            // four-slot array.
            pagerItems[pagerItemCount++] = noButton;
            pagerItems[pagerItemCount++] = yesButton;
        }
    }

    /**
     * Needs buildPurchaseDialog to have run, since noButton and yesButton are assigned only there.
     */
    private void setPurchaseButtonsEnabled(boolean b) {
        noButton.setClickable(b);
        yesButton.setClickable(b);
    }

    private void setPagerEnabled(boolean b) {
        horizontalPager.setClickable(b);
    }

    /**
     * Synchronized check-and-clear. The first caller after onCreateView gets true and every later
     * call gets false.
     */
    private synchronized boolean tryAcquireTap() {
        if (tapAllowed) {
            tapAllowed = false;
            return true;
        }
        return false;
    }

    /**
     * Needs the dialog to have been built. It undoes showPurchaseDialog: hides the dialog, makes
     * the pager clickable and the dialog buttons not.
     */
    public void hidePurchaseDialog() {
        refreshLocks();
        purchaseLayout.setVisibility(View.GONE);
        setPagerEnabled(true);
        setPurchaseButtonsEnabled(false);
    }

    /**
     * The StateListener callback. Each run does the deferred page restore, hides purchase
     * progress, retints, resumes music after 500 ms and registers a fresh purchase callback with
     * PurchaseManager.
     */
    @Override
    public void onPaused() {
        if (scrollRestored.get()) {
            // restore the saved page once, after the pager has been laid out
            horizontalPager.post(new Runnable() {
                @Override
                public void run() {
                    // If the tracker reports paused when the post runs, the restore is skipped and
                    // scrollRestored stays true, so a later onPaused tries again.
                    if (!lifecycleTracker.isPaused()) {
                        horizontalPager.setCurrentPage(DisplayUtil.selectedPage);
                        scrollRestored.set(false);
                    }
                }
            });
        }

        setProgressVisible(false);

        refreshLocks();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MusicPlayer.resumeMusic(getContext());
            }
        }, 500);

        PurchaseCallbackImpl purchaseCallback = new PurchaseCallbackImpl(this);

        // PurchaseManager must be initiated before showPurchaseDialog and startPurchase act;
        // onDestroyView releases it.
        PurchaseManager.init(getContext(), purchaseCallback);
    }

    private boolean isLastIndex(int pieceCount, int index) {
        return index == pieceCount - 1;
    }

    /**
     * Does nothing for a piece that never had a lock created.
     */
    private void hideLock(PieceType level) {
        if (lockViews.containsKey(level)) {
            lockViews.get(level).setVisibility(View.GONE);
        }
    }

    private boolean isFirstIndex(int index) {
        return index == 0;
    }

    /**
     * Tint 0 clears unlocked pieces and the translucent black marks locked ones. This matches the
     * resting colours set by setHighlightTouch.
     */
    private void refreshLocks() {
        Set<PieceType> availableProductSet = PurchaseStore.getAvailableProducts(getContext());
        int size = pieceButtons.size();
        for (int i = 0; i < size; i++) {
            if (availableProductSet.contains((PieceType) pieceButtons.get(i).getTag())) {
                HighlightTouchListener.tintViewNullable(pieceButtons.get(i), 0);
            } else {
                HighlightTouchListener.tintViewNullable(pieceButtons.get(i), 0x22000000);
            }
        }
    }

    /**
     * Progress display is delegated to the parent activity; nothing happens when getParentActivity
     * returns null.
     */
    private void setProgressVisible(boolean visible) {
        ParentActivity activity = getParentActivity();
        if (activity != null) {
            activity.setPurchasing(visible);
        }
    }

    // purchase
    private void showPurchaseDialog() {
        // Until onPaused has initiated PurchaseManager, pressing a locked piece only plays the
        // click.
        if (!PurchaseManager.isInitiated()) {
            Log.d("purchase", "showPurchaseDialog: Not initiated. Will return");
            return;
        }

        buildPurchaseDialog();
        String p = PurchaseManager.getPrice();

        // A null or empty price leaves the existing text in place.
        if (null != p && p.length() > 0) {
            TextView priceText = (TextView) rootView.findViewById(R.id.purchase_price_text);
            priceText.setText(p);
        }

        purchaseLayout.setVisibility(View.VISIBLE);
        setPurchaseButtonsEnabled(true);
        setPagerEnabled(false);
    }

    /**
     * Disables the pager, launches the purchase through the parent activity and shows progress. If
     * the activity is null or the launch throws, progress is hidden again.
     */
    public void startPurchase() {
        refreshLocks();

        purchaseBusy.set(false);

        setPagerEnabled(false);
        if (PurchaseManager.isInitiated()) {
            try {
                Log.d("purchase", "is initated");
                setProgressVisible(true);
                ParentActivity activity = getParentActivity();
                if (activity != null) {
                    PurchaseManager.launchPurchase(activity);
                } else {
                    setProgressVisible(false);
                    Log.e("pmanager error", "Quizview mangager is null 2");
                }

            } catch (Exception ex) {
                setProgressVisible(false);
                ex.printStackTrace();
            }
        }

        // The dialog is hidden and the pager re-enabled right after the launch call, whatever its
        // outcome. The progress indicator is cleared by the purchase callbacks or the error paths
        // above.
        purchaseLayout.setVisibility(View.GONE);
        purchaseBusy.set(true);
        setPagerEnabled(true);
        setPurchaseButtonsEnabled(false);
    }

    /**
     * Each lock is created once per PieceType and then only made visible. On 1920 by 1080 the left
     * margin is 28.8 + 0.5, giving 29, and the top margin is -(4.32 + 0.5), giving -4, which lifts
     * the centred icon slightly.
     */
    private void showLock(FrameLayout parent, PieceType level) {
        if (!lockViews.containsKey(level)) {


            int lockHeight = DisplayUtil.scaleHeightRound(202);
            int lockWidth = DisplayUtil.proportionalWidth(lockHeight, 202, 158);
            int lockMarginLeft = (int) (DisplayUtil.screenLongSide * 0.015f + 0.5f);
            int lockMarginTop = -(int) (DisplayUtil.screenShortSide * 0.004f + 0.5f);


            ImageView lockIcon = new ImageView(getContext());
            FrameLayout.LayoutParams lockParams = new FrameLayout.LayoutParams(lockWidth, lockHeight, Gravity.CENTER);
            lockParams.setMargins(lockMarginLeft, lockMarginTop, 0, 0);
            lockIcon.setImageResource(R.drawable.lock_greywhite_2);
            lockIcon.setLayoutParams(lockParams);
            parent.addView(lockIcon);
            lockViews.put(level, lockIcon);
        }
        lockViews.get(level).setVisibility(View.VISIBLE);
    }
}
