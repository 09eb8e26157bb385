/*
 * Builds the cross-promotion popup and its corner icon. A PromotionSource subclass, picked by
 * store through create, fills matching per-language arrays of tile icons, popup icons and store
 * URLs while it is constructed, then picks one tile icon at random. createIconView turns that
 * random pick into a bottom-right button. createPromotionView inflates the hidden popup, sizes its
 * title and close button from the screen's short and long sides, and hands the source to a one-,
 * two- or three-icon layout method. All sizes read DisplayUtil.screenShortSide and screenLongSide,
 * so those must already hold the screen size.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Locale;
import java.util.Random;

/**
 * Builds the promotional view and its icons.
 *
 * Loads promotion backgrounds and app icon pairs from resources and
 * populates promotion tiles for cross-promotion. Decisions such as
 * promotion variants live in the PromotionSource helper.
 */
public class PromotionViews {

	/**
	 * The store-specific subclass decides how tile icons are mapped and how a package name becomes
	 * a store URL; the base class fills the arrays through those two hooks.
	 */
	public abstract static class PromotionSource {

		/**
		 * Tile icon ids, one per promotion, in the same order as iconIds and urls; its length
		 * chooses the popup layout.
		 */
		private int[] chosenIndices;
		public int[] iconIds;
		/**
		 * Resolved once at construction, so every view built from this source shows the same
		 * random pick.
		 */
		public final int chosenIconId;
		public String[] urls;
		private final int chosenIndex;

		/**
		 * loadPromotions calls the abstract mapIcon and buildUrl from here, before any subclass
		 * field initializers run, so overrides must not depend on subclass fields.
		 */
		public PromotionSource() {
			loadPromotions();
			// loadPromotions gives every language two or three entries, so the bound is never zero
			// and nextInt cannot throw.
			chosenIndex = randomIndex(chosenIndices.length);
			chosenIconId = chosenIndices[chosenIndex];
		}

		/**
		 * Chooses the promotion set by the default locale's language code; the three arrays are
		 * always filled with the same length and order, so index i of each refers to one app.
		 */
		private void loadPromotions() {
			String l = Locale.getDefault().getLanguage();
			Log.d("Locale lang", Locale.getDefault().getLanguage() + " and the locale " + Locale.getDefault());
			// The five listed languages all get the same two-app set; any other language falls
			// through to the three-app default.
			switch (l) {
				case "fi":
					chosenIndices = new int[] {
							mapIcon(R.drawable.app_icon_2),
							mapIcon(R.drawable.app_icon_3)
					};
					iconIds = new int[] {
							R.drawable.app_icon_in_popup_2,
							R.drawable.app_icon_in_popup_3
					};
					urls = new String[] {
							buildUrl("com.calnedor.puzzlefortoddlersfree"),
							buildUrl("com.calnedor.puzzleforchildren")
					};
					break;
				case "tr":
					chosenIndices = new int[] {
							mapIcon(R.drawable.app_icon_2),
							mapIcon(R.drawable.app_icon_3)
					};
					iconIds = new int[] {
							R.drawable.app_icon_in_popup_2,
							R.drawable.app_icon_in_popup_3
					};
					urls = new String[] {
							buildUrl("com.calnedor.puzzlefortoddlersfree"),
							buildUrl("com.calnedor.puzzleforchildren")
					};
					break;
				case "zh":
					chosenIndices = new int[] {
							mapIcon(R.drawable.app_icon_2),
							mapIcon(R.drawable.app_icon_3)
					};
					iconIds = new int[] {
							R.drawable.app_icon_in_popup_2,
							R.drawable.app_icon_in_popup_3
					};
					urls = new String[] {
							buildUrl("com.calnedor.puzzlefortoddlersfree"),
							buildUrl("com.calnedor.puzzleforchildren")
					};
					break;
				case "ja":
					chosenIndices = new int[] {
							mapIcon(R.drawable.app_icon_2),
							mapIcon(R.drawable.app_icon_3)
					};
					iconIds = new int[] {
							R.drawable.app_icon_in_popup_2,
							R.drawable.app_icon_in_popup_3
					};
					urls = new String[] {
							buildUrl("com.calnedor.puzzlefortoddlersfree"),
							buildUrl("com.calnedor.puzzleforchildren")
					};
					break;
				case "pt":
					chosenIndices = new int[] {
							mapIcon(R.drawable.app_icon_2),
							mapIcon(R.drawable.app_icon_3)
					};
					iconIds = new int[] {
							R.drawable.app_icon_in_popup_2,
							R.drawable.app_icon_in_popup_3
					};
					urls = new String[] {
							buildUrl("com.calnedor.puzzlefortoddlersfree"),
							buildUrl("com.calnedor.puzzleforchildren")
					};
					break;
				// Three entries here route createPromotionView to layoutThreeIcons; the named
				// languages with two go to layoutTwoIcons.
				default:
					chosenIndices = new int[] {
							mapIcon(R.drawable.app_icon_4),
							mapIcon(R.drawable.app_icon_1),
							mapIcon(R.drawable.app_icon_3)
					};
					iconIds = new int[] {
							R.drawable.app_icon_in_popup_4,
							R.drawable.app_icon_in_popup_1,
							R.drawable.app_icon_in_popup_3
					};
					urls = new String[] {
							buildUrl("com.calnedor.appforkids"),
							buildUrl("com.calnedor.peekaboo"),
							buildUrl("com.calnedor.puzzleforchildren")
					};
					break;
			}
		}

		// Picks the store-specific promotions.
		public static PromotionSource create() {
			// Only the AMAZON store value selects AmazonPromotions; every other store gets
			// MarketPromotions.
			return PurchaseStore.getDefaultStore() == PurchaseStore.Store.AMAZON
					? new AmazonPromotions()
					: new MarketPromotions();
		}

		/**
		 * Maps a tile icon drawable id to the id actually stored in chosenIndices.
		 */
		abstract int mapIcon(int idx);

		protected abstract String buildUrl(String packageName) ;
	}

	private static class AmazonPromotions extends PromotionSource {

        /**
         * Keeps each app's own tile icon, so chosenIconId differs between picks.
         */
        @Override
        int mapIcon(int idx) {
            return idx;
        }

        @Override
        protected String buildUrl(String packageName) {
            return "amzn://apps/android?p=" + packageName;
        }
	}

	/**
	 * Replaces every tile icon with the same drawable, so chosenIconId is the same whatever index
	 * is drawn.
	 */
	private static class MarketPromotions extends PromotionSource {

        @Override
        int mapIcon(int idx) {
            return R.drawable.moregames;
        }

        @Override
        protected String buildUrl(String packageName) {
            return "market://details?id=" + packageName;
        }
	}

    /**
     * Returns a value in [0, length); a new Random is created on each call.
     */
    private static int randomIndex(int length) {
        return new Random().nextInt(length);
	}

	/**
	 * True once the start count kept by PurchaseStore reaches ten; it does not look at the screen.
	 */
	public static boolean isTabletSized(Context context) {
        return PurchaseStore.getTimesStarted(context) >= 10;
	}

	
	/**
	 * Create a small icon ImageView positioned bottom-right for placing into a parent layout.
	 * The caller can add this view into their layout; this helper only constructs the view.
	 */
	public static ImageView createIconView(Context context, PromotionSource p) {
			// use the randomly chosen app icon as the background
			int icon = p.chosenIconId;

			// Height is 30% of the short side, for example 720 gives 216; the width comes from
			// DisplayUtil.calcWidthFromHeight for this icon.
			int size = (int) (DisplayUtil.screenShortSide * 0.3);
		int width = DisplayUtil.calcWidthFromHeight(context.getResources(), size, icon);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, size, Gravity.BOTTOM | Gravity.END);

		ImageView view = new ImageView(context);
		view.setLayoutParams(params);
		DisplayUtil.setBackgroundDrawable(view, DisplayUtil.getDrawable(context.getResources(), icon));
		return view;
	}

	/**
	 * Create a promotion content view and populate with promotion icons using local drawables.
	 */
	public static FrameLayoutWithRecycleMethod createPromotionView(Context context, FrameLayout parent, PromotionSource p) {
        int promotionTitleHeight;
        int longSide = DisplayUtil.screenLongSide;
        int shortSide = DisplayUtil.screenShortSide;
        // Title height is 38% of the short side rounded half up, for example 720 gives 273.6 +
        // 0.5, which truncates to 274.
        promotionTitleHeight = (int) (shortSide * 0.38 + .5f);
        int titleWidth = DisplayUtil.calcWidthFromHeight(context.getResources(), promotionTitleHeight, R.drawable.promotion_view_title);
        // Left margin that centres the title on the long side, for example 1280 and a 400-wide
        // title give 640 - 200 + 0.5, truncated to 440.
        int promotionTitleMargin = (int)(longSide / 2.0 - titleWidth / 2.0 + 0.5);
        LayoutInflater inflater = LayoutInflater.from(context);
		// attachToRoot is false, so parent only supplies layout params; the caller must add the
		// returned view itself.
		FrameLayoutWithRecycleMethod promotionView = (FrameLayoutWithRecycleMethod) inflater.inflate(R.layout.promotion_view, parent, false);
		// Starts hidden; making it visible is left to the caller.
		promotionView.setVisibility(View.GONE);
        DisplayUtil.setBackgroundDrawable(promotionView, DisplayUtil.getDrawable(context.getResources(), R.drawable.iphone_popup_moreapps_background_960x640));
        promotionView.addViewToRecycle(promotionView);

		// Title
		FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(titleWidth, promotionTitleHeight, Gravity.TOP | Gravity.START);
		headerParams.setMargins(promotionTitleMargin, 0, 0, 0);
		ImageView titleView = promotionView.findViewById(R.id.promotion_title);
		titleView.setLayoutParams(headerParams);
        DisplayUtil.setBackgroundDrawable(titleView, DisplayUtil.getDrawable(context.getResources(), R.drawable.promotion_view_title));
        promotionView.addViewToRecycle(titleView);

		// Close button
		int closeMargin = (int)(shortSide * 0.03);
		int closeHeight = (int)(shortSide * 0.15);
        int closeWidth = DisplayUtil.calcWidthFromHeight(context.getResources(), closeHeight, R.drawable.settings_close_button_60x60);
		FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(closeWidth, closeHeight, Gravity.TOP | Gravity.END);
		closeParams.setMargins(0, (int)(shortSide * 0.036), closeMargin, 0);
		ImageView closeView = promotionView.findViewById(R.id.promotion_close_button);
		closeView.setLayoutParams(closeParams);
		// Tagged CLOSE under the same key the icon views tag as PROMOTION, so the two kinds can be
		// told apart by that tag.
		closeView.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "CLOSE");
        DisplayUtil.setBackgroundDrawable(closeView, DisplayUtil.getDrawable(context.getResources(), R.drawable.settings_close_button_60x60));
        promotionView.addViewToRecycle(closeView);

        // The count of chosenIndices picks the layout; iconIds and urls are indexed by the same
        // positions, and any other count leaves the icon views as inflated.
        if (p.chosenIndices.length == 1) {
            layoutSingleIcon(promotionView, p, shortSide);
        } else if (p.chosenIndices.length == 2){
			layoutTwoIcons(promotionView, p, shortSide, longSide);
        } else if (p.chosenIndices.length == 3){
            layoutThreeIcons(promotionView, p, shortSide, longSide);
        }

        return promotionView;
	}
	
	/**
	 * Uses the icon_1 view only; the width comes from the fixed popup icon drawable, while the
	 * image shown is p.iconIds[0].
	 */
	private static void layoutSingleIcon(FrameLayoutWithRecycleMethod promotionView, PromotionSource p, int shortSide) {
		int iconHeight = (int)(shortSide * 0.45);
		int iconWidth = DisplayUtil.calcWidthFromHeight(promotionView.getResources(), iconHeight, R.drawable.app_icon_in_popup_1);
		// Centres the icon vertically on shortSide / 1.7, for example 720 gives 423.5 - 162 + 0.5,
		// truncated to 262.
		int iconTopMargin = (int)(shortSide / 1.7 - iconHeight / 2.0 + 0.5);
		FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconWidth, iconHeight, Gravity.CENTER_HORIZONTAL);
		iconParams.setMargins(0, iconTopMargin, 0, 0);
		ImageView iconView = promotionView.findViewById(R.id.promotion_promotion_icon_1);
		iconView.setScaleType(ImageView.ScaleType.FIT_START);
        iconView.setBackgroundResource(0);
        iconView.setImageDrawable(DisplayUtil.getDrawable(promotionView.getResources(), p.iconIds[0]));
		iconView.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "PROMOTION");
		iconView.setTag(R.string.PROMOTION_URL_KEY, p.urls[0]);
		iconView.setVisibility(View.VISIBLE);
		iconView.setLayoutParams(iconParams);
        promotionView.addViewToRecycle(iconView);
	}

    /**
     * Three icons, each a quarter of the long side wide, sit in one row with equal outer margins;
     * the top margin matches the single-icon layout's 45% height.
     */
    private static void layoutThreeIcons(FrameLayoutWithRecycleMethod promotionView, PromotionSource p, int shortSide, int longSide) {
        int iconWidth = (int) (DisplayUtil.screenLongSide * 0.25F);
        int iconTopMargin = (int) (shortSide / 1.7 - shortSide * 0.45 / 2.0 + 0.5);
        // Base gap splits the leftover width into four, for example long side 1280 and icon width
        // 320 give (1280 - 960) / 4 + 0.5, truncated to 80.
        int iconLeftMargin0a = (int) ((longSide - iconWidth * 3) / 4.0 + 0.5);
        // Shrinking the inner gap by 8% of the icon width (26 for 320) while pushing the first
        // icon right by the same amount keeps the row symmetric: 54 inner gap, 106 margin.
        int iconLeftMargin0c = iconLeftMargin0a - (int) (iconWidth * 0.08 + 0.5);
        int iconLeftMargin0b = iconLeftMargin0a + (int) (iconWidth * 0.08 + 0.5);
        int iconHeight2 = DisplayUtil.calcWidthFromHeight(promotionView.getResources(), iconWidth, p.iconIds[0]);
		FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconWidth, iconHeight2, Gravity.TOP | Gravity.START);
		iconParams.setMargins(iconLeftMargin0b, iconTopMargin, 0, 0);
		ImageView iconView = promotionView.findViewById(R.id.promotion_promotion_icon_1);
		iconView.setScaleType(ImageView.ScaleType.FIT_START);
        iconView.setImageDrawable(DisplayUtil.getDrawable(promotionView.getResources(), p.iconIds[0]));
        iconView.setBackgroundResource(0);
        iconView.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "PROMOTION");
		iconView.setTag(R.string.PROMOTION_URL_KEY, p.urls[0]);
		iconView.setVisibility(View.VISIBLE);
		iconView.setLayoutParams(iconParams);
        promotionView.addViewToRecycle(iconView);
		
        int iconHeight3 = DisplayUtil.calcWidthFromHeight(promotionView.getResources(), iconWidth, p.iconIds[1]);
		// Second icon starts one width and one inner gap after the first, for example 106 + 320 +
		// 54 = 480.
		int iconLeftMargin1 = iconWidth + iconLeftMargin0c;
		iconLeftMargin1 += iconLeftMargin0b;
        FrameLayout.LayoutParams iconParams2 = new FrameLayout.LayoutParams(iconWidth, iconHeight3, Gravity.TOP | Gravity.START);
		iconParams2.setMargins(iconLeftMargin1, iconTopMargin, 0, 0);
		ImageView iconView2 = promotionView.findViewById(R.id.promotion_promotion_icon_2);
		iconView2.setScaleType(ImageView.ScaleType.FIT_START);
        iconView2.setImageDrawable(DisplayUtil.getDrawable(promotionView.getResources(), p.iconIds[1]));
        iconView2.setBackgroundResource(0);
        iconView2.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "PROMOTION");
		iconView2.setTag(R.string.PROMOTION_URL_KEY, p.urls[1]);
		iconView2.setVisibility(View.VISIBLE);
		iconView2.setLayoutParams(iconParams2);
        promotionView.addViewToRecycle(iconView2);
        int iconHeight4 = DisplayUtil.calcWidthFromHeight(promotionView.getResources(), iconWidth, p.iconIds[2]);
        // Third icon follows the same step, 480 + 374 = 854, so its right edge at 1174 leaves the
        // same 106 margin as the left side.
        iconLeftMargin1 += iconWidth + iconLeftMargin0c;
        FrameLayout.LayoutParams iconParams3 = new FrameLayout.LayoutParams(iconWidth, iconHeight4, Gravity.TOP | Gravity.START);
        iconParams3.setMargins(iconLeftMargin1, iconTopMargin, 0, 0);
        ImageView iconView3 = promotionView.findViewById(R.id.promotion_promotion_icon_3);
        iconView3.setScaleType(ImageView.ScaleType.FIT_START);
        iconView3.setImageDrawable(DisplayUtil.getDrawable(promotionView.getResources(), p.iconIds[2]));
        iconView3.setBackgroundResource(0);
        iconView3.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "PROMOTION");
        iconView3.setTag(R.string.PROMOTION_URL_KEY, p.urls[2]);
        iconView3.setVisibility(View.VISIBLE);
        iconView3.setLayoutParams(iconParams3);
        promotionView.addViewToRecycle(iconView3);

    }

	/**
	 * Two icons a quarter of the long side wide, placed in one row with near-equal outer margins
	 * and the same top margin as the other layouts.
	 */
	private static void layoutTwoIcons(FrameLayoutWithRecycleMethod promotionView, PromotionSource p, int shortSide, int longSide) {
		int iconWidth = (int)(DisplayUtil.screenLongSide * 0.25F);
		int iconTopMargin = (int)(shortSide / 1.7 - shortSide * 0.45 / 2.0 + 0.5);
		// Base gap splits the leftover width into three, for example (1280 - 640) / 3 + 0.5
		// truncates to 213.
		int iconLeftMargin0a = (int)((longSide - iconWidth * 2) / 3.0 + 0.5);
		int iconLeftMargin0c = iconLeftMargin0a - (int)(iconWidth * 0.08 + 0.5);
		// First icon moves right by half the 8% shrink, for example 213 + (26 * 0.5 + 0.5)
		// truncates to 226, while the inner gap is 213 - 26 = 187.
		int iconLeftMargin0b = (int)(iconLeftMargin0a + ((int)(iconWidth * 0.08 + 0.5) * 0.5 + 0.5));
        int iconHeight2 = DisplayUtil.calcWidthFromHeight(promotionView.getResources(), iconWidth, p.iconIds[0]);
		FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconWidth, iconHeight2, Gravity.TOP | Gravity.START);
		iconParams.setMargins(iconLeftMargin0b, iconTopMargin, 0, 0);
		ImageView iconView = promotionView.findViewById(R.id.promotion_promotion_icon_1);
		iconView.setScaleType(ImageView.ScaleType.FIT_START);
        iconView.setBackgroundResource(0);
        iconView.setImageDrawable(DisplayUtil.getDrawable(promotionView.getResources(), p.iconIds[0]));
        iconView.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "PROMOTION");
		iconView.setTag(R.string.PROMOTION_URL_KEY, p.urls[0]);
		iconView.setVisibility(View.VISIBLE);
		iconView.setLayoutParams(iconParams);
        promotionView.addViewToRecycle(iconView);

        int iconHeight3 = DisplayUtil.calcWidthFromHeight(promotionView.getResources(), iconWidth, p.iconIds[1]);
		// With those numbers the second icon starts at 226 + 187 + 320 = 733 and ends at 1053,
		// leaving 227 on the right against 226 on the left.
		int iconLeftMargin1 = iconLeftMargin0b + iconLeftMargin0c + iconWidth;
        FrameLayout.LayoutParams iconParams2 = new FrameLayout.LayoutParams(iconWidth, iconHeight3, Gravity.TOP | Gravity.START);
		iconParams2.setMargins(iconLeftMargin1, iconTopMargin, 0, 0);
		ImageView iconView2 = promotionView.findViewById(R.id.promotion_promotion_icon_2);
		iconView2.setScaleType(ImageView.ScaleType.FIT_START);
        // The setImageDrawable call two lines below replaces this image, so the view ends up
        // showing the DisplayUtil drawable.
        iconView2.setImageResource(p.iconIds[1]);
        iconView2.setBackgroundResource(0);
        iconView2.setImageDrawable(DisplayUtil.getDrawable(promotionView.getResources(), p.iconIds[1]));
		iconView2.setVisibility(View.VISIBLE);
		iconView2.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "PROMOTION");
		iconView2.setTag(R.string.PROMOTION_URL_KEY, p.urls[1]);
		iconView2.setLayoutParams(iconParams2);
        promotionView.addViewToRecycle(iconView2);
	}
}
