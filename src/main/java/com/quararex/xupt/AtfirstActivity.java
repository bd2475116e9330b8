/*
 * Shows a first-run consent screen and registers the "homework" notification channel. Refusing
 * only closes the activity. Accepting stores First=false in the FirstRun preferences, opens
 * TeachActivity with a slide transition and closes itself. The channel is created in every
 * onCreate, before either button is pressed.
 */
package com.quararex.xupt;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class AtfirstActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atfirst);
        Button refuse_btn = findViewById(R.id.refuse_btn);
        Button accept_btn = findViewById(R.id.accept_btn);
        SharedPreferences sharedPreferences = getSharedPreferences("FirstRun", Context.MODE_PRIVATE);
        refuse_btn.setOnClickListener(v -> finish());
        accept_btn.setOnClickListener(v -> {
            // commit() writes the flag synchronously, so it is saved before TeachActivity starts.
            sharedPreferences.edit().putBoolean("First", false).commit();
            Intent intent = new Intent(getApplication(), TeachActivity.class);
            startActivity(intent);
            overridePendingTransition(R.transition.slide_in, R.transition.slide_out);
            finish();
        });
        CharSequence name = "作业通知";
        String description = "通知有关作业过期等信息";
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // Creating a channel whose id already exists does not add a second channel, so repeating
        // this on each launch leaves one "homework" channel.
        NotificationChannel channel = new NotificationChannel("homework", name, importance);
        channel.setDescription(description);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }
}
