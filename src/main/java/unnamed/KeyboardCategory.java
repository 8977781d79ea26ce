package unnamed;

/**
 * The keyboard's pages, in the order that next and previous step through them.
 */
public enum KeyboardCategory {
    ALPHA_NUMERIC, GREEK, EMOJI, RECENT_MATH, RECENT_EMOJI;

    public String key() {
        return name();
    }
}
