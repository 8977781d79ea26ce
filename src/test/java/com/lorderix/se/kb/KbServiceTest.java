/*
 * Checks KbService end to end under Robolectric. Each test starts from MainActivity's editor field
 * with the keyboard brought up by AppStart.startKeyboard, taps keys by label, then checks one of
 * three things: the field's text, the key events recorded in AppStart.sent, or the service's
 * candidate bar and config. startKeyboard clears sent, so a test sees only its own events. Tests
 * that look at a slice of them clear it again just before that slice.
 */
package com.lorderix.se.kb;

import static com.lorderix.se.AppStart.sent;
import static com.lorderix.se.AppStart.startKeyboard;
import static com.lorderix.se.AppStart.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SuggestionsInfo;
import android.widget.EditText;

import com.lorderix.se.AppStart;
import com.lorderix.se.R;
import com.lorderix.se.ui.MainActivity;
import com.lorderix.se.ui.ble.KeyboardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import unnamed.KeyboardCategory;

@RunWith(RobolectricTestRunner.class)
public class KbServiceTest {
    /**
     * Kept besides the activity so fnShortcuts can pause the activity and check that Fn b then
     * starts nothing.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    EditText field;
    KbService service;
    KbView view;

    /**
     * startKeyboard resets KeyboardConfig.instance and sent before bringing the keyboard up, so
     * every test begins with a fresh config and an empty event list.
     */
    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        field = activity.findViewById(R.id.et_editor);
        service = startKeyboard(field);
        view = service.keyboardView;
    }

    /**
     * The activity's default preferences, where tests write the values the service reads when
     * input starts again.
     */
    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * tap throws IllegalArgumentException when no key on the current page has the label (matched
     * ignoring case), so a label from another page fails the test.
     */
    void type(String... labels) {
        for (String label : labels) {
            tap(view, label);
        }
    }

    @Test
    public void typesTwoLetterWord() {
        type("h", "i");
        assertEquals("hi", field.getText().toString());
    }

    @Test
    public void shiftAppliesOnceThenStaysLockedUntilPressedAgain() {
        // Traced: one ⇧ capitalises only the next letter (A, then b). Two ⇧ lock it (A, B), and
        // the next ⇧ unlocks it, so c stays small: AbABc.
        type("⇧", "a", "b", "⇧", "⇧", "a", "b", "⇧", "c");
        assertEquals("AbABc", field.getText().toString());
    }

    @Test
    public void heldDeleteRepeats() {
        // Five letters, then a 500 ms hold of delete must remove at least two of them. Another 500
        // ms of idle time after UP must remove none, so repeating stops at release.
        type("a", "b", "c", "d", "e");
        AppStart.hold(view, "⌫", 500);
        assertTrue(field.getText().length() < 4);
        int left = field.getText().length();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(left, field.getText().length());
    }

    @Test
    public void shiftWithArrowSelectsAndUndoRedoSendCtrlZ() {
        type("a", "b", "⇧");
        // Cleared after ⇧ so index 0 is the first event of the arrow tap: shift down, then left
        // down, with an UP at index 3.
        sent.clear();
        type("←");
        assertEquals(KeyEvent.KEYCODE_SHIFT_LEFT, sent.get(0).getKeyCode());
        assertEquals(KeyEvent.KEYCODE_DPAD_LEFT, sent.get(1).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, sent.get(3).getAction());
        assertTrue(field.getSelectionEnd() < field.getSelectionStart());
        sent.clear();
        // Undo goes out as Ctrl+Z and redo as Ctrl+Shift+Z. The connection wrapper hands Ctrl
        // events the field does not take to dispatchKeyShortcutEvent.
        type("↶", "↷");
        KeyEvent undo = sent.get(0);
        KeyEvent redo = sent.get(1);
        assertEquals(KeyEvent.KEYCODE_Z, undo.getKeyCode());
        assertTrue(undo.isCtrlPressed() && !undo.isShiftPressed());
        assertTrue(redo.isCtrlPressed() && redo.isShiftPressed());
    }

    @Test
    public void altAndSymCommitTheKeysVariants() {
        // Alt and Sym each change only the next key: Alt 1 gives ¹, Sym 1 gives ! and Alt 2 gives
        // ².
        type("Alt", "1", "Sym", "1", "Alt", "2");
        assertEquals("¹!²", field.getText().toString());
    }

    @Test
    public void keyCodesGoOutWithTheToggledMetaOnce() {
        // Each tap sends a down and an up, so indices 0, 2, 4 and 6 are the downs of the four q
        // taps. Only the first three carry the meta toggled just before them.
        type("Ctrl", "q", "Alt", "q", "Sym", "q", "q");
        assertEquals(KeyEvent.META_CTRL_ON, sent.get(0).getMetaState());
        assertEquals(KeyEvent.META_ALT_ON, sent.get(2).getMetaState());
        assertEquals(KeyEvent.META_SYM_ON, sent.get(4).getMetaState());
        assertEquals(0, sent.get(6).getMetaState());
    }

    @Test
    public void fnShortcuts() {
        // With LAR set to now and NAD to an hour in milliseconds, Fn b starts KeyboardActivity
        // while the activity is resumed. After controller.pause the same keys start nothing.
        prefs().edit().putLong("LAR", System.currentTimeMillis()).putLong("NAD", 3_600_000L).commit();
        type("Fn", "b");
        assertEquals(KeyboardActivity.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
        controller.pause();
        type("Fn", "b");
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

        sent.clear();
        // Fn c sends nothing until KSCE is true and input starts again, which is when the service
        // reads it. After that, the first event sent carries key code 131842.
        type("Fn", "c");
        assertTrue(sent.isEmpty());
        prefs().edit().putBoolean("KSCE", true).commit();
        service.onStartInputView(new EditorInfo(), false);
        type("Fn", "c");
        assertEquals(131842, sent.get(0).getKeyCode());

        sent.clear();
        type("Fn", "x");
        assertTrue(sent.get(0).isFunctionPressed());

        sent.clear();
        type("Fn", "k");
        assertTrue(sent.isEmpty());

        // Fn s toggles the candidate bar: the first press hides it, the second shows it again.
        type("Fn", "s");
        assertFalse(service.candidateBar.visible);
        type("Fn", "s");
        assertTrue(service.candidateBar.visible);

        // With no recent keys, Fn r shows the empty-history toast and the page stays on
        // ALPHA_NUMERIC.
        type("Fn", "r");
        assertEquals(activity.getString(R.string.recent_key_history_is_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(KeyboardCategory.ALPHA_NUMERIC, view.state.category);

        type("Fn", "e");
        assertEquals(KeyboardCategory.EMOJI, view.state.category);
        assertNotNull(AppStart.find(view, "😀"));
    }

    @Test
    public void suggestionsShowAtMostThreeAndNullKeepsThem() {
        // Four words arrive across two infos, but only three are kept, each shown as one child
        // view. A later sentence result with one word replaces them, and a null result leaves that
        // word and its single view in place.
        service.onGetSuggestions(new SuggestionsInfo[]{
                new SuggestionsInfo(0, new String[]{"one", "two"}),
                new SuggestionsInfo(0, new String[]{"three", "four"})});
        assertEquals(View.VISIBLE, ((View) service.candidateView.getParent()).getVisibility());
        assertEquals(3, service.candidateBar.suggestions.items.size());
        assertEquals(3, ((android.view.ViewGroup) service.candidateView).getChildCount());
        service.onGetSentenceSuggestions(new SentenceSuggestionsInfo[]{new SentenceSuggestionsInfo(
                new SuggestionsInfo[]{new SuggestionsInfo(0, new String[]{"five"})}, new int[]{0}, new int[]{4})});
        service.onGetSuggestions(null);
        assertEquals("five", service.candidateBar.suggestions.items.get(0));
        assertEquals(1, ((android.view.ViewGroup) service.candidateView).getChildCount());
    }

    @Test
    public void typedKeyReachesCompletionService() {
        // Idles the main looper so posted work has run before q is typed. The typed key then shows
        // up in the completion service's cache store.
        shadowOf(Looper.getMainLooper()).idle();
        type("q");
        assertTrue(view.completion.service.cache.store.containsKey("q"));
    }

    @Test
    public void startInputAppliesTextSizesAndCountsUsageOutsideTheEditor() {
        // Before restart the editor's own EditorInfo is in use: samples are available and nothing
        // is logged for FirebaseAnalytics.
        assertTrue(view.config.samplesAvailable);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());

        // With KKMTF 75, a restart scales the main text to 1.5 times the base key text size. The
        // new EditorInfo lacks the editor's fieldId, so samples turn off, count=41 is logged and
        // AKUT goes up to 42.
        prefs().edit().putInt("KKMTF", 75).putLong("AKUT", 41).commit();
        service.onFinishInputView(true);
        service.onStartInputView(new EditorInfo(), false);
        float base = activity.getResources().getDimensionPixelSize(R.dimen.key_text_size);
        assertEquals(base * 1.5f, view.config.mainPaint.getTextSize(), 0.01f);
        assertFalse(view.config.samplesAvailable);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("count=41"));
        assertEquals(42, prefs().getLong("AKUT", 0));
    }
}
