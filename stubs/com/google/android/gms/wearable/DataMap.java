package com.google.android.gms.wearable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the data layer's typed key-value map.
 */
public class DataMap {
    private final Map<String, Object> mValues = new LinkedHashMap<>();

    public DataMap() {
    }

    DataMap(DataMap other) {
        mValues.putAll(other.mValues);
    }

    public void putBoolean(String key, boolean value) {
        mValues.put(key, value);
    }

    public void putInt(String key, int value) {
        mValues.put(key, value);
    }

    /**
     * Unlike the library's map, this stub has no getString, so stored strings cannot be read back.
     */
    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = mValues.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        Object value = mValues.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public boolean containsKey(String key) {
        return mValues.containsKey(key);
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
