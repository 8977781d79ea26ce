/*
 * Robolectric tests that start the keyboard activity through AppStart.startBluetooth and check the
 * bytes it would send a Bluetooth host over its HID GATT service. Most tests swap a served input
 * report characteristic for a recording one, which appends each sent value to the shared list.
 * They then tap or touch the activity view and advance the main looper, so that sends scheduled
 * with a delay actually run. One test instead reads the report map the way a host would and
 * compares it with the concatenated keyboard, mouse and media maps.
 */
package com.lorderix.se.ui.ble;

import static android.os.Looper.getMainLooper;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static com.lorderix.se.kb.ble.service.BaseGattService.HID_SERVICE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.lorderix.se.AppStart;
import com.lorderix.se.kb.ble.service.BaseGattService;
import com.lorderix.se.kb.ble.service.BaseHIDService;
import com.lorderix.se.kb.ble.service.KeyboardService;
import com.lorderix.se.kb.ble.service.MediaControlService;
import com.lorderix.se.kb.ble.service.MouseService;
import com.lorderix.se.kb.ble.util.HidCharacteristic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class KeyboardActivityTest {
    private KeyboardActivity activity;
    private BluetoothDevice host;
    /**
     * JUnit builds a new test instance for each test, so every test starts with this list empty.
     */
    private final List<byte[]> sent = new ArrayList<>();

    @Before
    public void setUp() {
        activity = AppStart.startBluetooth();
        host = activity.device;
    }

    /** Checks the activity sends through the served input report of this id; records from now on. */
    private HidCharacteristic recording(byte id, HidCharacteristic current) {
        // Fails if the characteristic being replaced is not one the HID service actually serves.
        assertTrue(activity.gattServer.getService(HID_SERVICE).getCharacteristics().contains(current));
        // The report reference must hold exactly this id followed by 1.
        assertArrayEquals(new byte[]{id, 1}, current.getDescriptor(BaseGattService.REPORT_REFERENCE).getValue());
        return AppStart.recording(current, sent);
    }

    /** Records mouse reports; the pad is where a drawn frame puts it (Robolectric draws none). */
    private RectF padRecordingMouse() {
        // Reassigning inputReport makes the mouse service send through the recorder instead of the
        // served characteristic.
        activity.hidServices.mouseService.inputReport = recording((byte) 2, activity.hidServices.mouseService.inputReport);
        // Drawing once into an offscreen bitmap of the view's size is what fills in
        // config.padRect, which the tests use to aim their touches.
        activity.view.draw(new Canvas(Bitmap.createBitmap(activity.view.getWidth(), activity.view.getHeight(),
                Bitmap.Config.ARGB_8888)));
        return activity.view.config.padRect;
    }

    private void touch(int action, float x, float y) {
        AppStart.touch(activity.view, action, x, y);
    }

    /**
     * Advances the paused Robolectric main looper, running every task posted to be due within that
     * time.
     */
    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void hostReadsKeyboardMouseAndMediaMaps() throws Exception {
        ByteArrayOutputStream maps = new ByteArrayOutputStream(), read = new ByteArrayOutputStream();
        for (BaseHIDService s : new BaseHIDService[]{new KeyboardService(), new MouseService(), new MediaControlService()}) {
            maps.write(s.getReportMap());
        }
        var map = activity.gattServer.getService(HID_SERVICE).getCharacteristic(BaseGattService.REPORT_MAP);
        var server = shadowOf(activity.gattServer);
        // The update clause clears responses after each read, so get(0) is always the latest one.
        // Each read copies at most 22 bytes, and the first shorter one ends the loop: a 50-byte
        // map reads 22, 22 and then 6 bytes.
        for (int piece = 22; piece == 22; server.clearResponses()) { // 22 bytes a read, as a host reads
            // Offset read.size() asks for the bytes that follow everything collected so far.
            server.getGattServerCallback().onCharacteristicReadRequest(host, 1, read.size(), map);
            read.write(server.getResponses().get(0), 0, piece = Math.min(22, server.getResponses().get(0).length));
        }
        assertArrayEquals(maps.toByteArray(), read.toByteArray());
    }

    @Test
    public void tappingAKeySendsItsUsageThenNothing() {
        activity.hidServices.keyboardService.inputReport =
                recording((byte) 16, activity.hidServices.keyboardService.inputReport);
        AppStart.tap(activity.view, "a");
        assertEquals(2, sent.size());
        // Key-down report whose third byte holds usage 4 for "a".
        assertArrayEquals(new byte[]{0, 0, 4, 0, 0, 0, 0, 0}, sent.get(0));
        // The all-zero release report.
        assertArrayEquals(new byte[8], sent.get(1));
    }

    @Test
    public void dragOnThePadMovesTheMouseThatWay() {
        RectF pad = padRecordingMouse();
        touch(ACTION_DOWN, pad.centerX(), pad.centerY());
        // Idling between touches lets the delayed mouse sends run.
        idle(20);
        touch(ACTION_MOVE, pad.centerX() + 20, pad.centerY() - 10); // right and up
        idle(300);
        touch(ACTION_UP, pad.centerX() + 20, pad.centerY() - 10);
        assertEquals(2, sent.size());
        // A positive byte 1 means right and a negative byte 2 means up, matching the move of +20
        // and -10.
        assertTrue(sent.get(0)[1] > 0 && sent.get(0)[2] < 0);
        assertArrayEquals(new byte[5], sent.get(1));
    }

    @Test
    public void tapOnThePadClicks() {
        RectF pad = padRecordingMouse();
        touch(ACTION_DOWN, pad.centerX(), pad.centerY());
        idle(50);
        touch(ACTION_UP, pad.centerX(), pad.centerY());
        idle(250); // the click comes 200 ms after the tap
        assertEquals(2, sent.size());
        // First byte 1 presses a button; the five zero bytes after it release it.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0}, sent.get(0));
        assertArrayEquals(new byte[5], sent.get(1));
    }
}
