/*
 * Event hooks for a Peripheral, each with an empty body, so a subclass overrides only the events
 * it needs. Being abstract, it must be subclassed, as Peripheral does with an anonymous empty
 * subclass for its default callback.
 */
package com.symezo.app.bluetoothlehelper;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public abstract class PeripheralCallback {
    public void onConnected(Peripheral peripheral) {
    }

    public void onDisconnected(Peripheral peripheral) {
    }

    public void onConnecting(Peripheral peripheral) {
    }

    public void onServicesDiscovered(Peripheral peripheral, int status) {
    }

    public void onCharacteristicRead(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicWrite(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicChanged(Peripheral peripheral, BluetoothGattCharacteristic characteristic) {
    }

    public void onReadRemoteRssi(Peripheral peripheral, int rssi, int status) {
    }

    public void onDescriptorWrite(Peripheral peripheral, BluetoothGattDescriptor descriptor, int status) {
    }
}
