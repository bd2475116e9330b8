/*
 * Shows the about screen: the back image closes the activity, and the version label is set in code
 * rather than taken from the layout.
 */
package com.quararex.xupt;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ImageView back_about = findViewById(R.id.back_about);
        TextView bbh = findViewById(R.id.bbh);
        back_about.setOnClickListener(v -> finish());
        bbh.setText("版本   1.3.1");
    }

}
