// Stand-in for the Play Billing library's client: no billing service is reached, and every
// answer is unpaid unless a test calls setPaidForTests(true).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Client for purchases. Setup, product and consume answers are posted to the main looper, as a
 * real billing service answers later; queryPurchases answers at once.
 *
 * <p>Purchase state is static so that it is shared by every client, as a device-wide store
 * would be. It holds no purchase until a test calls {@link #setPaidForTests(boolean)}.
 */
public class BillingClient {

    /** Response codes carried by {@link BillingResult}. */
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    /** Product types. Only in-app products exist in this stand-in. */
    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Accepted for the callers' sake; this stand-in never has a pending purchase. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** Whether a test asked for paid answers. */
    private static boolean paidForTests;

    /** The one purchase held, or null. Only ever set while paidForTests is true. */
    private static Purchase heldPurchase;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** The context is not needed, since no billing service is bound. */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * For tests only: nothing in the app or in the starts calls this. With true, one PURCHASED
     * purchase is held and the billing flow ends OK with it. With false, every answer is unpaid
     * again and any held purchase is dropped, so static state does not leak from one test into
     * the next.
     */
    public static void setPaidForTests(boolean paid) {
        paidForTests = paid;
        if (paid) {
            if (heldPurchase == null) {
                heldPurchase = newPurchase();
            }
        } else {
            heldPurchase = null;
        }
    }

    /** Setup always succeeds; the answer is posted to the main looper. */
    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> listener.onBillingSetupFinished(
                new BillingResult(BillingResponseCode.OK, "")));
    }

    /**
     * Answers at once with the purchases held. Only in-app products exist here, so skuType is
     * not consulted.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        if (heldPurchase != null) {
            purchases.add(heldPurchase);
        }
        return new Purchase.PurchasesResult(purchases);
    }

    /** Posts one SkuDetails for each product id asked for. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        if (params.getSkusList() != null) {
            for (String sku : params.getSkusList()) {
                details.add(new SkuDetails(sku));
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(
                new BillingResult(BillingResponseCode.OK, ""), details));
    }

    /**
     * Returns OK because the flow was started; its outcome goes to the purchase listener. Unpaid,
     * no payment is taken and the listener gets ERROR with a null list. Paid for a test, the
     * listener gets OK with the held purchase (a new one if the last was consumed). Only one
     * product is sold, so the product in params is not consulted.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult outcome;
        final List<Purchase> purchases;
        if (paidForTests) {
            if (heldPurchase == null) {
                heldPurchase = newPurchase();
            }
            outcome = new BillingResult(BillingResponseCode.OK, "");
            purchases = Collections.singletonList(heldPurchase);
        } else {
            outcome = new BillingResult(BillingResponseCode.ERROR,
                    "No payment can be taken: billing stand-in answers unpaid");
            purchases = null;
        }
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(outcome, purchases));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * Consumes the held purchase whose token is given (OK), or answers ITEM_NOT_OWNED when no
     * held purchase has that token.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        final BillingResult result;
        if (heldPurchase != null && heldPurchase.getPurchaseToken().equals(token)) {
            heldPurchase = null;
            result = new BillingResult(BillingResponseCode.OK, "");
        } else {
            result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED,
                    "No held purchase has this token");
        }
        mainHandler.post(() -> listener.onConsumeResponse(result, token));
    }

    private static Purchase newPurchase() {
        return new Purchase(Purchase.PurchaseState.PURCHASED, UUID.randomUUID().toString());
    }
}
