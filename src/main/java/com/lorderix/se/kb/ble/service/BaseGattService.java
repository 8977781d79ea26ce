package com.lorderix.se.kb.ble.service;

import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * The primary Human Interface Device GATT service (0x1812), with the UUIDs of its parts.
 */
public class BaseGattService extends BluetoothGattService {
    public static final UUID HID_SERVICE = uuid16(0x1812);
    public static final UUID HID_INFORMATION = uuid16(0x2A4A);
    public static final UUID REPORT_MAP = uuid16(0x2A4B);
    public static final UUID HID_CONTROL_POINT = uuid16(0x2A4C);
    public static final UUID REPORT = uuid16(0x2A4D);
    public static final UUID CLIENT_CONFIGURATION = uuid16(0x2902);
    public static final UUID REPORT_REFERENCE = uuid16(0x2908);

    public BaseGattService() {
        super(HID_SERVICE, SERVICE_TYPE_PRIMARY);
    }

    /** A Bluetooth SIG 16-bit UUID in full. */
    public static UUID uuid16(int id) {
        return new UUID(0x0000000000001000L | ((long) id << 32), 0x800000805F9B34FBL);
    }
}
