/*
 * Lets the user pick a floating-window model and an opacity, then starts FloatingViewService with
 * both and closes itself. On the first tap of a new day of the month, it first tries to load a
 * rewarded ad while a progress dialog and a 3-second repeating timer run. The window then opens
 * when the reward is earned, the load fails, the ad fails to show, or the timer runs out first.
 * Click handlers, the timer and the ad callbacks share state through fields, and the "score"
 * preferences hold the opacity and the day a reward was last earned. Each onStart sends the
 * service a stop action.
 */
package com.galvarel.phonewindow;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Calendar;
import java.util.Date;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code matched in onActivityResult; askPermission launches the settings screen with
     * startActivity, not for a result.
     */
    private static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION = 2084;
    /**
     * Opacity sent to the service, kept between runs under "counttt" (default 50); only the seek
     * bar's touch release and that stored value set it.
     */
    int opacity;
    /**
     * Model code of the last tapped button (-2, -1, 0 or 1 to 6), read later by whichever path
     * finally calls setupView, since the ad callbacks run after the click returns.
     */
    int nt_model_number_selected;

    private InterstitialAd mInterstitialAd;
    private RewardedAd mRewardedAd;

    /**
     * Progress dialog of the current ad wait; setProgressbarInvisible and setProgress check it for
     * null, since it exists only after the first wait starts.
     */
    private ProgressDialog dialog;
    private Handler handler;

    /**
     * is_ad_loaded stops the timer's timeout from opening the window a second time; the timeout
     * flag makes ad callbacks that arrive after the timeout do nothing.
     */
    boolean is_ad_loaded,isTimeOverLoadingAdtakingTooMuchTime;
    /**
     * Seconds counted by the timer, in steps of 3, toward its limit of 20.
     */
    public int nt_seconds_passed_trying_to_load_ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xEE091D4D));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Preloads an interstitial and the banner below with test-device requests.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        mInterstitialAd.loadAd(new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build());

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        mAdView.loadAd(adRequest);

        initializeButtonTapClickListeners();
        checkOverlayPermissionIfNotGrantedAskForPermission();

    }//end method onCreate()

    private void initializeButtonTapClickListeners() {

        findViewById(R.id.b_mov_large).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every button stores its own model code and then takes the same daily-ad path.
                nt_model_number_selected = -2;
                manageFullScreenAdWithDayChange();
            }
        });
        findViewById(R.id.b_mov_small).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nt_model_number_selected = -1;
                manageFullScreenAdWithDayChange();
            }
        });
        findViewById(R.id.b_top).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nt_model_number_selected = 1;
                manageFullScreenAdWithDayChange();
            }
        });
        findViewById(R.id.b_middle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nt_model_number_selected = 2;
                manageFullScreenAdWithDayChange();
            }
        });
        findViewById(R.id.b_bottom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nt_model_number_selected = 3;
                manageFullScreenAdWithDayChange();
            }
        });
        findViewById(R.id.b_circular_top).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nt_model_number_selected = 4;
                manageFullScreenAdWithDayChange();
            }
        });
        findViewById(R.id.b_circular_middle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nt_model_number_selected = 5;
                manageFullScreenAdWithDayChange();
            }
        });
        findViewById(R.id.b_circular_bottom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nt_model_number_selected = 6;
                manageFullScreenAdWithDayChange();
            }
        });
        findViewById(R.id.b_zigzag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nt_model_number_selected = 0;
                manageFullScreenAdWithDayChange();
            }
        });


        // Restores the saved opacity before the listener and the bar's position are set from it.
        SharedPreferences sharedPreferences = getSharedPreferences("score", MODE_PRIVATE);
        opacity = sharedPreferences.getInt("counttt", 50);

        SeekBar myControl = findViewById(R.id.seekBar);

        myControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Tracks the bar during a drag; opacity copies it only when the touch ends, so taps
            // and drags save just their final value.
            int progressChangedValue = 30;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressChangedValue = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                opacity = progressChangedValue;
            }
        });
        // Moves the bar to the restored opacity. This does not write opacity back, as only
        // onStopTrackingTouch does.
        myControl.setProgress(opacity);

    }

    public void checkOverlayPermissionIfNotGrantedAskForPermission() {
        // Check if the application has draw over other apps permission or not?
        //This permission is by default available for API<23. But for API >= 23
        //you have to ask for the permission in runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            //If the draw over permission is not available explain why it is needed
            //and offer to open the settings screen.
            showAlertWhyPermissionIsNeeded();
        }
    }

    public void showAlertWhyPermissionIsNeeded() {

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog sets no negative button, so only "Open Settings"
                                // leads anywhere.
                                askPermission(); // call actual permission question
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(
                "Half Screen Power Saver needs Apps overlay/Draw over other apps permission to work properly, please allow this permission"
        )
                .setPositiveButton("Open Settings", listener);
        builder.show();
    }

    public void askPermission() {
        Intent intent = new Intent(Settings
                .ACTION_MANAGE_OVERLAY_PERMISSION);
        // The settings screen opens in its own task, is left out of history and recents, and
        // leaves this activity in place underneath.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    /**
     * Runs last on every path that starts or stops the window. It dismisses any wait dialog, saves
     * the opacity and sends the model and opacity to the service.
     */
    public void setupView(int model_number,boolean is_stop) {

        setProgressbarInvisible();

        System.out.println("permission start window calling, button tapped, is stop "+is_stop);

        //start or stop the floating window service
        Intent intent = new Intent(MainActivity.this, FloatingViewService.class);
        intent.putExtra("MODEL", model_number);
        intent.putExtra("OPACITY", opacity);
        SharedPreferences sharedPreferences = getSharedPreferences("score", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("counttt", opacity);
        // commit writes synchronously, so the value is on disk before finish may end the activity.
        editor.commit();

        // The static flag is set before startService, so code reading it sees the new state at
        // once.
        if(!is_stop) {
            intent.setAction(Constants.ACTION.STARTFOREGROUND_ACTION);
            FloatingViewService.IS_SERVICE_RUNNING = true;
        } else {
            intent.setAction(Constants.ACTION.STOPFOREGROUND_ACTION);
            FloatingViewService.IS_SERVICE_RUNNING = false;
        }
        startService(intent);
        // Only a start closes the activity. A stop comes from onStart and must leave the screen
        // open.
        if(!is_stop) {
            finish();
        }
    }
    public void stopService() {
        FloatingViewService.IS_SERVICE_RUNNING = true;
        // Model 0 is only a placeholder here, since a stop request does not depend on it.
        setupView(0,true);

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent mintent ) {
        //Check if the permission is granted or not.
        if (requestCode == CODE_DRAW_OVER_OTHER_APP_PERMISSION) {
            System.out.println("permission allowed onActivityResult");
            // A granted result is only logged. A refusal shows a toast, and other request codes go
            // to the superclass.
            if(resultCode == RESULT_OK) {
                System.out.println("permission allowed OK onActivityResult");
            } else { //Permission is not available

                Toast.makeText(this,
                        "Draw over other app permission not available. Closing the application",
                        Toast.LENGTH_SHORT).show();
                System.out.println("permission not allowed onActivityResult");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, mintent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every time this screen becomes visible, a stop is sent, so the floating window is
        // stopped while the user chooses again.
        stopService();
    }

    public void manageFullScreenAdWithDayChange() {

        // Cleared per tap, so late callbacks from an earlier wait cannot block this one.
        isTimeOverLoadingAdtakingTooMuchTime=false;
        Date date=Calendar.getInstance().getTime();
        // Only the day of the month (1 to 31) is compared. A stored 5 matches the 5th of any
        // month, and the default 0 matches no day, so a first tap always tries the ad.
        int nt_current_day=date.getDate();
        if(getLastStoredDay()!=nt_current_day) {
            // Loading and the timer start together. Whichever finishes first decides, and the
            // other sees the flags.
            loadRewardedAd();
            setTimerIfTakingTooMuchTime();
        } else {
            setupView(nt_model_number_selected,false);
        }
    }
    public void setTimerIfTakingTooMuchTime() {
        handler = new Handler();
        nt_seconds_passed_trying_to_load_ad=0;
        is_ad_loaded=false;
        setProgressbarVisible();

        // First tick at 3 s; each tick below 20 adds 3 and reposts. The counter reads 3, 6, …, 21
        // at 3 to 21 s, so the timeout branch runs at the 24 s tick.
        handler.postDelayed(new Runnable() {
            public void run() {
                System.out.println("myHandler: here!");
                if(nt_seconds_passed_trying_to_load_ad<20) {
                    nt_seconds_passed_trying_to_load_ad += 3;
                    handler.postDelayed(this, 3000);
                    // Updates the dialog after the repost, with the new count as its percentage.
                    setProgress();
                } else {
                    // Set before the window opens, so a load that finishes later is ignored.
                    isTimeOverLoadingAdtakingTooMuchTime=true;
                    // If the ad has already loaded, the user is at the ad prompt, so the timeout
                    // only dismisses the dialog.
                    if(!is_ad_loaded) {
                        setupView(nt_model_number_selected, false);
                    }
                    setProgressbarInvisible();
                }
            }
        }, 3000);

    }
    public void setProgressbarVisible() {
        dialog = new ProgressDialog(this);
        dialog.setMessage("Trying to load an ad from internet, will be shown only once a day, please wait!");
        dialog.show();
    }
    public void setProgressbarInvisible() {
        if(dialog!=null) {

            dialog.dismiss();
        }
    }
    public void setProgress() {

        // Divides by 21, so the last count of 21 shows 100% and 3 shows 3*100/21 = 14%.
        int nt_progress_percent=nt_seconds_passed_trying_to_load_ad*100/(20+1);
        if(dialog!=null) {
            dialog.setMessage("Trying to load an ad from internet, will be shown only once a day, please wait!\n Loaded "+nt_progress_percent+" %");
        }
    }
    public int getLastStoredDay() {
        SharedPreferences preferences=getSharedPreferences("score", MODE_PRIVATE);
        // Returns 0 when no reward has been stored yet.
        return preferences.getInt("day",0);
    }
    public void loadRewardedAd() {
        RewardedAd.load(this, "YOUR_REWARDED_AD_UNIT_ID",
                new AdRequest.Builder().build(), new RewardedAdLoadCallback() {

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // A failed load stops the timer and opens the window without an ad,
                        // leaving the stored day unchanged, so the next tap tries again. A failure
                        // after the timeout is dropped, as the timer has already opened the window.
                        mRewardedAd=null;
                        System.out.println("rewarded ad failed to load");
                        // A failure before the timeout also clears the pending ticks, so the
                        // timeout cannot open a second window.
                        if(!isTimeOverLoadingAdtakingTooMuchTime) {
                            // Passing null removes every pending callback and message on this
                            // handler, which stops the repeating timer.
                            handler.removeCallbacksAndMessages(null);
                            setupView(nt_model_number_selected,false);
                        }
                    }

                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        // After the timeout the ad is dropped, because the window has already
                        // opened.
                        if(!isTimeOverLoadingAdtakingTooMuchTime) {
                            mRewardedAd = rewardedAd;
                            is_ad_loaded=true;
                            System.out.println("rewarded ad loaded now");
                            // The prompt appears before callbacks are set, but showing needs a
                            // tap, so they are in place by then.
                            showAlertToViewRewardedAd();
                            setRewardedAdCallbacks();
                            // The timer keeps ticking after this, but is_ad_loaded keeps its
                            // timeout from opening the window.
                            setProgressbarInvisible();
                        }
                    }
        });
    }
    public void setRewardedAdCallbacks() {

        mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                // Called when fullscreen content is shown.
                System.out.println("rewarded ad showed full screen content");
                // Cleared once shown, so showRewardedAd cannot show the same ad twice.
                mRewardedAd = null;
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when fullscreen content failed to show.
                System.out.println("rewarded ad failed to show!");
                // Opens the window without an ad, as a failed load does; the day stays unstored.
                setupView(nt_model_number_selected,false);
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when fullscreen content is dismissed.
                System.out.println("rewarded ad dismissed full screen");
            }
        });
    }
    public void showAlertToViewRewardedAd() {
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // "No" only closes the prompt, and nothing opens the window then.
                                showRewardedAd();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please watch ad only once a day to unlock features")
                .setPositiveButton("Yes View ad and Unlock", listener)
                .setNegativeButton("No", listener).show();
    }
    public void showRewardedAd() {
        // A null ad means it was already shown or never loaded, and this only logs.
        if (mRewardedAd != null) {
            mRewardedAd.show(this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    // Handle the reward.
                    System.out.println("rewarded ad The user earned the reward.");
                    // The day is stored before the window opens. Later taps that day then match
                    // getLastStoredDay and skip the ad.
                    putTodayInPreferencesAsAdshown();
                    setupView(nt_model_number_selected,false);
                }
            });
        } else {
            System.out.println("rewarded ad Not ready yet.");
        }
    }
    public void putTodayInPreferencesAsAdshown() {
        SharedPreferences preferences=getSharedPreferences("score",MODE_PRIVATE);
        Date date=Calendar.getInstance().getTime();
        int nt_current_day=date.getDate();
        // Stores the same day-of-month value that manageFullScreenAdWithDayChange compares
        // against.
        preferences.edit().putInt("day",nt_current_day).commit();
    }
}//end class MainActivity
