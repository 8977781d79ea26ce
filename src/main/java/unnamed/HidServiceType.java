package unnamed;

/**
 * The kinds of HID service the phone can play.
 */
public enum HidServiceType {
    MOUSE, KEYBOARD, KEYBOARD_EXTENDED, JOYSTICK, MEDIA
}
