/*
 * Holds the BLE identifiers the app uses: the transfer service, the characteristic that commands
 * are written to, and the characteristic whose notifications are enabled, each parsed once into a
 * UUID.
 */
package com.privavio.bletank;

import java.util.UUID;

public class AppConfig {

    public static final String TRANSFER_SERVICE_UUID_STR = "0000FFF0-0000-1000-8000-00805f9b34fb";
    public static final String TRANSFER_CHARACTERISTIC_UUID_STR = "0000FFF1-0000-1000-8000-00805f9b34fb";
    public static final String TRANSFER_NOTITY_STR = "0000FFF3-0000-1000-8000-00805f9b34fb";
    public static final UUID TRANSFER_SERVICE_UUID = UUID.fromString(TRANSFER_SERVICE_UUID_STR);
    public static final UUID TRANSFER_CHARACTERISTIC_UUID = UUID.fromString(TRANSFER_CHARACTERISTIC_UUID_STR);
    public static final UUID TRANSFER_NOTITY_UUID = UUID.fromString(TRANSFER_NOTITY_STR);


}
