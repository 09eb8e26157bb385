/*
 * Decides whether to show a rating prompt from values kept by PurchaseStore. create picks a Google
 * Play or Amazon subclass from the default store. Each subclass supplies only its store URI, built
 * from the package name.
 */
package com.calnedor.appforchildren;

import android.content.Context;

import java.util.Date;

abstract class RatePromptManager {
    private Context context;
    private final long installWindowMillis = 172800000L; // 2 days: 2 * 24 * 60 * 60 * 1000
    private final long promptIntervalMillis = 172800000L; // 2 days: 2 * 24 * 60 * 60 * 1000
    private final int minLaunches = 10;
    private final int maxDays = 6;

    public RatePromptManager(Context c) {
        context = c;
    }

    /**
     * Passes while the stored review show count is at most 6, so a count of 7 blocks the prompt.
     */
    private boolean isWithinMaxDays(){
        return PurchaseStore.getReviewShowCount(getContext()) <= maxDays;
    }

    private boolean isIntervalElapsed(){
        long start = PurchaseStore.getPurchaseDate(getContext()).getTime();
        // Passes once 2 days have gone by since the purchase.
        return (new Date().getTime() - start) >= promptIntervalMillis;
    }

    /**
     * Needs 10 or more recorded starts; a count of 9 fails.
     */
    private boolean hasEnoughLaunches(){
        return PurchaseStore.getTimesStarted(getContext()) >= minLaunches;
    }

    public boolean shouldPrompt(){
        // All five checks must pass. Because && stops at the first failure, the later
        // PurchaseStore reads are skipped; e.g. an unpurchased app never reaches the purchase-date
        // check.
        return (isNotOptedOut() && isEnabled() && isWithinMaxDays() && isIntervalElapsed() && hasEnoughLaunches());
    }

    public static RatePromptManager create(Context c) throws StoreErrors.UnsupportedStoreException {
        // Any store other than these two throws, so callers of create must handle
        // UnsupportedStoreException.
        if(PurchaseStore.getDefaultStore() == PurchaseStore.Store.GOOGLE_PLAY){
            return new GooglePlayPromptManager(c);
        } else if(PurchaseStore.getDefaultStore() == PurchaseStore.Store.AMAZON) {
            return new AmazonPromptManager(c);
        } else {
            throw new StoreErrors.UnsupportedStoreException("No Valid Manager found");
        }
    }

    private boolean isNotOptedOut() {
        // While hasReviewed returns true, shouldPrompt stays false.
        return !PurchaseStore.hasReviewed(getContext());
    }

    public abstract String getStoreUrl();

    private boolean isEnabled(){
        return PurchaseStore.isPurchased(getContext());
    }

    protected Context getContext() {
        return context;
    }

    private static class GooglePlayPromptManager extends RatePromptManager {

        public GooglePlayPromptManager(Context c) {
            super(c);
        }

        @Override
        public String getStoreUrl() {
            return "market://details?id=" + getContext().getPackageName();
        }
    }

    private static class AmazonPromptManager extends RatePromptManager {

        public AmazonPromptManager(Context c) {
            super(c);
        }

        @Override
        public String getStoreUrl() {
            return "amzn://apps/android?p=" + getContext().getPackageName();
        }

    }


}
