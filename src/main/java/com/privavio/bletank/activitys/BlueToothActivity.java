/*
 * Lets the user find a Bluetooth LE device, connect to it, and only then open MainActivity through
 * the begin button. A scan shows a rotating image and lasts three seconds. Its results arrive on
 * the LE callback, are posted to mHandler, and are added to the list once per address. Tapping a
 * row either connects or offers to disconnect a device that is already connected. The device list
 * and selected row are static, so they are shared beyond this instance. onResume sets
 * ACTIVITY_TYPE to 1 and zeroes Senddata; onPause sets ACTIVITY_TYPE back to 0.
 */
package com.privavio.bletank.activitys;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.symezo.app.bluetoothlehelper.OTAUpdate;
import com.symezo.app.bluetoothlehelper.Peripheral;
import com.privavio.app.appupdate.AppUpdate;
import com.privavio.bletank.Adapters.BluedevicesAdapter;
import com.privavio.bletank.R;
import com.privavio.bletank.views.FontBtn;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class BlueToothActivity extends BaseActivity implements BluedevicesAdapter.Listener {
    private static final String TAG = "BlueToothActivity";
    /**
     * Static, so the list outlives this activity; reloadData binds a new adapter to this same list
     * each time it runs.
     */
    public static List<BluetoothDevice> mBluetoothDeviceList = new ArrayList<>();
    /**
     * Set by onSelected to the position of the row tapped last.
     */
    public static int mCurrentRow=0;
    public BluedevicesAdapter mBluedevicesAdapter;
    private BluetoothAdapter mBluetoothAdapter;
    FontBtn mRescanbtn;
    FontBtn mBeginbtn;
    FontBtn mStopbtn;
    RelativeLayout mScanrelaiout;
    LinearLayout mListrelayout;
    ListView mListView;
    ImageView msacimg;
    /**
     * Scan results are handed to mHandler before the list and views are touched.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean isexist=false;
                    // Matches by MAC address and skips null entries, so a device that advertises
                    // many times during one scan is listed only once.
                    for( int p=0;p<mBluetoothDeviceList.size();p++){
                        if(mBluetoothDeviceList.get(p)!=null&&mBluetoothDeviceList.get(p).getAddress().equals(device.getAddress())){
                            isexist=true;
                            Log.d(TAG, "设备已经存在于显示列表中");
                            break;
                        }
                    }
                    if(!isexist){
                        // add to display list
                        mBluedevicesAdapter.add(device);
                        mBluedevicesAdapter.notifyDataSetChanged();

                        // Rebuilds the adapter over mBluetoothDeviceList and rebinds the ListView,
                        // replacing the adapter used just above.
                        reloadData();
                    }


                }
            });
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blue_tooth);

        mRescanbtn=(FontBtn)findViewById(R.id.bluetoothscan);
        mBeginbtn=(FontBtn)findViewById(R.id.bluetoothbegin);
        mStopbtn=(FontBtn)findViewById(R.id.bluetoothcancel);
        mScanrelaiout=(RelativeLayout)findViewById(R.id.bluetoothbeginscan_layout);
        mListrelayout=(LinearLayout)findViewById(R.id.bluetoothdevice_layout);
        mListView=(ListView)findViewById(R.id.bluetoothLIst);
        msacimg=(ImageView) findViewById(R.id.scan_img);

        //sacn anm
        Animation anm = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // 1000 repeats of 500 ms keep the image spinning for about 500 seconds from onCreate.
        anm.setRepeatCount(1000);
        anm.setRepeatMode(Animation.RESTART);
        anm.setDuration(500);
        anm.setInterpolator(new LinearInterpolator());
        msacimg.startAnimation(anm);


        mRescanbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showsacn();
            }
        });
        mBeginbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation depends on checkConnection; request code 202 tags the result coming
                // back from MainActivity.
                if(checkConnection()){
                    Intent intent = new Intent(BlueToothActivity.this,MainActivity.class);
                    startActivityForResult(intent,202);
                }else{
                    showToast("Please connect your device first!");
                }
            }
        });
        mStopbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showlist();
            }
        });

        // Starts an app update check and sets up firmware OTA config as soon as the screen is
        // created.
        AppUpdate.getInstance(this).setAppID("YOUR_APP_ID").checkUpdate();
        OTAUpdate.getInstance(this).setAppID("YOUR_APP_ID");
        OTAUpdate.getInstance(this).updateOnlineConfig();
    }
    /**
     * When enable is true, it clears both lists and then seeds the adapter with peripherals the
     * service reports as connected, so those stay visible. It then restarts the scan and schedules
     * its end. When enable is false, it only stops the scan.
     */
    public void stratScan(boolean enable) {


        if (enable) {
            Log.d(TAG, "开始扫描");
            mBluedevicesAdapter.clear();
            mBluetoothDeviceList.clear();
            List<Peripheral> peripherals = mBluetoothLEService.getConnectedPeripherals();

            for (Peripheral p : peripherals) {
                mBluedevicesAdapter.add(p.getBluetoothGatt().getDevice());
            }
            mBluedevicesAdapter.notifyDataSetChanged();

            // Stopping first ensures a scan already running with this callback is not doubled by
            // the new start.
            mBluetoothLEService.stopScan(mLeScanCallback);
            mBluetoothLEService.startScan(mLeScanCallback);

            // Stop scanning after a predefined scan period; an earlier scan's stop is cancelled
            mHandler.removeCallbacksAndMessages(mLeScanCallback);
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    mBluetoothLEService.stopScan(mLeScanCallback);
                    showlist();
                }
            }, mLeScanCallback, SystemClock.uptimeMillis() + 3 * 1000);
        } else {
            mBluetoothLEService.stopScan(mLeScanCallback);
        }
    }
    public   void stopscan(){
        mBluetoothLEService.stopScan(mLeScanCallback);
    }
    public void reloadData() {
        // A new adapter is made on every call, so the listener must be set again for row taps to
        // keep reaching onSelected.
        mBluedevicesAdapter = new BluedevicesAdapter(BlueToothActivity.this, mBluetoothDeviceList);
        mBluedevicesAdapter.setListener(BlueToothActivity.this);
        mListView.setAdapter(mBluedevicesAdapter);

        if(mBluetoothDeviceList.size()>0)
        setupPreview(mBluetoothDeviceList.get(0));

    }
    private void setupPreview(BluetoothDevice mDevice) {

    }

    @Override
    public void onSelected(int positon) {
        Log.d(TAG, "点击了设备"+positon);
        mCurrentRow = positon;
        BluetoothDevice device =mBluetoothDeviceList.get(positon);
        // Only a peripheral in STATE_CONNECTED gets the disconnect prompt; any other state, or no
        // peripheral at all, leads to a new connect.
        Peripheral peripheral =  mBluetoothLEService.findPeripheralWithAddress(device.getAddress());
        if(peripheral!=null && peripheral.getState()== Peripheral.STATE_CONNECTED){
            showDisconnectAlertDialog(peripheral);
        }
        else {
            peripheral = mBluetoothLEService.connect(device.getAddress());
            // Attaches the callback from getprecallback right after connect, so the new
            // peripheral's events are handled.
            peripheral.setCallback(getprecallback());

            mconnectpro.show();
            mconnectpro.setContent("Connectting");
            // After 10 s the progress text switches to the failure message.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mconnectpro.setContent("connect fail!");
                }
            }, 10000);

        }
    }
    @Override
    public void starscancallback() {
        super.starscancallback();
        // showsacn also calls stratScan(true), so the scan starts twice here; the
        // stop-before-start and the token removal in stratScan leave one scan and one stop timer.
        stratScan(true);
        showsacn();
    }
    /**
     * Shows the scanning panel, hides the list and starts a scan.
     */
    private void showsacn(){
        mScanrelaiout.setVisibility(View.VISIBLE);
        mListrelayout.setVisibility(View.GONE);
        stratScan(true);
    }
    /**
     * Reached from the cancel button and from the 3 s scan timer; shows the list and stops the
     * scan.
     */
    private void showlist(){
        mScanrelaiout.setVisibility(View.GONE);
        mListrelayout.setVisibility(View.VISIBLE);
        stopscan();
    }
    private void showDisconnectAlertDialog(final  Peripheral peripheral) {
        new MaterialDialog.Builder(this)
                .content("disconnect")
                .positiveText("ok")
                .negativeText("canlce")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        // Closes the link, clears mnowAdress, redraws the rows and sets
                        // MainActivity.misuserdisconnect to true.
                        peripheral.close();
                        mnowAdress="";
                        mBluedevicesAdapter.notifyDataSetChanged();
                        MainActivity.misuserdisconnect=true;
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .build()
                .show();
    }
    @Override
    public void connectcallback(){
        super.connectcallback();
        mBluedevicesAdapter.notifyDataSetChanged();
        // The voice setting is sent twice, 500 ms and 600 ms after the connection is reported.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendvoiceCommand(SettingsActivity.isTankVoice,true);

            }
        }, 500);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendvoiceCommand(SettingsActivity.isTankVoice,true);
            }
        }, 600);
    }
    @Override
    protected void onResume() {

        // Set before super.onResume, so base-class resume code already sees this screen's type and
        // an all-zero command buffer in indexes 0 to 7.
        ACTIVITY_TYPE=1;
        Senddata[0]=0;Senddata[1]=0;Senddata[2]=0;Senddata[3]=0;
        Senddata[4]=0; Senddata[5]=0;Senddata[6]=0;Senddata[7]=0;
        super.onResume();
        MobclickAgent.onResume(this);
        // Rebinding on each resume lets the list show changes made while another screen was in
        // front.
        reloadData();
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        ACTIVITY_TYPE=0;

    }
}
