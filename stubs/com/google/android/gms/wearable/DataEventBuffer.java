/*
 * Unlike the library's buffer, this one has no release.
 */
package com.google.android.gms.wearable;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the data layer's buffer of changes.
 */
public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> mEvents;

    DataEventBuffer(DataEvent... events) {
        mEvents = Arrays.asList(events);
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return mEvents.iterator();
    }
}
