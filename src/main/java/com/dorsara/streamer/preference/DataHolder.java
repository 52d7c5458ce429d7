/*
 * Keeps one process-wide map from string keys to any objects; put replaces a key's earlier value,
 * get returns null for absent keys, and nothing ever removes an entry.
 */
package com.dorsara.streamer.preference;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands values from one settings screen to the next, e.g. the id of the connection being edited.
 */
public final class DataHolder {
    private static final DataHolder INSTANCE = new DataHolder();

    private final Map<String, Object> mData = new HashMap<>();

    private DataHolder() {
    }

    public static DataHolder getInstance() {
        return INSTANCE;
    }

    public void put(String key, Object value) {
        mData.put(key, value);
    }

    public Object get(String key) {
        return mData.get(key);
    }
}
