package com.lorderix.se;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import com.lorderix.se.kb.KbService;
import com.lorderix.se.kb.KbView;
import com.lorderix.se.kb.ble.service.KeyboardService;
import com.lorderix.se.kb.ble.util.HidCharacteristic;
import com.lorderix.se.kb.smart.service.CompletionService;
import com.lorderix.se.ui.MainActivity;
import com.lorderix.se.ui.ble.KeyboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.Key;
import unnamed.KeyRow;
import unnamed.KeyboardConfig;
import unnamed.KeyboardLayout;

/**
 * The app's start under Robolectric, which plays Android: launches MainActivity, brings the
 * keyboard up on its field as the input method manager does, taps the keys named by -Dkeys on the
 * keyboard view, prints the field's text and saves a picture of the keyboard to
 * target/keyboard.png. Its steps also serve the tests as the host's side.
 * <pre>mvn -q test -Dtest=AppStart -Dkeys="h i"</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /** The key events the keyboard sent to the field since it was started. */
    public static final List<KeyEvent> sent = new ArrayList<>();

    @Test
    public void start() throws IOException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText field = activity.findViewById(R.id.et_editor);
        KbService service = startKeyboard(field);
        for (String label : keys()) {
            tap(service.keyboardView, label);
        }
        System.out.println("et_editor: " + field.getText());
        File picture = new File("target/keyboard.png");
        savePicture(service.keyboardView, picture);
        System.out.println("picture: " + picture.getAbsolutePath());
    }

    /**
     * The Bluetooth keyboard: KeyboardActivity started on a phone with Bluetooth on and a host
     * connected; the keys named by -Dkeys are tapped on its keyboard and the keyboard reports that
     * the host receives are printed.
     * <pre>mvn -q test -Dtest=AppStart#bluetooth -Dkeys="h i"</pre>
     */
    @Test
    public void bluetooth() {
        KeyboardActivity activity = startBluetooth();
        KeyboardService keyboard = activity.hidServices.keyboardService;
        List<byte[]> received = new ArrayList<>();
        keyboard.inputReport = recording(keyboard.inputReport, received);
        for (String label : keys()) {
            tap(activity.view, label);
        }
        for (byte[] report : received) {
            System.out.println("host received keyboard report " + keyboard.getReportId() + ": " + Arrays.toString(report));
        }
    }

    static String[] keys() {
        return System.getProperty("keys", "h i").trim().split("[\\s,]+");
    }

    /** Starts KeyboardActivity as Android does on a phone with Bluetooth on, and connects a host. */
    public static KeyboardActivity startBluetooth() {
        KeyboardConfig.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        KeyboardActivity activity = Robolectric.buildActivity(KeyboardActivity.class).setup().get();
        shadowOf(activity.gattServer).notifyConnection(adapter.getRemoteDevice("00:11:22:33:44:55"));
        return activity;
    }

    /**
     * The host's side of a report: Robolectric's notifyCharacteristicChanged records nothing, so
     * each value set on the notified characteristic is recorded as the host receives it.
     */
    public static HidCharacteristic recording(HidCharacteristic report, List<byte[]> received) {
        return new HidCharacteristic(report.getUuid(), report.getProperties(), report.getPermissions(),
                report.name, report.serviceName) {
            @Override
            public boolean setValue(byte[] value) {
                received.add(value.clone());
                return super.setValue(value);
            }
        };
    }

    /**
     * Brings KbService up on the field as Android does: created, given its window token, its
     * input bound to the field's connection (key events dispatched to the field, as the input
     * method manager does), the input started and its window shown, which makes its views and
     * starts the input view.
     */
    public static KbService startKeyboard(EditText field) {
        KeyboardConfig.instance = null;
        sent.clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CompletionService.class),
                Robolectric.setupService(CompletionService.class).onBind(null));
        KbService service = Robolectric.setupService(KbService.class);
        field.requestFocus();
        EditorInfo info = new EditorInfo();
        InputConnection connection = new InputConnectionWrapper(field.onCreateInputConnection(info), true) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                sent.add(event);
                // As the view root does: a Ctrl key that the field does not take is a shortcut.
                return field.dispatchKeyEvent(event) || event.getAction() == KeyEvent.ACTION_DOWN
                        && event.isCtrlPressed() && field.dispatchKeyShortcutEvent(event);
            }
        };
        info.fieldId = field.getId();
        InputMethod method = (InputMethod) service.onCreateInputMethodInterface();
        // attachToken's window context needs a display area that Robolectric lacks: the token is set
        // on the input method's window as attachToken sets it.
        ReflectionHelpers.callInstanceMethod(service.getWindow(), "setToken",
                ReflectionHelpers.ClassParameter.from(IBinder.class, new Binder()));
        method.bindInput(new InputBinding(connection, null, 0, 0));
        method.startInput(connection, info);
        service.showWindow(true);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** The shown key with this label, or null. */
    public static Key find(KbView view, String label) {
        for (KeyRow row : view.layout.rows) {
            for (Key key : row.keys) {
                if (label.equalsIgnoreCase(key.label)) {
                    return key;
                }
            }
        }
        return null;
    }

    /** Where the key is drawn: its centre, in the view. */
    public static float[] place(KbView view, Key key) {
        KeyboardLayout layout = view.layout;
        KeyboardConfig config = view.config;
        boolean main = view.altListener == null;
        for (int r = 0; r < layout.rows.length; r++) {
            for (Key k : layout.rows[r].keys) {
                if (k == key) {
                    int slot = main && r > 0 ? r - config.firstVisibleRow : r;
                    float top = slot * (layout.rowHeight + layout.gap) + layout.gap
                            + (main ? config.topOffset - (slot > 0 ? config.scrollRemainder : 0) : 0);
                    return new float[]{key.x + layout.keyWidth / 2, top + layout.rowHeight / 2};
                }
            }
        }
        throw new IllegalArgumentException("no key " + key.label + " on the page");
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A tap (DOWN and UP at the key's place) on the key with this label. */
    public static void tap(KbView view, String label) {
        Key key = find(view, label);
        if (key == null) {
            throw new IllegalArgumentException("no key " + label + " on the page");
        }
        float[] at = place(view, key);
        touch(view, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(view, MotionEvent.ACTION_UP, at[0], at[1]);
    }

    /** The key with this label held for a while (DOWN, the time passing, UP). */
    public static void hold(KbView view, String label, long millis) {
        float[] at = place(view, find(view, label));
        touch(view, MotionEvent.ACTION_DOWN, at[0], at[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        touch(view, MotionEvent.ACTION_UP, at[0], at[1]);
    }

    public static void savePicture(View view, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
