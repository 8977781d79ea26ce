package unnamed;

/**
 * Fixed HID values. DEFAULT is the HID Information value: HID 1.11, no country, remote wake and
 * normally connectable.
 */
public final class HidDescriptors {
    public static final byte[] DEFAULT = {0x11, 0x01, 0x00, 0x03};

    private HidDescriptors() {
    }
}
