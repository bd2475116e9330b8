/*
 * Plays a bundled raw video on its own screen and reveals a button when playback completes. The
 * button suspends the video, opens MainActivity with a slide animation and closes this screen.
 */
package com.quararex.xupt;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

public class TeachActivity extends AppCompatActivity {
    // 定义视频
    private VideoView view;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teach);
        final Button button = findViewById(R.id.tt);
        view = this.findViewById(R.id.video_view);
        Uri uri = Uri.parse("android.resource://com.quararex.xupt/" + R.raw.advenced_note);
        view.setVideoURI(uri);
        view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                button.setVisibility(View.VISIBLE);
            }
        });
        // Inside the lambda, view is the clicked button, so this.view is needed to reach the
        // VideoView.
        button.setOnClickListener(view -> {
            this.view.suspend();
            startActivity(new Intent(getApplication(), MainActivity.class));
            overridePendingTransition(R.transition.slide_in, R.transition.slide_out);
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // start() is called here rather than in onCreate, so it runs each time the screen returns
        // to the foreground.
        view.start();
    }
}
