/*
 * Holds the paints, trackpad geometry, scroll position and settings that the keyboard drawing code
 * reads. The constructor chooses the StateUpdate by the preview flag. It takes orientation and
 * display density from the resources, loads the trackpad icon, and then calls apply. apply can be
 * called again with any update to take new text sizes and the meta-after-Enter flag, and it
 * rereads the shortcuts preference each time. resetPositions returns the scroll fields to the top
 * without touching topOffset.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.lorderix.se.R;
import com.lorderix.se.kb.component.config.KbDynamicKbConfig;
import com.lorderix.se.kb.component.config.KbDynamicKbConfigEditMode;

/**
 * What every keyboard view shares: the paints, the scroll position, the trackpad's geometry and
 * the settings taken over from a StateUpdate.
 */
public class KeyboardConfig {
    /**
     * Nothing in this class sets this static slot.
     */
    public static KeyboardConfig instance;
    public static int imeOptions;

    /** KbDynamicKbConfig, or KbDynamicKbConfigEditMode in a layout preview. */
    public final StateUpdate state;

    /** Keys a row. */
    public int rowCount;
    /**
     * KeyboardLayout shows min(rows.length, minVisibleRows) rows, so 5 rows with a minimum of 3
     * gives 3.
     */
    public int minVisibleRows;
    public boolean trackpadEnabled;
    /**
     * This is true in landscape. Together with trackpadEnabled it makes KeyboardLayout give the
     * keys only two thirds of the screen width.
     */
    public boolean verticalPad;
    /**
     * In the main view KeyRow.draw adds this to the top of every row.
     */
    public float topOffset;
    public int firstVisibleRow;
    public float scrollY;
    /**
     * This is subtracted only from the rows in slots above 0, so row 0 keeps its place while the
     * others scroll.
     */
    public float scrollRemainder;
    /**
     * setScienceEditor sets this, and clearState clears it.
     */
    public boolean samplesAvailable;
    public boolean shortcutsEnabled;
    public boolean metaKeyAfterEnter;

    /**
     * This is 4 dp in pixels, e.g. 11 px at a density of 2.75.
     */
    public final float cornerRadius;
    public final RectF padRect = new RectF();
    public final RectF arcRect = new RectF();
    public final Drawable padIcon;
    public final Paint padPaint = fill(0xFF37474F);
    public final Paint padTextPaint = text(Color.WHITE);
    public final Paint backgroundPaint = fill(0xFF263238);
    public final Paint keyPaint = fill(0xFF455A64);
    public final Paint pressedPaint = fill(0xFF1E88E5);
    public final Paint onceKeyPaint = fill(0xFFF9A825);
    public final Paint lockedKeyPaint = fill(0xFF43A047);
    public final Paint mainPaint = text(Color.WHITE);
    public final Paint altPaint = text(0xFFCFD8DC);
    public final Paint specialPaint = text(Color.WHITE);
    public final Paint emojiPaint = text(Color.WHITE);

    public KeyboardConfig(Context context, AttributeSet attrs, boolean preview) {
        // A layout preview gets the edit-mode config, and every other case gets the live one.
        state = preview ? new KbDynamicKbConfigEditMode(context) : new KbDynamicKbConfig(context);
        verticalPad = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        float density = context.getResources().getDisplayMetrics().density;
        cornerRadius = 4 * density;
        padTextPaint.setTextSize(14 * density);
        padIcon = context.getDrawable(R.drawable.pad_icon);
        // Field initializers run before this body, so the paints already exist when apply sets
        // their sizes.
        apply(state);
    }

    private static Paint fill(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        return paint;
    }

    /**
     * Centred alignment makes the x given to drawText the middle of the text, which KeyRow uses as
     * key.x + keyWidth / 2.
     */
    private static Paint text(int color) {
        Paint paint = fill(color);
        paint.setTextAlign(Paint.Align.CENTER);
        return paint;
    }

    public void apply(StateUpdate update) {
        // Paint.setTextSize takes pixels, and the update's values are passed on unscaled.
        mainPaint.setTextSize(update.mainTextSize());
        altPaint.setTextSize(update.altTextSize());
        specialPaint.setTextSize(update.specialTextSize());
        emojiPaint.setTextSize(update.emojiTextSize());
        metaKeyAfterEnter = update.metaKeyAfterEnter();
        // This is read from stored preferences rather than from the update, and it is false when
        // the key is absent.
        shortcutsEnabled = Prefs.getBoolean("KSCE", false);
    }

    public void resetPositions() {
        firstVisibleRow = 0;
        scrollY = 0;
        scrollRemainder = 0;
    }
}
