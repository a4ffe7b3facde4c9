/*
 * Shows a splash layout, loads four saved settings into SettingsActivity's static flags, and one
 * second later opens the Bluetooth device screen with a fade transition.
 */
package com.privavio.bletank.activitys;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.privavio.bletank.R;

public class LoadingActivity extends AppCompatActivity {
    private Handler mhander=new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);


        // Posted before the settings are read, but it runs on this same thread a second later, so
        // the flags are loaded by then.
        mhander.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(LoadingActivity.this,BlueToothActivity.class);
                startActivityForResult(intent,201);
                 overridePendingTransition(R.anim.fate_outannimate,R.anim.fate_inannimate);
            }
        },1000);

        // read the settings
        SharedPreferences sp = getSharedPreferences("settinginfo", Context.MODE_PRIVATE);
        // The defaults apply on first launch: tank voice on, the other three off. Key names differ
        // from field names; for example, isUnlimitedAmmo comes from "gritvy".
        SettingsActivity.isTankVoice=sp.getBoolean("ponelvoice",true);
        SettingsActivity.isPhoneSound=sp.getBoolean("ponelvoice2",false);
        SettingsActivity.isUnlimitedAmmo=sp.getBoolean("gritvy",false);
        SettingsActivity.isGravityControl=sp.getBoolean("forver",false);
    }
}
