/*
 * Checks the app's launch path under Robolectric: the start screen starts XUPT_Service and, after
 * a delay, opens either the consent screen on a first run or MainActivity later. The first-run
 * path goes consent, then tutorial video, then MainActivity, and the "FirstRun" preferences
 * written on accepting consent decide where the next launch in the same test goes.
 */
package com.quararex.xupt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds StartActivity, checks that it started XUPT_Service, then runs 800 ms of main-looper
     * time so its delayed step runs, and returns the activity it started after finishing itself.
     */
    private Intent startFromLauncher() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(XUPT_Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertTrue(start.isFinishing());
        return shadowOf(start).getNextStartedActivity();
    }

    @Test
    public void firstRunGoesThroughConsentAndTutorialToMainThenLaterStartsGoStraightToMain() {
        Intent next = startFromLauncher();
        assertEquals(AtfirstActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences login = app.getSharedPreferences("Performance_data", 0);
        assertEquals("null", login.getString("stu_num", ""));
        assertEquals("西邮人", login.getString("stu_name", ""));
        // The first start stores the logged-out student and turns homework messages on.
        assertTrue(app.getSharedPreferences("settings", 0).getBoolean("message", false));

        AtfirstActivity consent = Robolectric.buildActivity(AtfirstActivity.class, next).setup().get();
        // Building the consent screen creates the "homework" notification channel before any
        // button is tapped.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("homework"));
        consent.findViewById(R.id.accept_btn).performClick();
        assertFalse(app.getSharedPreferences("FirstRun", 0).getBoolean("First", true));
        next = shadowOf(consent).getNextStartedActivity();
        assertEquals(TeachActivity.class.getName(), next.getComponent().getClassName());

        TeachActivity teach = Robolectric.buildActivity(TeachActivity.class, next).setup().get();
        View button = teach.findViewById(R.id.tt);
        assertEquals(View.GONE, button.getVisibility());
        VideoView video = teach.findViewById(R.id.video_view);
        // The tutorial plays the app's own raw resource, whose URI ends in its resource id.
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/" + R.raw.advenced_note));
        // Stands in for the video ending; the listener is given null for the player, and the
        // button to go on appears only then.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(teach).getNextStartedActivity().getComponent().getClassName());

        // Accepting consent stored First as false, so this second launch skips consent and
        // tutorial.
        assertEquals(MainActivity.class.getName(), startFromLauncher().getComponent().getClassName());
    }

    @Test
    public void refusingConsentClosesAndStoresNothing() {
        AtfirstActivity consent = Robolectric.buildActivity(AtfirstActivity.class).setup().get();
        consent.findViewById(R.id.refuse_btn).performClick();
        assertTrue(consent.isFinishing());
        // Refusing writes no "First" key at all, so the next launch counts as a first run again.
        assertFalse(app.getSharedPreferences("FirstRun", 0).contains("First"));
    }
}
