package unnamed;

/**
 * A key press with the modifiers (Ctrl 1, Shift 2, Alt 4), Sym and Fn that were on for it.
 */
public class KeyEvent2 {
    public enum Type { KEY, TEXT }

    public Type type = Type.KEY;
    public final Key key;
    public String text;
    public byte modifiers;
    public boolean sym;
    public boolean fn;

    public KeyEvent2(Key key) {
        this.key = key;
    }

    public boolean hasModifier(byte mask) {
        return (modifiers & mask) == mask;
    }

    public boolean hasSym() {
        return sym;
    }

    public boolean hasFn() {
        return fn;
    }
}
