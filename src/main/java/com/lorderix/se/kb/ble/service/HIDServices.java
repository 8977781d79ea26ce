/*
 * Hosts keyboard, mouse and media HID sub-services behind one GATT service. The constructor
 * publishes one REPORT_MAP characteristic built by joining the sub-services' report maps end to
 * end. It then adds a keyboard input and output report, a mouse input report and a media input
 * report, and hands each input characteristic back to its sub-service. getServiceByType routes a
 * type to the matching sub-service, while the report-level methods throw because the combined
 * service has no report of its own.
 */
package com.lorderix.se.kb.ble.service;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;

import com.lorderix.se.kb.ble.util.HidCharacteristic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import unnamed.HidDescriptors;
import unnamed.HidServiceType;
import unnamed.KeyboardReport;

/**
 * Allows us to combine multiple HID services into one with getReportMap returning the
 * concatenated report map of the individually hosted HID services.
 *
 */
public class HIDServices extends BaseHIDService {
    /**
     * All four sub-services are created with the container; keyboard, mouse and media feed the
     * report map and characteristics, while the joystick is reachable only through
     * getServiceByType.
     */
    public final MediaControlService mediaService = new MediaControlService();
    public final KeyboardService keyboardService = new KeyboardService();
    public final MouseService mouseService = new MouseService();
    public final JoystickService joystickService = new JoystickService();
    public String currentServiceName;

    public HIDServices() throws IOException {
        super();

        keyboardService.addService(mouseService);

        // Generic Attribute -> HID map
        currentServiceName = getClass().getName();
        // Built while currentServiceName still holds the class name, so the REPORT_MAP
        // characteristic is labelled with getServiceName() equal to that name.
        byte[] reportMap = getReportMap();
        HidCharacteristic hid_map = new HidCharacteristic(BaseGattService.REPORT_MAP,
                PROPERTY_READ, PERMISSION_READ_ENCRYPTED,
                "REPORT_MAP",
                getServiceName());
        hid_map.setValue(reportMap);
        addCharacteristic(hid_map);

        // ~~~ Keyboard ~~~
        currentServiceName = "KeyboardService";
        // Each block sets currentServiceName first, so any getServiceName() call made while its
        // characteristics are built returns that block's label; the keyboard's initial value is
        // the shared KeyboardReport buffer.
        HidCharacteristic report = createInputReport(
                KeyboardService.REPORT_ID,
                KeyboardReport.shared.report);
        // The sub-service keeps its own input characteristic in inputReport.
        keyboardService.inputReport = report;
        addCharacteristic(report);

        // Output char for keyboard
        HidCharacteristic key_report_out = createOutputReport(
                KeyboardService.REPORT_ID);
        addCharacteristic(key_report_out);

        // ~~~ Mouse ~~~
        currentServiceName = "MouseService";
        HidCharacteristic mouse_report_in = createInputReport(
                MouseService.REPORT_ID,
                mouseService.getReport());
        mouseService.inputReport = mouse_report_in;
        addCharacteristic(mouse_report_in);

        // ~~~ Media Control ~~~
        currentServiceName = mediaService.getServiceName();
        HidCharacteristic multimedia_report_in = createInputReport(
                MediaControlService.REPORT_ID,
                mediaService.getReport());
        mediaService.inputReport = multimedia_report_in;
        addCharacteristic(multimedia_report_in);

        // Restored so later getServiceName() calls return the class name rather than the last
        // block's label.
        currentServiceName = getClass().getName();
    }

    public final BaseHIDService getServiceByType(HidServiceType type) {
        switch (type) {
            case MOUSE: return mouseService;
            case KEYBOARD: return keyboardService;
            // The extended keyboard type shares the keyboard sub-service; any type without a case
            // throws IllegalArgumentException.
            case KEYBOARD_EXTENDED: return keyboardService;
            case JOYSTICK: return joystickService;
            case MEDIA: return mediaService;
            default: throw new IllegalArgumentException("Unhandled HID service type " + type);
        }
    }

    @Override
    public final String getServiceName() {
        return currentServiceName;
    }

    @Override
    public final byte[] getReport() {
        // Like getReportId and getSendingRate, this throws, so report data must come from a
        // sub-service.
        throw new IllegalStateException("HIDServices has no report on itself");
    }

    @Override
    public final byte[] getReportMap() throws IOException {
        // Order is keyboard, mouse, media: maps of 60, 50 and 25 bytes give 135 bytes with the
        // mouse map starting at offset 60.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // Just put them all in manually
        byte[] keyboardMap = keyboardService.getReportMap();
        // A failed write is only printed, so that map is left out and the rest still follow; an
        // IOException from a sub-service's getReportMap propagates to the caller instead.
        try {
            bos.write(keyboardMap);
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] mouseMap = mouseService.getReportMap();
        try {
            bos.write(mouseMap);
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] mediaMap = mediaService.getReportMap();
        try {
            bos.write(mediaMap);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bos.toByteArray();
    }

    @Override
    public final void onReportSent() {
        // no-op as we have no report on ourselves
    }

    @Override
    public final byte[] getReportDescriptor() {
        return HidDescriptors.DEFAULT;
    }

    @Override
    public final byte getReportId() {
        throw new IllegalStateException("HIDServices has no report on itself");
    }

    @Override
    public final long getSendingRate() {
        throw new IllegalStateException("HIDServices has no report on itself - So no sending rate");
    }
}
