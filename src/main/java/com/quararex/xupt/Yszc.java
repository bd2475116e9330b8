/*
 * Inflates activity_yszc as its screen and wires the back_yszc image so that a tap finishes the
 * activity; there is no other logic.
 */
package com.quararex.xupt;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

//隐私政策
public class Yszc extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yszc);
        ImageView back = findViewById(R.id.back_yszc);
        back.setOnClickListener(view -> finish());
    }
}
