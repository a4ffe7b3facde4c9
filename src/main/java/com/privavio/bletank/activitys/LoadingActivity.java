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
        SettingsActivity.isbtn1=sp.getBoolean("ponelvoice",true);
        SettingsActivity.isbtn2=sp.getBoolean("ponelvoice2",false);
        SettingsActivity.isbtn3=sp.getBoolean("gritvy",false);
        SettingsActivity.isbtn4=sp.getBoolean("forver",false);
    }
}
