package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the data layer's capability client. A paired node that runs this app offers the
 * capabilities that this app declares in res/values/wear.xml (android_wear_capabilities).
 */
public class CapabilityClient {
    public static final int FILTER_REACHABLE = 1;

    private final Context mApp;

    CapabilityClient(Context app) {
        mApp = app;
    }

    /** Every paired node counts as reachable. The lookup fails while data reads fail. */
    public Task<Map<String, CapabilityInfo>> getAllCapabilities(int filter) {
        if (Wearable.sDataReadsFail) {
            return Tasks.forException(new IllegalStateException("Data layer unavailable"));
        }
        Map<String, CapabilityInfo> capabilities = new HashMap<>();
        int resId = mApp.getResources().getIdentifier("android_wear_capabilities", "array", mApp.getPackageName());
        for (Node node : Wearable.pairedNodes()) {
            if (node.runsThisApp && resId != 0) {
                for (String name : mApp.getResources().getStringArray(resId)) {
                    capabilities.put(name, new CapabilityInfo());
                }
            }
        }
        return Tasks.forResult(capabilities);
    }
}
