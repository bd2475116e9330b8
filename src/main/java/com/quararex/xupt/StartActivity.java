/*
 * Runs the launch splash: it applies the app theme, hides the system bars, and starts XUPT_Service
 * unless that service already appears among the running services. After 800 ms it hands off to
 * splashhandler, which checks the "First" flag in the "FirstRun" preferences. On a first run it
 * seeds placeholder student data and default display settings and opens AtfirstActivity; otherwise
 * it opens MainActivity. It then finishes the splash so Back does not return to it.
 */
package com.quararex.xupt;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class StartActivity extends AppCompatActivity {
    private SharedPreferences.Editor mEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the layout inflates with it.
        setTheme(R.style.Theme_XUPT);
        hideBottomUIMenu();

        boolean isRunning = isServiceRunning(this, "com.quararex.xupt.XUPT_Service");
        if (!isRunning) {
            Intent service = new Intent(getApplication(), XUPT_Service.class);
            startService(service);
        }
        setContentView(R.layout.activity_start);
        // The no-argument Handler posts to the calling thread's looper, here the main thread, so
        // the runnable can start activities.
        new Handler().postDelayed(new splashhandler(), 800);
    }

    /**
     * API 12 to 18 hide the navigation and status bars; 19 and up add immersive sticky mode, where
     * a swipe shows the bars briefly before they hide again; older versions are left unchanged.
     */
    protected void hideBottomUIMenu() {
        //隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Compares each running service's fully qualified class name with className; an empty name
     * returns false, and at most 30 services from getRunningServices are scanned.
     */
    public static boolean isServiceRunning(Context mContext, String className) {
        boolean isRunning = false;
        if (!"".equals(className) && className != null) {
            ActivityManager activityManager = (ActivityManager)
                    mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> serviceList
                    = activityManager.getRunningServices(30);
            if (serviceList.size() <= 0) {
                return false;
            }
            for (int i = 0; i < serviceList.size(); i++) {
                if (serviceList.get(i).service.getClassName().toString().equals(className) == true) {
                    isRunning = true;
                    break;
                }
            }
        }
        return isRunning;
    }

    class splashhandler implements Runnable {
        @Override
        public void run() {
            Boolean isFirstIn;
            //读取SharedPreferences中需要的数据
            SharedPreferences preferences = getSharedPreferences("FirstRun",
                    MODE_PRIVATE);

            SharedPreferences preferences_login = getSharedPreferences("Performance_data",
                    MODE_PRIVATE);

            SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);

            //取得相应的值，如果没有该值，说明还未写入，用true作为默认值
            isFirstIn = preferences.getBoolean("First", true);
            // Seeds Performance_data with the same signed-out placeholders that SettingsActivity
            // writes on logout, and seeds settings with index 0 for both display orders and
            // message set to true.
            if (isFirstIn) {
                mEditor = preferences_login.edit();
                mEditor.putString("stu_num", "null");
                mEditor.putString("stu_name", "西邮人");
                mEditor.putString("rxnf", "西邮人");
                mEditor.apply();

                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("h", 0);
                editor.putInt("p", 0);
                editor.putBoolean("message", true);
                editor.apply();

                startActivity(new Intent(getApplication(), AtfirstActivity.class));
            } else {
                startActivity(new Intent(getApplication(), MainActivity.class));
            }
            // The slide animation is applied right after startActivity so it covers this
            // transition; finish() removes the splash from the back stack.
            overridePendingTransition(R.transition.slide_in, R.transition.slide_out);
            finish();
        }
    }
}
