/*
 * Checks the settings screen and the screens it opens, under Robolectric, by tapping views and
 * reading texts, stored preferences and what the shadows record. The settings screen takes its
 * logged-in state from the "Performance_data" preferences and stores its choices in "settings", so
 * each test writes or reads those before and after building the activity. Host.click runs the main
 * looper after each tap, so started activities, dialogs and stored values can be checked on the
 * next line.
 */
package com.quararex.xupt;

import static com.quararex.xupt.Host.click;
import static com.quararex.xupt.Host.confirm;
import static com.quararex.xupt.Host.dialog;
import static com.quararex.xupt.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The same "settings" preferences file the screens write their choices to; mode 0 is
     * Context.MODE_PRIVATE.
     */
    private final SharedPreferences settings = Host.app().getSharedPreferences("settings", 0);

    /**
     * Taps the view, then pops the next activity the screen started and returns its class name; if
     * the tap started nothing this throws a NullPointerException instead of failing an assertion.
     */
    private String opened(Activity from, int view) {
        click(from.findViewById(view));
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingsShowAStudentWhoIsLoggedOutAndOpenEachScreen() {
        // Nothing is stored in "Performance_data", so the screen shows the logged-out name and
        // details and hides the logout button.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("西邮人", text(screen, R.id.settings_name));
        assertEquals("未登录", text(screen, R.id.settings_details));
        assertEquals(View.GONE, screen.findViewById(R.id.logout_btn).getVisibility());
        assertEquals(LoginActivity.class.getName(), opened(screen, R.id.settings_name));
        assertEquals(LoginActivity.class.getName(), opened(screen, R.id.image_user));
        assertEquals(Class_list.class.getName(), opened(screen, R.id.classlist_setting));
        assertEquals(Yszc.class.getName(), opened(screen, R.id.yszc_show_setting));
        assertEquals(Message_s.class.getName(), opened(screen, R.id.message_show_setting));
        assertEquals(Question_s.class.getName(), opened(screen, R.id.question));
        assertEquals(About.class.getName(), opened(screen, R.id.about_show_setting));
    }

    @Test
    public void theHomeworkAndGradeOrdersAreChosenFromTheirLists() {
        // Stored before the screen is built, so the list dialog opened next has to show position 1
        // as its checked item.
        settings.edit().putInt("h", 1).commit();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(screen.findViewById(R.id.homework_show_setting));
        assertEquals(1, dialog().getListView().getCheckedItemPosition());
        // Choosing item 2 replaces the stored 1 with 2 under key "h"; the grade order is kept
        // separately under "p".
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(2, settings.getInt("h", 0));
        click(screen.findViewById(R.id.performance_show_setting));
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(1, settings.getInt("p", 0));
    }

    @Test
    public void aLoggedInStudentIsShownAndLogsOut() {
        SharedPreferences login = Host.app().getSharedPreferences("Performance_data", 0);
        // These three keys are what the screen reads to show a logged-in student.
        login.edit().putString("stu_num", "04203001").putString("stu_name", "张三").putString("rxnf", "2023").commit();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("张三", text(screen, R.id.settings_name));
        // The year of entry "2023" is shown with 级 after it.
        assertEquals("2023级", text(screen, R.id.settings_details));
        // The avatar shows 三, the second character of 张三.
        assertEquals("三", text(screen, R.id.image_user));
        click(screen.findViewById(R.id.settings_name));
        // While logged in, tapping the name starts no activity, unlike the logged-out case where
        // it opens LoginActivity.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());

        click(screen.findViewById(R.id.logout_btn));
        // Logging out takes the confirm dialog's positive button; afterwards the stored number and
        // name are the same "null" and 西邮人 that a first run writes.
        confirm();
        assertTrue(screen.isFinishing());
        assertEquals("null", login.getString("stu_num", ""));
        assertEquals("西邮人", login.getString("stu_name", ""));
    }

    @Test
    public void theMessageSwitchSetsOrCancelsTheAlarmAndThePanelExpands() {
        Message_s screen = Robolectric.buildActivity(Message_s.class).setup().get();
        ShadowAlarmManager alarms = shadowOf(Host.app().getSystemService(AlarmManager.class));
        Switch toggle = screen.findViewById(R.id.switch_homework_message);
        // No "message" value is stored yet, so the switch starts checked.
        assertTrue(toggle.isChecked());
        toggle.setChecked(false);
        // The default passed is true, so this passes only if turning the switch off stored false.
        assertTrue(!settings.getBoolean("message", true));
        toggle.setChecked(true);
        assertTrue(settings.getBoolean("message", false));
        // Turning the switch on schedules an alarm whose PendingIntent targets MyReceiver.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(MyReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        toggle.setChecked(false);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        click(screen.findViewById(R.id.gltz));
        // The link opens Android's per-app notification settings by its intent action.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(screen).getNextStartedActivity().getAction());

        View panel = screen.findViewById(R.id.message_why_details);
        click(screen.findViewById(R.id.why_no_message));
        // The panel's height is animated, so 600 ms of looper time is run before its final height
        // is read; tapping again takes it back from 330 dp to 45 dp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Message_s.dip2px(screen, 330f), panel.getLayoutParams().height);
        click(screen.findViewById(R.id.why_no_message));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Message_s.dip2px(screen, 45f), panel.getLayoutParams().height);
    }

    @Test
    public void theStaticScreensShowTheirTextAndGoBack() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        // Three spaces stand between 版本 and the version number.
        assertEquals("版本   1.3.1", text(about, R.id.bbh));
        click(about.findViewById(R.id.back_about));
        assertTrue(about.isFinishing());
        for (Class<? extends Activity> type : List.of(Yszc.class, Question_s.class)) {
            Activity screen = Robolectric.buildActivity(type).setup().get();
            // Each of the two screens has its own back button id.
            View back = screen.findViewById(type == Yszc.class ? R.id.back_yszc : R.id.back_question);
            // Host.texts gathers every text under the window's decor view, so the check does not
            // depend on which view holds the text.
            assertTrue(Host.texts(screen.getWindow().getDecorView()).contains("本应用"));
            click(back);
            assertTrue(screen.isFinishing());
        }
    }
}
