/*
 * Checks that Peripheral's write, read and setNotify return false when the link is not up yet,
 * when the service or characteristic UUID is not offered, or when the GATT write is refused as
 * busy.
 */
package com.symezo.app.bluetoothlehelper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothStatusCodes;

import com.privavio.bletank.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import tank.StandInTank;

@RunWith(RobolectricTestRunner.class)
public class PeripheralTest {

    @Test
    public void writeReadAndSetNotifyAnswerFalseWhenNotConnectedOrNotOffered() {
        BluetoothLEService service = Host.bindableService();
        // The tank is not kept in a variable; the test reaches it only through its address.
        new StandInTank("00:1A:7D:10:20:30", "Tank");
        Peripheral peripheral = service.connect("00:1A:7D:10:20:30");
        UUID service1 = StandInTank.TANK_SERVICE;
        UUID command = StandInTank.TANK_COMMAND;
        UUID missing = StandInTank.uuid16(0xABCD);
        byte[] data = {1, 2, 3, 4};

        // Before Host.idle the connection is not up, so all three calls fail.
        assertFalse(peripheral.write(service1, command, data, false));
        assertFalse(peripheral.read(service1, command));
        assertFalse(peripheral.setNotify(service1, StandInTank.TANK_NOTIFY, true));

        // After 1000 ms the link is up, so only the missing UUIDs make calls fail.
        Host.idle(1000);
        assertFalse(peripheral.write(missing, command, data, false));
        assertFalse(peripheral.write(service1, missing, data, false));
        assertFalse(peripheral.read(missing, command));
        assertFalse(peripheral.read(service1, missing));
        assertFalse(peripheral.setNotify(missing, StandInTank.TANK_NOTIFY, true));
        assertFalse(peripheral.setNotify(service1, missing, true));
        assertTrue(peripheral.write(service1, command, data, false));
        // Setting the shadow GATT to answer ERROR_GATT_WRITE_REQUEST_BUSY turns the same valid
        // write into false.
        shadowOf(peripheral.getBluetoothGatt()).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        assertFalse(peripheral.write(service1, command, data, false));
    }
}
