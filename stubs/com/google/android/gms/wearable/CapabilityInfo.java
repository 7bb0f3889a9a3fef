package com.google.android.gms.wearable;

/**
 * Stand-in for the data layer's capability info: the callers only look at whether the capability
 * map is empty, so it carries nothing.
 */
public class CapabilityInfo {
    CapabilityInfo() {
    }
}
