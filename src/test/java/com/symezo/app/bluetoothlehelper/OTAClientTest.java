/*
 * Exercises OTAClient's DFU control-point handling against a StandInTank. The constructor
 * connects, registers a callback that logs file version and finish status into reports, and loads
 * image(7) from ota.bin, so each test starts with the version report already at index 0.
 */
package com.symezo.app.bluetoothlehelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privavio.bletank.Host;
import com.privavio.bletank.activitys.UpdateJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import tank.StandInTank;

/** The DFU rules that the firmware update screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class OTAClientTest {
    private final List<String> reports = new ArrayList<>();
    private final StandInTank tank;
    private final OTAClient client;

    public OTAClientTest() throws IOException {
        BluetoothLEService service = Host.bindableService();
        tank = new StandInTank("00:1A:7D:10:20:99", "Tank", "00:1A:7D:10:20:30");
        Peripheral peripheral = service.connect(tank.address);
        Host.idle(1000);
        client = new OTAClient(peripheral);
        client.setCallback(new OTAClient.Callback() {
            public void onSendAUnit(int sended, int total) {
            }

            public void onGetFileVersion(short version, int size) {
                reports.add("version " + version + " size " + size);
            }

            public void onReadFWVersion(short version) {
            }

            public void onOTAFinishedWithStatus(int state) {
                reports.add("finished " + state);
            }
        });
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ota.bin");
        Files.write(image.toPath(), UpdateJobsTest.image(7));
        client.otaLoadFMImageFromFile(image);
    }

    /**
     * The bytes of the last control-characteristic write; it fails if nothing was written.
     */
    private byte[] lastControlWrite() {
        List<StandInTank.Write> writes = tank.writesTo(OTAClient.AN_DEVICE_FIRMWARE_UPDATE_CHAR);
        return writes.get(writes.size() - 1).bytes;
    }

    @Test
    public void theImageHeaderGivesTheVersionAndTheByteLength() {
        // image(7) stores 50 at bytes 8-9, reported as 200 bytes.
        assertEquals("version 7 size 200", reports.get(0));
    }

    @Test
    public void aStartedDfuReceivesTheImageAndAFailedValidationResets() {
        // A start response with third byte 0x04 writes nothing to the control characteristic.
        client.otaProcessControlPointResponse(new byte[]{0x10, 0x01, 0x04});
        assertTrue(tank.writesTo(OTAClient.AN_DEVICE_FIRMWARE_UPDATE_CHAR).isEmpty());
        client.otaProcessControlPointResponse(new byte[]{0x10, 0x01, 0x01});
        // With 0x01, the client writes the start command that carries image bytes 2-3 and marks
        // itself as updating.
        assertArrayEquals(new byte[]{0x02, 0x34, 0x12, 0x0C, 0, 0, 0}, lastControlWrite());
        assertTrue(client.isOtaing());

        // Validation status 6 is reported as "finished 6" and answered with 0x05; status 1 is
        // reported as "finished 1" and answered with 0x04.
        client.otaProcessControlPointResponse(new byte[]{0x10, 0x03, 0x06});
        assertEquals("finished 6", reports.get(1));
        assertArrayEquals(new byte[]{0x05}, lastControlWrite());
        client.otaProcessControlPointResponse(new byte[]{0x10, 0x03, 0x01});
        assertEquals("finished 1", reports.get(2));
        assertArrayEquals(new byte[]{0x04}, lastControlWrite());
    }
}
