/*
 * Stand-in for the toy tank, a device: a plain stand-in, not a rebuild. It sits on Robolectric's
 * Bluetooth shadows and is compiled with the tests and StartApp. It advertises to the app's LE scan
 * callbacks, connects when the app calls connectGatt for its address (the connection callback comes
 * after connectGatt has returned, as on a phone), offers the services that the app uses, records
 * every write in order, sends notifications on FFF3 and can drop the link as if out of range.
 * It decodes nothing and answers nothing of the tank protocol for the app.
 * For the firmware update, once given its versions, it also offers the OTA service (enter, patch
 * and app version) and the battery level. 0x01 written to the enter characteristic drops the
 * link 50 ms later, as the tank reboots, and the tank comes back in update mode under a new
 * address, its old address in bytes 25 to 30 of its scan record. That tank offers the DFU
 * service, answers the start (0x01) and validate (0x03) commands on the control point with a
 * notification 0x10, request, result, and keeps the image bytes that it receives.
 */
package tank;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.symezo.app.bluetoothlehelper.BluetoothDescriptorUUID;
import com.symezo.app.bluetoothlehelper.OTAClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StandInTank {
    public static final UUID TANK_SERVICE = uuid16(0xFFF0);
    public static final UUID TANK_COMMAND = uuid16(0xFFF1);
    public static final UUID TANK_NOTIFY = uuid16(0xFFF3);
    public static final UUID CLIENT_CONFIG = uuid16(0x2902);

    /** One write that the app made: characteristic or descriptor, write type (-1 for a descriptor), bytes. */
    public static class Write {
        public final UUID uuid;
        public final int writeType;
        public final byte[] bytes;

        Write(UUID uuid, int writeType, byte[] bytes) {
            this.uuid = uuid;
            this.writeType = writeType;
            this.bytes = bytes.clone();
        }
    }

    public final String address;
    public final BluetoothDevice device;
    public final List<Write> writes = new ArrayList<>();
    /** Out of range, the tank no longer answers a connection. */
    public boolean inRange = true;
    /** Where the tank comes back in update mode after the enter command; null: it does not. */
    public String updateModeAddress;
    /** The tank in update mode, once it has come back. */
    public StandInTank updateMode;
    /** What the tank in update mode answers to the validate command (1: success). */
    public int validateResult = 1;
    /** The image bytes that the tank in update mode received. */
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private final byte[] scanRecord = new byte[62];
    private final boolean updateModeTank;
    private byte[] appVersion, patchVersion, battery;

    public StandInTank(String address, String name) {
        this(address, name, null);
    }

    /** With an old address, the tank in update mode, which names that address when it advertises. */
    public StandInTank(String address, String name, String oldAddress) {
        this.address = address;
        updateModeTank = oldAddress != null;
        if (updateModeTank) {
            String[] hex = oldAddress.split(":");
            for (int i = 0; i < 6; i++) {
                scanRecord[25 + i] = (byte) Integer.parseInt(hex[i], 16);
            }
        }
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
    }

    /** Gives the tank its firmware versions and battery level, and so the OTA and battery services. */
    public StandInTank firmware(int app, int patch, int batteryLevel) {
        appVersion = new byte[]{(byte) app, (byte) (app >> 8)};
        patchVersion = new byte[]{(byte) patch, (byte) (patch >> 8)};
        battery = new byte[]{(byte) batteryLevel};
        return this;
    }

    public static UUID uuid16(int shortUuid) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    public static BluetoothAdapter adapter() {
        Context context = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Delivers one advertisement to every scan callback that the app has registered. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, scanRecord);
        }
    }

    /** The services of this tank, made anew for each connection. */
    private List<BluetoothGattService> services() {
        List<BluetoothGattService> services = new ArrayList<>();
        if (updateModeTank) {
            BluetoothGattService dfu = new BluetoothGattService(OTAClient.SERVICE_DFU, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            dfu.addCharacteristic(writable(OTAClient.AN_DEVICE_DFU_DATA));
            dfu.addCharacteristic(notifying(OTAClient.AN_DEVICE_FIRMWARE_UPDATE_CHAR));
            services.add(dfu);
            return services;
        }
        BluetoothGattService service = new BluetoothGattService(TANK_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(writable(TANK_COMMAND));
        service.addCharacteristic(notifying(TANK_NOTIFY));
        services.add(service);
        if (appVersion != null) {
            BluetoothGattService ota = new BluetoothGattService(OTAClient.SERVICE_OTA_INTERFACE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            ota.addCharacteristic(writable(OTAClient.CHAR_OTA_ENTER));
            ota.addCharacteristic(readable(OTAClient.CHAR_OTA_PATCH_VERSION, patchVersion));
            ota.addCharacteristic(readable(OTAClient.CHAR_OTA_APP_VERSION, appVersion));
            services.add(ota);
            BluetoothGattService level = new BluetoothGattService(BluetoothDescriptorUUID.BATTERY_LEVEL_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            level.addCharacteristic(readable(BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC, battery));
            services.add(level);
        }
        return services;
    }

    private static BluetoothGattCharacteristic writable(UUID uuid) {
        return new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    private static BluetoothGattCharacteristic readable(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        return characteristic;
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    private void onConnectGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.setGattCallback(new Recorder(shadow.getGattCallback()));
        for (BluetoothGattService service : services()) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadow.allowCharacteristicNotification(characteristic);
                }
            }
        }
        if (inRange) {
            // a gatt that the app closed meanwhile hears nothing more, as on a phone
            handler.post(() -> {
                if (!shadow.isClosed()) {
                    shadow.notifyConnection(address);
                }
            });
        }
    }

    /** Sends the given bytes as a notification on FFF3. */
    public void notifyTank(byte[] value) {
        notify(TANK_SERVICE, TANK_NOTIFY, value);
    }

    private void notify(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = gatt.getService(serviceUuid).getCharacteristic(characteristicUuid);
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    /** Drops the link as if the tank went out of range. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    public List<Write> writesTo(UUID uuid) {
        List<Write> found = new ArrayList<>();
        for (Write write : writes) {
            if (write.uuid.equals(uuid)) {
                found.add(write);
            }
        }
        return found;
    }

    /** What the tank does with a write that it received; its answers come later, as from a device. */
    private void onWrite(UUID uuid, byte[] value) {
        if (uuid.equals(OTAClient.CHAR_OTA_ENTER) && value[0] == 0x01) {
            handler.postDelayed(() -> {
                if (!isConnected()) {
                    return;
                }
                dropLink();
                if (updateModeAddress != null) {
                    handler.post(() -> {
                        updateMode = new StandInTank(updateModeAddress, device.getName(), address);
                        updateMode.validateResult = validateResult;
                        updateMode.advertise();
                    });
                }
            }, 50);
        } else if (uuid.equals(OTAClient.AN_DEVICE_DFU_DATA)) {
            image.write(value, 0, value.length);
        } else if (uuid.equals(OTAClient.AN_DEVICE_FIRMWARE_UPDATE_CHAR) && (value[0] == 0x01 || value[0] == 0x03)) {
            byte[] answer = {0x10, value[0], (byte) (value[0] == 0x01 ? 1 : validateResult)};
            handler.post(() -> notify(OTAClient.SERVICE_DFU, OTAClient.AN_DEVICE_FIRMWARE_UPDATE_CHAR, answer));
        }
    }

    /** Records every write before the app's own callback sees it; passes every event on. */
    private class Recorder extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Recorder(BluetoothGattCallback app) {
            this.app = app;
        }

        /** Link changes reach the app later, as from the radio, not inside the app's own call. */
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(g, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            writes.add(new Write(characteristic.getUuid(), characteristic.getWriteType(), value));
            onWrite(characteristic.getUuid(), value);
            app.onCharacteristicWrite(g, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(g, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            writes.add(new Write(descriptor.getUuid(), -1, descriptor.getValue()));
            app.onDescriptorWrite(g, descriptor, status);
        }
    }
}
