/*
 * Lets the user flip four static flags, each shown by swapping a button's background between btn1
 * (on) and btn2 (off), and saves all four to the "settinginfo" preferences after every change.
 * While the activity is resumed, an 80 ms timer resets the click counter and calls
 * sendvoiceCommand(isTankVoice, true) on each tick. Separately, notificationscallback copies each
 * reported hp into MainActivity.mnowhp and, at exactly 160, shows a non-cancelable dialog whose
 * title counts down once per second until a second timer closes it. The periodic timer starts in
 * onResume and stops in onPause, while the countdown timer and dialog are torn down in onDestroy.
 */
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

    FontBtn tankVoiceBtn, phoneSoundBtn, unlimitedAmmoBtn, gravityBtn, backBtn;
    /**
     * Periodic 80 ms timer built in timerTask; it is replaced rather than reused, since a
     * cancelled Timer cannot schedule again.
     */
    public Timer mTimer;
    /**
     * One-second countdown timer behind the revive dialog, created in timerdeadTask.
     */
    public Timer deadTimer;
    /**
     * The four flags are static, so they outlive this activity and are read back in onCreate to
     * pick each button's background; savesttings writes all four at once.
     */
    public static boolean isTankVoice = false;
    public static boolean isPhoneSound = false;
    public static boolean isUnlimitedAmmo = false;
    public static boolean isGravityControl = false;
    MaterialDialog mpro;
    /**
     * Seconds left on the revive dialog; reset to 30 when a countdown starts and again after it
     * reaches 0.
     */
    public static int deadcount = 30;
    /**
     * Counts tank-voice clicks since the last 80 ms tick; only the first click in each tick
     * toggles the flag.
     */
    int touchcount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        tankVoiceBtn = (FontBtn) findViewById(R.id.settinstank);
        phoneSoundBtn = (FontBtn) findViewById(R.id.phonetank);
        unlimitedAmmoBtn = (FontBtn) findViewById(R.id.unsssbtn);
        gravityBtn = (FontBtn) findViewById(R.id.grivtybtn);
        backBtn = (FontBtn) findViewById(R.id.settingbacks);

        // build the revive countdown dialog
        if (mpro == null) {
            // The title is filled from deadcount once, when the dialog is built, and later updated
            // by timerdeadTask; cancelable(false) stops back presses and outside taps from closing
            // it, so the countdown is what dismisses it.
            mpro = new MaterialDialog.Builder(SettingsActivity.this).content("Your tank has died and 30s is resurrected").title(deadcount + "s").cancelable(false).
                    callback(new MaterialDialog.ButtonCallback() {
                    }).build();
        }

        // get the state of tankVoiceBtn, set the color of the tankVoiceBtn
        if (isTankVoice) {
            tankVoiceBtn.setBackground(getResources().getDrawable(R.drawable.btn1));
        } else {
            tankVoiceBtn.setBackground(getResources().getDrawable(R.drawable.btn2));
        }

        // get the state of phoneSoundBtn, set the color of the phoneSoundBtn
        if (isPhoneSound) {
            phoneSoundBtn.setBackground(getResources().getDrawable(R.drawable.btn1));
        } else {
            phoneSoundBtn.setBackground(getResources().getDrawable(R.drawable.btn2));
        }

        // get the state of unlimitedAmmoBtn, set the color of the unlimitedAmmoBtn
        if (isUnlimitedAmmo) {
            unlimitedAmmoBtn.setBackground(getResources().getDrawable(R.drawable.btn1));
        } else {
            unlimitedAmmoBtn.setBackground(getResources().getDrawable(R.drawable.btn2));
        }

        // get the state of gravityBtn, set the color of the gravityBtn
        if (isGravityControl) {
            gravityBtn.setBackground(getResources().getDrawable(R.drawable.btn1));
        } else {
            gravityBtn.setBackground(getResources().getDrawable(R.drawable.btn2));
        }

        // back button
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // onClick for tankVoiceBtn, the sound volume mode control
        tankVoiceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With taps at 0 ms and 30 ms inside one tick, the first raises touchcount to 1
                // and toggles, the second raises it to 2 and is ignored until the timer sets it
                // back to 0.
                touchcount++;
                if (touchcount <= 1) {
                    if (isTankVoice) {
                        isTankVoice = false;
                        tankVoiceBtn.setBackground(getResources().getDrawable(R.drawable.btn2));
                    } else {
                        isTankVoice = true;
                        tankVoiceBtn.setBackground(getResources().getDrawable(R.drawable.btn1));
                    }
                    // Saves all four flags, not just this one, so the stored values match every
                    // field after each change.
                    savesttings();
                }
            }
        });

        // onClick for phoneSoundBtn, phone control
        phoneSoundBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike tankVoiceBtn, this toggle has no touchcount check, so every click flips
                // it; the same holds for the two toggles below.
                if (isPhoneSound) {
                    isPhoneSound = false;
                    phoneSoundBtn.setBackground(getResources().getDrawable(R.drawable.btn2));
                } else {
                    isPhoneSound = true;
                    phoneSoundBtn.setBackground(getResources().getDrawable(R.drawable.btn1));
                }
                savesttings();
            }
        });

        // onClick for unlimitedAmmoBtn
        unlimitedAmmoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isUnlimitedAmmo) {
                    isUnlimitedAmmo = false;
                    unlimitedAmmoBtn.setBackground(getResources().getDrawable(R.drawable.btn2));
                } else {
                    isUnlimitedAmmo = true;
                    unlimitedAmmoBtn.setBackground(getResources().getDrawable(R.drawable.btn1));
                }
                savesttings();
            }
        });

        // onClick for gravityBtn
        gravityBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isGravityControl) {
                    isGravityControl = false;
                    gravityBtn.setBackground(getResources().getDrawable(R.drawable.btn2));
                } else {
                    isGravityControl = true;
                    gravityBtn.setBackground(getResources().getDrawable(R.drawable.btn1));
                }
                savesttings();
            }
        });
    }

    private void savesttings() {
        // All four flags go into one private file under fixed keys; anything reading them must use
        // the same file name and key strings.
        SharedPreferences sp = getSharedPreferences("settinginfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("ponelvoice", isTankVoice);
        editor.putBoolean("ponelvoice2", isPhoneSound);
        editor.putBoolean("gritvy", isUnlimitedAmmo);
        editor.putBoolean("forver", isGravityControl);
        // commit() writes synchronously and returns only once the write has finished, unlike
        // apply().
        editor.commit();
    }

    // override onResume
    @Override
    protected void onResume() {
        super.onResume();
        // Clears the eight entries of the inherited Senddata array before the periodic timer
        // starts.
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
        // Stops the 80 ms timer, so sendvoiceCommand is not called while paused; the death
        // countdown keeps running until onDestroy.
        clancetimerTask();
    }

    // onDestory
    @Override
    protected void onDestroy() {
        // Stops further countdown ticks and closes the dialog before the activity goes away.
        clancetimerdeadTask();
        if (mpro != null) {
            mpro.dismiss();
        }
        super.onDestroy();
    }

    public void timerTask() {
        // Cancels any earlier timer first, so repeated onResume calls leave only one timer
        // ticking.
        clancetimerTask();
        mTimer = new Timer();
        // The first run is immediate (delay 0), then every 80 ms; the work is posted through
        // mHandler so it runs on that handler's thread instead of the Timer's background thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        touchcount = 0;
                        sendvoiceCommand(isTankVoice, true);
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
    protected void notificationscallback(int hp) {
        super.notificationscallback(hp);
        // Every reported hp is stored globally before the check, so MainActivity sees it even when
        // no dialog opens.
        MainActivity.mnowhp = hp;
        // Only an hp of exactly 160 opens the revive dialog and restarts the countdown; any other
        // value just updates mnowhp.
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
        // The first tick runs at once and shows 29s; the tick at about 29 s brings deadcount to 0,
        // sets the title to 0s, dismisses the dialog, cancels this timer and resets deadcount to
        // 30 for the next time.
        deadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deadcount--;
                        // The title changes only while the dialog is showing, but the count keeps
                        // running down even if the dialog was closed some other way.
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
        // Timer.cancel may be repeated without effect, so this is fine to call after the countdown
        // has already cancelled itself.
        if (deadTimer != null) {
            deadTimer.cancel();
        }
    }

}
