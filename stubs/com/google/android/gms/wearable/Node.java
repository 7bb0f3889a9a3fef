package com.google.android.gms.wearable;

/**
 * Stand-in for a node of the Wear data layer: a device paired through {@link Wearable#pairNode}.
 */
public class Node {
    private final String mId;
    private final String mDisplayName;
    final boolean runsThisApp;

    Node(String id, String displayName, boolean runsThisApp) {
        mId = id;
        mDisplayName = displayName;
        this.runsThisApp = runsThisApp;
    }

    public String getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
}
