package unnamed;

import android.content.Context;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.lorderix.se.BlueMath;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The recently used emoji or math keys, most used first. data loads them from dataFile in the
 * background and sets loaded; keys are added only once it has.
 */
public class RecentHistory extends KeyRowLayout {
    public enum Mode { EMOJI, MATH }

    public final Mode mode;
    public final Data data;
    public volatile File dataFile;
    public volatile boolean loaded;

    public RecentHistory(Mode mode) {
        super(null);
        this.mode = mode;
        this.data = new Data(this);
    }

    public boolean isEmpty() {
        return data.keys == null || data.keys.isEmpty();
    }

    /** Counts one more use of the key, keeping a copy of a key it has not seen. */
    public void add(Key key) {
        if (!loaded) {
            return;
        }
        List<KeyWeight> weights = data.keys;
        Integer index = data.keyIndexesMap.get(key.value);
        if (index != null) {
            weights.get(index).frequency++;
        } else {
            Key copy = new Key(key.label, key.code, (key.flags & ~0x10) | 0x180);
            copy.id = key.value;
            copy.value = key.value;
            copy.alternatives = key.alternatives;
            KeyWeight weight = new KeyWeight(copy, 1);
            weight.created = System.currentTimeMillis();
            data.keyIndexesMap.put(copy.id, weights.size());
            weights.add(weight);
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < weights.size(); i++) {
            order.add(i);
        }
        Collections.sort(order, (a, b) -> {
            KeyWeight first = weights.get(a);
            KeyWeight second = weights.get(b);
            return first.frequency != second.frequency
                    ? Integer.compare(second.frequency, first.frequency)
                    : Long.compare(second.created, first.created);
        });
        data.indexes = order;
    }

    /** The navigation row, then the keys in the stored order, rowCount a row. */
    @Override
    public KeyRow[] rows(KeyboardConfig config) {
        List<KeyWeight> weights = isEmpty() ? new ArrayList<>() : data.keys;
        List<Integer> order = data.indexes;
        int columns = config.rowCount;
        KeyRow[] rows = new KeyRow[1 + (weights.size() + columns - 1) / columns];
        rows[0] = new KeyRow(navigationRow());
        for (int r = 1; r < rows.length; r++) {
            Key[] keys = new Key[Math.min(columns, weights.size() - (r - 1) * columns)];
            for (int i = 0; i < keys.length; i++) {
                int position = (r - 1) * columns + i;
                if (order != null && order.size() == weights.size()) {
                    position = order.get(position);
                }
                keys[i] = weights.get(position).key;
            }
            rows[r] = new KeyRow(keys);
        }
        return rows;
    }

    /**
     * run loads the persisted recent keys for owner.mode and sets owner.loaded once the key list is
     * usable.
     */
    public static class Data implements Serializable, Runnable {

        @SerializedName("k")
        public List<KeyWeight> keys;

        @SerializedName("i")
        public List<Integer> indexes;

        /**
         * Maps each key id to its position in keys. It is transient and rebuilt on load, never read
         * from the file.
         */
        public final transient Map<String, Integer> keyIndexesMap;

        final RecentHistory owner;

        public Data(RecentHistory owner) {
            this.owner = owner;

            // Stays empty unless a stored file yields a non-empty key list.
            indexes = new ArrayList<>();
            keyIndexesMap = new HashMap<>();
        }

        @Override
        public void run() {
            Data d = null;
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
            JsonReader reader = null;
            try {
                reader = new JsonReader(new FileReader(owner.dataFile));
                // The parsed copy is only a source. Its lists are adopted by this instance, and a null
                // result or null key list gives an empty list.
                d = BlueMath.gson.fromJson(reader, Data.class);

                // Init key list with persistent contents
                keys = d == null || d.getKeys() == null
                        ? new ArrayList<>()
                        : d.getKeys();

                // Only load indexes if key List has data
                if (!keys.isEmpty()) {
                    indexes = d.getIndexes();

                    // Fill in a creation time where none was stored
                    long now = System.currentTimeMillis();
                    KeyWeight weight;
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
                Log.w("RecentHistory", "Cannot read " + owner.dataFile, e);
                keys = new ArrayList<>();
                keyIndexesMap.clear();
                owner.loaded = true;
            } finally {
                // The reader is closed on both success and failure.
                if (reader != null) {
                    try {
                        reader.close();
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

        public List<KeyWeight> getKeys() {
            return keys;
        }

        public void setKeys(List<KeyWeight> keys) {
            this.keys = keys;
        }
    }

    /**
     * This wrapper will be the thing that is persisted
     *
     */
    public static class KeyWeight implements Serializable {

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

        public KeyWeight(Key key, int f) {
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

        public KeyWeight() {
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
}
