package unnamed;

/**
 * Receives the trackpad's cursor moves, scrolls, button holds and releases.
 */
public interface ScrollHandler {
    void moveCursor(CursorBounds bounds);
}
