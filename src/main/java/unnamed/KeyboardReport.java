package unnamed;

/**
 * The keyboard input report: modifiers, reserved, then up to 6 pressed key usages.
 */
public class KeyboardReport {
    public static final KeyboardReport shared = new KeyboardReport();

    public final byte[] report = new byte[8];
}
