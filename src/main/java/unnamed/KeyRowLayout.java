/*
 * Turns one page's grid of keys into KeyRow objects and keeps those keys in step with the state
 * field. The KeyRow wrappers are built on the first rows call and reused afterwards. Each rows
 * call then runs refresh, which changes the Key objects themselves rather than copies. Every
 * holder of these rows therefore sees the new variants and letter case. refresh does nothing until
 * both the rows and the state exist.
 */
package unnamed;

import android.view.KeyEvent;

import java.util.Locale;

/**
 * The keys of one page. Its rows are made once and then follow the state that layoutFor gives:
 * toggle keys show their toggle, single letters follow Shift.
 */
public class KeyRowLayout {
    /**
     * Each KeyRow wraps one of these arrays directly, so refresh changes the same Key objects the
     * rows show.
     */
    protected final Key[][] keys;
    public KbState state;
    private KeyRow[] rows;

    public KeyRowLayout(Key[][] keys) {
        this.keys = keys;
    }

    /** Row 0 of the pages that have no toggles: previous, first page, next. */
    public static Key[] navigationRow() {
        return new Key[]{new Key("◀", 1002, 0), new Key("⌂", 131803, 0), new Key("▶", 1001, 0)};
    }

    public KeyRow[] rows(KeyboardConfig config) {
        // Callers of rows share one array, so its contents should not be replaced.
        if (rows == null) {
            rows = new KeyRow[keys.length];
            for (int i = 0; i < keys.length; i++) {
                rows[i] = new KeyRow(keys[i]);
            }
        }
        refresh();
        return rows;
    }

    public int shiftRowIndex() {
        return 3;
    }

    public int spaceRowIndex() {
        return 4;
    }

    public int spaceKeyIndex(KeyboardConfig config) {
        return 3;
    }

    public void refresh() {
        // This skips the work before rows has first been called or while no state is assigned.
        if (rows == null || state == null) {
            return;
        }
        for (KeyRow row : rows) {
            for (Key key : row.keys) {
                switch (key.code) {
                    case KeyEvent.KEYCODE_ALT_LEFT: key.setVariant(state.altVariant); break;
                    case KeyEvent.KEYCODE_SHIFT_LEFT: key.setVariant(state.shiftVariant); break;
                    case KeyEvent.KEYCODE_CTRL_LEFT: key.setVariant(state.ctrlVariant); break;
                    case KeyEvent.KEYCODE_FUNCTION: key.setVariant(state.fnVariant); break;
                    case 171: key.setVariant(state.symVariant); break;
                    default:
                        if (key.label != null && key.label.length() == 1 && Character.isLetter(key.label.charAt(0))) {
                            // Both one-key (1) and locked (2) Shift give uppercase. Locale.ROOT
                            // keeps the case mapping independent of the device language.
                            key.label = state.shiftVariant > 0 ? key.label.toUpperCase(Locale.ROOT) : key.label.toLowerCase(Locale.ROOT);
                            // Only a key that already has a value gets it replaced with the new
                            // label, so keys with a null value keep null.
                            if (key.value != null) {
                                key.value = key.label;
                            }
                        }
                }
            }
        }
    }
}
