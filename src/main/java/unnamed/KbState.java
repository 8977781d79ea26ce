package unnamed;

/**
 * What a keyboard view shows and holds: the page, the pressed key and the toggles, each 0 off,
 * 1 for one key, 2 locked (alpha Alt, shiftVariant Shift, leftVariant Ctrl, rightVariant Fn,
 * spaceVariant Sym).
 */
public class KbState {
    public KeyboardCategory category = KeyboardCategory.ALPHA_NUMERIC;
    public int categoryIndex;
    public boolean emojiMode;
    public Key selectedKey;
    public long touchDownTime;
    public boolean delayedTapPending;
    public int alpha;
    public int shiftVariant;
    public int leftVariant;
    public int rightVariant;
    public int spaceVariant;
}
