package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityManager;

import com.lorderix.se.kb.layout.util.LayoutCalculator;

/**
 * What the keyboard views share: their state, the toggles' rules and the handler that repeats
 * held keys (3), opens the long-press popup (4) and clicks after a trackpad tap (5).
 */
public abstract class BaseKbView extends View implements KbEventListener {
    public static final KbHandler handler = new KbHandler();
    public static int longPressTimeout = ViewConfiguration.getLongPressTimeout();

    /** The interval between repeats of a held flag-1 key. */
    static final long REPEAT_INTERVAL = 50L;

    public KbEventListener listener;
    public KbEventListener altListener;
    public KeyPopup popup;
    public CompletionConnection completion;
    public CandidateViewToggler candidateViewToggler;
    public KeyboardConfig config;
    public KeyboardLayout layout;
    public LayoutCalculator layoutCalculator;
    public KeyboardCategory[] categories;
    public LayoutCalculator.EmojiGroup[] emojiCategories;
    public final KbState state = new KbState();
    public final TouchTracker touchTracker = new TouchTracker(this);
    public final HelpNavigator helpNavigator = new HelpNavigator(this);
    public final String serviceAction = "com.lorderix.se.kb.smart.COMPLETE";
    public String layoutName;
    public float touchSlop;
    public AccessibilityManager accessibilityManager;
    public float lastY;

    public BaseKbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static final class KbHandler extends Handler {
        public BaseKbView keyboardView;
        public TouchTracker touchTracker;

        KbHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    if (keyboardView.state.delayedTapPending) {
                        keyboardView.onKeyEvent((KeyEvent2) msg.obj);
                        sendMessageDelayed(obtainMessage(3, msg.obj), REPEAT_INTERVAL);
                    }
                    break;
                case 4:
                    keyboardView.popup.show((DelayedTap) msg.obj);
                    break;
                case 5: {
                    CursorBounds press = new CursorBounds(0, 0, 0, 0);
                    press.selecting = true;
                    touchTracker.scrollHandler.moveCursor(press);
                    CursorBounds release = new CursorBounds(0, 0, 0, 0);
                    release.released = true;
                    touchTracker.scrollHandler.moveCursor(release);
                    touchTracker.lastX = -1.0f;
                    touchTracker.lastY = -1.0f;
                    touchTracker.maxPointers = 1;
                    touchTracker.selecting = false;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /** Gives the event the toggles that are on: Ctrl 1, Shift 2, Alt 4, Sym and Fn. */
    public void prepareEvent(KeyEvent2 event) {
        KbState st = state;
        event.modifiers = (byte) ((st.ctrlVariant > 0 ? 1 : 0) | (st.shiftVariant > 0 ? 2 : 0)
                | (st.altVariant > 0 ? 4 : 0));
        event.sym = st.symVariant > 0;
        event.fn = st.fnVariant > 0;
    }

    /** Ends the pressed look of the keys shown. */
    public void clearPreview() {
        if (layout == null) {
            return;
        }
        for (KeyRow row : layout.rows) {
            for (Key key : row.keys) {
                key.release();
            }
        }
    }

    /**
     * Dismisses the popup when asked to, and ends the toggles that were on for one key when
     * asked to, showing the rows as they then are.
     */
    public void resetPopup(boolean dismiss, boolean endOnceToggles) {
        if (dismiss && popup != null && popup.window.isShowing()) {
            popup.window.dismiss();
        }
        if (endOnceToggles) {
            KbState st = state;
            boolean ended = st.altVariant == 1 || st.shiftVariant == 1 || st.ctrlVariant == 1
                    || st.fnVariant == 1 || st.symVariant == 1;
            if (st.altVariant == 1) st.altVariant = 0;
            if (st.shiftVariant == 1) st.shiftVariant = 0;
            if (st.ctrlVariant == 1) st.ctrlVariant = 0;
            if (st.fnVariant == 1) st.fnVariant = 0;
            if (st.symVariant == 1) st.symVariant = 0;
            if (ended && layout != null) {
                layout.setRows(layoutCalculator.layoutFor(st).rows(config));
            }
        }
        invalidate();
    }

    /** Dismisses the popup of the main view, from the main view or from the popup's own view. */
    public void closeAltKeyboard() {
        BaseKbView main = altListener instanceof BaseKbView ? (BaseKbView) altListener : this;
        if (main.popup != null) {
            main.popup.window.dismiss();
        }
    }

    /** Forgets the pressed key, pending repeats and long presses, toggles and science-editor mode. */
    public void clearState() {
        handler.removeMessages(3);
        handler.removeMessages(4);
        KbState st = state;
        st.selectedKey = null;
        st.delayedTapPending = false;
        st.altVariant = 0;
        st.shiftVariant = 0;
        st.ctrlVariant = 0;
        st.fnVariant = 0;
        st.symVariant = 0;
        config.samplesAvailable = false;
    }

    public void setScienceEditor(boolean scienceEditor) {
        config.samplesAvailable = scienceEditor;
    }

    public void setCandidateViewToggler(CandidateViewToggler toggler) {
        this.candidateViewToggler = toggler;
    }
}
