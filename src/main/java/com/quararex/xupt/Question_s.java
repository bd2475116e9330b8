/*
 * Static question-and-feedback screen whose only behaviour is a back icon that finishes the
 * activity.
 */
package com.quararex.xupt;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 问题及交流界面
 */
public class Question_s extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_s);

        ImageView back_question = findViewById(R.id.back_question);//返回

        back_question.setOnClickListener(view -> finish());//直接退出该界面

    }
}
