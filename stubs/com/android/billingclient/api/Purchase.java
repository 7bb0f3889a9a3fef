// Stand-in for the Play Billing library: a purchase held by the billing stand-in, which holds
// none unless a test asked for paid answers.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {

    /** Purchase states. The stand-in only ever holds purchased items. */
    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    /** The answer of {@link BillingClient#queryPurchases(String)}. */
    public static final class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        /** Never null; empty when nothing is held. */
        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    private final int purchaseState;
    private final String purchaseToken;

    Purchase(int purchaseState, String purchaseToken) {
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    @Override
    public String toString() {
        String state = purchaseState == PurchaseState.PURCHASED
                ? "PURCHASED" : String.valueOf(purchaseState);
        return "Purchase{purchaseState=" + state + ", purchaseToken=" + purchaseToken + "}";
    }
}
