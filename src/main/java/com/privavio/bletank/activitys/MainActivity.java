/*
 * Drives a tank-controller screen. Touch buttons, a rocker view or the device orientation sensor
 * set flags in Senddata, and an 80 ms timer calls sendCommand on each tick. On each tick the timer
 * turns the current direction into flags 0–3 and updates the ammo counters. Button listeners own
 * flags 4–7: left, right, cannon and shell. Health values arriving through notificationscallback
 * hide hearts, and the value 160 starts a blinking animation, a non-cancelable dialog and a
 * 30-second countdown. onResume starts the send timer and chooses the input source; onPause stops
 * both timers and clears all eight flags.
 */
package com.privavio.bletank.activitys;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.privavio.bletank.R;
import com.privavio.bletank.views.FontBtn;
import com.privavio.bletank.views.RockerBtn;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends BaseActivity, which supplies Senddata, mHandler, sendCommand, the play and stopplay
 * methods, and the connection callbacks overridden below.
 */
public class MainActivity extends BaseActivity {


    /**
     * Four heart icons. Health updates hide them starting from hear1, so hear4 is the last one
     * left visible.
     */
    ImageView hear1, hear2, hear3, hear4;

    FontBtn mgannum, mboomnum;
    FontBtn back, msttings;
    RockerBtn mrockbtn;
    ImageButton mBtnright, mBtnleft, mBtnganadd, mBtnboom, mBtngan, mBtnboomadd;
    /**
     * Cannon and shell counters. Both start at 1000 and the add buttons refill them to 1000. They
     * belong to the instance, unlike the static mnowhp.
     */
    int mgannumm = 1000, boomnumm = 1000;


    /**
     * Each Timer is replaced rather than restarted, because a java.util.Timer cannot schedule
     * tasks after cancel().
     */
    public Timer deadTimer;
    public Timer mTimer;
    /**
     * Direction used on each tick. The send timer writes it from the rocker, the orientation
     * listener writes it when gravity control is on, and the back button writes it before closing.
     */
    public RockerBtn.FORWORD nowforword = RockerBtn.FORWORD.NOR;

    MySensorEventListener mySensorEventListener;

    private SensorManager mSensorManager;

    public static boolean misuserdisconnect = false;
    /**
     * Last reported health, kept static so a new instance of this screen starts from it; 175
     * leaves all four hearts visible.
     */
    public static int mnowhp = 175;
    /**
     * Set by getWindDisplay from the screen density.
     */
    public static float scale = 1.0f;

    /**
     * Death countdown dialog, built once in onCreate; timerdeadTask rewrites its title every
     * second.
     */
    MaterialDialog mpro;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        hear1 = (ImageView) findViewById(R.id.heart);
        hear2 = (ImageView) findViewById(R.id.heart1);
        hear3 = (ImageView) findViewById(R.id.heart2);
        hear4 = (ImageView) findViewById(R.id.heart3);
        mgannum = (FontBtn) findViewById(R.id.gannum);
        mboomnum = (FontBtn) findViewById(R.id.boomnum);
        back = (FontBtn) findViewById(R.id.mainbacktn);
        msttings = (FontBtn) findViewById(R.id.mainsetting);
        mBtnright = (ImageButton) findViewById(R.id.rightbtn);
        mBtnleft = (ImageButton) findViewById(R.id.leftbtn);
        mBtngan = (ImageButton) findViewById(R.id.gankshow);
        mBtnboom = (ImageButton) findViewById(R.id.booshow);
        mBtnganadd = (ImageButton) findViewById(R.id.gankadd);
        mBtnboomadd = (ImageButton) findViewById(R.id.boomadd);


        /*
        * 返回
        * */
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rocker is disabled and both timers are stopped first, so no tick can
                // overwrite the final command sent below.
                mrockbtn.setEnabled(false);
                clancetimerTask();
                clancetimerdeadTask();
                // The rocker is reset and its direction read back into nowforword, then mapped
                // into flags 0–3, so the last sendCommand carries that direction before the screen
                // closes.
                mrockbtn.setforword();
                nowforword = mrockbtn.getfoword();
                setarrybyforwod();
                sendCommand();
                finish();
            }
        });

         /*
        * 设置
        * */
        msttings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mintent = new Intent(MainActivity.this, SettingsActivity.class);
                // Changes made in settings take effect when onResume rereads the SettingsActivity
                // flags.
                startActivityForResult(mintent, 202);
            }
        });

        // Shows the starting counts; onResume replaces them with ∞ when unlimited ammo is on.
        mgannum.setText(mgannumm + "");
        mboomnum.setText(boomnumm + "");

        /********************************************************************
         * 死亡复活倒计时对话框
         **********************************************************************/
        if (mpro == null)
            mpro = new MaterialDialog.Builder(this)
                    .content("Your tank has died and 30s is resurrected")
                    .title(deadcount + "s")
                    .cancelable(false)
                    .callback(new MaterialDialog.ButtonCallback() {

                    })
                    .build();

        /********************************************************************
         * 左圆边
         *
         **********************************************************************/
        mBtnleft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Flag 4 stays at 1 while the finger is down. Returning true keeps this view
                // receiving the matching ACTION_UP.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Senddata[4] = 1;
                        break;
                    case MotionEvent.ACTION_UP:
                        Senddata[4] = 0;
                        break;
                }
                return true;
            }
        });
        /********************************************************************
         *  右圆边
         **********************************************************************/

        mBtnright.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Same press-and-hold pattern as the left button, on flag 5.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Senddata[5] = 1;
                        break;
                    case MotionEvent.ACTION_UP:
                        Senddata[5] = 0;
                        break;
                }
                return true;
            }
        });

        /********************************************************************
         * 炮弹
         **********************************************************************/
        mBtnboom.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // A pointer outside the button's bounds clears the shell flag, so sliding off the
                // button works like a release.
                if (event.getX() > v.getWidth() || event.getY() > v.getHeight() ||
                        event.getX() < 0 || event.getY() < 0) {
                    Senddata[7] = 0;
                }

                switch (event.getAction()) {


                    // Each press spends one shell at once; the send timer later clamps the count
                    // at zero and shows it. Example: 1000 becomes 999 on press and is displayed on
                    // the next 80 ms tick.
                    case MotionEvent.ACTION_DOWN:
                        boomnumm -= 1;
                        Senddata[7] = 1;
                        // The flag is a pulse: it is cleared 170 ms later even if the finger is
                        // still down, which spans about two 80 ms send ticks. The shell sound
                        // plays at that moment only if shells remain.
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                Senddata[7] = 0;
                                if (boomnumm > 0) {
                                    if (SettingsActivity.isPhoneSound)
                                        play(TYPE.BOOM, false);
                                }
                            }
                        }, 170);


                        break;
                    case MotionEvent.ACTION_UP:
                        Senddata[7] = 0;
                        break;
                }


                return true;
            }
        });
        /********************************************************************
         * 加农炮
         **********************************************************************/
        mBtngan.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {

                /********************************************************************
                 * 血量为161或163时直接关闭加农炮按钮并且音效停止
                 **********************************************************************/
                if (mnowhp == 161 || mnowhp == 163) {
                    Senddata[6] = 0;
                    stopplay2();

                    return true;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The cannon sound starts only when phone sound is on and rounds remain.
                        // The flag is set either way, and the send timer does the counting.
                        if (SettingsActivity.isPhoneSound)
                            if (mgannumm > 0)
                                if (SettingsActivity.isPhoneSound)
                                    playgan();
                        Senddata[6] = 1;
                        break;
                    case MotionEvent.ACTION_UP:
                        Senddata[6] = 0;
                        stopplay2();
                        break;
                }

                /******************************
                 * 超出按钮边界同样停止
                 *
                 */

                if (event.getX() > v.getWidth() || event.getY() > v.getHeight() ||
                        event.getX() < 0 || event.getY() < 0) {
                    Senddata[6] = 0;
                    stopplay2();
                }
                return true;
            }
        });

        /********************************************************************
         * 加农炮点击增加数量
         **********************************************************************/
        mBtnganadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A refill applies only in limited mode. With unlimited ammo the counters show ∞
                // and the counts are left unchanged.
                if (!SettingsActivity.isUnlimitedAmmo) {
                    mgannumm = 1000;
                    mgannum.setText(mgannumm + "");
                }


            }
        });
        /********************************************************************
         * 炮弹点击增加数量
         **********************************************************************/
        mBtnboomadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!SettingsActivity.isUnlimitedAmmo) {
                    boomnumm = 1000;
                    mboomnum.setText(boomnumm + "");
                }
            }
        });


        /********************************************************************
         *摇杆点击控制
         **********************************************************************/
        mrockbtn = (RockerBtn) findViewById(R.id.m_rockerbutton1);

        /********************************************************************
         * 陀螺仪控制
         **********************************************************************/
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // TYPE_ORIENTATION reports azimuth, pitch and roll in degrees, which MySensorEventListener
        // compares against ±18.
        mOrientation = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // The listener is registered only in onResume, and only when gravity control is on.
        mySensorEventListener = new MySensorEventListener();


    }

    /********************************************************************
     * 根据屏幕密度设置缩放比例 0.8，可以调整
     ****/
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
        // Density is read again on each focus change; scale is static, so the last value computed
        // is the one shared.
        getWindDisplay();
    }

    public void getWindDisplay() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Example: 240 dpi gives 0.8, while 320 or 560 dpi gives 1. The last two branches yield
        // the same value.
        int screendpi = displayMetrics.densityDpi;
        if (screendpi < 300) {
            scale = 0.8f;
        } else if (screendpi < 500 && screendpi >= 300) {
            scale = 1f;
        } else {
            scale = 1f;
        }

    }


    /**
     * Maps nowforword onto flags 0–3 of Senddata, and every case overwrites all four. Example: UP
     * writes 1,0,0,0 and DOWNRIGHT writes 0,0,0,1. The NOR case also calls stopplay.
     */
    private void setarrybyforwod() {

        switch (nowforword) {

            case UP:
                Senddata[0] = 1;
                Senddata[1] = 0;
                Senddata[2] = 0;
                Senddata[3] = 0;
                Log.d("tag", "up");

                break;
            case UPLEFT:
                Senddata[0] = 1;
                Senddata[1] = 0;
                Senddata[2] = 1;
                Senddata[3] = 0;
                Log.d("tag", "UPLEFT");

                break;
            case UPRGIHT:

                Senddata[0] = 0;
                Senddata[1] = 1;
                Senddata[2] = 1;
                Senddata[3] = 0;
                Log.d("tag", "UPRGIHT");


                break;
            case LEFT:

                Senddata[0] = 1;
                Senddata[1] = 1;
                Senddata[2] = 0;
                Senddata[3] = 0;
                Log.d("tag", "LEFT");

                break;
            case RIGHT:

                Senddata[0] = 0;
                Senddata[1] = 0;
                Senddata[2] = 1;
                Senddata[3] = 0;
                Log.d("tag", "RIGHT");


                break;
            case DOWN:
                Senddata[0] = 0;
                Senddata[1] = 1;
                Senddata[2] = 0;
                Senddata[3] = 0;
                Log.d("tag", "DOWN");

                break;
            case DOWNLEFT:

                Senddata[0] = 1;
                Senddata[1] = 1;
                Senddata[2] = 1;
                Senddata[3] = 0;
                Log.d("tag", "DOWNLEFT");


                break;
            case DOWNRIGHT:
                Senddata[0] = 0;
                Senddata[1] = 0;
                Senddata[2] = 0;
                Senddata[3] = 1;
                Log.d("tag", "DOWNRIGHT");
                break;

            case NOR:
                Senddata[0] = 0;
                Senddata[1] = 0;
                Senddata[2] = 0;
                Senddata[3] = 0;

                stopplay();
                Log.d("tag", "NOR");
                break;

        }
    }

    /**
     * Restarts the 80 ms send loop: the old timer is cancelled, then a task is scheduled with no
     * initial delay. Each tick is posted to mHandler, so the rocker reads and counter view updates
     * go through that handler instead of running on the Timer's own thread.
     */
    public void timerTask() {
        clancetimerTask();
        mTimer = new Timer();

        mTimer.schedule(new TimerTask() {
            public void run() {

                mHandler.post(new Runnable() {

                    public void run() {
                        /********************************************************************
                         * 陀螺仪操控时不读取摇杆方向 否则实时改变
                         **********************************************************************/
                        if (!SettingsActivity.isGravityControl)
                            nowforword = mrockbtn.getfoword();
                        // With gravity control on, this still runs every tick, using the direction
                        // last written by the sensor listener.
                        setarrybyforwod();
                        /********************************************************************
                         * 非无限模式时更新弹药数
                         **********************************************************************/
                        if (!SettingsActivity.isUnlimitedAmmo) {
                            // Shells were already decremented on press, so here the count is only
                            // clamped and shown. If it fell below zero, the flag is cleared before
                            // sendCommand, so that shot goes out as 0.
                            if (Senddata[7] == 1) {
                                if (boomnumm < 0) {
                                    boomnumm = 0;
                                    Senddata[7] = 0;
                                    mboomnum.setText(boomnumm + "");
                                } else {
                                    mboomnum.setText(boomnumm + "");
                                }
                            }
                            if (Senddata[6] == 1) {
                                // Cannon rounds drain once per tick while held. Holding for one
                                // second is about 12 ticks, so 1000 rounds last roughly 80
                                // seconds. Reaching -1 clamps the count to 0 and clears the flag
                                // before sending.
                                mgannumm -= 1;

                                if (mgannumm < 0) {
                                    mgannumm = 0;
                                    Senddata[6] = 0;
                                    mgannum.setText(mgannumm + "");
                                } else {
                                    mgannum.setText(mgannumm + "");
                                }
                            }
                        }

                        // Called on every tick whether or not any flag changed, so a held button
                        // is repeated for as long as it stays set.
                        sendCommand();
                    }
                });

            }
        }, 0, 80);
    }

    /**
     * The null check covers calls made before any timer exists. Cancelling a Timer that is already
     * cancelled has no effect.
     */
    public void clancetimerTask() {
        if (mTimer != null)
            mTimer.cancel();
    }

    /**
     * Seconds left on the death countdown. It is static and is reset to 30 both when the countdown
     * starts and when it ends.
     */
    public static int deadcount = 30;

    /**
     * The first tick runs at once, so the title drops from 30 to 29 immediately and the dialog
     * closes about 29 seconds later. At zero the timer cancels itself, the blinking hearts stop
     * and the count is reset.
     */
    public void timerdeadTask() {

        clancetimerdeadTask();
        deadcount = 30;
        deadTimer = new Timer();
        deadTimer.schedule(new TimerTask() {
            public void run() {

                mHandler.post(new Runnable() {
                    public void run() {

                        deadcount--;
                        // The title is updated only while the dialog is showing; the count keeps
                        // running either way.
                        if (mpro.isShowing()) mpro.setTitle(deadcount + "s");
                        if (deadcount == 0) {
                            mpro.dismiss();
                            clancetimerdeadTask();
                            hear1.clearAnimation();
                            hear2.clearAnimation();
                            hear3.clearAnimation();
                            hear4.clearAnimation();
                            deadcount = 30;
                        }
                    }
                });

            }
        }, 0, 1000);
    }

    public void clancetimerdeadTask() {
        if (deadTimer != null)
            deadTimer.cancel();
    }


    @Override
    protected void onResume() {
        ACTIVITY_TYPE = 0;
        super.onResume();

        timerTask();

        // Redraws the hearts from the static mnowhp, so a newly created instance still shows the
        // last reported health.
        initview(mnowhp);


        // Gravity control swaps the input source: the sensor drives nowforword and the rocker is
        // hidden. Otherwise the listener is removed and the rocker is shown.
        if (SettingsActivity.isGravityControl) {
            mSensorManager.registerListener(mySensorEventListener, mOrientation, SensorManager.SENSOR_DELAY_GAME);
            mrockbtn.setVisibility(View.INVISIBLE);

        } else {
            mSensorManager.unregisterListener(mySensorEventListener);
            mrockbtn.setVisibility(View.VISIBLE);
        }

        if (SettingsActivity.isPhoneSound) {
            playwait();
            play(TYPE.FIRE, false);
        }


        if (SettingsActivity.isUnlimitedAmmo) {

            mgannum.setText("∞");
            mboomnum.setText("∞");
        } else {
            mgannum.setText(mgannumm + "");
            mboomnum.setText(boomnumm + "");

        }


    }

    @Override
    protected void onPause() {

        // Both timers stop here and only the send timer restarts in onResume, so a countdown that
        // was running is abandoned.
        clancetimerTask();
        clancetimerdeadTask();
        // The dialog is dismissed because the timer that would have closed it was just cancelled.
        if (mpro != null) mpro.dismiss();
        mSensorManager.unregisterListener(mySensorEventListener);

        // All eight flags are cleared, so the timer restarted in onResume does not resend buttons
        // that were held when the screen was left.
        Senddata[0] = 0;
        Senddata[1] = 0;
        Senddata[2] = 0;
        Senddata[3] = 0;
        Senddata[4] = 0;
        Senddata[5] = 0;
        Senddata[6] = 0;
        Senddata[7] = 0;
        super.onPause();
    }

    /********************************************************************
     * 当接收到设备回调的血量信息
     **********************************************************************/
    @Override
    protected void notificationscallback(int hp) {
        super.notificationscallback(hp);


        // Every update first shows all four hearts, then hides some by value: 161 hides three, 163
        // hides two and 167 hides one. Any other value, such as 175, leaves all four visible.
        hear1.setVisibility(View.VISIBLE);
        hear2.setVisibility(View.VISIBLE);
        hear3.setVisibility(View.VISIBLE);
        hear4.setVisibility(View.VISIBLE);
        // Stored statically, so it also gates the cannon button and is reused by initview on the
        // next resume.
        mnowhp = hp;
        // 160 keeps all hearts visible but makes them blink. It also shows the death dialog and
        // starts the 30-second countdown, which clears the animation when it ends.
        if (hp == 160) {
            hear1.setVisibility(View.VISIBLE);
            hear2.setVisibility(View.VISIBLE);
            hear3.setVisibility(View.VISIBLE);
            hear4.setVisibility(View.VISIBLE);

            // Alpha goes from 1 to 0.2 over 500 ms and restarts each time. The very large repeat
            // count keeps it running until clearAnimation is called by the countdown or by
            // initview.
            Animation animation = new AlphaAnimation(1, 0.2f);
            animation.setDuration(500);
            animation.setRepeatCount(1000000);
            animation.setRepeatMode(Animation.RESTART);
            hear1.startAnimation(animation);
            hear2.startAnimation(animation);
            hear3.startAnimation(animation);
            hear4.startAnimation(animation);
            mpro.show();

            timerdeadTask();
        }
        // The shooting sound plays for 161, 163 and 167 only, and only when phone sound is on.
        if (hp == 161) {
            if (SettingsActivity.isPhoneSound)
                play(TYPE.SHOOT, false);
            hear1.setVisibility(View.INVISIBLE);
            hear2.setVisibility(View.INVISIBLE);
            hear3.setVisibility(View.INVISIBLE);
        }
        if (hp == 163) {
            if (SettingsActivity.isPhoneSound)
                play(TYPE.SHOOT, false);
            hear1.setVisibility(View.INVISIBLE);
            hear2.setVisibility(View.INVISIBLE);
        }
        if (hp == 167) {
            if (SettingsActivity.isPhoneSound)
                play(TYPE.SHOOT, false);
            hear1.setVisibility(View.INVISIBLE);
        }

    }


    /********************************************************************
     * 根据当前血量初始化心形显示
     **********************************************************************/
    protected void initview(int hp) {

        // All hearts are made visible and any blinking is stopped before the stored health is
        // applied, so nothing is left over from an earlier state.
        hear1.setVisibility(View.VISIBLE);
        hear2.setVisibility(View.VISIBLE);
        hear3.setVisibility(View.VISIBLE);
        hear4.setVisibility(View.VISIBLE);


        hear1.clearAnimation();
        hear2.clearAnimation();
        hear3.clearAnimation();
        hear4.clearAnimation();

        // A stored 160 is turned into 175, so returning to the screen shows four hearts without
        // the death dialog.
        if (mnowhp == 160) mnowhp = 175;


        if (mnowhp == 160) {
            hear1.setVisibility(View.VISIBLE);
            hear2.setVisibility(View.VISIBLE);
            hear3.setVisibility(View.VISIBLE);
            hear4.setVisibility(View.VISIBLE);
            Animation animation = new AlphaAnimation(1, 0.2f);
            animation.setDuration(500);
            animation.setRepeatCount(1000000);
            animation.setRepeatMode(Animation.RESTART);
            hear1.startAnimation(animation);
            hear2.startAnimation(animation);
            hear3.startAnimation(animation);
            hear4.startAnimation(animation);
            mpro.show();

        }
        // Same heart rules as notificationscallback, but with no sounds.
        if (mnowhp == 161) {
            hear1.setVisibility(View.INVISIBLE);
            hear2.setVisibility(View.INVISIBLE);
            hear3.setVisibility(View.INVISIBLE);
        }
        if (mnowhp == 163) {
            hear1.setVisibility(View.INVISIBLE);
            hear2.setVisibility(View.INVISIBLE);
        }
        if (mnowhp == 167) {
            hear1.setVisibility(View.INVISIBLE);
        }


    }

    /********************************************************************
     * 回调 连接完后来初始化状态
     **********************************************************************/
    @Override
    public void connectcallback() {
        super.connectcallback();
        // Once the connection is up, the current tank-voice setting is sent three times in a row.
        sendvoiceCommand(SettingsActivity.isTankVoice, true);
        sendvoiceCommand(SettingsActivity.isTankVoice, true);
        sendvoiceCommand(SettingsActivity.isTankVoice, true);


    }

    /*************************************************************
     * 陀螺仪实现内容
     */

    class MySensorEventListener implements SensorEventListener {


        @Override
        public void onSensorChanged(SensorEvent event) {

            // For the orientation sensor these are azimuth, pitch and roll; azimuth is only
            // logged.
            float azimuth = event.values[0];
            float pitch = event.values[1];
            float roll = event.values[2];

            // Roll is tested before pitch, so a tilt past 18 degrees on both axes is decided by
            // roll. Example: roll 25 with pitch -30 gives DOWN, roll 5 with pitch -30 gives RIGHT,
            // and values within ±18 on both axes give NOR. No diagonal direction is produced here.
            if (roll > 18) nowforword = RockerBtn.FORWORD.DOWN;
            else if (roll < -18) nowforword = RockerBtn.FORWORD.UP;
            else if (pitch < -18) nowforword = RockerBtn.FORWORD.RIGHT;
            else if (pitch > 18) nowforword = RockerBtn.FORWORD.LEFT;
            else nowforword = RockerBtn.FORWORD.NOR;


            Log.d("tag", "值a=  " + azimuth + "值b=  " + pitch + "值c=   " + roll);

        }

        /**
         * Accuracy changes are ignored; only the readings matter.
         */
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

    }


}
