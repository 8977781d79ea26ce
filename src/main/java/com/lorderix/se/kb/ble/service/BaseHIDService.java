package com.lorderix.se.kb.ble.service;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

import android.bluetooth.BluetoothGattDescriptor;

import com.lorderix.se.kb.ble.util.HidCharacteristic;

import java.io.IOException;
import java.util.UUID;

import unnamed.HidDescriptors;

/**
 * A HID service with the characteristics every HID service needs (HID Information, HID Control
 * Point); each subclass describes one report: its map, id and current bytes.
 */
public abstract class BaseHIDService extends BaseGattService {
    private final byte reportId;
    private final byte[] reportMap;
    private final byte[] report;
    private final long sendingRate;

    /** A service with no report of its own. */
    public BaseHIDService() {
        this((byte) 0, null, null, 0);
    }

    protected BaseHIDService(byte reportId, byte[] reportMap, byte[] report, long sendingRate) {
        this.reportId = reportId;
        this.reportMap = reportMap;
        this.report = report;
        this.sendingRate = sendingRate;
        String service = getClass().getSimpleName();
        HidCharacteristic info = new HidCharacteristic(HID_INFORMATION, PROPERTY_READ,
                PERMISSION_READ_ENCRYPTED, "HID_INFORMATION", service);
        info.setValue(HidDescriptors.DEFAULT);
        addCharacteristic(info);
        // The host writes 0 (suspend) or 1 (exit suspend) here.
        HidCharacteristic control = new HidCharacteristic(HID_CONTROL_POINT, PROPERTY_WRITE_NO_RESPONSE,
                PERMISSION_WRITE_ENCRYPTED, "HID_CONTROL_POINT", service);
        control.setValue(new byte[1]);
        addCharacteristic(control);
    }

    public String getServiceName() {
        return getClass().getSimpleName();
    }

    /** The current report, without its report id. */
    public byte[] getReport() {
        return report;
    }

    public byte[] getReportMap() throws IOException {
        return reportMap.clone();
    }

    /** Clears what must be sent only once. */
    public void onReportSent() {
    }

    /** The Report Reference value of the input report. */
    public byte[] getReportDescriptor() {
        return new byte[]{getReportId(), 1};
    }

    public byte getReportId() {
        return reportId;
    }

    /** Milliseconds between two reports. */
    public long getSendingRate() {
        return sendingRate;
    }

    /** A Report characteristic (type 1, input) the host reads and gets notified of. */
    public HidCharacteristic createInputReport(byte id, byte[] report) {
        HidCharacteristic c = new HidCharacteristic(REPORT, PROPERTY_READ | PROPERTY_NOTIFY,
                PERMISSION_READ_ENCRYPTED, "INPUT_REPORT_" + id, getServiceName());
        c.setValue(report.clone());
        c.addDescriptor(descriptor(REPORT_REFERENCE, PERMISSION_READ_ENCRYPTED, new byte[]{id, 1}));
        c.addDescriptor(descriptor(CLIENT_CONFIGURATION,
                PERMISSION_READ_ENCRYPTED | PERMISSION_WRITE_ENCRYPTED, new byte[2]));
        return c;
    }

    /** A Report characteristic (type 2, output) the host writes, such as keyboard LEDs. */
    public HidCharacteristic createOutputReport(byte id) {
        HidCharacteristic c = new HidCharacteristic(REPORT,
                PROPERTY_READ | PROPERTY_WRITE | PROPERTY_WRITE_NO_RESPONSE,
                PERMISSION_READ_ENCRYPTED | PERMISSION_WRITE_ENCRYPTED, "OUTPUT_REPORT_" + id, getServiceName());
        c.setValue(new byte[1]);
        c.addDescriptor(descriptor(REPORT_REFERENCE, PERMISSION_READ_ENCRYPTED, new byte[]{id, 2}));
        return c;
    }

    private static BluetoothGattDescriptor descriptor(UUID uuid, int permissions, byte[] value) {
        BluetoothGattDescriptor d = new BluetoothGattDescriptor(uuid, permissions);
        d.setValue(value);
        return d;
    }
}
