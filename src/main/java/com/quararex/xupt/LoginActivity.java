/*
 * Logs a student in from the number and password fields and keeps the result for other screens.
 * The click handler checks that both fields are filled, disables the button and runs login on a
 * new thread. That thread then posts back to the UI thread, which re-enables the button and either
 * toasts and finishes or shows the failure. login walks one cookie session through four requests:
 * the login page for its CSRF token, the public key, the encrypted login post, and the student's
 * record.
 */
package com.quararex.xupt;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Objects;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Logs the student in to the academic system the way XUPT_Service does, then reads the student's
 * name and entry year. On success they are stored with the number and the password as typed in
 * the "Performance_data" preferences; on failure the system's tips text is shown and nothing is
 * stored.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText num, password;
    private TextView tips;
    private Button login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ImageView back = findViewById(R.id.back_login);
        num = findViewById(R.id.login_num);
        password = findViewById(R.id.login_password);
        tips = findViewById(R.id.login_tips);
        login = findViewById(R.id.login_btn);
        back.setOnClickListener(view -> finish());
        login.setOnClickListener(view -> {
            if (num.getText().length() == 0 || password.getText().length() == 0) {
                tips.setText("请输入学号和密码");
                return;
            }
            String number = num.getText().toString(), pass = password.getText().toString();
            // Read on the UI thread, before the worker starts, so the worker only needs strings.
            String server = XUPT_Service.server(this);
            // Disabling the button prevents a second login thread while one is running. The posted
            // callback re-enables it in every outcome, exceptions included.
            login.setEnabled(false);
            tips.setText("正在登录...");
            new Thread(() -> {
                String result;
                try {
                    result = login(server, number, pass);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "登录失败, 请检查网络后重试";
                }
                // result is assigned in two places, so it is copied into a final variable that the
                // lambda can capture.
                String failure = result;
                runOnUiThread(() -> {
                    login.setEnabled(true);
                    if (failure == null) {
                        Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        tips.setText(failure);
                    }
                });
            }).start();
        });
    }

    /**
     * Returns null once the student is logged in and stored, else the text that tells why not.
     */
    private String login(String server, String number, String pass) throws Exception {
        // One session carries the cookies set by the login page into the later requests. Each
        // request has a 5000 ms timeout, and replies are parsed whatever their content type.
        Connection session = Jsoup.newSession().timeout(5000).ignoreContentType(true);
        Document page = session.newRequest().url(server + "/jwglxt/xtgl/login_slogin.html").get();
        // A page without the token throws here, and the caller reports that as the network
        // message.
        String csrf = Objects.requireNonNull(page.getElementById("csrftoken")).val();
        // The time parameter is the current epoch milliseconds, which makes each URL distinct so a
        // cached key reply is not reused.
        JSONObject key = JSON.parseObject(session.newRequest()
                .url(server + "/jwglxt/xtgl/login_getPublicKey.html?time=" + new Date().getTime()).execute().body());
        // The key arrives as base64 modulus and exponent, which are turned into hex for
        // RSAEncrypt. Its hex ciphertext is then turned back into base64 for the mm field.
        String mm = B64.hex2b64(RSAEncoder.RSAEncrypt(pass, B64.b64tohex(key.getString("modulus")),
                B64.b64tohex(key.getString("exponent"))));
        Document result = session.newRequest().url(server + "/jwglxt/xtgl/login_slogin.html?time=" + new Date().getTime())
                .data("csrftoken", csrf).data("language", "zh_CN").data("yhm", number).data("mm", mm).post();
        // A tips element in the reply means the login was rejected. Its text, such as the
        // wrong-password message, is returned and nothing is stored.
        Element failure = result.getElementById("tips");
        if (failure != null) {
            return failure.text();
        }
        // This is reached only when the reply has no tips. The record's xm and njdm_id are stored
        // as the name and the entry year.
        JSONObject student = JSON.parseObject(session.newRequest()
                .url(server + "/jwglxt/xsxxxggl/xsxxwh_cxCkDgxsxx.html?gnmkdm=N100801&su=" + number).execute().body());
        // apply writes to disk asynchronously, but the in-memory preferences hold the values at
        // once, before the activity finishes.
        getSharedPreferences("Performance_data", MODE_PRIVATE).edit()
                .putString("stu_num", number)
                .putString("password", pass)
                .putString("stu_name", student.getString("xm"))
                .putString("rxnf", student.getString("njdm_id"))
                .apply();
        return null;
    }
}
