package com.lorderix.se.kb.layout;

import android.content.Context;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.lorderix.se.BlueMath;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.RecentHistory;

/**
 * run loads the persisted recent keys for owner.mode and sets owner.loaded once the key list is
 * usable.
 */
public class RecentKeysLayout$Data implements Serializable, Runnable {

    @SerializedName("k")
    public List<RecentKeysLayout$KeyWeight> keys;

    @SerializedName("i")
    public List<Integer> indexes;

    /**
     * Maps each key id to its position in keys. It is transient and rebuilt on load, never read
     * from the file.
     */
    public final transient Map<String, Integer> keyIndexesMap;

    final RecentHistory owner;

    public RecentKeysLayout$Data(RecentHistory owner) {
        this.owner = owner;

        // Stays empty unless a stored file yields a non-empty key list.
        indexes = new ArrayList<>();
        keyIndexesMap = new HashMap<>();
    }

    @Override
    public void run() {
        RecentKeysLayout$Data d = null;
        Context context = BlueMath.appContext;
        // ~~~ Determine which file we should parse ~~~
        switch (owner.mode) {
            // The file depends on the mode. Any other mode throws before the disk is touched.
            case EMOJI:
                owner.dataFile = new File(context.getExternalFilesDir(""),
                        "recent-emoji-keys.json");
                break;
            case MATH:
                owner.dataFile = new File(context.getExternalFilesDir(""),
                        "recent-math-keys.json");
                break;
            default:
                throw new IllegalArgumentException(
                        "Unhanded RecentKeyLayout.Mode --> " + owner.mode);
        }

        // A missing file still marks the layout ready with an empty list, even if creating the
        // file fails.
        if (!owner.dataFile.exists()) {
            try {
                owner.dataFile.createNewFile();
            } catch (IOException e) {
                // The list simply starts empty
            }

            // New file means empty keylist
            keys = new ArrayList<>();

            // Signal readiness
            owner.loaded = true;
            return;
        }

        // ~~~ Try to parse data file ~~~
        JsonReader ji = null;
        try {
            ji = new JsonReader(new FileReader(owner.dataFile));
            // The parsed copy is only a source. Its lists are adopted by this instance, and a null
            // result or null key list gives an empty list.
            d = (RecentKeysLayout$Data) BlueMath.gson.fromJson(ji,
                    TypeToken.get((Type) RecentKeysLayout$Data.class));

            // Init key list with persistent contents
            keys = d == null || d.getKeys() == null
                    ? new ArrayList<>()
                    : d.getKeys();

            // Only load indexes if key List has data
            if (!keys.isEmpty()) {
                indexes = d.getIndexes();

                // Fill in a creation time where none was stored
                long now = System.currentTimeMillis();
                RecentKeysLayout$KeyWeight weight;
                for (int i = 0; i < keys.size(); i++) {
                    weight = keys.get(i);

                    // Zero means unset. Assigning now + i keeps the values distinct and in list
                    // order, e.g. now=1000 gives 1000, 1001, 1002.
                    if (weight.getCreated() == 0) {
                        // Use incrementing
                        weight.setCreated(now + i);
                    }

                    weight.key.flags |= 0x100;
                    weight.key.flags |= 0x80;

                    // If two entries share an id, the later position wins.
                    keyIndexesMap.put(weight.key.id, i);
                }
            }

            // Signal readiness
            owner.loaded = true;
        } catch (Exception e) {
            // An unreadable file is reported and, as a missing one, gives an empty list
            Log.w("RecentKeysLayout", "Cannot read " + owner.dataFile, e);
            keys = new ArrayList<>();
            keyIndexesMap.clear();
            owner.loaded = true;
        } finally {
            // The reader is closed on both success and failure.
            if (ji != null) {
                try {
                    ji.close();
                } catch (IOException e) {
                    // Nothing to do when closing fails
                }
            }
        }
    }

    public List<Integer> getIndexes() {
        return indexes;
    }

    public void setIndexes(List<Integer> indexes) {
        this.indexes = indexes;
    }

    public List<RecentKeysLayout$KeyWeight> getKeys() {
        return keys;
    }

    public void setKeys(List<RecentKeysLayout$KeyWeight> keys) {
        this.keys = keys;
    }
}
