/*
 * Robolectric tests of the homework screens: card labels and order, the live countdown, adding,
 * editing, sharing and importing, marking done and deleting, the random pick, the course list, and
 * the reminder service. Rows are seeded with homework before a screen is built. Background writes
 * are checked by reading the database back through rowText and courses, polling with until.
 * Deadlines are offsets from now, taken once per test instance, so each label depends only on the
 * gap to its deadline.
 */
package com.quararex.xupt;

import static com.quararex.xupt.Host.confirm;
import static com.quararex.xupt.Host.dialog;
import static com.quararex.xupt.Host.homework;
import static com.quararex.xupt.Host.text;
import static com.quararex.xupt.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeworkTest {
    /**
     * In milliseconds: 60000, 3600000 and 86400000.
     */
    private static final long MINUTE = 60000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    private final long now = System.currentTimeMillis();
    private ActivityController<MainActivity> controller;
    private ListView list;

    @After
    public void pauseMain() {
        // Tests that never open MainActivity leave controller null.
        if (controller != null) {
            controller.pause();
        }
    }

    /**
     * Points list at the new screen's homework list, so card and label read that screen.
     */
    private MainActivity main(int rows) {
        controller = Host.main(rows);
        list = controller.get().findViewById(R.id.homework_list);
        return controller.get();
    }

    private View card(int position) {
        // Builds a fresh view on each call, so it reflects the adapter's current item.
        return list.getAdapter().getView(position, null, list);
    }

    private String label(int position) {
        return ((TextView) card(position).findViewById(R.id.h_state_text)).getText().toString();
    }

    /**
     * Reads one column of the row with this id, or null once the row is gone. Each call opens and
     * closes its own connection, so nothing stays open between polls.
     */
    private String rowText(String column, long id) {
        SQLiteDatabase db = new HomeworkdataHelper(Host.app()).getReadableDatabase();
        Cursor cursor = db.query("homeworkdatas", new String[]{column}, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        String value = cursor.moveToNext() ? cursor.getString(0) : null;
        cursor.close();
        db.close();
        return value;
    }

    @Test
    public void cardsGetTheirLabelsByDeadlineInTheChosenOrder() {
        homework(1, "英语", "done", 1, now + 10 * DAY);
        homework(2, "英语", "expired", 0, now - HOUR);
        homework(3, "数学", "blue", 0, now + 7 * DAY);
        homework(4, "数学", "green", 0, now + 5 * DAY + HOUR);
        homework(5, "物理", "gold", 0, now + 3 * DAY + HOUR);
        homework(6, "物理", "red", 0, now + DAY + HOUR);
        homework(7, "化学", "hours", 0, now + 5 * HOUR + 30 * MINUTE);
        homework(8, "化学", "minutes", 0, now + 30 * MINUTE + 30000);
        // With h at 2, expired rows come first, then pending rows by nearest deadline, then done
        // rows.
        Host.app().getSharedPreferences("settings", 0).edit().putInt("h", 2).commit();
        MainActivity main = main(8);

        List<String> labels = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            labels.add(label(i));
        }
        // Under an hour shows minutes (30 min 30 s gives 30分钟), under a day shows hours (5 h 30
        // min gives 5小时), and days are rounded down (1 day 1 h gives 剩1天, 3 days 1 h gives 剩3天).
        // Rows 5 and 7 days out show only 待完成.
        assertEquals(List.of("已过期", "30分钟", "5小时", "剩1天", "剩3天", "待完成", "待完成", "已完成"), labels);
        // Position 3 is the one-day card, drawn in the warning colour.
        assertEquals(main.getColor(R.color.state_text_warnning), ((TextView) card(3).findViewById(R.id.h_state_text)).getCurrentTextColor());
        // Expired and done cards hide the done button; a pending card shows it.
        assertEquals(View.GONE, card(0).findViewById(R.id.h_done_btn).getVisibility());
        assertEquals(View.VISIBLE, card(1).findViewById(R.id.h_done_btn).getVisibility());
        assertEquals(View.GONE, card(7).findViewById(R.id.h_done_btn).getVisibility());
        assertTrue(text(main, R.id.hellotext).endsWith("好"));
    }

    @Test
    public void labelsCountDownWhileShownAndTheBannerCountsThem() throws Exception {
        // Deadlines 6 s past whole days mean a few seconds of waiting turn 剩1天 into 23小时 and 剩2天
        // into 剩1天.
        homework(1, "数学", "one day", 0, now + DAY + 6000);
        homework(2, "物理", "two days", 0, now + 2 * DAY + 6000);
        homework(3, "英语", "done", 1, now + DAY);
        homework(4, "英语", "expired", 0, now - HOUR);
        main(4);
        assertEquals("剩1天", label(0));
        assertEquals("剩2天", label(1));

        until(15000, () -> label(0).equals("23小时") && label(1).equals("剩1天"));
        TextSwitcher banner = controller.get().findViewById(R.id.aitext);
        // The banner counts both pending rows as near their deadline, and leaves out the done and
        // expired ones.
        until(30000, () -> ((TextView) banner.getChildAt(0)).getText().toString().equals("其中 2 个作业快要截止")
                || ((TextView) banner.getChildAt(1)).getText().toString().equals("其中 2 个作业快要截止"));

        // Two hours on, the countdown reloads the rows, here with one added meanwhile. A layout
        // before the main looper runs again finds the list as it was told it is.
        homework(5, "化学", "added", 0, now + 7 * DAY);
        // Reflection moves the private load time back three hours, past the two-hour mark.
        Field loaded = MainActivity.class.getDeclaredField("lodingtime");
        loaded.setAccessible(true);
        loaded.setLong(controller.get(), System.currentTimeMillis() - 3 * HOUR);
        // Gives the countdown thread time to see the old load time and start reloading.
        Thread.sleep(4000);
        // Growing the bottom by one pixel makes the layout pass actually run.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1);
        until(() -> list.getAdapter().getCount() == 5);
    }

    /**
     * Fills the date and time fields through their pickers, as a user would.
     */
    private void pickDateAndTime(Activity screen, TextView date, TextView time, Calendar when) {
        date.performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        Host.click(datePicker.getButton(DialogInterface.BUTTON_POSITIVE));
        time.performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        Host.click(timePicker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void addingAHomeworkChecksItsFieldsAndAddsACard() throws Exception {
        SQLiteDatabase db = new HomeworkdataHelper(Host.app()).getWritableDatabase();
        // Seeds one course so the title picker has 数学 as item 0.
        db.execSQL("insert into homeworklist(title) values('数学')");
        db.close();
        MainActivity main = main(0);
        // The first title button starts AddHomework for a result.
        main.findViewById(R.id.titlebar_first_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AddHomework.class.getName(), request.intent.getComponent().getClassName());

        ActivityController<AddHomework> adding = Robolectric.buildActivity(AddHomework.class, request.intent).setup();
        AddHomework add = adding.get();
        TextView date = add.findViewById(R.id.final_date_add), time = add.findViewById(R.id.final_time_add);
        // Saving with empty fields is refused with a toast.
        add.findViewById(R.id.save_btn).performClick();
        assertEquals("请填写完每一项内容", ShadowToast.getTextOfLatestToast());

        // The picker is tapped again until its dialog is showing.
        until(() -> {
            add.findViewById(R.id.title_select).performClick();
            return dialog() != null && dialog().isShowing();
        });
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("数学", text(add, R.id.add_title));
        ((TextView) add.findViewById(R.id.add_details)).setText("习题 1-10");
        // A deadline of right now is refused as too close.
        pickDateAndTime(add, date, time, Calendar.getInstance());
        add.findViewById(R.id.save_btn).performClick();
        assertEquals("作业截止时间距离当前时间过近", ShadowToast.getTextOfLatestToast());

        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 3);
        pickDateAndTime(add, date, time, later);
        // The finished screen is destroyed at once, before the insert's thread gets to the database.
        Field database = AddHomework.class.getDeclaredField("sqLiteDatabase");
        database.setAccessible(true);
        // The click, the finish and the destroy all complete while this monitor is held; the row
        // is checked only after it is released.
        synchronized (database.get(add)) {
            add.findViewById(R.id.save_btn).performClick();
            assertTrue(add.isFinishing());
            adding.pause().stop().destroy();
        }
        Intent result = shadowOf(add).getResultIntent();
        // h_code 1 marks an added homework, and the new row's id comes with it.
        assertEquals(1, result.getIntExtra("h_code", 0));
        long id = result.getLongExtra("id", 0);
        // The row still appears after the screen is destroyed.
        until(() -> "习题 1-10".equals(rowText("homework_details", id)));

        // Delivering the result by hand adds the card. Three days out, less the seconds already
        // spent, shows 剩2天.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("剩2天", label(0));
    }

    @Test
    public void backFromAddingWithTypedDetailsAsksFirst() {
        AddHomework add = Robolectric.buildActivity(AddHomework.class).setup().get();
        ((TextView) add.findViewById(R.id.add_details)).setText("习题");
        add.findViewById(R.id.back_add).performClick();
        assertTrue(!add.isFinishing() && dialog().isShowing());
        confirm();
        assertTrue(add.isFinishing());
        // Leaving this way reports h_code 0, not the 1 of a saved homework.
        assertEquals(0, shadowOf(add).getResultIntent().getIntExtra("h_code", -1));
    }

    private Intent shared(int way) {
        // The share dialog offers plain text at 0 and a token at 1.
        card(0).findViewById(R.id.h_share_btn).performClick();
        shadowOf(dialog()).clickOnItem(way);
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the send intent as EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void aSharedTokenIsImportedFromTheClipboard() {
        Calendar deadline = Calendar.getInstance();
        // A fixed deadline makes the shared text fixed as well.
        deadline.set(2030, Calendar.MARCH, 4, 18, 30, 0);
        deadline.set(Calendar.MILLISECOND, 0);
        homework(1, "数学", "习题 1-10", 0, deadline.getTimeInMillis());
        main(1);
        Intent text = shared(0);
        assertEquals("数学作业: 习题 1-10\n截止时间: 2030-03-04 18:30:00\n\t--来自西邮助手", text.getStringExtra(Intent.EXTRA_TEXT));
        String token = shared(1).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(token.contains("%@19@LLW_xyb%"));

        ClipboardManager clipboard = Host.app().getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("token", token));
        AddHomework add = Robolectric.buildActivity(AddHomework.class).setup().get();
        // AddHomework reads the clipboard when it opens, and shows the import button once the
        // token is recognised.
        until(() -> add.findViewById(R.id.ai_get_button).getVisibility() == View.VISIBLE);
        add.findViewById(R.id.ai_get_button).performClick();
        assertEquals("数学", text(add, R.id.add_title));
        assertEquals("习题 1-10", text(add, R.id.add_details));
        assertEquals("2030-03-04", text(add, R.id.final_date_add));
        assertEquals("18:30:00", text(add, R.id.final_time_add));

        // Replacing the numeric expiration_date with text leaves the token recognised but its date
        // invalid, which the import reports.
        clipboard.setPrimaryClip(ClipData.newPlainText("token", token.replaceAll("\"expiration_date\":\\d+", "\"expiration_date\":\"明天\"")));
        AddHomework badDate = Robolectric.buildActivity(AddHomework.class).setup().get();
        until(() -> badDate.findViewById(R.id.ai_get_button).getVisibility() == View.VISIBLE);
        badDate.findViewById(R.id.ai_get_button).performClick();
        assertEquals("导入失败,参数有误", text(badDate, R.id.ai_get_text));

        // The marker followed by broken JSON fails recognition, so no import button appears.
        clipboard.setPrimaryClip(ClipData.newPlainText("token", "%@19@LLW_xyb% {"));
        AddHomework broken = Robolectric.buildActivity(AddHomework.class).setup().get();
        until(() -> text(broken, R.id.ai_get_text).equals("口令有误, 作业内容识别失败"));
        assertEquals(View.GONE, broken.findViewById(R.id.ai_get_button).getVisibility());
    }

    @Test
    public void aCardIsMarkedDoneThenDeleted() {
        homework(1, "数学", "习题", 0, now + DAY + HOUR);
        main(1);
        // Done asks first. After confirming, the card reads 已完成 at once, while state 1 reaches the
        // database later.
        card(0).findViewById(R.id.h_done_btn).performClick();
        confirm();
        assertEquals("已完成", label(0));
        until(() -> "1".equals(rowText("homework_state", 1)));

        // Deleting removes the card at once; the row leaves the database in the background.
        card(0).findViewById(R.id.h_delete_btn).performClick();
        confirm();
        assertEquals(0, list.getAdapter().getCount());
        until(() -> rowText("homework_state", 1) == null);
    }

    @Test
    public void aTappedCardOpensItsDetailsAndASavedEditComesBack() {
        homework(1, "数学", "习题", 0, now + 10 * DAY);
        MainActivity main = main(1);
        // Tapping the card background opens H_details for a result, titled with 作业 after the
        // course.
        card(0).findViewById(R.id.h_card_background).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        H_details details = Robolectric.buildActivity(H_details.class, request.intent).setup().get();
        assertEquals("数学作业", text(details, R.id.h_topbar_title));
        assertEquals("习题", text(details, R.id.h_add_details));

        View edit = details.findViewById(R.id.h_rt_btn);
        // The first tap on h_rt_btn makes the fields editable; the later taps try to save.
        edit.performClick();
        TextView body = details.findViewById(R.id.h_add_details);
        body.setText("");
        edit.performClick();
        assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
        body.setText("习题 1-20");
        TextView date = details.findViewById(R.id.h_final_date_add), time = details.findViewById(R.id.h_final_time_add);
        pickDateAndTime(details, date, time, Calendar.getInstance());
        edit.performClick();
        assertEquals("作业截止时间距当前时间过近", ShadowToast.getTextOfLatestToast());

        // Back with unsaved edits asks before leaving.
        details.findViewById(R.id.back_h_details).performClick();
        assertTrue(!details.isFinishing() && dialog().isShowing());

        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 2);
        pickDateAndTime(details, date, time, later);
        edit.performClick();
        Intent result = shadowOf(details).getResultIntent();
        // h_code 3 marks an edited homework.
        assertEquals(3, result.getIntExtra("h_code", 0));
        until(() -> "习题 1-20".equals(rowText("homework_details", 1)));

        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals("习题 1-20", ((TextView) card(0).findViewById(R.id.homework_details)).getText().toString());
        // Two days out, less the elapsed seconds, shows 剩1天.
        assertEquals("剩1天", label(0));
    }

    @Test
    public void aDoneHomeworkCannotBeEdited() {
        // Every extra is passed as a string, the id and deadline included.
        Intent intent = new Intent(Host.app(), H_details.class).putExtra("title", "数学").putExtra("detail", "习题")
                .putExtra("id", "1").putExtra("state", "已完成").putExtra("final_time", "2030-03-04 18:30:00");
        H_details details = Robolectric.buildActivity(H_details.class, intent).setup().get();
        // A done homework hides the edit button and shows only the date part of its deadline.
        assertEquals(View.GONE, details.findViewById(R.id.h_rt_btn).getVisibility());
        assertEquals("截止日期: 2030-03-04", text(details, R.id.h_final_date_add));
    }

    @Test
    public void theMenuOpensTheRandomPickWhichPicksAPendingHomework() {
        homework(1, "英语", "done", 1, now + DAY);
        homework(2, "物理", "expired", 0, now - HOUR);
        homework(3, "数学", "习题", 0, now + DAY);
        MainActivity main = main(3);
        main.findViewById(R.id.titlebar_second_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Extract_homework.class.getName(), next.getComponent().getClassName());

        Extract_homework extract = Robolectric.buildActivity(Extract_homework.class, next).setup().get();
        View button = extract.findViewById(R.id.extract_btn);
        // The button is enabled once the homework has loaded.
        until(button::isEnabled);
        Host.click(button);
        // Only the pending 数学 can be drawn; the done and expired rows are left out.
        until(() -> button.isEnabled() && text(extract, R.id.e_title).equals("数学"));
        assertEquals("习题", text(extract, R.id.e_details));
    }

    @Test
    public void theRandomPickSaysWhenThereIsNothingToPick() {
        homework(1, "英语", "done", 1, now + DAY);
        Extract_homework extract = Robolectric.buildActivity(Extract_homework.class).setup().get();
        View button = extract.findViewById(R.id.extract_btn);
        until(button::isEnabled);
        Host.click(button);
        // With only a done row, the pick reports that there is nothing to choose.
        until(() -> text(extract, R.id.e_details).equals("当前没有作业可供选择哦"));
    }

    private int courses() {
        SQLiteDatabase db = new HomeworkdataHelper(Host.app()).getReadableDatabase();
        Cursor cursor = db.query("homeworklist", new String[]{"title"}, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    private void addCourse(Class_list screen, String title) {
        // The add dialog's view is the EditText the title is typed into.
        Host.click(screen.findViewById(R.id.add_btn_list));
        ((EditText) shadowOf(dialog()).getView()).setText(title);
        confirm();
    }

    @Test
    public void coursesAreAddedOnceAndDeletedAfterConfirming() {
        Class_list screen = Robolectric.buildActivity(Class_list.class).setup().get();
        ListView courses = screen.findViewById(R.id.class_list);
        addCourse(screen, "数学");
        assertEquals(1, courses.getAdapter().getCount());
        until(() -> courses() == 1);
        addCourse(screen, "数学");
        // A duplicate title is refused with a toast, and no card is added.
        assertEquals("输入的课程已存在", ShadowToast.getTextOfLatestToast());
        assertEquals(1, courses.getAdapter().getCount());

        courses.performItemClick(null, 0, 0);
        // Idling the main looper lets the item click's dialog appear.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("确认删除数学课程吗?", shadowOf(dialog()).getMessage().toString());
        confirm();
        assertEquals(0, courses.getAdapter().getCount());
        until(() -> courses() == 0);
    }

    @Test
    public void theServiceWarnsOfHomeworkDueWithinADayAndSetsItsAlarm() {
        // One deadline is 2 h away and one is 3 days away; only the first is within a day, so the
        // warning counts 1.
        homework(1, "数学", "习题", 0, now + 2 * HOUR);
        homework(2, "物理", "习题", 0, now + 3 * DAY);
        ServiceController<XUPT_Service> service = Robolectric.buildService(XUPT_Service.class).create().startCommand(0, 1);
        ShadowNotificationManager notifications = shadowOf(Host.app().getSystemService(NotificationManager.class));
        until(() -> notifications.size() == 1);
        Notification warning = notifications.getAllNotifications().get(0);
        assertEquals("作业告警", warning.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("当前有1个作业即将截止，请尽快完成", warning.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("homework", warning.getChannelId());

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(Host.app().getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The next alarm falls about 8 hours from now, within a minute.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 8 * HOUR) < 60000);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // Firing the alarm's intent through MyReceiver starts XUPT_Service again.
        new MyReceiver().onReceive(Host.app(), fired);
        assertEquals(XUPT_Service.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());

        service.destroy();
        // Destroying the service posts a second notification.
        assertEquals(2, notifications.size());
    }

    @Test
    public void theServiceStaysQuietWhenMessagesAreOff() throws InterruptedException {
        homework(1, "数学", "习题", 0, now + 2 * HOUR);
        // Turning message off stops both the warning and the alarm.
        Host.app().getSharedPreferences("settings", 0).edit().putBoolean("message", false).commit();
        Robolectric.buildService(XUPT_Service.class).create().startCommand(0, 1);
        // A fixed wait is used because there is nothing to poll for when no notification is
        // expected.
        Thread.sleep(500);
        assertEquals(0, shadowOf(Host.app().getSystemService(NotificationManager.class)).size());
        assertTrue(shadowOf(Host.app().getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }
}
