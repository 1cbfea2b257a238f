/*
 * Robolectric tests check MainActivity from the outside: the services and activities it starts,
 * the "score" preferences, its dialogs and its toasts. Each launch expects the activity to send
 * STOPFOREGROUND first and pops that intent, so later checks see only what follows.
 * RewardedAd.answerNextLoad picks how the next ad load answers, and failAdLoads restores failure
 * after each test. A stored "day" lets a button start its window without an ad; the tests trace
 * the failed, loaded, declined and unanswered load paths and the delays around them.
 */
package com.galvarel.phonewindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.rewarded.RewardedAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences =
            app.getSharedPreferences("score", Activity.MODE_PRIVATE);
    private final int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

    @Before
    public void grantOverlayPermission() {
        // With the permission granted, launching shows no permission dialog, as
        // mainScreenShowsBarAdButtonsAndStoredOpacity asserts.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void failAdLoads() {
        // This keeps an answer a test set but never used from reaching the next test's first load.
        RewardedAd.answerNextLoad(RewardedAd.LoadAnswer.FAILURE);
    }

    /** Starts the screen, which stops any window first. */
    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Constants.ACTION.STOPFOREGROUND_ACTION,
                shadowOf(app).getNextStartedService().getAction());
        return activity;
    }

    private void idleFor(int seconds) {
        // The main looper clock is advanced, running delayed posts that fall due. With 0, only
        // work already due runs, such as the posted ad answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void tap(MainActivity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        idleFor(0);
    }

    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idleFor(0);
    }

    /** Returns the opacity of the window that FloatingViewService was asked to show. */
    private int assertWindowStarted(int model) {
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(Constants.ACTION.STARTFOREGROUND_ACTION, start.getAction());
        assertEquals(FloatingViewService.class.getName(), start.getComponent().getClassName());
        // The defaults 99 and -1 make a missing extra fail, instead of passing as model 0.
        assertEquals(model, start.getIntExtra("MODEL", 99));
        return start.getIntExtra("OPACITY", -1);
    }

    @Test
    public void mainScreenShowsBarAdButtonsAndStoredOpacity() {
        // The opacity is stored under "counttt" and should come back as the seek bar's progress.
        preferences.edit().putInt("counttt", 70).commit();
        MainActivity activity = launch();

        assertEquals("Half Screen Power Saver", activity.getSupportActionBar().getTitle());
        // The action bar container keeps its background in a private field, so it is read by
        // reflection.
        ColorDrawable bar = ReflectionHelpers.getField(
                activity.findViewById(R.id.action_bar_container), "mBackground");
        assertEquals(0xEE091D4D, bar.getColor());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        assertEquals(100, seekBar.getMax());
        assertEquals(70, seekBar.getProgress());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutOverlayPermissionTheDialogOpensTheSettings() {
        ShadowSettings.setCanDrawOverlays(false);
        launch();

        answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The settings screen is opened with NEW_TASK set.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void opacityIsTakenWhenTheDragEndsStoredAndShownAgain() {
        MainActivity activity = launch();
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // setProgress alone does not end a drag, so the first window still gets the default 50.
        seekBar.setProgress(20);
        tap(activity, R.id.b_top);
        assertEquals(50, assertWindowStarted(1));

        activity = launch();
        seekBar = activity.findViewById(R.id.seekBar);
        seekBar.setProgress(80);
        // Calling the listener stands for the end of a drag, which is when 80 is taken and stored.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        tap(activity, R.id.b_top);

        // No ad network here: the failed load opens the window and leaves the day unstored.
        assertEquals(80, assertWindowStarted(1));
        assertTrue(activity.isFinishing());
        assertEquals(0, preferences.getInt("day", 0));
        // Thirty seconds later nothing else has started, so the failed load does not also fire the
        // timed start.
        idleFor(30);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(80, ((SeekBar) launch().findViewById(R.id.seekBar)).getProgress());
    }

    @Test
    public void eachButtonStartsItsModelAtOnceOnceTheAdDayIsStored() {
        // With today's day stored, every button skips the ad.
        preferences.edit().putInt("day", today).commit();
        int[] buttons = {R.id.b_mov_large, R.id.b_mov_small, R.id.b_zigzag, R.id.b_top,
                R.id.b_middle, R.id.b_bottom, R.id.b_circular_top, R.id.b_circular_middle,
                R.id.b_circular_bottom};
        for (int i = 0; i < buttons.length; i++) {
            MainActivity activity = launch();
            activity.findViewById(buttons[i]).performClick();
            // Button index i maps to model i-2, e.g. b_mov_large is -2, b_zigzag is 0 and
            // b_circular_bottom is 6.
            assertWindowStarted(i - 2);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void loadedAdAsksAndOnlyAWatchedAdStoresTheDayAndOpensTheWindowOnce() {
        RewardedAd.answerNextLoad(RewardedAd.LoadAnswer.AD);
        MainActivity activity = launch();
        tap(activity, R.id.b_middle);
        // Declining the dialog starts nothing and keeps the screen open.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(activity.isFinishing());

        // Each answer covers one load, so the second tap needs a new one.
        RewardedAd.answerNextLoad(RewardedAd.LoadAnswer.AD);
        tap(activity, R.id.b_middle);
        assertEquals("Please watch ad only once a day to unlock features",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, preferences.getInt("day", 0));
        // Accepting shows the ad, whose reward stores the day and starts model 2 once.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertWindowStarted(2);
        assertEquals(today, preferences.getInt("day", 0));
        idleFor(30);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void unansweredAdLoadOpensTheWindowAfterAbout24Seconds() {
        // With NONE, the load never answers, so only the timer opens the window.
        RewardedAd.answerNextLoad(RewardedAd.LoadAnswer.NONE);
        tap(launch(), R.id.b_bottom);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // After 23 seconds nothing has started; at 24 seconds the window starts and the dialog
        // closes, and the day stays unstored.
        idleFor(23);
        assertNull(shadowOf(app).getNextStartedService());
        idleFor(1);
        assertWindowStarted(3);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(0, preferences.getInt("day", 0));
    }

    @Test
    public void refusedOverlayPermissionShowsAToast() {
        MainActivity activity = launch();
        // With request code 2084, RESULT_OK shows no toast and RESULT_CANCELED shows the closing
        // message.
        activity.onActivityResult(2084, Activity.RESULT_OK, null);
        assertNull(ShadowToast.getLatestToast());
        activity.onActivityResult(2084, Activity.RESULT_CANCELED, null);
        assertEquals("Draw over other app permission not available. Closing the application",
                ShadowToast.getTextOfLatestToast());
    }
}
