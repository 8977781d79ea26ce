package com.lorderix.se.ui.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.view.KeyEvent;

import com.lorderix.se.kb.KbView;
import com.lorderix.se.kb.ble.service.BaseGattService;
import com.lorderix.se.kb.ble.service.HIDServices;
import com.lorderix.se.kb.ble.service.MouseService;
import com.lorderix.se.kb.ble.util.HidCharacteristic;

import java.io.IOException;
import java.util.Arrays;

import unnamed.CursorBounds;
import unnamed.KbEventListener;
import unnamed.KeyEvent2;
import unnamed.KeyboardReport;
import unnamed.ScrollHandler;

/**
 * Makes the phone a Bluetooth (HID over GATT) keyboard and trackpad: the keys and the pad of a
 * KbView become keyboard and mouse reports sent to the connected host.
 */
public class KeyboardActivity extends Activity implements KbEventListener, ScrollHandler {
    private static final String[] PERMISSIONS = {
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE};
    /** Android key code, HID usage: 0, Enter, Esc, Del, Tab, space, - = [ ] \ ; ' ` , . /, Insert,
     *  Home, PgUp, Forward Del, End, PgDn, right, left, down, up. */
    private static final int[] USAGES = {7, 0x27, 66, 0x28, 111, 0x29, 67, 0x2A, 61, 0x2B, 62, 0x2C,
            69, 0x2D, 70, 0x2E, 71, 0x2F, 72, 0x30, 73, 0x31, 74, 0x33, 75, 0x34, 68, 0x35, 55, 0x36,
            56, 0x37, 76, 0x38, 124, 0x49, 122, 0x4A, 92, 0x4B, 112, 0x4C, 123, 0x4D, 93, 0x4E,
            22, 0x4F, 21, 0x50, 20, 0x51, 19, 0x52};
    public KbView view;
    public HIDServices hidServices;
    public BluetoothGattServer gattServer;
    public volatile BluetoothDevice device;
    private BluetoothLeAdvertiser advertiser;
    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
    };

    private final BluetoothGattServerCallback callback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice host, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                device = host;
            } else if (host.equals(device)) {
                device = null;
            }
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice host, int requestId, int offset,
                BluetoothGattCharacteristic c) {
            respond(host, requestId, offset, c.getValue());
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice host, int requestId, int offset,
                BluetoothGattDescriptor d) {
            respond(host, requestId, offset, d.getValue());
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice host, int requestId,
                BluetoothGattCharacteristic c, boolean prepared, boolean responseNeeded, int offset, byte[] value) {
            c.setValue(value);
            written(host, requestId, responseNeeded, offset, value);
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice host, int requestId, BluetoothGattDescriptor d,
                boolean prepared, boolean responseNeeded, int offset, byte[] value) {
            d.setValue(value);
            written(host, requestId, responseNeeded, offset, value);
        }

        private void written(BluetoothDevice host, int requestId, boolean responseNeeded, int offset, byte[] value) {
            if (responseNeeded) {
                gattServer.sendResponse(host, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new KbView(this, null);
        view.loadLayout(getClass().getName(), true);
        view.setMainKbEventListener(this);
        view.touchTracker.scrollHandler = this;
        setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !granted()) {
            requestPermissions(PERMISSIONS, 1);
        } else {
            startHid();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (granted()) {
            startHid();
        }
    }

    private boolean granted() {
        for (String permission : PERMISSIONS) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Serves the HID service and advertises it, if Bluetooth is on. */
    private void startHid() {
        BluetoothManager manager = getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (gattServer != null || adapter == null || !adapter.isEnabled()) {
            return;
        }
        try {
            hidServices = new HIDServices();
        } catch (IOException e) {
            return;
        }
        gattServer = manager.openGattServer(this, callback);
        if (gattServer == null) {
            return;
        }
        gattServer.addService(hidServices);
        advertiser = adapter.getBluetoothLeAdvertiser();
        if (advertiser != null) {
            // The name goes in the scan response, where a long one still fits.
            advertiser.startAdvertising(new AdvertiseSettings.Builder().setConnectable(true).build(),
                    new AdvertiseData.Builder().addServiceUuid(new ParcelUuid(BaseGattService.HID_SERVICE)).build(),
                    new AdvertiseData.Builder().setIncludeDeviceName(true).build(), advertiseCallback);
        }
    }

    @Override
    protected void onDestroy() {
        if (advertiser != null) {
            advertiser.stopAdvertising(advertiseCallback);
        }
        if (gattServer != null) {
            gattServer.close();
        }
        super.onDestroy();
    }

    private void respond(BluetoothDevice host, int requestId, int offset, byte[] value) {
        value = value == null ? new byte[0] : value;
        gattServer.sendResponse(host, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                Arrays.copyOfRange(value, Math.min(offset, value.length), value.length));
    }

    /** Sets the report as the characteristic's value and notifies the host of it. */
    private void send(HidCharacteristic report, byte[] value) {
        report.setValue(value.clone());
        BluetoothDevice host = device;
        if (gattServer != null && host != null) {
            gattServer.notifyCharacteristicChanged(host, report, false);
        }
    }

    /** Presses the key's HID usage with its modifiers, then releases everything. */
    @Override
    public void onKeyEvent(KeyEvent2 event) {
        int usage = event.key == null ? 0 : usage(event.key.code, event.hasFn());
        if (hidServices == null || usage == 0) {
            return;
        }
        byte[] report = KeyboardReport.shared.report;
        // Ctrl 1, Shift 2 and Alt 4 are also the HID bits of the left Ctrl, Shift and Alt.
        for (byte modifier = 1; modifier <= 4; modifier <<= 1) {
            if (event.hasModifier(modifier)) {
                report[0] |= modifier;
            }
        }
        report[2] = (byte) usage;
        send(hidServices.keyboardService.inputReport, report);
        hidServices.keyboardService.onReportSent();
        send(hidServices.keyboardService.inputReport, report);
    }

    /** The HID keyboard usage of an Android key code, 0 if none; Fn makes 1-9 F1-F9. */
    static int usage(int code, boolean fn) {
        if (fn && code >= KeyEvent.KEYCODE_1 && code <= KeyEvent.KEYCODE_9) return 0x3A + code - KeyEvent.KEYCODE_1;
        if (code >= KeyEvent.KEYCODE_A && code <= KeyEvent.KEYCODE_Z) return 0x04 + code - KeyEvent.KEYCODE_A;
        if (code >= KeyEvent.KEYCODE_1 && code <= KeyEvent.KEYCODE_9) return 0x1E + code - KeyEvent.KEYCODE_1;
        if (code >= KeyEvent.KEYCODE_F1 && code <= KeyEvent.KEYCODE_F12) return 0x3A + code - KeyEvent.KEYCODE_F1;
        for (int i = 0; i < USAGES.length; i += 2) {
            if (USAGES[i] == code) return USAGES[i + 1];
        }
        return 0;
    }

    /** Sends one mouse report: the button held while selecting, the move, the scroll. */
    @Override
    public void moveCursor(CursorBounds b) {
        if (hidServices == null) {
            return;
        }
        MouseService mouse = hidServices.mouseService;
        if (b.released) {
            mouse.set(0, 0, 0, 0, 0);
        } else {
            mouse.set(b.selecting ? 1 : 0, b.x1, b.y1, -b.y2, b.x2);
        }
        send(mouse.inputReport, mouse.getReport());
        mouse.onReportSent();
    }
}
