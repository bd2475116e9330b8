/*
 * Shows one homework, passed in through intent extras, and lets the user edit its details and
 * deadline. The edit button first unlocks the text field and the date and time labels. A second
 * tap checks the input, writes the update on a worker thread, and returns the new values in the
 * result intent. The date and time labels are the working copy of the deadline: they are parsed
 * back into a Date on save, read as picker start values, and compared with the original extra in
 * confirmback. Both back and the back arrow go through confirmback, which asks before discarding
 * any change.
 */
package com.quararex.xupt;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class H_details extends AppCompatActivity {
    private EditText details;
    private TextView ddate, ttime, title_bar;
    private ImageView back, rt_btn;
    private Intent intent;
    /**
     * Holds the final_time extra, expected in the sdff pattern. Its first ten characters are the
     * date and characters 11 to 18 are the time.
     */
    private StringBuilder time_cache = new StringBuilder();
    private boolean isedit = false;
    private SQLiteDatabase sqLiteDatabase;
    private HomeworkdataHelper homeworkdataHelper = new HomeworkdataHelper(this);
    /**
     * Same pattern as the final_time extra; the labels are rebuilt into this form before parsing.
     */
    private SimpleDateFormat sdff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hdetails);
        sqLiteDatabase = homeworkdataHelper.getReadableDatabase();


        back = findViewById(R.id.back_h_details);
        title_bar = findViewById(R.id.h_topbar_title);
        ddate = findViewById(R.id.h_final_date_add);
        rt_btn = findViewById(R.id.h_rt_btn);
        ttime = findViewById(R.id.h_final_time_add);
        details = findViewById(R.id.h_add_details);

        intent = getIntent();
        title_bar.setText(intent.getStringExtra("title") + "作业");
        details.setText(intent.getStringExtra("detail"));

        time_cache.replace(0, time_cache.length(), intent.getStringExtra("final_time"));
        ddate.setText("截止日期: " + time_cache.substring(0, 10));
        ttime.setText("截止时间: " + time_cache.substring(11, 19));

        // The details field starts read-only; the first tap on rt_btn makes it editable.
        details.setFocusable(isedit);
        details.setFocusableInTouchMode(isedit);
        details.setLongClickable(isedit);

        // A homework whose state extra equals the completed label gets no edit button, so it can
        // only be viewed.
        if (intent.getStringExtra("state").equals("已完成")) {
            rt_btn.setVisibility(View.GONE);
        }

        back.setOnClickListener(view -> {
            confirmback();
        });
        rt_btn.setOnClickListener(view -> {
            if (isedit) {
                if (details.getText().length() == 0) {
                    Toast.makeText(this, "请填写内容", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // Both labels carry a six-character prefix, so substring(6, 16) is the
                        // yyyy-MM-dd date and substring(6, 14) the HH:mm:ss time.
                        Date final_date = sdff.parse(ddate.getText().toString().substring(6, 16) + " " + ttime.getText().toString().substring(6, 14));
                        // Deadlines five minutes or less ahead are refused. With now at 12:00:00,
                        // a deadline of 12:05:00 gives 12:00:00 <= now and is refused, while
                        // 12:05:01 is saved.
                        if (final_date.getTime() - 5 * 60 * 1000 <= System.currentTimeMillis()) {
                            Toast.makeText(this, "作业截止时间距当前时间过近", Toast.LENGTH_SHORT).show();
                        } else {
                            // The worker holds its own reference, so the close in onDestroy waits
                            // for the update.
                            sqLiteDatabase.acquireReference();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ContentValues values = new ContentValues();
                                    values.put("homework_details", details.getText().toString());
                                    // Stored as milliseconds from Date.getTime(), not as the text
                                    // shown in the labels.
                                    values.put("final_time", final_date.getTime());
                                    sqLiteDatabase.update("homeworkdatas", values, "id=?", new String[]{intent.getStringExtra("id")});
                                    sqLiteDatabase.releaseReference();
                                }
                            }).start();

                            // getIntent returns the launching intent, so the result carries its
                            // original extras plus these. h_code 3 marks a saved edit and 0 a
                            // return without saving.
                            Intent intent = getIntent();
                            intent.putExtra("h_code", 3);
                            intent.putExtra("details", details.getText().toString());
                            intent.putExtra("final_time", final_date.getTime());
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "保存失败, 请重试", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // First tap only switches to edit mode and shows the confirm icon; nothing is
                // saved until the next tap.
                isedit = true;
                rt_btn.setImageResource(R.drawable.ic_public_ok);
                details.setFocusable(isedit);
                details.setFocusableInTouchMode(isedit);
                details.setLongClickable(isedit);
            }
        });
        ddate.setOnClickListener(view -> {
            if (isedit) {
                // The picker opens on the date now in the label. Its month is taken back to
                // 0-based by subtracting one.
                DatePickerDialog dialog = new DatePickerDialog(this, R.style.ThemeDialog, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                        // DatePicker months are 0-based, so one is added and single digits are
                        // padded: month index 2 and day 7 give yyyy-03-07.
                        ddate.setText("截止日期: " + i + "-" + (i1 + 1 < 10 ? "0" + (i1 + 1) : (i1 + 1)) + "-" + (i2 < 10 ? "0" + i2 : i2));
                    }
                }, Integer.parseInt(ddate.getText().toString().substring(6, 10)), Integer.parseInt(ddate.getText().toString().substring(11, 13)) - 1, Integer.parseInt(ddate.getText().toString().substring(14, 16)));
                dialog.show();
            }
        });
        ttime.setOnClickListener(view -> {
            if (isedit) {
                // Opens on the hour and minute now in the label, in 24-hour mode.
                TimePickerDialog timePickerDialog = new TimePickerDialog(this, R.style.ThemeDialog, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int i, int i1) {
                        // Hours and minutes are padded to two digits and seconds are always 00, so
                        // 9 and 5 give 09:05:00 and the label stays parseable by sdff.
                        ttime.setText("截止时间: " + (i < 10 ? "0" + i : i) + ":" + (i1 < 10 ? "0" + i1 : i1) + ":00");
                    }
                }, Integer.parseInt(ttime.getText().toString().substring(6, 8)), Integer.parseInt(ttime.getText().toString().substring(9, 11)), true);
                timePickerDialog.show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        confirmback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A save worker still holding its reference keeps the database open until its update ends.
        sqLiteDatabase.close();
    }

    private void confirmback() {
        // Counts as unchanged only when both the details text and the date-time string rebuilt
        // from the labels equal the original extras. Picking a new date and then the old one back
        // still counts as unchanged.
        if (details.getText().toString().equals(intent.getStringExtra("detail"))
                && intent.getStringExtra("final_time")
                .equals(ddate.getText().toString().substring(6, 16) + " " + ttime.getText().toString().substring(6, 14))) {
            Intent intent = getIntent();
            intent.putExtra("h_code", 0);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            new XPopup.Builder(H_details.this)
                    .asConfirm("确认返回", "您已经更改了内容, 返回后将不会保存这些内容, 确认要返回吗",
                            new OnConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    Intent intent = getIntent();
                                    intent.putExtra("h_code", 0);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            }).show();
        }
    }
}
