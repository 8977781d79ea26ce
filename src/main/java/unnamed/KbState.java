package unnamed;

/**
 * What a keyboard view shows and holds: the page, the pressed key and the toggles Alt, Shift,
 * Ctrl, Fn and Sym, each 0 off, 1 for one key, 2 locked.
 */
public class KbState {
    public KeyboardCategory category = KeyboardCategory.ALPHA_NUMERIC;
    public int categoryIndex;
    public boolean emojiMode;
    public Key selectedKey;
    public long touchDownTime;
    public boolean delayedTapPending;
    public int altVariant;
    public int shiftVariant;
    public int ctrlVariant;
    public int fnVariant;
    public int symVariant;
}
