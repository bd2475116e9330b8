package com.quararex.xupt;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: homeworkdatas holds the homework rows (id is the millisecond id given when
 * the row is added, homework_state 1 means done, final_time is in epoch milliseconds) and
 * homeworklist the course titles.
 */
public class HomeworkdataHelper extends SQLiteOpenHelper {

    public HomeworkdataHelper(Context context) {
        super(context, "homework.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table homeworkdatas(id integer primary key, homework_title text, homework_details text,"
                + " homework_state integer, final_time integer)");
        db.execSQL("create table homeworklist(title text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
