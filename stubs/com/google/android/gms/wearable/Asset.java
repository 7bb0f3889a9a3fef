package com.google.android.gms.wearable;

/**
 * Stand-in for a data-layer asset: the app only names the type.
 */
public class Asset {
    private Asset() {
    }
}
