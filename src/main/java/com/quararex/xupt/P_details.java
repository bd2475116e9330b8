/*
 * Shows one course result from the launching intent's "p_title", "p_score" and "p_details" string
 * extras. The score is drawn red below 60 and green at 60 or more.
 */
package com.quararex.xupt;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class P_details extends AppCompatActivity {

    private TextView title , score , details;
    private Intent intent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdetails);

        ImageView back_p_details = findViewById(R.id.back_p_details);
        title = findViewById(R.id.p_details_title);
        score = findViewById(R.id.p_details_score);
        details = findViewById(R.id.p_details_details);

        intent = getIntent();

        title.setText(intent.getStringExtra("p_title"));
        score.setText(intent.getStringExtra("p_score"));

        // parseInt throws if "p_score" is absent or not a whole number such as "85.5", so the
        // extra must be an integer string.
        int s = Integer.parseInt(intent.getStringExtra("p_score"));

        // The threshold is strict: 59 is red and 60 is green.
        if(s < 60){
            score.setTextColor(Color.rgb(209, 0, 0));
        }else {
            score.setTextColor(Color.rgb(51, 204, 51));
        }

        details.setText(intent.getStringExtra("p_details"));

        back_p_details.setOnClickListener(view -> finish());
    }
}
