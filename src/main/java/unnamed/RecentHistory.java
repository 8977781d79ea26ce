package unnamed;

import com.lorderix.se.kb.layout.RecentKeysLayout$Data;
import com.lorderix.se.kb.layout.RecentKeysLayout$KeyWeight;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The recently used emoji or math keys, most used first. data loads them from dataFile in the
 * background and sets loaded; keys are added only once it has.
 */
public class RecentHistory extends KeyRowLayout {
    public enum Mode { EMOJI, MATH }

    public final Mode mode;
    public final RecentKeysLayout$Data data;
    public volatile File dataFile;
    public volatile boolean loaded;

    public RecentHistory(Mode mode) {
        super(null);
        this.mode = mode;
        this.data = new RecentKeysLayout$Data(this);
    }

    public boolean isEmpty() {
        return data.keys == null || data.keys.isEmpty();
    }

    /** Counts one more use of the key, keeping a copy of a key it has not seen. */
    public void add(Key key) {
        if (!loaded) {
            return;
        }
        List<RecentKeysLayout$KeyWeight> weights = data.keys;
        Integer index = data.keyIndexesMap.get(key.value);
        if (index != null) {
            weights.get(index).frequency++;
        } else {
            Key copy = new Key(key.label, key.code, (key.flags & ~0x10) | 0x180);
            copy.id = key.value;
            copy.value = key.value;
            copy.alternatives = key.alternatives;
            RecentKeysLayout$KeyWeight weight = new RecentKeysLayout$KeyWeight(copy, 1);
            weight.created = System.currentTimeMillis();
            data.keyIndexesMap.put(copy.id, weights.size());
            weights.add(weight);
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < weights.size(); i++) {
            order.add(i);
        }
        Collections.sort(order, (a, b) -> {
            RecentKeysLayout$KeyWeight first = weights.get(a);
            RecentKeysLayout$KeyWeight second = weights.get(b);
            return first.frequency != second.frequency
                    ? Integer.compare(second.frequency, first.frequency)
                    : Long.compare(second.created, first.created);
        });
        data.indexes = order;
    }

    /** The navigation row, then the keys in the stored order, rowCount a row. */
    @Override
    public KeyRow[] rows(KeyboardConfig config) {
        List<RecentKeysLayout$KeyWeight> weights = isEmpty() ? new ArrayList<>() : data.keys;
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
}
