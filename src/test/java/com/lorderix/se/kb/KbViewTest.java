/*
 * Checks KbView's touch handling, page changes, the alternatives popup and the recent-key history
 * under Robolectric. Each test starts from MainActivity's editor field, as KbServiceTest does.
 * Some checks depend on work given to ExecutorHolder's executor, such as loading or saving history
 * files. Before those checks, an empty task is submitted to that executor and its future is
 * awaited.
 */
package com.lorderix.se.kb;

import static com.lorderix.se.AppStart.find;
import static com.lorderix.se.AppStart.place;
import static com.lorderix.se.AppStart.startKeyboard;
import static com.lorderix.se.AppStart.tap;
import static com.lorderix.se.AppStart.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.InputDevice;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;

import com.lorderix.se.AppStart;
import com.lorderix.se.BlueMath;
import com.lorderix.se.R;
import com.lorderix.se.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

import unnamed.BaseKbView;
import unnamed.ExecutorHolder;
import unnamed.KeyboardCategory;
import unnamed.RecentHistory;

@RunWith(RobolectricTestRunner.class)
public class KbViewTest {
    MainActivity activity;
    EditText field;
    KbService service;
    KbView view;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        field = activity.findViewById(R.id.et_editor);
        service = startKeyboard(field);
        view = service.keyboardView;
        ExecutorHolder.executor().submit(() -> { }).get();
    }

    void type(String... labels) {
        for (String label : labels) {
            tap(view, label);
        }
    }

    /**
     * Holds 10 ms past longPressTimeout so the long press fires before UP.
     */
    void hold(String label) {
        AppStart.hold(view, label, BaseKbView.longPressTimeout + 10);
    }

    @Test
    public void longPressOpensAlternativesAndCloseKeyClosesThem() {
        // A long press on e opens a popup with four alternatives in its first row, and tapping é
        // commits it. The ? key's alternatives include ✕, which closes the popup.
        hold("e");
        assertTrue(view.popup.window.isShowing());
        assertEquals(4, view.popup.keyboardView.layout.rows[0].keys.length);
        tap(view.popup.keyboardView, "é");
        assertEquals("é", field.getText().toString());
        hold("?");
        tap(view.popup.keyboardView, "✕");
        assertFalse(view.popup.window.isShowing());
    }

    @Test
    public void samplesKeyOpensSamplesOnlyInTheEditor() {
        // In the editor, Samples opens a popup WebView on the samples asset page. On a new
        // EditText outside the editor it only shows a toast.
        hold("?");
        tap(view.popup.keyboardView, "Samples");
        WebView page = (WebView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("file:///android_asset/doc/en/samples.html", shadowOf(page).getLastLoadedUrl());

        view = startKeyboard(new EditText(activity)).keyboardView;
        hold("?");
        tap(view.popup.keyboardView, "Samples");
        assertEquals("Samples open only in Science Editor", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dragScrollsRowsUnderThePinnedFirstRow() {
        // span is one row pitch. Dragging up 2.5 spans from s commits nothing and leaves
        // firstVisibleRow at 2, while the ◀ row stays at the same height. Taps still land after
        // the scroll.
        float span = view.layout.rowHeight + view.layout.gap;
        float[] at = place(view, find(view, "s"));
        float firstRowY = place(view, find(view, "◀"))[1];
        touch(view, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(view, MotionEvent.ACTION_MOVE, at[0], at[1] - 2.5f * span);
        touch(view, MotionEvent.ACTION_UP, at[0], at[1] - 2.5f * span);
        assertEquals("", field.getText().toString());
        assertEquals(2, view.config.firstVisibleRow);
        assertEquals(firstRowY, place(view, find(view, "◀"))[1], 0.01f);
        type("1", "◀");
        assertEquals("1", field.getText().toString());

        type("⌂");
        // After ⌂, a 9-span drag scrolls far down, and a tap on the view's last pixel row at ≤'s x
        // commits ≤.
        touch(view, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(view, MotionEvent.ACTION_MOVE, at[0], at[1] - 9 * span);
        touch(view, MotionEvent.ACTION_UP, at[0], at[1] - 9 * span);
        float[] sign = place(view, find(view, "≤"));
        touch(view, MotionEvent.ACTION_DOWN, sign[0], view.getHeight() - 1);
        touch(view, MotionEvent.ACTION_UP, sign[0], view.getHeight() - 1);
        assertEquals("1≤", field.getText().toString());
    }

    @Test
    public void pagesWrapAroundAndFirstPageReturns() {
        // ▶ from the first page reaches GREEK, and ◀ from home wraps to RECENT_EMOJI. Two more ◀
        // reach EMOJI with emojiMode on, and ⌂ returns to ALPHA_NUMERIC.
        type("▶");
        assertEquals(KeyboardCategory.GREEK, view.state.category);
        type("⌂", "◀");
        assertEquals(KeyboardCategory.RECENT_EMOJI, view.state.category);
        type("◀", "◀");
        assertEquals(KeyboardCategory.EMOJI, view.state.category);
        assertTrue(view.state.emojiMode);
        type("⌂");
        assertEquals(KeyboardCategory.ALPHA_NUMERIC, view.state.category);
    }

    @Test
    public void hoverTypesWithTouchExploration() {
        // With touch exploration on, a hover enter followed by exit over h types h.
        shadowOf(view.accessibilityManager).setTouchExplorationEnabled(true);
        float[] at = place(view, find(view, "h"));
        for (int action : new int[]{MotionEvent.ACTION_HOVER_ENTER, MotionEvent.ACTION_HOVER_EXIT}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, at[0], at[1], 0);
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            view.dispatchGenericMotionEvent(event);
        }
        assertEquals("h", field.getText().toString());
    }

    @Test
    public void emojiPagesStepThroughGroupsAndVariantsAreAlternatives() {
        // ▶ steps through emoji groups. 👋 offers three alternatives, and two more ▶ wrap back to
        // the group holding 😀.
        type("Fn", "e");
        assertNotNull(find(view, "😀"));
        type("▶");
        hold("👋");
        assertEquals(3, view.popup.keyboardView.layout.rows[0].keys.length);
        type("▶", "▶");
        assertNotNull(find(view, "😀"));
    }

    @Test
    public void recentKeysAreSavedAndShownMostUsedFirst() throws Exception {
        // Shift then α commits the capital Α. Finishing the input view closes the open popup and
        // saves the emoji history to recent-emoji-keys.json.
        type("Fn", "e", "😀", "😂", "😂", "⌂", "▶", "⇧", "α", "⌂");
        assertEquals("😀😂😂Α", field.getText().toString());
        hold("e");
        service.onFinishInputView(true);
        assertFalse(view.popup.window.isShowing());
        ExecutorHolder.executor().submit(() -> { }).get();
        assertTrue(new File(activity.getExternalFilesDir(""), "recent-emoji-keys.json").length() > 0);

        // After a restart and the load, the recent emoji page lists 😂, used twice, before 😀. Fn r
        // shows Α first in row 1.
        view = startKeyboard(field).keyboardView;
        ExecutorHolder.executor().submit(() -> { }).get();
        type("◀");
        assertEquals("😂", view.layout.rows[1].keys[0].label);
        assertEquals("😀", view.layout.rows[1].keys[1].label);
        type("⌂", "Fn", "r");
        assertEquals("Α", view.layout.rows[1].keys[0].label);
    }

    @Test
    public void emptyOrBrokenHistoryFileLoadsEmpty() throws Exception {
        // history.data.run() loads on this thread. An empty file and a truncated JSON both end
        // loaded and empty.
        RecentHistory history = new RecentHistory(RecentHistory.Mode.MATH);
        File file = new File(BlueMath.appContext.getExternalFilesDir(""), "recent-math-keys.json");
        new FileWriter(file).close();
        history.data.run();
        assertTrue(history.loaded && history.isEmpty());
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("{\"k\": [");
        }
        history = new RecentHistory(RecentHistory.Mode.MATH);
        history.data.run();
        assertTrue(history.loaded && history.isEmpty());
    }
}
