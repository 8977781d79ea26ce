package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lorderix.se.kb.KbView;

/**
 * The long-press popup: a keyboard view of its own, in a window over the main view (parent),
 * that shows a held key's alternatives.
 */
public class KeyPopup {
    public final BaseKbView parent;
    public final KbView keyboardView;
    public final PopupWindow window;
    private final View anchor;

    public KeyPopup(BaseKbView parent, Context context, View anchor) {
        this.parent = parent;
        this.anchor = anchor;
        keyboardView = new KbView(context, null);
        window = new PopupWindow(keyboardView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** Shows the key's alternatives (or the key itself) in one row above where it was held. */
    public void show(DelayedTap tap) {
        Key key = tap.key;
        KeyRow row = new KeyRow(key.alternatives != null ? key.alternatives : new Key[]{key});
        row.fixedPosition = true;
        KeyboardLayout layout = new KeyboardLayout(keyboardView.getContext(), new KeyRow[]{row},
                keyboardView.config, true);
        keyboardView.layout = layout;
        keyboardView.invalidate();
        if (window.isShowing()) {
            window.dismiss();
        }
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, (int) (tap.rawX - layout.keyWidth),
                (int) (tap.rawY - 2 * layout.contentHeight()));
    }
}
