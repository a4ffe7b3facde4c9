package com.privavio.bletank.activitys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.afollestad.materialdialogs.MaterialDialog;
import com.privavio.bletank.R;
import com.privavio.bletank.views.FontBtn;

import java.util.Timer;
import java.util.TimerTask;

public class SettingsActivity extends BaseActivity {

    FontBtn btn1, btn2, btn3, btn4, btn5;
    public Timer mTimer;
    public Timer deadTimer;
    public static boolean isbtn1 = false;
    public static boolean isbtn2 = false;
    public static boolean isbtn3 = false;
    public static boolean isbtn4 = false;
    MaterialDialog mpro;
    public static int deadcount = 30;
    int touchcount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        btn1 = (FontBtn) findViewById(R.id.settinstank);
        btn2 = (FontBtn) findViewById(R.id.phonetank);
        btn3 = (FontBtn) findViewById(R.id.unsssbtn);
        btn4 = (FontBtn) findViewById(R.id.grivtybtn);
        btn5 = (FontBtn) findViewById(R.id.settingbacks);

        // build the revive countdown dialog
        if (mpro == null) {
            mpro = new MaterialDialog.Builder(SettingsActivity.this).content("Your tank has died and 30s is resurrected").title(deadcount + "s").cancelable(false).
                    callback(new MaterialDialog.ButtonCallback() {
                    }).build();
        }

        // get the state of btn1, set the color of the btn1
        if (isbtn1) {
            btn1.setBackground(getResources().getDrawable(R.drawable.btn1));
        } else {
            btn1.setBackground(getResources().getDrawable(R.drawable.btn2));
        }

        // get the state of btn2, set the color of the btn2
        if (isbtn2) {
            btn2.setBackground(getResources().getDrawable(R.drawable.btn1));
        } else {
            btn2.setBackground(getResources().getDrawable(R.drawable.btn2));
        }

        // get the state of btn3, set the color of the btn3
        if (isbtn3) {
            btn3.setBackground(getResources().getDrawable(R.drawable.btn1));
        } else {
            btn3.setBackground(getResources().getDrawable(R.drawable.btn2));
        }

        // get the state of btn4, set the color of the btn4
        if (isbtn4) {
            btn4.setBackground(getResources().getDrawable(R.drawable.btn1));
        } else {
            btn4.setBackground(getResources().getDrawable(R.drawable.btn2));
        }

        // back button
        btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // onClick for btn1, the sound volume mode control
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                touchcount++;
                if (touchcount <= 1) {
                    if (isbtn1) {
                        isbtn1 = false;
                        btn1.setBackground(getResources().getDrawable(R.drawable.btn2));
                    } else {
                        isbtn1 = true;
                        btn1.setBackground(getResources().getDrawable(R.drawable.btn1));
                    }
                    savesttings();
                }
            }
        });

        // onClick for btn2, phone control
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isbtn2) {
                    isbtn2 = false;
                    btn2.setBackground(getResources().getDrawable(R.drawable.btn2));
                } else {
                    isbtn2 = true;
                    btn2.setBackground(getResources().getDrawable(R.drawable.btn1));
                }
                savesttings();
            }
        });

        // onClick for btn3
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isbtn3) {
                    isbtn3 = false;
                    btn3.setBackground(getResources().getDrawable(R.drawable.btn2));
                } else {
                    isbtn3 = true;
                    btn3.setBackground(getResources().getDrawable(R.drawable.btn1));
                }
                savesttings();
            }
        });

        // onClick for btn4
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isbtn4) {
                    isbtn4 = false;
                    btn4.setBackground(getResources().getDrawable(R.drawable.btn2));
                } else {
                    isbtn4 = true;
                    btn4.setBackground(getResources().getDrawable(R.drawable.btn1));
                }
                savesttings();
            }
        });
    }

    private void savesttings() {
        SharedPreferences sp = getSharedPreferences("settinginfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("ponelvoice", isbtn1);
        editor.putBoolean("ponelvoice2", isbtn2);
        editor.putBoolean("gritvy", isbtn3);
        editor.putBoolean("forver", isbtn4);
        editor.commit();
    }

    // override onResume
    @Override
    protected void onResume() {
        super.onResume();
        Senddata[0] = 0;
        Senddata[1] = 0;
        Senddata[2] = 0;
        Senddata[3] = 0;
        Senddata[4] = 0;
        Senddata[5] = 0;
        Senddata[6] = 0;
        Senddata[7] = 0;
        timerTask();
    }

    @Override
    protected void onPause() {
        super.onPause();
        clancetimerTask();
    }

    // onDestory
    @Override
    protected void onDestroy() {
        clancetimerdeadTask();
        if (mpro != null) {
            mpro.dismiss();
        }
        super.onDestroy();
    }

    public void timerTask() {
        clancetimerTask();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        touchcount = 0;
                        sendvoiceCommand(isbtn1, true);
                    }
                });
            }
        }, 0, 80);
    }

    public void clancetimerTask() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    protected void notificationscallback(int xx) {
        super.notificationscallback(xx);
        MainActivity.mnowhp = xx;
        if (MainActivity.mnowhp == 160) {
            Animation alphaAnimation = new AlphaAnimation(1.0f, 0.2f);  // alpha effect
            alphaAnimation.setDuration(500);
            alphaAnimation.setRepeatCount(1000000);
            alphaAnimation.setRepeatMode(Animation.RESTART);
            mpro.show();
            timerdeadTask();
        }
    }

    public void timerdeadTask() {
        clancetimerdeadTask();
        deadcount = 30;
        deadTimer = new Timer();
        deadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deadcount--;
                        if (mpro.isShowing()) {
                            mpro.setTitle(deadcount + "s");
                        }
                        if (deadcount == 0) {
                            mpro.dismiss();
                            clancetimerdeadTask();
                            deadcount = 30;
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    public void clancetimerdeadTask() {
        if (deadTimer != null) {
            deadTimer.cancel();
        }
    }

}
