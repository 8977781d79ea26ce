package com.lorderix.se.kb.layout;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import unnamed.Key;

/**
 * This wrapper will be the thing that is persisted
 *
 */
public class RecentKeysLayout$KeyWeight implements Serializable {

    /**
     * Persisted under the short names k, f and c.
     */
    @SerializedName("k")
    public Key key;

    @SerializedName("f")
    public int frequency;

    /**
     * Zero means not yet set. Loading replaces it with a time based on list position.
     */
    @SerializedName("c")
    public long created;

    public RecentKeysLayout$KeyWeight(Key key, int f) {
        this.key = key;
        this.frequency = f;
    }

    public Key getKey() {
        return key;
    }

    public long getCreated() {
        return created;
    }

    public int getFrequency() {
        return frequency;
    }

    public RecentKeysLayout$KeyWeight() {
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setKey(Key key) {
        this.key = key;
    }
}
