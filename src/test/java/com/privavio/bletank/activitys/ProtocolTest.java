/*
 * Checks, on a BaseActivity that is created but not started, that decrypt undoes encrypt for a
 * 4-byte command frame and for an HP frame. It also checks that getbyteweek packs the static
 * Senddata array into one byte, with element n giving bit n.
 */
package com.privavio.bletank.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tank protocol rules that the driving and HP jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /**
     * Built with get() only, so no lifecycle method runs before encrypt, decrypt or getbyteweek
     * are called.
     */
    private final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).get();

    private byte[] roundTrip(byte[] frame) {
        byte[] sent = new byte[4];
        activity.encrypt(frame, 4, sent);
        byte[] received = new byte[4];
        activity.decrypt(sent, 4, received);
        return received;
    }

    @Test
    public void decryptGivesBackTheFrameThatEncryptWasGiven() {
        // Senddata is static, so each test sets it first; by the bit rule below, this pattern
        // packs to 1+4+32+128 = 0xA5.
        BaseActivity.Senddata = new int[]{1, 0, 1, 0, 0, 1, 0, 1};
        byte[] command = {BaseActivity.FOUR, activity.getbyteweek(), (byte) 0x9B, 0};
        assertArrayEquals(command, roundTrip(command));

        byte[] hp = {0x20, (byte) 167, 0x31, 0};
        assertArrayEquals(hp, roundTrip(hp));
    }

    @Test
    public void getbyteweekSetsBitNForSenddataN() {
        for (int n = 0; n < 8; n++) {
            BaseActivity.Senddata = new int[8];
            BaseActivity.Senddata[n] = 1;
            // Element 7 makes the byte -128, and the mask turns it into 128, which is 1 << 7.
            assertEquals(1 << n, activity.getbyteweek() & 0xff);
        }
    }
}
