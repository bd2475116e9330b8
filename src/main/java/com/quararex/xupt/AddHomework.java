/*
 * Lets the user write one homework entry and hands it back to the calling activity. onCreate loads
 * course titles from the homeworklist table on a worker thread for the title picker, and wires
 * date and time pickers whose fields hold "yyyy-MM-dd" and "HH:mm:ss". On each resume, after 1.5
 * s, the clipboard is checked for shared homework JSON that the import button can copy into the
 * form. Saving checks the fields, inserts the row into homeworkdatas on a worker thread and
 * returns the same values in the result intent with h_code 1, while backing out returns h_code 0.
 */
package com.quararex.xupt;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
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
import com.lxj.xpopup.interfaces.OnSelectListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AddHomework extends AppCompatActivity {
    /**
     * Filled by the worker thread in onCreate and read by the title picker's click handler.
     */
    private List<String> homework_list = new ArrayList<>();
    private HomeworkdataHelper homeworkdataHelper = new HomeworkdataHelper(this);
    private SQLiteDatabase sqLiteDatabase;
    /**
     * Shared by the import, which formats epoch millis into text, and the save, which parses the
     * date and time fields joined by a space back into a Date.
     */
    private SimpleDateFormat sdff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private StringBuilder homework_details;
    private StringBuilder homework_title;
    /**
     * Scratch buffer for the import: it holds the formatted deadline, then is split into a date
     * part and a time part.
     */
    private StringBuilder datecache;
    private ImageView save_button, title_select, back_btn;
    private EditText details;
    private TextView title, final_date_add, final_time_add, ai_get_button, ai_get_text;
    /**
     * Set by the clipboard check in onResume; it stays null until clipboard text parses as JSON.
     */
    private JSONObject jsonObject;
    /**
     * Captured once when the activity is created, so the pickers' defaults for empty fields are
     * that moment, not the moment the picker opens.
     */
    Calendar calendar = Calendar.getInstance(Locale.CHINA);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_homework);
        // One handle serves both the title load and the insert; onDestroy closes it.
        sqLiteDatabase = homeworkdataHelper.getReadableDatabase();
        datecache = new StringBuilder();
        ai_get_text = findViewById(R.id.ai_get_text);
        ai_get_button = findViewById(R.id.ai_get_button);
        title = findViewById(R.id.add_title);
        details = findViewById(R.id.add_details);
        final_date_add = findViewById(R.id.final_date_add);
        final_time_add = findViewById(R.id.final_time_add);
        title_select = findViewById(R.id.title_select);
        homework_details = new StringBuilder();
        homework_title = new StringBuilder();
        save_button = findViewById(R.id.save_btn);
        back_btn = findViewById(R.id.back_add);
        // Course titles load off the UI thread. A tap on title_select before the load ends sees a
        // partial or empty list and shows the empty-list toast. Each worker holds its own reference
        // to the database, so the close in onDestroy takes effect only once it is done.
        sqLiteDatabase.acquireReference();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!homework_list.isEmpty()) {
                    homework_list.clear();
                }
                // The query has no selection or ordering, so every stored title is listed,
                // duplicates included, in no guaranteed order.
                Cursor cursor = sqLiteDatabase.query("homeworklist",
                        new String[]{"title"},
                        null, null, null, null, null);
                while (cursor.moveToNext()) {
                    homework_list.add(cursor.getString(0));
                }
                cursor.close();
                sqLiteDatabase.releaseReference();
            }
        }).start();
        title_select.setOnClickListener(v -> {
            if (homework_list.size() > 0) {
                // The popup shows a snapshot array of the titles; picking one only sets the title
                // field.
                new XPopup.Builder(AddHomework.this).
                        asCenterList("请选择课程", homework_list.toArray(new String[homework_list.size()]),
                                new OnSelectListener() {
                                    @Override
                                    public void onSelect(int position, String text) {
                                        title.setText(text);
                                    }
                                }).show();
            } else {
                Toast.makeText(getApplicationContext(), "课程列表为空", Toast.LENGTH_SHORT).show();
            }
        });
        back_btn.setOnClickListener(v -> confirmback());
        // The button is made visible only after jsonObject has been parsed in onResume.
        ai_get_button.setOnClickListener(v -> {
            try {
                title.setText(jsonObject.get("title").toString());
                details.setText(jsonObject.get("content").toString());
                // expiration_date is read as epoch milliseconds. Its 19-character "yyyy-MM-dd
                // HH:mm:ss" text gives the date from chars 0 to 9, and after deleting 11 chars
                // (the date plus the space) the remaining 8 chars are the time, e.g. "18:30:00".
                Date date = new Date(Long.parseLong(jsonObject.get("expiration_date").toString()));
                datecache.replace(0, datecache.length(), sdff.format(date));
                final_date_add.setText(datecache.substring(0, 10));
                datecache.delete(0, 11);
                final_time_add.setText(datecache.toString());
                ai_get_button.setVisibility(View.GONE);
                ai_get_text.setText("导入成功!");
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
                ai_get_text.setText("导入失败,参数有误");
                ai_get_button.setVisibility(View.GONE);
            }
        });
        save_button.setOnClickListener(v -> {
            // All four fields must be non-empty. Values written by the pickers or the import match
            // sdff's pattern, so the parse below succeeds for them.
            if (title.getText().length() == 0 || details.getText().length() == 0 ||
                    final_date_add.getText().length() == 0 || final_time_add.getText().length() == 0) {
                Toast.makeText(AddHomework.this, "请填写完每一项内容", Toast.LENGTH_SHORT).show();
            } else {
                Date finalDate;
                try {
                    finalDate = sdff.parse(final_date_add.getText() + " " + final_time_add.getText());
                    // the deadline must be more than five minutes away
                    if (finalDate.getTime() - 300000 <= System.currentTimeMillis()) {
                        Toast.makeText(AddHomework.this, "作业截止时间距离当前时间过近", Toast.LENGTH_SHORT).show();
                    } else {
                        // The current time in millis is both the row id and the id sent back in
                        // the result, so the caller can refer to the same row.
                        long id = System.currentTimeMillis();
                        // An extra reference keeps the database open for the insert even if
                        // finish() leads to onDestroy before this thread runs.
                        sqLiteDatabase.acquireReference();
                        Thread addsQL = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("id", id);
                                contentValues.put("homework_title", title.getText().toString());
                                contentValues.put("homework_details", details.getText().toString());
                                // A new entry starts with state 0; the deadline is stored as epoch
                                // millis.
                                contentValues.put("homework_state", 0);
                                contentValues.put("final_time", finalDate.getTime());
                                sqLiteDatabase.insert("homeworkdatas", null, contentValues);
                                sqLiteDatabase.releaseReference();
                            }
                        });
                        addsQL.start();
                        // The result goes back on the intent that started this screen. The insert
                        // runs in parallel, so the caller can get the result before the row is
                        // written.
                        Intent intent = getIntent();
                        intent.putExtra("h_code", 1);
                        intent.putExtra("id", id);
                        intent.putExtra("title", title.getText().toString());
                        intent.putExtra("details", details.getText().toString());
                        intent.putExtra("final_time", finalDate.getTime());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    Toast.makeText(AddHomework.this, "保存失败, 请重试", Toast.LENGTH_SHORT).show();
                }
            }
        });
        final_date_add.setOnClickListener(v -> {
            int year, month, day;
            if (final_date_add.getText().length() > 0) {
                // Reopening the picker starts it at the date already in the field, read from the
                // fixed positions of yyyy-MM-dd. DatePickerDialog months are 0-based, hence the -1
                // here and the +1 when the text is written back.
                year = Integer.parseInt(final_date_add.getText().toString().substring(0, 4));
                month = (Integer.parseInt(final_date_add.getText().toString().substring(5, 7)) - 1);
                day = Integer.parseInt(final_date_add.getText().toString().substring(8, 10));
            } else {
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);
            }
            DatePickerDialog datePickerDialog = new DatePickerDialog(AddHomework.this,
                    R.style.ThemeDialog, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // Pads month and day to two digits, e.g. month index 2 and day 7 give
                    // "-03-07", keeping the fixed positions that the reads above and the save
                    // parse depend on.
                    final_date_add.setText(year + "-" + (month + 1 < 10 ? "0" + (month + 1) : month + 1) +
                            "-" + (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth));
                }
            }, year, month, day);
            datePickerDialog.show();
        });
        final_time_add.setOnClickListener(v -> {
            int hour, minute;
            if (final_time_add.getText().length() > 0) {
                // Hour and minute come from the fixed positions of HH:mm:ss; the seconds in the
                // field are always 00.
                hour = Integer.parseInt(final_time_add.getText().toString().substring(0, 2));
                minute = Integer.parseInt(final_time_add.getText().toString().substring(3, 5));
            } else {
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                minute = calendar.get(Calendar.MINUTE);
            }
            TimePickerDialog timePickerDialog = new TimePickerDialog(AddHomework.this,
                    R.style.ThemeDialog, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Padding keeps the HH:mm:ss form, e.g. hour 9 and minute 5 give "09:05:00".
                    // The true passed below selects the 24-hour picker.
                    final_time_add.setText(new StringBuilder()
                            .append(hourOfDay < 10 ? "0" + (hourOfDay) : (hourOfDay))
                            .append(":")
                            .append(minute < 10 ? "0" + minute : minute)
                            .append(":00")
                            .toString());
                }
            }, hour, minute, true);
            timePickerDialog.show();
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume puts the import prompt back in its scanning state and hides the button, so a
        // result from an earlier clipboard check is not shown again.
        if (ai_get_text.getText() != "智能识别中..." || ai_get_button.getVisibility() != View.GONE) {
            ai_get_text.setText("智能识别中...");
            ai_get_button.setText("一键导入");
            ai_get_button.setVisibility(View.GONE);
        }
        // The Handler is bound to the main thread's looper because onResume runs there, so the
        // delayed check can update views directly.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ClipData clipData = ((ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
                    if (clipData != null && clipData.getItemCount() > 0) {
                        ClipData.Item item = clipData.getItemAt(0);
                        if (item != null) {
                            // For a clip without text, getText() returns null and this line
                            // throws; the outer catch turns that into the not-recognized message.
                            String str = item.getText().toString();
                            // shared homework is copied as JSON carrying this marker
                            if (str.contains("%@19@LLW_xyb%")) {
                                try {
                                    // The whole clipboard text must parse as a JSON object;
                                    // containing the marker is not enough.
                                    jsonObject = new JSONObject(str);
                                    ai_get_text.setText("识别到" + jsonObject.get("title") + "作业, 要一键导入吗?");
                                    ai_get_button.setVisibility(View.VISIBLE);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    ai_get_text.setText("口令有误, 作业内容识别失败");
                                }
                            } else {
                                ai_get_text.setText("未识别到作业内容");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ai_get_text.setText("未识别到作业内容");
                }

            }
        }, 1500);

    }

    /**
     * Only typed details trigger the confirmation, so a title, date or time alone returns at once.
     * Both paths return RESULT_OK with h_code 0, which tells the caller nothing was added, unlike
     * the h_code 1 sent by save.
     */
    private void confirmback() {
        if (details.getText().length() > 0) {
            new XPopup.Builder(AddHomework.this)
                    .asConfirm("确认返回", "您已经输入了作业内容, 返回后将不会保存这些内容, 确认要返回吗",
                            new OnConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    Intent intent = getIntent();
                                    intent.putExtra("h_code", 0);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            }).show();
        } else {
            Intent intent = getIntent();
            intent.putExtra("h_code", 0);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * System back goes through the same confirmation as the back image instead of simply
     * finishing.
     */
    @Override
    public void onBackPressed() {
        confirmback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This closes the database opened in onCreate, which both the title load and the insert
        // use, once neither still holds it.
        sqLiteDatabase.close();
    }
}
