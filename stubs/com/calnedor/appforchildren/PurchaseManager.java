package com.calnedor.appforchildren;

import android.app.Activity;
import android.content.Context;

/**
 * A stand-in for the billing service's client: no billing library is part of this build. It
 * always answers unpaid, so launchPurchase reports onNotPurchased. Only a test may make it answer
 * paid, through setAnswerPaidForTest; no app code calls that.
 */
public class PurchaseManager {

    /**
     * Receives the result of launchPurchase.
     */
    public static abstract class PurchaseCallback {
        public abstract void onPurchased();

        public abstract void onNotPurchased();
    }

    private static PurchaseCallback callback;
    private static boolean answerPaid;

    /**
     * Called on every menu resume; the latest callback replaces the previous one.
     */
    public static void init(Context context, PurchaseCallback purchaseCallback) {
        callback = purchaseCallback;
    }

    public static boolean isInitiated() {
        return callback != null;
    }

    /**
     * No price is known, so the menu keeps the price text of its layout.
     */
    public static String getPrice() {
        return null;
    }

    public static void launchPurchase(Activity activity) {
        if (callback == null) {
            return;
        }
        if (answerPaid) {
            callback.onPurchased();
        } else {
            callback.onNotPurchased();
        }
    }

    public static void release() {
        callback = null;
    }

    /**
     * For tests only.
     */
    static void setAnswerPaidForTest(boolean paid) {
        answerPaid = paid;
    }
}
