/*
 * Checks that OTAUpdate.checkUpdate asks for an update only when the app version is below the
 * saved online version: with 3 saved, version 2 needs one while 3 and 4 do not.
 */
package com.symezo.app.bluetoothlehelper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OTAUpdateTest {

    @Test
    public void onlyAnAppVersionBelowTheSavedOnlineVersionNeedsAnUpdate() {
        OTAUpdate update = OTAUpdate.getInstance(Robolectric.buildActivity(Activity.class).get());
        update.setOnlineAppVersion(3);
        assertTrue(update.checkUpdate((short) 2, (short) 9, false));
        assertFalse(update.checkUpdate((short) 3, (short) 0, false));
        assertFalse(update.checkUpdate((short) 4, (short) 0, false));
    }
}
