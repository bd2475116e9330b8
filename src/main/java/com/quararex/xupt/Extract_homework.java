/*
 * Picks one open homework at random and reveals it with a card-flip animation. Each onResume
 * starts a load on a worker thread unless one is still running. The load reads the homework table,
 * keeps only rows not done and not yet past their deadline, publishes the list into
 * homework_datas, and then tells the main-looper handler to enable the start button. A tap
 * disables the button and plays two flip sequences. The first turns the card to its back and, once
 * it has opened again, picks on a new thread. The second, started after a fixed delay, turns the
 * card back to show the pick and re-enables the button. The pick reaches the UI only through
 * mHandler.
 */
package com.quararex.xupt;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Extract_homework extends AppCompatActivity {
    private ImageView back;
    /**
     * card is the view being scaled. card_back and card_form are its two faces, and the flip
     * listeners keep only one of them visible at a time.
     */
    private RelativeLayout card;
    private TextView title, details, card_back;
    private Button button;
    /**
     * The last load thread; onResume checks it so a second load is not started while one runs.
     */
    private Thread thread;
    /**
     * Each load builds a new list and then puts it here whole, so a list read here is never
     * changed afterwards.
     */
    private volatile List<PickableHomework> homework_datas = new ArrayList<>();
    private SQLiteDatabase sqLiteDatabase;
    private LinearLayout card_form;
    private HomeworkdataHelper homeworkdataHelper = new HomeworkdataHelper(Extract_homework.this);
    private boolean isback = false;

    /**
     * msg.what is either a control code (-1 loaded, -3 nothing to pick) or the index of the picked
     * homework, which msg.obj carries. The codes are negative so they can never clash with an
     * index.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case -1:
                    //数据加载完毕
                    button.setBackground(getDrawable(R.drawable.accept_slect));
                    // Sent at the end of every load, so the button is enabled again after each
                    // resume's load finishes.
                    button.setEnabled(true);
                    button.setText("开 始");
                    break;
                case -3: {
                    title.setText("无");
                    details.setText("当前没有作业可供选择哦");
                    break;
                }
                default:
                    // Any non-negative code is an index. The homework object itself comes from
                    // msg.obj rather than being looked up again in homework_datas, which may have
                    // been replaced since the pick.
                    title.setText(((PickableHomework) msg.obj).getTitle());
                    details.setText(((PickableHomework) msg.obj).getDetails());
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extract_homework);

        sqLiteDatabase = homeworkdataHelper.getReadableDatabase();

        card = findViewById(R.id.extract_card);
        title = findViewById(R.id.e_title);
        details = findViewById(R.id.e_details);
        button = findViewById(R.id.extract_btn);
        card_back = findViewById(R.id.extract_card_back);
        card_form = findViewById(R.id.extract_card_form);

        //back按钮
        back = findViewById(R.id.back_extract);
        back.setOnClickListener(view -> {
            // 结束当前 Activity
            finish();
        });


        //点击抽作业
        button.setOnClickListener(view -> {
            // Disabled for the whole animation so a second tap cannot start overlapping flips.
            // animator4's end listener turns it back on.
            button.setBackground(getDrawable(R.drawable.not_slect));
            button.setEnabled(false);
            button.setText("选择中");

            // 第一次缩回动画
            ObjectAnimator animator1 = ObjectAnimator.ofFloat(card, "scaleX", 1.0f, 0.0f);
            // 第一次伸展动画
            ObjectAnimator animator2 = ObjectAnimator.ofFloat(card, "scaleX", 0.0f, 1.0f);
            // 第二次缩回动画
            ObjectAnimator animator3 = ObjectAnimator.ofFloat(card, "scaleX", 1.0f, 0.0f);
            // 第二次伸展动画
            ObjectAnimator animator4 = ObjectAnimator.ofFloat(card, "scaleX", 0.0f, 1.0f);

            // 为第一次缩回动画添加监听器，在缩回结束后切换相应控件显示
            animator1.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Runs when the first shrink reaches zero width, so the face swap cannot be
                    // seen.
                    card_back.setVisibility(View.VISIBLE);
                    card_form.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            // 为第一次伸展动画添加监听器，在伸展结束后开启选择
            animator2.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The pick starts only after the card has opened again showing its back face.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Random random = new Random();
                            Message msg = new Message();
                            int rand_num = 0;
                            // A reload may put a new list in place meanwhile: this pick keeps to one.
                            List<PickableHomework> datas = homework_datas;
                            // An empty list sends -3 and leaves msg.obj null, which the handler's
                            // -3 case does not read.
                            if (datas.size() == 0) {
                                msg.what = -3;
                            } else {
                                // nextInt(size) returns 0..size-1, for example 0..3 for four
                                // items, so the pick is always in the list.
                                rand_num = random.nextInt(datas.size());
                                msg.what = rand_num;
                                msg.obj = datas.get(rand_num);
                            }
                            mHandler.sendMessage(msg);
                        }
                    }).start();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            // 为第二次缩回动画添加监听器，在缩回结束后切换回作业内容显示
            animator3.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Swaps back to the form while the card is at zero width, before animator4
                    // opens it with the picked text.
                    card_back.setVisibility(View.GONE);
                    card_form.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            animator4.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The button returns at the end of the second sequence, about 1300 + 600 =
                    // 1900 ms after the tap.
                    button.setBackground(getDrawable(R.drawable.accept_slect));
                    button.setEnabled(true);
                    button.setText("开 始");
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });


            // 创建动画组合对象
            AnimatorSet animatorSet1 = new AnimatorSet();
            // The set's duration is applied to each child, so each step runs 300 ms and the whole
            // sequence 600 ms.
            animatorSet1.playSequentially(animator1, animator2);
            animatorSet1.setDuration(300);

            // 创建动画组合对象
            AnimatorSet animatorSet2 = new AnimatorSet();
            animatorSet2.playSequentially(animator3, animator4);
            animatorSet2.setDuration(300);

            // 启动第一次动画效果
            animatorSet1.start();

            // 延迟一段时间，调用第二次缩回动画效果
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 启动第二次动画效果
                    animatorSet2.start();
                }
            }, 1300);

        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A still-running load is left alone. Otherwise each resume reloads, so the pool reflects
        // the table as it is on return.
        if (thread == null || !thread.isAlive()) {
            // The load holds its own reference, so the close in onDestroy waits for it.
            sqLiteDatabase.acquireReference();
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    List<PickableHomework> datas = new ArrayList<>();
                    Cursor cursor = sqLiteDatabase.query("homeworkdatas", new String[]{"id", "homework_title", "homework_details", "homework_state", "final_time"}, null, null, null, null, null);
                    while (cursor.moveToNext()) {
                        // Column 4 is final_time and column 3 homework_state. A row is kept only
                        // if its deadline is later than now and its state is not 1.
                        if (cursor.getLong(4) > (System.currentTimeMillis()) && cursor.getInt(3) != 1) {
                            datas.add(new PickableHomework(cursor.getString(1), cursor.getString(2)));
                        }
                    }
                    cursor.close();
                    sqLiteDatabase.releaseReference();
                    // Published only after the cursor is fully read, in one write to the volatile
                    // field, so a pick sees either the old list or the complete new one.
                    homework_datas = datas;
                    Message msg = new Message();
                    msg.what = -1;
                    mHandler.sendMessage(msg);
                }
            });
            thread.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sqLiteDatabase.close();
    }


    /**
     * A title and details pair for one pickable homework; the pick thread passes it to the handler
     * in msg.obj.
     */
    class PickableHomework {
        private String title, details;

        public PickableHomework(String title, String details) {
            this.title = title;
            this.details = details;
        }

        public String getTitle() {
            return title;
        }

        public String getDetails() {
            return details;
        }
    }
}
