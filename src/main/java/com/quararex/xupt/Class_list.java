/*
 * Shows the saved course titles in a list and lets the user add and delete them. onCreate reads
 * every title on a worker thread and hands the result to the main-looper handler, which swaps it
 * into the list shared with Class_list_Adapter. Add and delete first change that shared list and
 * refresh the adapter on the UI thread. They then insert or delete the matching row on a new
 * thread. Each worker takes a database reference before it starts and gives it back when done, so
 * the close in onDestroy cannot end a query or write midway.
 */
package com.quararex.xupt;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

/**
 * Lists course titles from the "homeworklist" table. Adding and deleting change the in-memory list
 * at once, then write to the database on a background thread, which holds its own reference to
 * the database until it is done.
 */
public class Class_list extends AppCompatActivity {
    private ListView class_list;
    private ImageView back, add;
    /**
     * Shared by reference with the adapter. It is only changed on the main thread, and each change
     * is followed by notifyDataSetChanged so the list view stays in step.
     */
    private List<String> classdatas = new ArrayList<>();
    private Class_list_Adapter class_list_adapter;
    private SQLiteDatabase sqLiteDatabase;
    private HomeworkdataHelper homeworkdataHelper = new HomeworkdataHelper(this);

    /**
     * Runs on the main looper because adapter and view updates must happen on the UI thread: the
     * titles loaded in msg.obj replace the list here. msg.what is never read. An empty list gets
     * the placeholder background.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            classdatas.clear();
            classdatas.addAll((List<String>) msg.obj);
            class_list_adapter.notifyDataSetChanged();
            if (classdatas.size() == 0) {
                class_list.setBackground(getDrawable(R.drawable.nohomework));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_list);

        back = findViewById(R.id.back_class_list);
        add = findViewById(R.id.add_btn_list);

        sqLiteDatabase = homeworkdataHelper.getReadableDatabase();
        class_list = findViewById(R.id.class_list);
        class_list_adapter = new Class_list_Adapter(Class_list.this, Class_list.this, classdatas);
        class_list.setAdapter(class_list_adapter);

        // Taken here on the main thread, before the thread starts, so the reference is held even
        // if onDestroy runs before the worker is scheduled. The worker gives it back once the
        // cursor is closed.
        sqLiteDatabase.acquireReference();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> titles = new ArrayList<>();
                // No selection or order is given, so every row is read in the order SQLite returns
                // it.
                Cursor cursor = sqLiteDatabase.query("homeworklist", new String[]{"title"}, null, null, null, null, null);
                while (cursor.moveToNext()) {
                    titles.add(cursor.getString(0));
                }
                cursor.close();
                sqLiteDatabase.releaseReference();
                Message message = new Message();
                // The handler ignores this code and reads only msg.obj.
                message.what = 3;
                message.obj = titles;
                handler.sendMessage(message);
            }
        }).start();

        back.setOnClickListener(view -> finish());
        add.setOnClickListener(view -> new XPopup.Builder(Class_list.this).asInputConfirm("输入课程名称",
                "",
                new OnInputConfirmListener() {
                    @Override
                    public void onConfirm(String text) {
                        // Counts list entries equal to the typed text. Matching is exact and
                        // case-sensitive: with "Math" listed, "Math" is refused but "math" is
                        // added.
                        if (CollectionUtils.countMatches(classdatas, new Predicate() {
                            @Override
                            public boolean evaluate(Object o) {
                                if (String.valueOf(o).equals(text)) {
                                    return true;
                                }
                                return false;
                            }
                        }) > 0) {
                            Toast.makeText(Class_list.this, "输入的课程已存在", Toast.LENGTH_SHORT).show();
                        } else {
                            // The placeholder background is shown for an empty list, so it is
                            // swapped back before the first title goes in.
                            if (classdatas.size() == 0) {
                                class_list.setBackground(getDrawable(R.color.background));
                            }
                            // The row is shown before the insert finishes, and the list is not
                            // reloaded afterwards.
                            classdatas.add(text);
                            class_list_adapter.notifyDataSetChanged();

                            sqLiteDatabase.acquireReference();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ContentValues cv = new ContentValues();
                                    cv.put("title", text);
                                    sqLiteDatabase.insert("homeworklist", null, cv);
                                    sqLiteDatabase.releaseReference();
                                }
                            }).start();
                        }
                    }
                }).show());
        // Both the dialog message and the confirm step read classdatas by the position of the
        // tapped row.
        class_list.setOnItemClickListener((adapterView, view, position, l) -> new XPopup.Builder(Class_list.this)
                .asConfirm("确认删除课程", "确认删除" + classdatas.get(position) + "课程吗?",
                        new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // Copied before remove, because the worker thread runs after the
                                // entry is already gone from the list.
                                StringBuilder cache = new StringBuilder(classdatas.get(position));
                                classdatas.remove(position);
                                class_list_adapter.notifyDataSetChanged();
                                if (classdatas.size() == 0) {
                                    class_list.setBackground(getDrawable(R.drawable.nohomework));
                                }
                                sqLiteDatabase.acquireReference();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Deletes by title, not by row id, so every row with this
                                        // title is removed.
                                        sqLiteDatabase.delete("homeworklist", "title=?", new String[]{cache.toString()});
                                        sqLiteDatabase.releaseReference();
                                    }
                                }).start();
                            }
                        }).show());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the handle opened in onCreate; it closes once no worker holds it.
        sqLiteDatabase.close();
    }
}
