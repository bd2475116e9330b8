/*
 * Settings screen for a reminder alarm. A switch, stored under the "message" key of the private
 * "settings" preferences, schedules or cancels a one-shot broadcast to MyReceiver. A row opens the
 * system notification settings for this app, and a header row expands or collapses an explanation
 * panel while rotating an arrow. Each switch change rewrites the stored flag and changes the alarm
 * together. The panel's expanded state lives inside its own click listener.
 */
package com.quararex.xupt;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

public class Message_s extends AppCompatActivity {

    /**
     * Created once in onCreate and reused by both branches of the switch listener; apply() writes
     * the flag in the background.
     */
    private SharedPreferences.Editor mEditor;
    private SharedPreferences sharedPreferences1;
    private Switch aSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        ImageView back_message = findViewById(R.id.back_message);
        LinearLayout gltz = findViewById(R.id.gltz);
        LinearLayout why_no_message = findViewById(R.id.why_no_message);
        ImageView arrow_down = findViewById(R.id.arrow_down);
        aSwitch = findViewById(R.id.switch_homework_message);
        RelativeLayout message_why_details = findViewById(R.id.message_why_details);
        //数据
        sharedPreferences1 = getSharedPreferences("settings", MODE_PRIVATE);
        mEditor = sharedPreferences1.edit();

        // Defaults to true when nothing is saved. This runs before the listener is attached, so
        // restoring the saved state neither schedules nor cancels an alarm; only a user toggle
        // does.
        aSwitch.setChecked(sharedPreferences1.getBoolean("message",true));
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    long nowmils = System.currentTimeMillis();
                    // 60 * 480 * 1000 = 28,800,000 ms, which is 8 hours after the moment of the
                    // toggle. The product fits in an int before being added to the long.
                    long timemils = nowmils + 60 * 480 * 1000;
                    final Intent intent = new Intent(getApplicationContext(), MyReceiver.class);
                    // Request code 1 and an intent aimed at MyReceiver identify this
                    // PendingIntent. The off branch rebuilds exactly the same pair so it can find
                    // and cancel it.
                    PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 1, intent, 0);
                    // set() replaces any alarm already registered for the same PendingIntent.
                    // Switching on twice therefore leaves a single alarm, 8 hours after the latest
                    // toggle.
                    am.set(AlarmManager.RTC_WAKEUP, timemils, sender);
                    mEditor.putBoolean("message", true);
                    mEditor.apply();
                } else {
                    // 关闭所有推送
                    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    final Intent intent = new Intent(getApplicationContext(), MyReceiver.class);
                    // FLAG_NO_CREATE returns null instead of creating anything when no matching
                    // PendingIntent exists. Turning the switch off when no alarm was ever
                    // scheduled then skips the cancel.
                    PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 1, intent,
                            PendingIntent.FLAG_NO_CREATE);
                    if (sender != null) {
                        am.cancel(sender);
                    }
                    // The flag is saved as false whether or not an alarm was found to cancel.
                    mEditor.putBoolean("message", false);
                    mEditor.apply();
                }
            }
        });

        back_message.setOnClickListener(view -> finish());
        gltz.setOnClickListener(v -> {
            //跳到系统自带通知设置界面
            Context context = getApplicationContext();
            Intent intent = new Intent();
            PackageManager packageManager = context.getPackageManager();
            // If either vendor security app is installed, it is launched. The code does not
            // return, so the settings intent below is still started, and one tap can open up to
            // three screens.
            Intent i = packageManager.getLaunchIntentForPackage("com.iqoo.secure");  //vivo权限管理页面包名
            if (i != null)
                startActivity(i);
            Intent i1 = packageManager.getLaunchIntentForPackage("com.oppo.safe");  //OPPO权限设置页面包名
            if (i1 != null)
                startActivity(i1);
            //8.0以上
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // API 26 and up takes the package name under the
                // android.provider.extra.APP_PACKAGE key.
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                //这种方案适用于 API 26, 即8.0（含8.0）以上
                intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // API 21 to 25 use the same action but read the package from "app_package" and the
                // uid from "app_uid".
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                //这种方案适用于 API21——25，即 5.0——7.1 之间的版本可以使用
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                //4.4
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // On API 19 the app details page is opened instead, addressed by a
                // "package:<name>" URI.
                intent.setData(Uri.parse("package:" + context.getPackageName()));
            }
            startActivity(intent);
        });

        why_no_message.setOnClickListener(new View.OnClickListener() {

            // A field of the anonymous listener, not of the activity. Each onCreate builds a new
            // listener starting at false, so the first tap always expands.
            boolean isExpanded = false;//使用一个布尔值保存图标的选中状态

            @Override
            public void onClick(View v) {
                // Both branches start from the panel's current layout-params height rather than a
                // fixed value, so a tap during a running animation continues from wherever the
                // height was left. The target is 330 dp when expanding and 45 dp when collapsing.
                if (!isExpanded) {

                    // 图标的旋转动画
                    ObjectAnimator rotation = ObjectAnimator.ofFloat(arrow_down, "rotation", 0f, 180f);

                    // 视图的高度变化动画
                    ValueAnimator heightAnimator = ValueAnimator.ofInt(
                            message_why_details.getLayoutParams().height,
                            dip2px(Message_s.this, 330f));

                    // Each frame writes the animated int into the layout params and calls
                    // requestLayout. Changing the params alone would not re-measure the view.
                    heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int val = (Integer) animation.getAnimatedValue();
                            message_why_details.getLayoutParams().height = val;
                            message_why_details.requestLayout();
                        }
                    });

                    // 同时播放图标旋转和视图高度变化的动画
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(rotation, heightAnimator);
                    // Applies 500 ms to both child animators, so the rotation and the height
                    // change finish together.
                    animatorSet.setDuration(500);
                    animatorSet.start();

                    // 更新图标的选中状态
                    isExpanded = !isExpanded;
                } else {
                    // 图标的旋转动画
                    ObjectAnimator rotation = ObjectAnimator.ofFloat(arrow_down, "rotation", 180f, 0f);

                    // 视图的高度变化动画
                    ValueAnimator heightAnimator = ValueAnimator.ofInt(
                            message_why_details.getLayoutParams().height,
                            dip2px(Message_s.this, 45f));

                    // Same per-frame height update as the expand branch, now shrinking toward 45
                    // dp.
                    heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int val = (Integer) animation.getAnimatedValue();
                            message_why_details.getLayoutParams().height = val;
                            message_why_details.requestLayout();
                        }
                    });

                    // 同时播放图标旋转和视图高度变化的动画
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(rotation, heightAnimator);
                    animatorSet.setDuration(500);
                    animatorSet.start();

                    // 更新图标的选中状态
                    isExpanded = !isExpanded;
                }
            }
        });
    }


    /**
     * dp转px
     */
    public static int dip2px(Context context, float dpValue) {
        // Rounds to the nearest pixel by adding 0.5 before truncating. At density 2.75, 330 dp
        // gives 907.5 + 0.5 = 908 px, and 45 dp gives 123.75 + 0.5, which truncates to 124 px.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
