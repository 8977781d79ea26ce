package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A row of keys. variableWidth rows are searched by x; fixedPosition rows (the popup) never
 * scroll.
 */
public class KeyRow {
    public final Key[] keys;
    public boolean fixedPosition;
    public boolean variableWidth = true;

    public KeyRow(Key[] keys) {
        this.keys = keys;
    }

    /**
     * Draws the row at a slot of the view. In the main view the slots under row 0 move up by the
     * scroll remainder, and everything moves down by topOffset (the trackpad above the keys).
     */
    public void draw(Canvas canvas, int slot, KeyboardLayout layout, KeyboardConfig config, boolean main) {
        float span = layout.rowHeight + layout.gap;
        float top = slot * span + layout.gap;
        if (main) {
            top += config.topOffset;
            if (slot > 0) {
                top -= config.scrollRemainder;
            }
        }
        canvas.drawRect(0, top - layout.gap, layout.totalWidth, top + layout.rowHeight, config.backgroundPaint);
        for (Key key : keys) {
            Paint face = (key.flags & 0x10) != 0 ? config.pressedPaint
                    : key.variant == 1 ? config.onceKeyPaint
                    : key.variant == 2 ? config.lockedKeyPaint : config.keyPaint;
            canvas.drawRoundRect(key.x, top, key.x + layout.keyWidth, top + layout.rowHeight,
                    config.cornerRadius, config.cornerRadius, face);
            if (key.label == null) {
                continue;
            }
            Paint text = key.label.codePointCount(0, key.label.length()) != 1 ? config.specialPaint
                    : Character.isSupplementaryCodePoint(key.label.codePointAt(0)) ? config.emojiPaint
                    : config.mainPaint;
            float baseline = top + layout.rowHeight / 2 - (text.ascent() + text.descent()) / 2;
            canvas.drawText(key.label, key.x + layout.keyWidth / 2, baseline, text);
            if (key.shiftKey != null) {
                canvas.drawText(key.shiftKey.label, key.x + layout.keyWidth - config.altPaint.getTextSize() / 2,
                        top + config.altPaint.getTextSize(), config.altPaint);
            }
        }
    }
}
