/*
 * An input method service that turns events from its keyboard view into editor input: key codes
 * sent as key events with modifier meta states, labels and text committed as strings, and Fn
 * shortcuts that run local actions. onCreateInputView inflates the view, registers this object as
 * its event listener and binds the completion service. onStartInputView and onFinishInputView then
 * read keyboardView without a null check, so they rely on it having run first. After most events,
 * the spell checker session is asked about the word before the cursor, and both suggestion
 * callbacks fill the candidate bar with at most three items.
 */
package com.lorderix.se.kb;

import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;
import android.view.textservice.TextServicesManager;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorderix.se.free.R;
import com.lorderix.se.kb.smart.service.CompletionService;
import com.lorderix.se.ui.MainActivity;
import com.lorderix.se.ui.ble.KeyboardActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import unnamed.KeyboardCategory;
import unnamed.Key;
import unnamed.AnalyticsLogger;
import unnamed.RecentHistory;
import unnamed.Prefs;
import unnamed.CompletionConnection;
import unnamed.KeyEvent2;
import unnamed.CandidateBar;
import unnamed.ExecutorHolder;
import unnamed.KeyboardConfig;
import unnamed.ManagerHolder;
import unnamed.KbEventListener;
import unnamed.KbState;
import unnamed.SaveTask;
import unnamed.SuggestionList;
import unnamed.CandidateViewToggler;

/**
 * Acts as its own key event listener, candidate view toggler and spell checker listener, so the
 * keyboard view and the spell checker session both call back into this one object.
 */
public class KbService extends InputMethodService implements KbEventListener,
        CandidateViewToggler, SpellCheckerSession.SpellCheckerSessionListener {

    // modifier masks checked with KeyEvent2.hasModifier
    private static final byte MODE_CTRL = 1;
    /**
     * Each mask is a separate bit, so ctrl, shift and alt can be held together and each is tested
     * on its own.
     */
    private static final byte MODE_SHIFT = 2;
    private static final byte MODE_ALT = 4;

    /**
     * Inflated in onCreateCandidatesView and null until the framework asks for the candidates
     * view.
     */
    public View candidateView;

    /**
     * Replaced each time onCreateInputView runs; the other callbacks dereference it without a null
     * check.
     */
    public KbView keyboardView;

    /**
     * Wraps candidateView; its visible flag is kept in step by setCandidatesViewShown and read by
     * the Fn+S toggle.
     */
    public CandidateBar candidateBar;

    // null where no spell checker is on
    private SpellCheckerSession spellCheckerSession;

    @Override
    public final void onKeyEvent(KeyEvent2 event) {
        // With no editor bound there is nowhere to send input, so the event is dropped before the
        // spell check as well.
        InputConnection connection = getCurrentInputConnection();
        if (connection == null) return;

        // Text to commit after the switch; branches that send raw key events leave it null, so the
        // key's output is not also committed as text.
        String directOutput = null;

        switch (event.type) {
            case KEY: {
                Key key = event.key;
                // flag 8: the key is delivered to the editor as a key code
                if ((key.flags & 8) == 8) {
                    // One timestamp is used as both down time and event time for every synthetic
                    // event built in this branch.
                    long eventTime = SystemClock.uptimeMillis();
                    if (key.code == -22222) {
                        // Ctrl+Z
                        connection.sendKeyEvent(new KeyEvent(eventTime, eventTime,
                                KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z, 0, KeyEvent.META_CTRL_ON));
                        // Clearing the meta state after sending stops the ctrl state that the
                        // synthetic event set in the editor from carrying over to the next key.
                        connection.clearMetaKeyStates(KeyEvent.META_CTRL_ON);
                        return;
                    }
                    if (key.code == 22222) {
                        // Ctrl+Shift+Z
                        connection.sendKeyEvent(new KeyEvent(eventTime, eventTime,
                                KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z, 0,
                                KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON));
                        // Both modifiers were set on the event, so both are cleared.
                        connection.clearMetaKeyStates(KeyEvent.META_SHIFT_ON);
                        connection.clearMetaKeyStates(KeyEvent.META_CTRL_ON);
                        return;
                    }
                    switch (key.code) {
                        // Arrow keys forward only shift, ignoring ctrl, alt, sym and Fn, by
                        // wrapping the arrow press in a separate shift down and shift up, so the
                        // editor sees shift held for the arrow press.
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_DPAD_RIGHT: {
                            boolean isShiftPressed = event.hasModifier(MODE_SHIFT);
                            if (isShiftPressed) {
                                // send shift down
                                connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                                        KeyEvent.KEYCODE_SHIFT_LEFT));
                            }
                            // send key down
                            connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key.code));
                            // send key up
                            connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key.code));

                            // The event is not changed between the two checks, so every shift down
                            // sent above is matched by this shift up.
                            if (event.hasModifier(MODE_SHIFT)) {
                                // send shift up
                                connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
                                        KeyEvent.KEYCODE_SHIFT_LEFT));
                            }
                            return;
                        }
                        default:
                            // Sym without alt, ctrl or Fn; shift may also be held and is only
                            // added to the meta state.
                            if (event.hasSym() && !event.hasModifier(MODE_ALT)
                                    && !event.hasModifier(MODE_CTRL) && !event.hasFn()) {
                                // A key with a shift variant commits that variant's label as text
                                // and feeds it to completion; the break leaves the inner switch
                                // and skips the shared completion call for the base key.
                                Key shiftKey = key.shiftKey;
                                if (shiftKey != null) {
                                    directOutput = shiftKey.label;
                                    keyboardView.completion.complete(shiftKey);
                                    break;
                                }
                                // Keys with code 16000 send nothing here and are not passed to
                                // completion.
                                if ((key.flags & 8) != 8 || key.code == 16000) {
                                    break;
                                }
                                // For example, sym with shift gives META_SYM_ON | META_SHIFT_ON,
                                // and sym alone gives META_SYM_ON.
                                int symMeta = event.hasModifier(MODE_SHIFT)
                                        ? (KeyEvent.META_SYM_ON | KeyEvent.META_SHIFT_ON)
                                        : KeyEvent.META_SYM_ON;
                                // send key down
                                connection.sendKeyEvent(new KeyEvent(eventTime, eventTime,
                                        KeyEvent.ACTION_DOWN, key.code, 0, symMeta));
                                // send key up
                                connection.sendKeyEvent(new KeyEvent(eventTime, eventTime,
                                        KeyEvent.ACTION_UP, key.code, 0, symMeta));
                                // Execution falls through to the shared completion call after the
                                // if-else chain.
                                connection.clearMetaKeyStates(symMeta);
                            } else if (event.hasModifier(MODE_ALT) && !event.hasModifier(MODE_CTRL)
                                    && !event.hasSym() && !event.hasFn()) {
                                // Alt without ctrl, sym or Fn; a key with an alt variant commits
                                // that variant's label instead of sending a key event.
                                Key altKey = key.altKey;
                                if (altKey != null) {
                                    directOutput = altKey.label;
                                    keyboardView.completion.complete(altKey);
                                    break;
                                }
                                if ((key.flags & 8) == 8 && key.code != 16000) {
                                    int altMeta = event.hasModifier(MODE_SHIFT)
                                            ? (KeyEvent.META_ALT_ON | KeyEvent.META_SHIFT_ON)
                                            : KeyEvent.META_ALT_ON;
                                    // send key down
                                    connection.sendKeyEvent(new KeyEvent(eventTime, eventTime,
                                            KeyEvent.ACTION_DOWN, key.code, 0, altMeta));
                                    // send key up
                                    connection.sendKeyEvent(new KeyEvent(eventTime, eventTime,
                                            KeyEvent.ACTION_UP, key.code, 0, altMeta));
                                    connection.clearMetaKeyStates(altMeta);
                                    keyboardView.completion.complete(key);
                                    // Returning here also skips the spell check at the end of the
                                    // method.
                                    return;
                                }
                                break;
                            } else if (event.hasFn() && !event.hasModifier(MODE_CTRL)
                                    && !event.hasModifier(MODE_ALT) && !event.hasSym()
                                    && !event.hasModifier(MODE_SHIFT)) {
                                // Fn shortcuts
                                switch (key.code) {
                                    // The current time minus a stored time is expired when
                                    // negative, or when it passes the stored limit or 30 minutes;
                                    // for example, a stored time 40 minutes ago gives 2,400,000
                                    // ms, which is over 1,800,000 ms. The activity is opened when
                                    // the value has expired or MainActivity has an active
                                    // instance.
                                    case KeyEvent.KEYCODE_B: {
                                        long elapsed = System.currentTimeMillis() - Prefs.getLong("LAR", 0L);
                                        long limit = Prefs.getLong("NAD", 0L);
                                        boolean expired = elapsed < 0L || elapsed > limit
                                                || elapsed > TimeUnit.MILLISECONDS.convert(30L, TimeUnit.MINUTES)
                                                || elapsed > Prefs.getLong("NAD", 0L);
                                        if (!expired && MainActivity.activeInstance == null) {
                                            break;
                                        }
                                        Context appContext = getApplicationContext();
                                        Intent intent = new Intent(appContext, KeyboardActivity.class);
                                        // If starting from the application context throws, the
                                        // start is retried with FLAG_ACTIVITY_NEW_TASK, which
                                        // Android needs when an activity is started from outside
                                        // an activity context.
                                        try {
                                            appContext.startActivity(intent);
                                        } catch (Exception e) {
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            appContext.startActivity(intent);
                                        }
                                        break;
                                    }
                                    // Runs only when shortcuts are enabled in the config, and
                                    // sends the fixed code as a bare down and up pair with no meta
                                    // state.
                                    case KeyEvent.KEYCODE_C:
                                        if (keyboardView.config.shortcutsEnabled) {
                                            connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 131842));
                                            connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 131842));
                                        }
                                        break;
                                    case KeyEvent.KEYCODE_E:
                                        keyboardView.showEmojiPage();
                                        break;
                                    // Opens the system's input method picker through
                                    // InputMethodManager.
                                    case KeyEvent.KEYCODE_K:
                                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                                .showInputMethodPicker();
                                        break;
                                    // Unlike the other shortcuts, this returns instead of
                                    // breaking, so no spell check follows it.
                                    case KeyEvent.KEYCODE_M:
                                        if (keyboardView.config.shortcutsEnabled) {
                                            connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 131808));
                                            connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 131808));
                                        }
                                        return;
                                    case KeyEvent.KEYCODE_R: {
                                        // show the recent math keys, or restore the category if there are none
                                        KbView view = keyboardView;
                                        // The held key is released before the rows are replaced.
                                        Key pressedKey = view.state.selectedKey;
                                        if (pressedKey != null) {
                                            pressedKey.release();
                                        }
                                        view.resetPopup(true, false);
                                        view.config.resetPositions();
                                        KbState state = view.state;
                                        KeyboardCategory previousCategory = state.category;
                                        // The category is switched before layoutFor, because the
                                        // lookup is made from the state's current category.
                                        state.category = KeyboardCategory.RECENT_MATH;
                                        RecentHistory history = (RecentHistory) view.layoutCalculator.layoutFor(state);
                                        // Rows are swapped in only for a loaded, non-empty
                                        // history. An empty history shows a toast. A history that
                                        // is not yet loaded shows nothing, and in both cases the
                                        // previous category is restored.
                                        if (history.loaded && !history.isEmpty()) {
                                            view.layout.setRows(history.rows(view.config));
                                            view.invalidate();
                                            break;
                                        }
                                        if (history.isEmpty()) {
                                            Context context = view.getContext();
                                            Toast.makeText(context,
                                                    context.getString(R.string.recent_key_history_is_empty),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                        view.state.category = previousCategory;
                                        break;
                                    }
                                    // Toggles from the bar's own visible flag, which
                                    // setCandidatesViewShown keeps current.
                                    case KeyEvent.KEYCODE_S:
                                        if (candidateBar != null) {
                                            setCandidatesViewShown(!candidateBar.visible);
                                        }
                                        break;
                                    // Any other Fn key is sent with META_FUNCTION_ON; the return
                                    // skips both the completion call and the spell check.
                                    default: {
                                        int fnMeta = KeyEvent.META_FUNCTION_ON;
                                        if (event.hasModifier(MODE_SHIFT)) {
                                            fnMeta = KeyEvent.META_FUNCTION_ON | KeyEvent.META_SHIFT_ON;
                                        }
                                        // send key down
                                        connection.sendKeyEvent(new KeyEvent(eventTime, eventTime,
                                                KeyEvent.ACTION_DOWN, key.code, 0, fnMeta));
                                        // send key up
                                        connection.sendKeyEvent(new KeyEvent(eventTime, eventTime,
                                                KeyEvent.ACTION_UP, key.code, 0, fnMeta));
                                        connection.clearMetaKeyStates(fnMeta);
                                        return;
                                    }
                                }
                                break;
                            } else {
                                // Covers every other combination, including a plain key with no
                                // modifiers (meta 0) and mixes such as ctrl+alt+sym, which gives
                                // META_CTRL_ON | META_ALT_ON | META_SYM_ON.
                                int meta = event.hasModifier(MODE_SHIFT) ? KeyEvent.META_SHIFT_ON : 0;
                                if (event.hasModifier(MODE_CTRL)) {
                                    meta |= KeyEvent.META_CTRL_ON;
                                }
                                if (event.hasFn()) {
                                    meta |= KeyEvent.META_FUNCTION_ON;
                                }
                                if (event.hasModifier(MODE_ALT)) {
                                    meta |= KeyEvent.META_ALT_ON;
                                }
                                if (event.hasSym()) {
                                    meta |= KeyEvent.META_SYM_ON;
                                }
                                // send key down
                                connection.sendKeyEvent(new KeyEvent(eventTime, eventTime,
                                        KeyEvent.ACTION_DOWN, key.code, 0, meta));
                                // send key up
                                connection.sendKeyEvent(new KeyEvent(eventTime, eventTime,
                                        KeyEvent.ACTION_UP, key.code, 0, meta));
                                connection.clearMetaKeyStates(meta);
                            }
                            // Reached from the sym key-code path and from the combined-modifier
                            // path, so completion records the base key there.
                            keyboardView.completion.complete(key);
                            break;
                    }
                    break;
                }
                // Keys without flag 8 are committed as their label text. Alt takes precedence over
                // sym, and with alt held but no alt variant nothing is committed; sym picks the
                // shift variant.
                Key variant;
                if (event.hasModifier(MODE_ALT)) {
                    variant = key.altKey;
                    if (variant == null) {
                        break;
                    }
                } else {
                    if (!event.hasSym()) {
                        directOutput = key.label;
                        keyboardView.completion.complete(key);
                        break;
                    }
                    variant = key.shiftKey;
                    if (variant == null) {
                        break;
                    }
                }
                directOutput = variant.label;
                keyboardView.completion.complete(variant);
                break;
            }
            // Text events are committed exactly as given and are not passed to completion.
            case TEXT:
                directOutput = event.text;

                break;
            default:
                break;
        }

        if (directOutput != null) {
            // A new cursor position of 1 places the cursor just after the committed text.
            connection.commitText(directOutput, 1);
        }
        // The spell checker is asked about the word before the cursor.
        if (spellCheckerSession != null) {
            // Reads up to 48 characters before the cursor; the regex removes everything up to and
            // including the last non-letter, so "see the cat" yields "cat", while "cat. " yields
            // an empty string.
            CharSequence before = connection.getTextBeforeCursor(48, 0);
            String word = before == null ? "" : before.toString().replaceAll("^.*[^\\p{L}]", "");
            // Asks for up to three suggestions for this single word; the answer arrives in
            // onGetSentenceSuggestions.
            spellCheckerSession.getSentenceSuggestions(new TextInfo[]{new TextInfo(word)}, 3);
        }
    }

    @Override
    public final void onCreate() {
        TextServicesManager textServicesManager =
                (TextServicesManager) this.getSystemService(
                        Context.TEXT_SERVICES_MANAGER_SERVICE);
        // A null locale together with true makes the session follow the system spell checker
        // language setting; this object receives the results.
        spellCheckerSession = textServicesManager.newSpellCheckerSession(
                null, null, this, true);
        super.onCreate();
    }

    @Override
    public final View onCreateCandidatesView() {
        // Inflated each time the framework asks, which replaces candidateBar; the bar starts out
        // marked visible.
        candidateView = getLayoutInflater().inflate(R.layout.boutch_keyboard_candidate_view, null);

        candidateBar = new CandidateBar(candidateView);
        candidateBar.visible = true;

        return candidateView;
    }

    @Override
    public void onDestroy() {
        // Without a keyboard view, no completion connection was ever bound, so there is nothing to
        // unbind.
        if (keyboardView != null) {
            unbindService(keyboardView.completion);
        }
        super.onDestroy();
    }

    @Override
    public final View onCreateInputView() {
        super.onCreateInputView();
        // A view made again leaves the old view's connection first.
        if (keyboardView != null) {
            unbindService(keyboardView.completion);
        }
        keyboardView = (KbView) getLayoutInflater().inflate(R.layout.boutch_keyboard, null);
        // Loads the layout under this service's class name string.
        keyboardView.loadLayout("com.lorderix.se.kb.KbService", false);
        keyboardView.setMainKbEventListener(this);
        CompletionConnection completion = keyboardView.completion;
        // The view's service action is stored on the connection and also used as the intent
        // action, so both carry the same value.
        String action = completion.action = keyboardView.serviceAction;
        Intent intent = new Intent(this, CompletionService.class);
        intent.setAction(action);
        // BIND_AUTO_CREATE starts CompletionService if it is not already running, and the
        // connection object receives the bind callbacks.
        bindService(intent, completion, Context.BIND_AUTO_CREATE);
        keyboardView.setCandidateViewToggler(this);
        return keyboardView;
    }

    @Override
    public final void onFinishInputView(boolean finishingInput) {
        // Relies on onCreateInputView having set the view.
        KbView view = keyboardView;
        // The popup is dismissed before the state is cleared, so none outlives the input view.
        if (view.popup.window.isShowing()) {
            view.popup.window.dismiss();
        }
        view.clearState();
        view.resetPopup(true, true);
        // save the recent key histories in the background
        HashMap<String, ManagerHolder> holders = view.layoutCalculator.holders;
        // requireNonNull fails at once with a NullPointerException if the holder map has no recent
        // math entry.
        ManagerHolder mathHolder = holders.get(KeyboardCategory.RECENT_MATH.key());
        Objects.requireNonNull(mathHolder);
        RecentHistory recentMath = (RecentHistory) mathHolder.manager;
        // Only a history that was loaded is saved, so one that was never read is never written
        // back.
        if (recentMath.loaded) {
            ExecutorHolder.executor().execute(new SaveTask(2, recentMath));
        }
        ManagerHolder emojiHolder = holders.get(KeyboardCategory.RECENT_EMOJI.key());
        Objects.requireNonNull(emojiHolder);
        RecentHistory recentEmoji = (RecentHistory) emojiHolder.manager;
        if (recentEmoji.loaded) {
            ExecutorHolder.executor().execute(new SaveTask(2, recentEmoji));
        }
        // Resets the category index to 0 after the state is cleared, then redraws.
        view.state.categoryIndex = 0;
        view.invalidate();
        super.onFinishInputView(finishingInput);
    }

    @Override
    public final void setCandidatesViewShown(boolean shown) {
        // The bar's flag is updated only after a candidates view exists; before that, candidateBar
        // is null.
        super.setCandidatesViewShown(shown);
        if (candidateBar != null) candidateBar.visible = shown;
    }

    @Override
    public final void onGetSuggestions(SuggestionsInfo[] results) {
        // Any callback shows the candidate strip, even one that arrives with null results.
        int visibility = getCandidatesHiddenVisibility();
        if (visibility != View.VISIBLE) {
            setCandidatesViewShown(true);
        }
        if (results == null) {
            return;
        }

        // maxLength counts the slots still free, three in total across all results; for example,
        // results holding 2 and 4 suggestions give 2 from the first and 1 from the second.
        SuggestionList container = candidateBar.suggestions;
        ArrayList<String> destination = container.items;
        destination.clear();
        int maxLength = 3;
        for (SuggestionsInfo result : results) {
            if (maxLength <= 0) break;

            final int n = Math.min(result.getSuggestionsCount(), maxLength);
            for (int i = 0; i < n; ++i) {
                maxLength--;

                destination.add(result.getSuggestionAt(i));
            }
        }
        // Called once after the list has been rebuilt.
        container.refresh();
    }

    @Override
    public final void onGetSentenceSuggestions(SentenceSuggestionsInfo[] results) {
        int visibility = getCandidatesHiddenVisibility();
        if (visibility != View.VISIBLE) {
            setCandidatesViewShown(true);
        }
        if (results == null) {
            return;
        }

        SuggestionList container = candidateBar.suggestions;
        ArrayList<String> destination = container.items;
        destination.clear();
        int maxLength = 3;
        for (SentenceSuggestionsInfo result : results) {
            // Only the first suggestions entry of each sentence result is read; the session is
            // queried with one TextInfo per call.
            SuggestionsInfo suggestions = result.getSuggestionsInfoAt(0);
            if (maxLength <= 0) break;

            final int n = Math.min(suggestions.getSuggestionsCount(), maxLength);
            for (int i = 0; i < n; ++i) {
                maxLength--;

                destination.add(suggestions.getSuggestionAt(i));
            }
        }
        container.refresh();
    }

    @Override
    public final void onStartInputView(EditorInfo info, boolean restarting) {
        KeyboardConfig config = keyboardView.config;
        // The config is applied again from its own state each time input starts, before the first
        // page is shown.
        config.apply(config.state);
        keyboardView.showFirstPage();

        // The app's own editor field turns on science editor mode. Any other field logs an event
        // and increments a stored usage count.
        if (info.fieldId == R.id.et_editor) {
            keyboardView.setScienceEditor(true);
        } else {
            FirebaseAnalytics analytics = AnalyticsLogger.analytics;
            // An unset count reads as 1.
            long usageCount = Prefs.getLong("AKUT", 1L);
            AnalyticsLogger.logEvent("keyboard_only", -1L, usageCount);
            if (usageCount < Long.MAX_VALUE) {
                Prefs prefs = new Prefs();
                prefs.setKey("AKUT");
                // The stored count is incremented and capped at Integer.MAX_VALUE; for example, 5
                // is stored as 6.
                prefs.setLong(Math.min(usageCount + 1L, Integer.MAX_VALUE));
                prefs.commit();
            }
        }

        // A static field, so the last field that started input sets the options for every reader
        // of KeyboardConfig.
        KeyboardConfig.imeOptions = info.imeOptions;
    }
}
