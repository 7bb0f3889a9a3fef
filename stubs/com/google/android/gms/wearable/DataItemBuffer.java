package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Status;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the data layer's buffer of items, with the status of the read.
 */
public class DataItemBuffer implements Iterable<DataItem> {
    private final Status mStatus;
    private final List<DataItem> mItems;

    DataItemBuffer(Status status, List<DataItem> items) {
        mStatus = status;
        mItems = items;
    }

    public Status getStatus() {
        return mStatus;
    }

    public int getCount() {
        return mItems.size();
    }

    @Override
    public Iterator<DataItem> iterator() {
        return mItems.iterator();
    }

    /** Nothing is held outside the list, so releasing has nothing to free. */
    public void release() {
    }
}
