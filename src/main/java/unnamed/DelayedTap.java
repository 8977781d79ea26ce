package unnamed;

import android.view.MotionEvent;

/**
 * A held key waiting for its long press, with where it was pressed on the screen.
 */
public class DelayedTap {
    public final Key key;
    public final float rawX;
    public final float rawY;

    public DelayedTap(Key key, MotionEvent event) {
        this.key = key;
        this.rawX = event.getRawX();
        this.rawY = event.getRawY();
    }
}
