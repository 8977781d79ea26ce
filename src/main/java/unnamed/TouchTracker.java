package unnamed;

/**
 * The state of a trackpad gesture. It tracks from a press on the pad until the gesture ends
 * (lastX and lastY back at -1).
 */
public class TouchTracker {
    public final BaseKbView view;
    public ScrollHandler scrollHandler;
    public float lastX = -1.0f;
    public float lastY = -1.0f;
    public long lastTime;
    public long elapsed;
    public int maxPointers = 1;
    public boolean selecting;
    public float scale;
    public float deltaX;
    public float deltaY;
    public float speedX;
    public float speedY;
    public CursorBounds lastBounds;

    public TouchTracker(BaseKbView view) {
        this.view = view;
    }

    public boolean isTracking() {
        return lastX >= 0 && lastY >= 0;
    }
}
