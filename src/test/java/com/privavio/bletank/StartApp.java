package com.privavio.bletank;

import android.view.View;
import android.widget.TextView;

import com.privavio.bletank.activitys.BlueToothActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tank.StandInTank;

/**
 * Starts the app as Android would, at LoadingActivity, with a stand-in tank in range, and prints
 * the tanks that the list screen shows after its scan. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        StandInTank tank = new StandInTank("00:1A:7D:10:20:30", "BLE Tank");
        BlueToothActivity list = Host.startApp();
        tank.advertise();
        Host.idle(3000);
        System.out.println("The tank list shows:");
        for (int i = 0; i < list.mBluedevicesAdapter.getCount(); i++) {
            View row = Host.row(list, i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.device_name)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.device_address)).getText());
        }
    }
}
