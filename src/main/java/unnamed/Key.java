package unnamed;

/**
 * One key: its label, the key code it sends (flag 8), the text it stands for (value) and the
 * keys that Shift/Sym, Alt and a long press offer. Flags: 1 repeats while held, 4 is never
 * recorded as recent, 8 sends the key code, 0x10 shows pressed, 0x100 opens the popup.
 */
public class Key {
    public String id;
    public String label;
    public String value;
    public int code;
    public int flags;
    public Key shiftKey;
    public Key altKey;
    public Key[] alternatives;

    /** Left edge in the keyboard, set when a layout places the row. */
    public transient float x;
    /** The toggle state shown by a toggle key: 0 off, 1 once, 2 locked. */
    public transient int variant;

    public Key() {
    }

    public Key(String label, int code, int flags) {
        this.label = label;
        this.code = code;
        this.flags = flags;
    }

    /** A key owns the gap on its right, so a touch between two keys goes to the left one. */
    public boolean contains(float x, float keyWidth, float gap) {
        return x >= this.x && x < this.x + keyWidth + gap;
    }

    public void setVariant(int variant) {
        this.variant = variant;
    }

    public void release() {
        flags &= ~0x10;
    }
}
