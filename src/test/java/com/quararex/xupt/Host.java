package com.quararex.xupt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The host's part of running the app under Robolectric, for the tests and the start command. */
final class Host {
    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the app's bindService reach XUPT_Service, as Android would. */
    static XUPT_Service bindService() {
        Intent intent = new Intent(app(), XUPT_Service.class);
        XUPT_Service service = Robolectric.setupService(XUPT_Service.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), XUPT_Service.class), service.onBind(intent));
        return service;
    }

    /** Starts MainActivity and runs its main looper until the homework list shows the given number of rows. */
    static ActivityController<MainActivity> main(int rows) {
        bindService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.homework_list);
        until(() -> list.getAdapter().getCount() == rows);
        return controller;
    }

    static void homework(long id, String title, String details, int state, long finalTime) {
        SQLiteDatabase db = new HomeworkdataHelper(app()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("homework_title", title);
        values.put("homework_details", details);
        values.put("homework_state", state);
        values.put("final_time", finalTime);
        db.insert("homeworkdatas", null, values);
        db.close();
    }

    /** Runs the main looper, its clock going on with real time, until the condition holds. */
    static void until(BooleanSupplier condition) {
        until(10000, condition);
    }

    static void until(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void confirm() {
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** A tap, and what the main looper has to do for it now. */
    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts that a view and its children show, one a line. */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
