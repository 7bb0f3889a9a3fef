/*
 * Runs the phone-side setup screen, which wires the share, rate and permission buttons and then
 * resolves premium status before building the rest of the UI. It shows a progress dialog and
 * connects BillingUtil, and the purchase query stores the result in isPremiumUser and in the
 * "pref_premium" preference. initUi then checks the calendar permissions and shows either the
 * settings fragment or the permission layout. Purchases arrive later through
 * purchasesUpdatedListener, and onSuccessPurchase updates the preference, the views and the
 * fragment without rebuilding the screen.
 */
package com.qualario.wear;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.qualario.wear.calendar.fmt.SettingsFmt;
import com.qualario.wear.calendar.utils.BillingUtil;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Default shared preferences. "pref_premium" is written here after each successful purchase
     * query and after each completed purchase.
     */
    private SharedPreferences mPref;

    private BillingUtil billingUtil;
    /**
     * Starts false and becomes true when the purchase query reports premium or a purchase
     * succeeds. Nothing shown sets it back to false. setSettingUi reads it to choose between
     * marketLayout and premiumBtn.
     */
    private boolean isPremiumUser;
    /**
     * Non-null only between showProgress and hideProgress. Clearing it makes later hideProgress
     * calls do nothing.
     */
    private ProgressDialog mProgress = null;

    /**
     * The code that onRequestPermissionsResult matches to recognise this activity's request.
     */
    private static final int REQ_PERMISSION = 100;
    /**
     * Both calendar permissions are needed. checkPermissions asks only for those not yet granted.
     */
    private final String[] permissions = new String[]{
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR
    };
    /**
     * Replaced by a new instance on every setSettingUi call. onSuccessPurchase calls into
     * whichever instance is current.
     */
    private SettingsFmt settingsFmt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The boolean result is ignored here. When permissions are missing, the screen updates
        // later in onRequestPermissionsResult, and when all are granted, a click does nothing
        // visible.
        findViewById(R.id.permissionBtn).setOnClickListener(view -> checkPermissions());
        findViewById(R.id.shareBtn).setOnClickListener(view -> shareApplication());
        findViewById(R.id.rateBtn).setOnClickListener(view -> showRatingApp());
        findViewById(R.id.consumeBtn).setVisibility(View.GONE);

        mPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Must come after mPref is assigned, because the purchase-query callback writes to mPref.
        initBillingClient();
    }

    private void onConsumeClick(View v) {
        consumePremium();
    }

    /**
     * Handed to BillingUtil and called with the final outcome of a purchase flow. Only OK with a
     * non-null list counts as success. A cancel is only logged, and any other code is shown as a
     * toast, e.g. code 7 gives "[7] Error".
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        final int responseCode = billingResult.getResponseCode();

        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            Toast.makeText(MainActivity.this, R.string.msg_thank_you, Toast.LENGTH_LONG).show();
            onSuccessPurchase();
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d(TAG, "주문 취소");
        } else {
            String msg = "[" + responseCode + "] " + "Error";
            Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
            Log.d(TAG, "주문 에러 " + billingResult.getDebugMessage());
        }
    };

    /**
     * If the billing connection fails, the progress dialog is still dismissed and initUi still
     * runs, so the screen works without billing and isPremiumUser stays false.
     */
    private void initBillingClient() {
        showProgress();
        billingUtil = new BillingUtil(this, purchasesUpdatedListener);

        billingUtil.initBillingClient(new BillingUtil.BillingClientListener() {
            @Override
            public void onComplete() {
                checkPremiumUser();
            }

            @Override
            public void onFailure(int responseCode, String debugMessage) {
                hideProgress();
                // For example, code 3 with message "unavailable" gives "[3] unavailable".
                String msg = "[" + responseCode + "] " + debugMessage;
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();

                initUi();
            }
        });
    }

    /**
     * Both outcomes hide the progress dialog and call initUi, so the main UI is built only after
     * billing has answered.
     */
    private void checkPremiumUser() {
        billingUtil.checkPurchase(new BillingUtil.QueryPurchaseListener() {
            @Override
            public void onComplete(boolean isPremium) {
                hideProgress();

                if (isPremium) {
                    Log.d(TAG, "프리미엄 사용자");
                    isPremiumUser = true;
                } else {
                    Log.d(TAG, "비구매자");
                }

                // Stored even for non-buyers, so a stale true is overwritten by the query result.
                // apply() writes asynchronously.
                SharedPreferences.Editor editor = mPref.edit();
                editor.putBoolean("pref_premium", isPremiumUser);
                editor.apply();

                initUi();
            }

            @Override
            public void onFailure(String title) {
                // On failure the preference is not touched, so any previously stored value is
                // kept.
                hideProgress();
                Toast.makeText(MainActivity.this, title, Toast.LENGTH_LONG).show();
                initUi();
            }
        });
    }


    // ==============================================================================
    // UI 처리
    // ==============================================================================
    private void initUi() {
        // checkPermissions also sends the request when something is missing. The permission layout
        // stays until onRequestPermissionsResult switches it.
        if (checkPermissions()) {
            setSettingUi();
        } else {
            setNotGrantedPermissionsUi();
        }
    }

    private void setNotGrantedPermissionsUi() {
        // Premium and market views stay hidden while the permission prompt is on screen.
        findViewById(R.id.permissionsLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.marketLayout).setVisibility(View.GONE);
        findViewById(R.id.premiumBtn).setVisibility(View.GONE);
    }

    private void setSettingUi() {
        findViewById(R.id.permissionsLayout).setVisibility(View.GONE);

        // Each call replaces the fragment in settingsLayout. commitAllowingStateLoss lets the
        // commit go through even if the billing callback arrives after the activity state was
        // saved.
        settingsFmt = new SettingsFmt();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settingsLayout, settingsFmt)
                .commitAllowingStateLoss();

        // 프리미엄 사용자 처리
        if (isPremiumUser) {
            // Premium users see marketLayout and no purchase button. Others get the button, and
            // its click handler is attached only in this branch.
            findViewById(R.id.marketLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.premiumBtn).setVisibility(View.GONE);
        } else {
            findViewById(R.id.marketLayout).setVisibility(View.GONE);
            findViewById(R.id.premiumBtn).setVisibility(View.VISIBLE);

            findViewById(R.id.premiumBtn).setOnClickListener(view -> purchasePremium());
        }
    }

    private void consumePremium() {
        // Reports only success or failure as a toast. The premium flag and preference are left
        // unchanged.
        billingUtil.consumePremium(new BillingUtil.ConsumeListener() {
            @Override
            public void onComplete() {
                Toast.makeText(MainActivity.this, "소비완료 처리", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure() {
                Toast.makeText(MainActivity.this, "소비처리 실패", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void purchasePremium() {
        // Only a failure to launch the flow is reported here. The actual purchase result reaches
        // purchasesUpdatedListener and from there onSuccessPurchase.
        billingUtil.purchasePremium(new BillingUtil.PurchaseListener() {
            @Override
            public void onComplete() {
                // 이후 콜백으로 처리
            }

            @Override
            public void onFailure(int responseCode, String debugMessage) {
                String msg = "[" + responseCode + "] " + debugMessage;
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onSuccessPurchase() {
        // Mirrors the premium branch of setSettingUi without recreating the fragment. The current
        // fragment is then told through checkPremiumUser, so this assumes setSettingUi has already
        // run.
        isPremiumUser = true;
        SharedPreferences.Editor editor = mPref.edit();
        editor.putBoolean("pref_premium", isPremiumUser);
        editor.apply();

        // 프리미엄 사용자 처리
        findViewById(R.id.marketLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.premiumBtn).setVisibility(View.GONE);

        // 프래그먼트에 전달 알림 처리
        settingsFmt.checkPremiumUser();
    }

    // ==============================================================================
    // 공유 처리
    // ==============================================================================
    private void shareApplication() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_full_name));
        // Shares a fixed store link for a fixed package id, which is not the one taken from
        // getPackageName() in gotoRatingAndReviews.
        String shareIntentText = "https://play.google.com/store/apps/details?id=com.qualario.calendarwear";
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareIntentText);
        // The chooser lets the user pick the target app each time, with item_share as its title.
        Intent shareIntent = Intent.createChooser(sendIntent, getString(R.string.item_share));
        startActivity(shareIntent);
    }

    // ==============================================================================
    // 별점 주기 처리
    // ==============================================================================
    private void gotoRatingAndReviews() {
        // Tries the store app's market: scheme first. If no activity handles it,
        // ActivityNotFoundException falls back to the web page for the same package.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /* Show dialog - ratings and Reviews */
    private void showRatingApp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.item_rate_this_app);
        builder.setMessage(R.string.dt_msg);

        // OK opens the store page, and Cancel only shows a thank-you toast.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> gotoRatingAndReviews());

        builder.setNegativeButton(android.R.string.cancel, (dialog, which) ->
                Toast.makeText(getApplicationContext(), R.string.msg_thanks, Toast.LENGTH_LONG).show());

        builder.show();
    }

    // ==============================================================================
    // Permissions
    // ==============================================================================
    private boolean checkPermissions() {
        // Below API 23, permissions are granted at install, so the method returns true without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Collects only the missing permissions. For example, if READ_CALENDAR is granted and
            // WRITE_CALENDAR is not, only WRITE_CALENDAR is requested.
            List<String> arrayList = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    arrayList.add(permission);
                }
            }

            if (!arrayList.isEmpty()) {
                // The request is asynchronous. False is returned at once, and the answer arrives
                // in onRequestPermissionsResult with REQ_PERMISSION.
                ActivityCompat.requestPermissions(this, arrayList.toArray(new String[0]), REQ_PERMISSION);
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {

            case REQ_PERMISSION: {

                // This checks the live permission state rather than grantResults. If the request
                // was interrupted the array is empty, and that counts as not granted.
                boolean isGranted = permissions.length > 0;
                // The parameter permissions shadows the field here, so the loop checks only the
                // permissions sent in this request.
                for (String permission : permissions) {
                    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                        isGranted = false;
                        break;
                    }
                }

                if (isGranted) {
                    // Builds the settings UI with whatever isPremiumUser holds at this moment.
                    setSettingUi();
                } else {
                    setNotGrantedPermissionsUi();
                }
            }
            break;
        }
    }

    // ==============================================================================
    // 부가 기능
    // ==============================================================================
    private void showProgress() {
        // Indeterminate and not cancelable, so the user cannot dismiss it while billing is
        // loading.
        mProgress = ProgressDialog.show(this, null, getString(R.string.msg_waiting), true, false);
    }

    private void hideProgress() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }
}
