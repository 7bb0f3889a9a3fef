package com.google.android.gms.wearable;

import android.net.Uri;

/**
 * Stand-in for a data-layer item: its uri (wear://node/path) and its data map.
 */
public class DataItem {
    private final Uri mUri;
    final DataMap dataMap;

    DataItem(Uri uri, DataMap dataMap) {
        mUri = uri;
        this.dataMap = dataMap;
    }

    public Uri getUri() {
        return mUri;
    }
}
