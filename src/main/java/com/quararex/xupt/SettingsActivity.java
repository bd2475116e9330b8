/*
 * Shows the settings screen, which opens the Class_list, Yszc, Message_s, Question_s and About
 * screens and shows the signed-in student. It lets the user pick the homework and grade display
 * orders, stored as indexes 0 to 2 under keys "h" and "p" of the "settings" preferences. Signed-in
 * state is read from the "Performance_data" preferences in onResume, where a stored name equal to
 * the placeholder "西邮人" means nobody is signed in. Logout writes that placeholder back and closes
 * the screen. Avatar or name taps open LoginActivity only while signed out.
 */
package com.quararex.xupt;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.OnSelectListener;

public class SettingsActivity extends AppCompatActivity {

    private ImageView back;

    private LinearLayout yszc, about, message,
            p_show, h_show, class_list,
            question;
    private TextView user_image,
            user_name, user_details;
    private Button logout;

    /**
     * Both selection dialogs write through the single editor below, and each write is applied
     * asynchronously with apply().
     */
    private SharedPreferences settingsPreferences;
    private SharedPreferences.Editor mEditor;

    /**
     * Starts false and is set true only in onResume when the stored name differs from the
     * placeholder; it gates the avatar and name taps.
     */
    private boolean login = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        back = findViewById(R.id.back_settings);
        yszc = findViewById(R.id.yszc_show_setting);
        about = findViewById(R.id.about_show_setting);
        message = findViewById(R.id.message_show_setting);
        p_show = findViewById(R.id.performance_show_setting);
        h_show = findViewById(R.id.homework_show_setting);
        class_list = findViewById(R.id.classlist_setting);
        logout = findViewById(R.id.logout_btn);
        user_image = findViewById(R.id.image_user);
        user_name = findViewById(R.id.settings_name);
        user_details = findViewById(R.id.settings_details);
        question = findViewById(R.id.question);

        // The same "settings" file is seeded with index 0 for both orders on first launch.
        settingsPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        mEditor = settingsPreferences.edit();

        back.setOnClickListener(view -> finish());
        class_list.setOnClickListener(view -> {
            Intent intent = new Intent(this, Class_list.class);
            startActivity(intent);
        });
        h_show.setOnClickListener(view -> {
            // The dialog's checked row is the stored "h" index, or 0 if unset, so the list opens
            // on the current choice; the items are addition order, deadline descending and
            // deadline ascending.
            new XPopup.Builder(this).asBottomList("作业展示方式", new String[]{"按添加顺序", "按截止时间降序", "按截止时间升序"}
                    , null, settingsPreferences.getInt("h", 0), new OnSelectListener() {
                @Override
                public void onSelect(int position, String text) {
                    // Each position is stored as the same value, so tapping the third item stores
                    // 2; any other position stores nothing, yet the toast below still shows.
                    switch (position) {
                        case 0: {
                            mEditor.putInt("h", 0);
                            mEditor.apply();
                            break;
                        }
                        case 1: {
                            mEditor.putInt("h", 1);
                            mEditor.apply();
                            break;
                        }
                        case 2: {
                            mEditor.putInt("h", 2);
                            mEditor.apply();
                            break;
                        }
                    }
                    // The message tells the user the new order applies from the next launch, not
                    // to the screen already open.
                    Toast.makeText(getApplicationContext(), "修改成功，下次启动生效", Toast.LENGTH_SHORT).show();
                }
            }).show();
        });
        p_show.setOnClickListener(view -> {
            // Same pattern as the homework dialog, using key "p": 0 is the default order, 1 is
            // grade descending and 2 is grade ascending.
            new XPopup.Builder(this).asBottomList("成绩展示方式", new String[]{"默认方式", "按成绩降序", "按成绩升序"}
                    , null, settingsPreferences.getInt("p", 0), new OnSelectListener() {
                @Override
                public void onSelect(int position, String text) {
                    switch (position) {
                        case 0: {
                            mEditor.putInt("p", 0);
                            mEditor.apply();
                            break;
                        }
                        case 1: {
                            mEditor.putInt("p", 1);
                            mEditor.apply();
                            break;
                        }
                        case 2: {
                            mEditor.putInt("p", 2);
                            mEditor.apply();
                            break;
                        }
                    }
                    Toast.makeText(getApplicationContext(), "修改成功，下次查询生效", Toast.LENGTH_SHORT).show();
                }
            }).show();
        });
        yszc.setOnClickListener(view -> {
            Intent intent = new Intent(this, Yszc.class);
            startActivity(intent);
        });
        message.setOnClickListener(view -> {
            Intent intent = new Intent(this, Message_s.class);
            startActivity(intent);
        });
        question.setOnClickListener(view -> {
            Intent intent = new Intent(this, Question_s.class);
            startActivity(intent);
        });
        about.setOnClickListener(view -> {
            Intent intent = new Intent(this, About.class);
            startActivity(intent);
        });
        logout.setOnClickListener(view -> {
            new XPopup.Builder(this).asConfirm("确认退出登录"
                    , "退出后查询成绩将会受到限制, 但不影响作业功能"
                    , new OnConfirmListener() {
                @Override
                public void onConfirm() {
                    user_image.setBackground(getDrawable(R.drawable.ic_user_portrait));
                    user_image.setText("");
                    user_name.setText("西邮人");
                    user_details.setText("未登录");
                    logout.setVisibility(View.GONE);
                    // Writes the same placeholder values that StartActivity seeds on first run, so
                    // onResume treats the stored name as signed out.
                    SharedPreferences sharedPreferences = getSharedPreferences("Performance_data", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("stu_num", "null");
                    editor.putString("stu_name", "西邮人");
                    editor.putString("rxnf", "西邮人");
                    editor.apply();

                    // finish() runs right after, so the reset header views are only briefly
                    // visible.
                    login = false;
                    finish();
                }
            }).show();
        });

        // Opens LoginActivity only while signed out; returning here after logging in runs
        // onResume, which refreshes the header from the stored data.
        user_image.setOnClickListener(view -> {
            if (!login) {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            }
        });
        // Same rule as the avatar tap, so both the picture and the name act as the sign-in entry.
        user_name.setOnClickListener(view -> {
            if (!login) {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = getSharedPreferences("Performance_data", MODE_PRIVATE);
        // The placeholder name is the signed-out sentinel; any other stored name switches the
        // header to the signed-in look and shows the logout button.
        if (!sharedPreferences.getString("stu_name", "西邮人").equals("西邮人")) {
            user_name.setText(sharedPreferences.getString("stu_name", "西邮人"));
            // Shows the stored "rxnf" value followed by 级.
            user_details.setText(sharedPreferences.getString("rxnf", "") + "级");
            user_image.setBackground(getDrawable(R.drawable.id_login));
            // The avatar text is the name's last character: for a stored name "Alex" of length 4,
            // substring(3) gives "x".
            user_image.setText(sharedPreferences.getString("stu_name", "西邮人").substring(
                    sharedPreferences.getString("stu_name", "西邮人").length() - 1
            ));
            logout.setVisibility(View.VISIBLE);
            login = true;
        }
    }
}
