package unnamed;

/**
 * Receives the key events of a keyboard view: the service from the main view, the main view from
 * its popup.
 */
public interface KbEventListener {
    void onKeyEvent(KeyEvent2 event);
}
