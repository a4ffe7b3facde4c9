/*
 * Shared UUID constants for the client characteristic configuration descriptor and for the battery
 * level service and characteristic, each parsed once when the class loads.
 */
package com.symezo.app.bluetoothlehelper;

import java.util.UUID;

public class BluetoothDescriptorUUID {
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_CHARACTERISTIC = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
}
