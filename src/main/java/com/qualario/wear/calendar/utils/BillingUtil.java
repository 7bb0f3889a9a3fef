/*
 * Wraps one Google Play BillingClient, tied to a caller's Activity, to connect, check, buy and
 * consume a single in-app premium product. Call initBillingClient first and wait for onComplete
 * before the other methods, since they all use the same client. checkPurchase and consumePremium
 * read the client's cached in-app purchases on the calling thread, while purchasePremium fetches
 * product details asynchronously and then opens the purchase screen. The actual purchase outcome
 * goes to the PurchasesUpdatedListener given to the constructor, not to PurchaseListener.
 */
package com.qualario.wear.calendar.utils;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.qualario.wear.R;

import java.util.ArrayList;
import java.util.List;

public class BillingUtil {

    /**
     * Receives true when at least one cached in-app purchase is in the PURCHASED state, otherwise
     * false.
     */
    public interface QueryPurchaseListener {
        void onComplete(boolean isPurchased);
        void onFailure(String message);
    }

    /**
     * Receives the result of connecting the client; onFailure also reports a later disconnect.
     */
    public interface BillingClientListener {

        void onComplete();
        void onFailure(int responseCode, String message);
    }

    public interface PurchaseListener {

        void onComplete();
        void onFailure(int responseCode, String message);
    }

    public interface ConsumeListener {

        void onComplete();
        void onFailure();
    }

    private static final String TAG = BillingUtil.class.getSimpleName();

    /**
     * Product id sent in the details query and matched against each returned SkuDetails.
     */
    private static final String SKU_ID_PREMIUM = "com.qualario.wear.calendar.premium";

    private Activity context;

    private BillingClient client;

    /**
     * Set by purchasePremium when the query returns the premium product and never cleared, so a
     * later call may reuse details from an earlier one.
     */
    private SkuDetails skuPremium;

    /**
     * Becomes true once setup returns OK; nothing here sets it back to false.
     */
    public boolean isClientReady;

    public BillingUtil(Activity context, PurchasesUpdatedListener purchasesUpdatedListener) {

        this.context = context;
        // Every purchase update from launchBillingFlow is delivered to this listener.
        this.client = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }

    public void initBillingClient(BillingClientListener clientListener) {

        // start client
        this.client.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                // Any code other than OK is forwarded with the same setup-error message.
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    isClientReady = true;
                    clientListener.onComplete();
                }
                else {
                    clientListener.onFailure(billingResult.getResponseCode(), context.getString(R.string.error_failed_setting_up_in_inapp_billing));
                }
            }

            // A disconnect can follow a successful setup, so one listener may see onComplete and
            // then onFailure with -999.
            @Override
            public void onBillingServiceDisconnected() {

                //인앱 결제 서비스 연결 끊김
                clientListener.onFailure(-999, context.getString(R.string.error_failed_setting_up_in_inapp_billing));
            }
        });
    }

    /**
     * Uses only the client's cached purchase list, so onFailure is never called here. A purchase
     * in the PENDING state does not count as bought.
     */
    public void checkPurchase(QueryPurchaseListener purchaseListener) {

        // query purchases
        Purchase.PurchasesResult purchasesResult = this.client.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchases = purchasesResult.getPurchasesList();
        Log.d(TAG, "구매목록 개수 : " + purchases.size());

        boolean isPurchased = false;

        for (Purchase purchase : purchases) {

            Log.d(TAG, "구매상태 : " + purchase.toString());
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                isPurchased = true;
                break;
            }
        }

        if (isPurchased) {
            purchaseListener.onComplete(true);
        }
        else {
            purchaseListener.onComplete(false);
        }
    }

    /**
     * onComplete means only that the billing screen was launched; whether the user paid arrives
     * later through the constructor's listener.
     */
    public void purchasePremium(PurchaseListener purchaseListener) {


        List<String> skuList = new ArrayList<>();
        skuList.add(SKU_ID_PREMIUM);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        client.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {

                    // 상품 쿼리 응답 수신

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                        // 쿼리 성공

                        for (SkuDetails skuDetails : skuDetailsList) {

                            // The query asked for one id, but the list is still scanned so only a
                            // matching entry is used.
                            if (skuDetails.getSku().equals(SKU_ID_PREMIUM)) {

                                skuPremium = skuDetails;
                                break;
                            }
                        }

                        // If no matching product was found on this or an earlier call, the failure
                        // is reported with -998.
                        if (skuPremium != null) {

                            // 쿼리 성공 -> 결제 시도

                            BillingFlowParams billingParams = BillingFlowParams.newBuilder().setSkuDetails(skuPremium).build();
                            client.launchBillingFlow(context, billingParams);
                            purchaseListener.onComplete();
                        }
                        else {

                            // 상품 없음 -> 결제 시도 불가
                            purchaseListener.onFailure(-998, context.getString(R.string.error_purchasing));
                        }
                    }
                    else {

                        // 상품 쿼리 오류
                        purchaseListener.onFailure(billingResult.getResponseCode(), context.getString(R.string.error_unknown));
                    }
                });
    }

    /**
     * Starts one asynchronous consume for each PURCHASED purchase, so the listener runs once per
     * consumed purchase, possibly in any order, and never if none are PURCHASED.
     */
    public void consumePremium(ConsumeListener consumeListener) {

        // query purchases
        Purchase.PurchasesResult purchasesResult = this.client.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchases = purchasesResult.getPurchasesList();
        Log.d(TAG, "구매목록 개수 : " + purchases.size());

        for (Purchase purchase : purchases) {

            Log.d(TAG, "구매상태 : " + purchase.toString());
            if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                // The purchase token tells Play which purchase to consume; once consumed, that
                // purchase no longer makes checkPurchase report true.
                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                client.consumeAsync(
                        params,
                        (billingResult, purchaseToken) -> {

                            // Each consume result is reported on its own; a mix of successes and
                            // failures reaches the listener as separate calls.
                            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            {
                                // consume 성공
                                consumeListener.onComplete();
                            }
                            else {

                                // consume 실패
                                consumeListener.onFailure();
                            }
                        }
                );
            }
        }
    }
}
