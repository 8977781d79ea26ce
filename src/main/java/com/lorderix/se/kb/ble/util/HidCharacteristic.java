package com.lorderix.se.kb.ble.util;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * A GATT characteristic of a HID service, named for logs together with the service it belongs to.
 */
public class HidCharacteristic extends BluetoothGattCharacteristic {
    public final String name;
    public final String serviceName;

    public HidCharacteristic(UUID uuid, int properties, int permissions, String name, String serviceName) {
        super(uuid, properties, permissions);
        this.name = name;
        this.serviceName = serviceName;
    }
}
