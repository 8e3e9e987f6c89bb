/*
 * Holds the speaker's GATT UUIDs: one service and one write characteristic per flavour, kept in
 * matching array order, plus the notify descriptor.
 */
package com.zentalia.lpvr.blelib.ble;

import java.util.UUID;

/**
 * The voice speaker's GATT layout. The service order picks the speaker's flavour:
 * [0] Actions, [1] BES, [2] SBC.
 */
public class BleConfig {

    private static final UUID[] SERVICE_UUIDS = {
            UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000be00-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000ce00-0000-1000-8000-00805f9b34fb")
    };

    /**
     * Kept in the same order as SERVICE_UUIDS, one entry per flavour.
     */
    private static final UUID[] WRITE_UUIDS = {
            UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000be01-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000ce01-0000-1000-8000-00805f9b34fb")
    };

    /**
     * The standard Client Characteristic Configuration descriptor (0x2902), which is written to
     * switch notifications on.
     */
    private static final UUID NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static UUID[] getServiceUuids() {
        return SERVICE_UUIDS;
    }

    public static UUID[] getWriteUuids() {
        return WRITE_UUIDS;
    }

    public static UUID getNotifyDescriptorUuid() {
        return NOTIFY_DESCRIPTOR_UUID;
    }
}
