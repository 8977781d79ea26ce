package unnamed;

import android.content.Context;
import android.graphics.Path;
import android.util.DisplayMetrics;

/**
 * The geometry of a keyboard view: rowCount keys across the screen (two thirds of it beside a
 * vertical trackpad), at most minVisibleRows rows high.
 */
public class KeyboardLayout {
    public KeyRow[] rows;
    public boolean ready;
    public boolean scrolled;
    public final float gap;
    public final float rowHeight;
    public final float keyWidth;
    public final float keysWidth;
    public final float totalWidth;
    public final float height;
    public final int visibleRows;
    /** Trackpad moves are counted in dp. */
    public final float scale;
    public final Path arcPath = new Path();
    public final String padLabel = "TRACKPAD";

    public KeyboardLayout(Context context, KeyRow[] rows, KeyboardConfig config, boolean ready) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.ready = ready;
        gap = 3 * metrics.density;
        rowHeight = 44 * metrics.density;
        scale = 1 / metrics.density;
        totalWidth = metrics.widthPixels;
        float keysArea = config.trackpadEnabled && config.verticalPad ? totalWidth * 2 / 3 : totalWidth;
        keyWidth = (keysArea - gap) / config.rowCount - gap;
        int widest = 0;
        for (KeyRow row : rows) {
            widest = Math.max(widest, row.keys.length);
        }
        keysWidth = gap + widest * (keyWidth + gap);
        visibleRows = Math.min(rows.length, config.minVisibleRows);
        height = contentHeight();
        setRows(rows);
    }

    public float contentHeight() {
        return visibleRows * (rowHeight + gap) + gap;
    }

    /** Shows these rows, each key placed left to right. */
    public void setRows(KeyRow[] rows) {
        for (KeyRow row : rows) {
            for (int i = 0; i < row.keys.length; i++) {
                row.keys[i].x = gap + i * (keyWidth + gap);
            }
        }
        this.rows = rows;
    }
}
