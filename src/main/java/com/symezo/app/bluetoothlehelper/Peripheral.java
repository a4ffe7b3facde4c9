/*
 * Wraps one BluetoothGatt connection with a tracked state and offers read, write and notification
 * requests that look up a service by UUID and then a characteristic inside it. Each request
 * returns false and does nothing while the state is not STATE_CONNECTED or when either lookup
 * fails; the actual results arrive later through the GATT callback, not from these methods. The
 * state, the discovered and closed flags, the address and the GATT object are all set from outside
 * through setters, and connect hands the stored address back to BluetoothLEService.
 */
package com.symezo.app.bluetoothlehelper;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.UUID;

public class Peripheral {
    /**
     * The initial state is STATE_DISCONNECTED; close and disconnect set it back at once, without
     * waiting for the link to drop.
     */
    public static final int STATE_CONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_DISCONNECTED = 2;

    public static final String TAG = Peripheral.class.getSimpleName();

    private String mAddress;

    private int mState = STATE_DISCONNECTED;

    /**
     * A no-op default, so getCallback returns a usable object even if setCallback is never called.
     */
    private PeripheralCallback mCallback = new PeripheralCallback() {
    };

    private BluetoothGatt mBluetoothGatt;

    private BluetoothLEService mBluetoothLEService;

    private boolean mServiceDiscovered;

    private boolean mClose;

    private boolean mHasOTAUpdate;

    Peripheral(BluetoothGatt bluetoothGatt, BluetoothLEService bluetoothLEService) {
        this.mBluetoothGatt = bluetoothGatt;
        this.mBluetoothLEService = bluetoothLEService;
    }

    /**
     * Returns the value of writeCharacteristic, which only says whether the request was started;
     * the outcome comes later through the write callback.
     */
    public boolean write(UUID serviceUUID, UUID CharacteristicUUID, byte[] data, boolean response) {
        boolean result = false;
        if (mState == STATE_CONNECTED) {
            BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
            if (service == null) {
                Log.e(TAG, "没有找到服务 uuid: " + serviceUUID.toString());
            } else {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(CharacteristicUUID);
                if (characteristic == null) {
                    Log.e(TAG, "没有找到特征值 uuid: " + CharacteristicUUID.toString());
                } else {
                    characteristic.setValue(data);
                    // response true asks for an acknowledged write (WRITE_TYPE_DEFAULT); false
                    // sends a write without response.
                    if (response) {
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    } else {
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    }
                    result = mBluetoothGatt.writeCharacteristic(characteristic);
                }
            }
        } else {
            Log.e(TAG, "设备没有连接");
        }
        return result;
    }

    public boolean read(UUID serviceUUID, UUID characteristicUUID) {
        boolean result = false;
        if (mState == STATE_CONNECTED) {
            BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
            if (service == null) {
                Log.e(TAG, "没有找到服务 uuid: " + serviceUUID.toString());
            } else {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
                if (characteristic == null) {
                    Log.e(TAG, "没有找到特征值 uuid: " + characteristicUUID.toString());
                } else {
                    mBluetoothGatt.readCharacteristic(characteristic);
                    // true means the characteristic was found and a read was requested; the value
                    // itself comes back later through the read callback.
                    result = true;
                }
            }
        } else {
            Log.e(TAG, "设备没有连接");
        }
        return result;
    }

    public boolean setNotify(UUID serviceUUID, UUID characteristicUUID, boolean enable) {
        boolean result = false;
        if (mState == STATE_CONNECTED) {
            BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
            if (service == null) {
                Log.e(TAG, "没有找到服务 uuid: " + serviceUUID.toString());
            } else {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
                if (characteristic == null) {
                    Log.e(TAG, "没有找到特征值 uuid: " + characteristicUUID.toString());
                } else {
                    // Enabling notification locally only routes incoming updates; the remote
                    // device starts sending them once the client configuration descriptor is
                    // written, so both steps are needed. If the descriptor is missing, the local
                    // setting is still changed but false is returned.
                    this.mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BluetoothDescriptorUUID.CLIENT_CHARACTERISTIC_CONFIG);
                    if (descriptor != null) {
                        descriptor.setValue(enable ?
                                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                                BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        result = this.mBluetoothGatt.writeDescriptor(descriptor);
                    } else {
                        Log.e(TAG, "descriptor is null");
                    }
                }
            }
        } else {
            Log.e(TAG, "设备没有连接");
        }
        return result;
    }

    /**
     * Same as disconnect but also marks the peripheral as closed; mClose is set only when a GATT
     * object exists.
     */
    public void close() {
        mState = STATE_DISCONNECTED;
        if (mBluetoothGatt != null) {
            Log.d(TAG, "disconnect");
            mBluetoothGatt.disconnect();
            mClose = true;
        }
    }

    public void disconnect() {
        mState = STATE_DISCONNECTED;
        if (mBluetoothGatt != null) {
            Log.d(TAG, "disconnect");
            mBluetoothGatt.disconnect();
        }
    }

    public void connect() {
        // Passes the address given to setAddress, which stays null until it is set.
        this.mBluetoothLEService.connect(mAddress);
    }

    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.mBluetoothGatt = bluetoothGatt;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        this.mAddress = address;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        this.mState = state;
    }

    public PeripheralCallback getCallback() {
        return mCallback;
    }

    public void setCallback(PeripheralCallback callback) {
        this.mCallback = callback;
    }

    public String getName() {
        // Returns null while there is no GATT object.
        return mBluetoothGatt != null ? mBluetoothGatt.getDevice().getName() : null;
    }

    public boolean isServiceDiscovered() {
        return mServiceDiscovered;
    }

    public void setServiceDiscovered(boolean serviceDiscovered) {
        this.mServiceDiscovered = serviceDiscovered;
    }

    public boolean isClose() {
        return mClose;
    }

    public void setClose(boolean close) {
        this.mClose = close;
    }

    /**
     * Unlike read and write, these lookups ignore the connection state but need a non-null GATT
     * object, and they find nothing until services have been discovered.
     */
    public boolean hasCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        boolean result = false;
        BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
        if (service == null) {
            Log.e(TAG, "没有找到服务 uuid: " + serviceUUID.toString());
        } else {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
            if (characteristic == null) {
                Log.e(TAG, "没有找到特征值 uuid: " + characteristicUUID.toString());
            } else {
                result = true;
            }
        }
        return result;
    }

    public boolean hasService(UUID serviceUUID) {
        BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
        return service != null;
    }

    public boolean isHasOTAUpdate() {
        return mHasOTAUpdate;
    }

    public void setHasOTAUpdate(boolean hasOTAUpdate) {
        this.mHasOTAUpdate = hasOTAUpdate;
    }
}
