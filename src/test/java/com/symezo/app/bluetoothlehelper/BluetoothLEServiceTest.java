/*
 * Tests BluetoothLEService's connection rules against Robolectric's shadow GATT and StandInTank: a
 * status-133 disconnect retries on a fresh gatt, other failed attempts end, a repeated connect
 * replaces the gatt, and a dropped link reports STATE_DISCONNECTED to the callback. Each test gets
 * a service from Host.bindableService and an in-range tank at ADDRESS.
 */
package com.symezo.app.bluetoothlehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import com.privavio.bletank.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tank.StandInTank;

/** The connection rules that scanning, connecting and reconnecting rest on. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLEServiceTest {
    static final String ADDRESS = "00:1A:7D:10:20:30";

    private final BluetoothLEService service = Host.bindableService();
    private final StandInTank tank = new StandInTank(ADDRESS, "Tank");

    @Test
    public void status133ConnectsAgainAndAFailedAttemptEnds() {
        Peripheral peripheral = service.connect(ADDRESS);
        BluetoothGatt failed = peripheral.getBluetoothGatt();
        // Status 133 is fed straight into the shadow's callback; the service must close that gatt,
        // open another, and be connected after 1000 ms.
        shadowOf(failed).getGattCallback().onConnectionStateChange(failed, 133, BluetoothProfile.STATE_DISCONNECTED);
        Host.idle(20);
        assertTrue(shadowOf(failed).isClosed());
        assertNotSame(failed, peripheral.getBluetoothGatt());
        Host.idle(1000);
        assertEquals(Peripheral.STATE_CONNECTED, peripheral.getState());

        StandInTank far = new StandInTank("00:1A:7D:10:20:31", "Far tank");
        far.inRange = false;
        // GATT_FAILURE and status 62, with the tank out of range, each end the attempt: the gatt
        // is closed and the state is disconnected.
        for (int status : new int[]{BluetoothGatt.GATT_FAILURE, 62}) {
            Peripheral attempt = service.connect(far.address);
            BluetoothGatt gatt = attempt.getBluetoothGatt();
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
            Host.idle(20);
            assertTrue(shadowOf(gatt).isClosed());
            assertEquals(Peripheral.STATE_DISCONNECTED, attempt.getState());
        }
    }

    @Test
    public void aGattIsKnownWhileConnectedAndConnectingAgainReleasesTheFirstAttempt() {
        Peripheral peripheral = service.connect(ADDRESS);
        BluetoothGatt first = peripheral.getBluetoothGatt();
        // A second connect to the same address closes the first gatt.
        service.connect(ADDRESS);
        assertTrue(shadowOf(first).isClosed());
        Host.idle(1000);
        assertTrue(service.isConnectedToAddress(ADDRESS));

        // With no callback set, a notification and a dropped link must not throw, and the address
        // stops counting as connected.
        peripheral.setCallback(null);
        tank.notifyTank(new byte[]{1, 2, 3, 4});
        tank.dropLink();
        Host.idle(20);
        assertFalse(service.isConnectedToAddress(ADDRESS));
    }

    @Test
    public void aDisconnectSetsState2AndReachesTheCallback() {
        Peripheral peripheral = service.connect(ADDRESS);
        final List<Peripheral> disconnected = new ArrayList<>();
        peripheral.setCallback(new PeripheralCallback() {
            @Override
            public void onDisconnected(Peripheral p) {
                disconnected.add(p);
            }
        });
        // The connection completes before the link is dropped.
        Host.idle(1000);
        tank.dropLink();
        Host.idle(20);
        assertEquals(Peripheral.STATE_DISCONNECTED, peripheral.getState());
        assertEquals(Collections.singletonList(peripheral), disconnected);
        // The callback gets this peripheral exactly once, and its gatt ends up closed.
        assertTrue(shadowOf(peripheral.getBluetoothGatt()).isClosed());
    }

    @Test
    public void onlyConnectedPeripheralsAreListedAndAKnownAddressKeepsItsPeripheral() {
        StandInTank far = new StandInTank("00:1A:7D:10:20:31", "Far tank");
        far.inRange = false;
        Peripheral near = service.connect(ADDRESS);
        service.connect(far.address);
        Host.idle(1000);
        // The far tank's attempt never connects, so only the near peripheral is listed.
        assertEquals(Collections.singletonList(near), service.getConnectedPeripherals());

        BluetoothGatt previous = near.getBluetoothGatt();
        // Connecting to a known address returns the same Peripheral with a new gatt, and the
        // previous gatt is no longer connected.
        assertSame(near, service.connect(ADDRESS));
        assertFalse(shadowOf(previous).isConnected());
        assertNotSame(previous, near.getBluetoothGatt());
    }
}
