package com.lorderix.se.kb.layout;

import java.io.Serializable;

import unnamed.Key;
import unnamed.l1tlt;

/**
 * This wrapper will be the thing that is persisted
 *
 */
public class RecentKeysLayout$KeyWeight implements Serializable {

    /**
     * Persisted under the short names k, f and c.
     */
    @l1tlt("k")
    public Key key;

    @l1tlt("f")
    public int frequency;

    /**
     * Zero means not yet set. Loading replaces it with a time based on list position.
     */
    @l1tlt("c")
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
