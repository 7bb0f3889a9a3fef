package com.google.android.gms.wearable;

/**
 * Stand-in for the data layer's capability info: the callers only look at whether the capability
 * map holds a name, so it carries nothing.
 */
public class CapabilityInfo {
    CapabilityInfo() {
    }
}
