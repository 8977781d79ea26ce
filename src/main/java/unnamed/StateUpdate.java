package unnamed;

/**
 * The text sizes and options that KeyboardConfig.apply takes over.
 */
public interface StateUpdate {
    boolean metaKeyAfterEnter();

    float mainTextSize();

    float altTextSize();

    float specialTextSize();

    float emojiTextSize();
}
