/*
 * Runs a two-tab screen: one tab shows homework cards built from the local homeworkdatas table,
 * the other shows grades fetched through a bound XUPT_Service. Full reloads in onCreate and
 * bigrefresh turn each row's state and final_time into a label, card colours and an icon, and
 * rebuild the done, hasout and danger counters. Menu actions and returning screens then edit
 * single rows in place and nudge those counters. While the screen is resumed, one thread rotates
 * banner lines built from the counters and another relabels visible cards as deadlines near. Grade
 * queries run on worker threads, and mHandler applies every outcome on the main looper; mHandler
 * is also handed to the service as a reply Messenger.
 */
package com.quararex.xupt;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.OnSelectListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen with two tabs. The homework tab lists rows from the local table homeworkdatas, and
 * the grades tab is filled through XUPT_Service. Worker threads read the rows and fill the
 * counters, and mHandler on the main looper puts the rows in the shared lists and applies the
 * changes to the views.
 */
public class MainActivity extends AppCompatActivity {
    private TextView homework_tab,performance_tab,hello_text;
    private TextSwitcher AItext;
    private TextView tab_light;
    private ImageView tip_picture,morebutton,firstbutton;
    /**
     * Index into homework_datas of the row last opened through OPERATION_CLICK; the h_code 3
     * result from that details screen replaces the row at this index.
     */
    private int click_posion;
    private MyListview homework_list,performance_list;
    private RelativeLayout default_view;
    private LinearLayout tab_bar;
    /**
     * Formats epoch millis for the plain-text share and for the final_time extra sent to
     * H_details, e.g. 2024-03-01 18:30:00 style output.
     */
    private SimpleDateFormat sdff=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Holds HOMEWORK or PERFORMANCE. It decides what firstbutton and morebutton do, which banner
     * lines runtext cycles, and whether operation_menu's click case opens a homework detail
     * screen.
     */
    private int Now_show;
    /**
     * Moment the two-hour reload window last started; counttime calls bigrefresh once more than
     * two hours have passed since this value and then resets it.
     */
    private long lodingtime;
    /**
     * Each thread field holds the latest thread of its kind; onResume and the grades tab click
     * start a new one only when the field is null or the previous thread has ended.
     */
    private Thread loadind_performance,runtext,counttime;
    /**
     * Set true in onResume and false in onPause. runtext and counttime both loop while it is true,
     * so pausing the screen ends them at their next check.
     */
    private boolean run;
    /**
     * False while a grade query is being started or is waiting for its outcome. Refresh and term
     * switching only act when it is true, and each mHandler outcome case sets it back to true (the
     * login cases after their 800 ms delay).
     */
    private boolean canfresh;
    /**
     * Semester code passed to the service by query_performance: 1 to 8 from the term list, or
     * year*10 plus 1 or 2 from the date picker. The first automatic load passes 0 directly
     * instead.
     */
    private int querycode=0;
    private TextView loadtext;
    /**
     * Rows change only on the main looper. The countdown thread reads a copy of them, which a
     * CopyOnWriteArrayList hands over whole.
     */
    private List<HomeWork> homework_datas=new CopyOnWriteArrayList<>();
    private List<Performance> performances_datas=new ArrayList<>();
    private HomeworkAdapter homeworkAdapter;
    private PerformanceAdapter performanceAdapter;
    /**
     * share_text is reused scratch space: it holds the id of a row being deleted and then the text
     * of a share. stu_num and stu_name are refreshed from the Performance_data preferences, and
     * state_cache holds the label of the row currently being classified.
     */
    private StringBuilder share_text,stu_num=new StringBuilder(),stu_name=new StringBuilder(),state_cache=new StringBuilder();
    /**
     * Banner lines for each tab, five slots each; the banner loop reads only slots 0 to 2 and
     * skips empty ones.
     */
    private List<StringBuilder>h_aitext=new ArrayList<>(),p_aitext=new ArrayList<>();
    private SQLiteDatabase sqLiteDatabase;
    /**
     * OPERATION_* values are the function argument of operation_menu, HOMEWORK and PERFORMANCE are
     * the values of Now_show, and the rest are message codes for mHandler or for the bind message
     * sent to the service.
     */
    final int OPERATION_DONE=0,OPERATION_DELETE=1,OPERATION_SHARE=2,OPERATION_CLICK=3,HOMEWORK=7
            ,PERFORMANCE=8,MSG_BIND=10,REFRESH_RUNTEXT=11,REFRESH_HOMEWORK=12,CANGETPERFORMANCE =13;
    /**
     * Further what codes dispatched by mHandler's switch; each maps to one UI outcome of a grade
     * query or a list background change.
     */
    private final int SERVICE_ERROR=14,PASSWORD_ERROR=15,SETNULLBG=16,SETHAVEBG=17,NO_LOGIN=20,NO_NET=21;
    private Messenger mServiceMessenger;
    private HomeworkdataHelper homeworkdataHelper =new HomeworkdataHelper(this);
    /**
     * Loading popup that touch and back cannot dismiss, so it stays up until an mHandler outcome
     * case dismisses it.
     */
    private BasePopupView wait;
    /**
     * Whether the grades tab has already shown a result or a service error. When false, opening
     * the grades tab starts a fresh load; NO_LOGIN and NO_NET set it back to false so the next
     * visit retries.
     */
    private boolean hasloading=false;
    /**
     * The date picker reads its defaults through Calendar.getInstance(), which is static, so this
     * field's own locale plays no part there.
     */
    Calendar calendar=Calendar.getInstance(Locale.CHINA);
    private ActivityResultLauncher<Intent> intentActivityResultLauncher;
    private XUPT_Service xupt_service;
    /**
     * Flipped by every tab click. The homework tab is enabled when it is true and the grades tab
     * when it is false, so the tab on screen is the disabled one and cannot be clicked again.
     */
    private boolean ENABLED=false;
    /**
     * Hand-off buffer from the banner thread to the REFRESH_RUNTEXT case, which copies it into
     * AItext on the main looper.
     */
    private StringBuilder runtextdetails=new StringBuilder();
    /**
     * danger counts pending rows labelled 剩1天, hours or minutes; hasout counts expired rows; done
     * counts finished rows. The banner shows size minus hasout minus done as the pending count.
     */
    int danger=0,hasout=0,done=0;

    /**
     * Builds and wires the screen, starts the first database reload on a worker thread and
     * registers the result launcher. The launcher must be registered here, before the activity
     * starts, because AndroidX refuses registration once the lifecycle has reached STARTED.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Built once and reused, so wait.show() before each manual query and wait.dismiss() in
        // each outcome case always act on the same popup.
        wait=new XPopup.Builder(this)
                .dismissOnTouchOutside(false)
                .dismissOnBackPressed(false)
                .asLoading("正在查询中...");
        // This one handle serves the reload queries and the update and delete workers, and
        // onDestroy closes it.
        sqLiteDatabase= homeworkdataHelper.getReadableDatabase();
        share_text=new StringBuilder();
        homework_list=findViewById(R.id.homework_list);//作业列表
        performance_list=findViewById(R.id.performance_list);//成绩列表
        hello_text=findViewById(R.id.hellotext);
        tip_picture=findViewById(R.id.tip_picture);
        //播报文字初始化
        for(int i=0;i<5;i++){
            h_aitext.add(new StringBuilder());
            p_aitext.add(new StringBuilder());
        }
        // Gives the grades tab a banner line before any query has filled the others.
        p_aitext.get(0).append("西邮教务");
        //滚动文本初始化
        AItext=findViewById(R.id.aitext);
        // TextSwitcher alternates between two views made by this factory; each setText swaps them
        // with the slide animations set below.
        AItext.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView textView=new TextView(MainActivity.this.getApplication());
                textView.setTextSize(15);
                textView.setTextColor(MainActivity.this.getResources().getColor(R.color.text));
                return textView;
            }
        });
        // Starting the window now means the first periodic reload in counttime happens two hours
        // after the screen is created.
        lodingtime=System.currentTimeMillis();
        //闪烁变量初始化
        AItext.setInAnimation(this.getApplicationContext() , R.anim.slide_in_bottom);
        AItext.setOutAnimation(this.getApplicationContext() , R.anim.slide_out_top);
        //标签栏初始化
        tab_bar=findViewById(R.id.tab_bar);//标签栏装载者
        homework_tab=findViewById(R.id.homework);//作业标签
        performance_tab=findViewById(R.id.performance);//成绩标签
        tab_light=findViewById(R.id.tab_light);//移动光标
        //获取并初始化默认页面视图group
        default_view=findViewById(R.id.default_view);
        //获取导航栏中的视图
        firstbutton=findViewById(R.id.titlebar_first_button);//导航栏第一个按钮
        morebutton=findViewById(R.id.titlebar_second_button);//"更多"按钮
        loadtext=findViewById(R.id.loadingtext);
        //从数据库加载作业列表
        sqLiteDatabase.acquireReference();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The rows are read into their own list, which replaces the shown rows on the main
                // looper.
                List<HomeWork> datas=new ArrayList<>();
                // The counters are reset because this pass recounts every row.
                danger=0;hasout=0;done=0;
                // Reads every row with no filter or order; the sort chosen in settings is applied
                // after all rows are classified.
                Cursor cursor=sqLiteDatabase.query("homeworkdatas", new String[]{"id", "homework_title", "homework_details", "homework_state","final_time"},null,null,null,null,null);
                while(cursor.moveToNext()){
                    Drawable card_bg_cache,state_bg_cache;
                    int card_color_cache=0,icon_cache=0;
                    // A homework_state of 1 means done, the value OPERATION_DONE writes. Any other
                    // value is classified by its deadline.
                    if (cursor.getInt(3)==1){
                        state_cache.replace(0,state_cache.length(),"已完成");
                        card_bg_cache= getResources().getDrawable(R.drawable.card_bg_grey);
                        state_bg_cache=getResources().getDrawable(R.drawable.card_gold_state);
                        icon_cache=R.drawable.done;
                        card_color_cache=R.color.state_text_normal;
                        done++;
                    }else{
                        // final_time is epoch millis; a deadline at or before now makes the row
                        // expired, however recently it passed.
                        if (cursor.getLong(4)<=System.currentTimeMillis()){
                            //已过期
                            state_cache.replace(0,state_cache.length(),"已过期");
                            card_bg_cache= getResources().getDrawable(R.drawable.card_bg_grey);
                            state_bg_cache=getResources().getDrawable(R.drawable.card_grey_state);
                            icon_cache=R.drawable.outtime;
                            card_color_cache=R.color.state_text_normal;
                            hasout++;
                        }else {
                            long diff=cursor.getLong(4)-System.currentTimeMillis();
                            // Whole days left, rounded down by integer division. For example 4.5
                            // days left gives 4 (green), 2.9 gives 2 (gold, 剩2天), 1.5 gives 1
                            // (red, 剩1天) and 0.7 gives 0, which falls through to the hours or
                            // minutes label.
                            long days=diff/(1000 * 60 * 60 * 24);
                            if (days>5){
                                //蓝色
                                state_cache.replace(0,state_cache.length(),"待完成");
                                card_bg_cache= getResources().getDrawable(R.drawable.card_bg_blue);
                                state_bg_cache=getResources().getDrawable(R.drawable.card_blue_state);
                                icon_cache=R.drawable.todo_blue;
                                card_color_cache=R.color.state_text_normal;
                            }else {
                                if (days>3&&days<=5){
                                    //绿色
                                    state_cache.replace(0,state_cache.length(),"待完成");
                                    card_bg_cache= getResources().getDrawable(R.drawable.card_bg_green);
                                    state_bg_cache=getResources().getDrawable(R.drawable.card_green_state);
                                    icon_cache=R.drawable.todo_green;
                                    card_color_cache=R.color.state_text_normal;
                                }else {
                                    // Gold shows the day count, so only 剩2天 or 剩3天 appear here.
                                    if (days>1&&days<=3){
                                        //金色
                                        state_cache.replace(0,state_cache.length(),"剩"+days+"天");
                                        card_bg_cache= getResources().getDrawable(R.drawable.card_bg_gold);
                                        state_bg_cache=getResources().getDrawable(R.drawable.card_gold_state);
                                        icon_cache=R.drawable.todo_gold;
                                        card_color_cache=R.color.state_text_normal;
                                    }else {
                                        // With diff positive and days a whole number, this branch
                                        // means exactly one day left, so the label is always 剩1天
                                        // and the row counts toward danger.
                                        if (days>0&&days<=1){
                                            state_cache.replace(0,state_cache.length(),"剩"+days+"天");
                                            card_bg_cache= getResources().getDrawable(R.drawable.card_bg_red);
                                            state_bg_cache=getResources().getDrawable(R.drawable.card_red_state);
                                            icon_cache=R.drawable.ring;
                                            card_color_cache=R.color.state_text_warnning;
                                            danger++;
                                        }else {
                                            //显示剩几小时
                                            card_bg_cache= getResources().getDrawable(R.drawable.card_bg_red);
                                            state_bg_cache=getResources().getDrawable(R.drawable.card_red_state);
                                            icon_cache=R.drawable.ring;
                                            card_color_cache=R.color.state_text_warnning;
                                            // Here less than one day remains, so the modulo leaves
                                            // diff unchanged. Example: 2 h 30 min left gives H=2
                                            // and the label 2小时; 40 min left gives H=0 and 40分钟;
                                            // 20 s left gives M=0, raised to 1 so the label never
                                            // reads 0分钟.
                                            long H=diff%(1000 * 60 * 60 * 24)/(60 * 60 * 1000);
                                            long M=diff%(1000*60*60)/(60*1000);
                                            danger++;
                                            if (H>0){
                                                state_cache.replace(0,state_cache.length(),H+"小时");
                                            }else {//显示剩几分钟
                                                if (M<1){
                                                    M=1;
                                                }
                                                state_cache.replace(0,state_cache.length(),M+"分钟");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The constructor takes id, title, details, label, card background, icon,
                    // label background, text colour and final_time, in that order.
                    datas.add(new HomeWork(cursor.getLong(0),cursor.getString(1),cursor.getString(2),state_cache.toString(),card_bg_cache,icon_cache,state_bg_cache,card_color_cache,cursor.getLong(4)));
                }
                // Setting h: 1 puts the latest deadline first, 2 the earliest first, and any other
                // value keeps the query order.
                switch (getSharedPreferences("settings",MODE_PRIVATE).getInt("h",0)){
                    case 1:
                        Collections.sort(datas,new Comparator<HomeWork>(){
                            public int compare(HomeWork o1, HomeWork o2) {
                                long s1=o1.getFinal_time(),s2=o2.getFinal_time();
                                if (s1<s2) return 1;
                                if (s1>s2) return -1;
                                else return 0;
                            }
                        });
                        break;
                    case 2:
                        Collections.sort(datas,new Comparator<HomeWork>(){
                            public int compare(HomeWork o1, HomeWork o2) {
                                long s1=o1.getFinal_time(),s2=o2.getFinal_time();
                                if (s1<s2) return -1;
                                if (s1>s2) return 1;
                                else return 0;
                            }
                        });
                        break;
                }
                // The posted replace and the REFRESH_HOMEWORK message enter the main looper's
                // queue in this order, so the adapter is notified only after the new rows are in
                // place.
                mHandler.post(()->{homework_datas.clear();homework_datas.addAll(datas);});
                Message message2=new Message();
                message2.what=REFRESH_HOMEWORK;
                mHandler.sendMessage(message2);
                // With rows present the message keeps what 0, which no mHandler case handles, so
                // the list background is left as it is; only an empty result switches it to the
                // empty picture.
                Message message=new Message();
                if(datas.size()==0){
                    message.what=SETNULLBG;
                }
                mHandler.sendMessage(message);
                cursor.close();
                sqLiteDatabase.releaseReference();
            }
        }).start();
        // Matches the initial tab state set below, where the homework tab is the disabled, shown
        // one.
        Now_show=HOMEWORK;//默认显示首页
        //初始化作业列表适配器
        homeworkAdapter=new HomeworkAdapter(this,MainActivity.this,homework_datas);
        homework_list.setAdapter(homeworkAdapter);
        //初始化成绩列表适配器
        performanceAdapter=new PerformanceAdapter(this,MainActivity.this,performances_datas);
        performance_list.setAdapter(performanceAdapter);
        //设置默认展示页
        homework_tab.setEnabled(ENABLED);
        performance_tab.setEnabled(!ENABLED);
        //"更多"点击事件
        morebutton.setOnClickListener((v)->{//更多菜单
            switch (Now_show){
                case HOMEWORK:
                    new XPopup.Builder(MainActivity.this)
                            .atView(morebutton)
                            .asAttachList(new String[]{"随机选择","设置中心"},new int[]{},new OnSelectListener() {
                                @Override
                                public void onSelect(int position, String text) {
                                    // Entry 0 opens the random homework picker; the only other
                                    // entry opens settings.
                                    if (position==0){
                                        Intent intent=new Intent(MainActivity.this,Extract_homework.class);
                                        startActivity(intent);
                                    }else {
                                        Intent intent=new Intent(MainActivity.this,SettingsActivity.class);
                                        startActivity(intent);
                                    }
                                }
                            })
                            .show();
                    break;
                case PERFORMANCE:
                    new XPopup.Builder(MainActivity.this)
                            .atView(morebutton)
                            .asAttachList(new String[]{"切换学期","设置中心"},new int[]{},
                                    new OnSelectListener() {
                                        @Override
                                        public void onSelect(int position, String text) {
                                            //切换学期查询成绩
                                            if (position==0){
                                                // A query is already running when canfresh is false,
                                                // so term switching is refused with a toast instead
                                                // of starting a second one.
                                                if(canfresh){
                                                    Toast.makeText(MainActivity.this,"本功能根据入学年份推算所在年级",Toast.LENGTH_LONG).show();
                                                    //弹框
                                                    new XPopup.Builder(MainActivity.this).asBottomList("请选择学期", new String[]{"大一上学期", "大一下学期", "大二上学期", "大二下学期","大三上学期",
                                                            "大三下学期", "大四上学期", "大四下学期","自定义查询"},
                                                            new OnSelectListener() {
                                                                @Override
                                                                public void onSelect(int position, String text) {
                                                                    // Entries 0 to 7 become semester codes 1 to 8; entry
                                                                    // 8, the custom query, asks for a date and derives
                                                                    // the code from it.
                                                                    if(position!=8){
                                                                        querycode=position+1;
                                                                        wait.show();
                                                                        query_performance();
                                                                    }else {
                                                                        Toast.makeText(MainActivity.this,"请选择您期末考试的时间,系统会自动分析并查询",Toast.LENGTH_LONG).show();
                                                                        DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {
                                                                            @Override
                                                                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                                                                // DatePicker months are 0-based. A month before
                                                                                // index 9 belongs to the school year that began in
                                                                                // the previous calendar year. Month indices 5 to 8
                                                                                // count as term 2 and all others as term 1. A day in
                                                                                // month index 5 of year Y gives (Y-1)*10+2, month
                                                                                // index 0 of Y gives (Y-1)*10+1, and month index 9
                                                                                // of Y gives Y*10+1.
                                                                                querycode=month<9?year-1:year;
                                                                                querycode=querycode*10+((month>4&&month<9)?2:1);
                                                                                wait.show();
                                                                                query_performance();
                                                                            }
                                                                        };
                                                                        // The picker opens on today's date in the dialog
                                                                        // theme; its callback computes querycode and starts
                                                                        // the query.
                                                                        new DatePickerDialog(MainActivity.this, R.style.ThemeDialog,
                                                                                ondate,
                                                                                calendar.getInstance().get(Calendar.YEAR),
                                                                                calendar.getInstance().get(Calendar.MONTH),
                                                                                calendar.getInstance().get(Calendar.DATE)
                                                                        ).show();
                                                                    }
                                                                }
                                                            }).show();
                                                }else {
                                                    Toast.makeText(MainActivity.this,"请耐心等待加载完成",Toast.LENGTH_SHORT).show();
                                                }
                                            }else {
                                                Intent intent=new Intent(MainActivity.this,SettingsActivity.class);
                                                startActivity(intent);
                                            }
                                        }
                                    })
                            .show();
                    break;
            }
        });
        //标签栏“作业”点击事件
        homework_tab.setOnClickListener((view)->{
            //切换要展示的视图
            //设置tab的文本
            ENABLED=!ENABLED;//设置状态互斥
            // Flipping ENABLED and then setting both tabs from it swaps which tab is disabled. The
            // greeting goes back to the time-of-day text while homework is shown.
            hello_text.setText(sethellotext());
            homework_tab.setEnabled(ENABLED);
            performance_tab.setEnabled(!ENABLED);
            Now_show=HOMEWORK;
            //设置导航栏图片
            firstbutton.setImageResource(R.drawable.ic_public_add);
            // When default_view is visible, the grades tab was showing the placeholder rather than
            // the list, so that view is the one animated out.
            if (default_view.getVisibility()==View.VISIBLE){
                //平移动画
                ObjectAnimator objectAnimator1=ObjectAnimator.ofFloat(tab_light,"translationX",dip2px(this,135),0);
                ObjectAnimator objectAnimator2=ObjectAnimator.ofFloat(homework_list,"translationX",-100,0);
                ObjectAnimator objectAnimator7=ObjectAnimator.ofFloat(homework_list,"alpha",0,1);
                ObjectAnimator objectAnimator3=ObjectAnimator.ofFloat(default_view,"translationX",0,100);
                ObjectAnimator objectAnimator4=ObjectAnimator.ofFloat(default_view,"alpha",1,0);
                //动画集合
                AnimatorSet animatorSet=new AnimatorSet();
                animatorSet.playTogether(objectAnimator1,objectAnimator2,objectAnimator7,objectAnimator3,objectAnimator4);
                animatorSet.setDuration(400);
                //展示要显示的布局
                homework_list.setVisibility(View.VISIBLE);
                animatorSet.start();
                default_view.setVisibility(View.GONE);
            }else {
                ObjectAnimator objectAnimator1=ObjectAnimator.ofFloat(tab_light,"translationX",dip2px(this,135),0);
                ObjectAnimator objectAnimator2=ObjectAnimator.ofFloat(homework_list,"translationX",-100,0);
                ObjectAnimator objectAnimator7=ObjectAnimator.ofFloat(homework_list,"alpha",0,1);
                ObjectAnimator objectAnimator3=ObjectAnimator.ofFloat(performance_list,"translationX",0,100);
                ObjectAnimator objectAnimator4=ObjectAnimator.ofFloat(performance_list,"alpha",1,0);
                AnimatorSet animatorSet=new AnimatorSet();
                animatorSet.playTogether(objectAnimator1,objectAnimator2,objectAnimator7,objectAnimator3,objectAnimator4);
                animatorSet.setDuration(400);
                homework_list.setVisibility(View.VISIBLE);
                animatorSet.start();
                performance_list.setVisibility(View.GONE);
            }
        });
        // One callback serves both launches: h_code 1 comes from AddHomework and appends a row,
        // h_code 3 comes from H_details and replaces the row at click_posion. Any other h_code
        // value changes nothing.
        intentActivityResultLauncher=registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                Intent intent=result.getData();
                int h_code=intent.getIntExtra("h_code",0);
                if(h_code==1){
                    //设置剩余状态，返回
                    long diff=intent.getLongExtra("final_time",0)-System.currentTimeMillis();
                    Drawable card_bg_cache,state_bg_cache;
                    int card_color_cache=0,icon_cache=0;
                    long days=diff/(1000 * 60 * 60 * 24);
                    if (days>5){
                        //蓝色
                        state_cache.replace(0,state_cache.length(),"待完成");
                        card_bg_cache= getResources().getDrawable(R.drawable.card_bg_blue);
                        state_bg_cache=getResources().getDrawable(R.drawable.card_blue_state);
                        icon_cache=R.drawable.todo_blue;
                        card_color_cache=R.color.state_text_normal;
                    }else {
                        if (days>3&&days<=5){
                            //绿色
                            state_cache.replace(0,state_cache.length(),"待完成");
                            card_bg_cache= getResources().getDrawable(R.drawable.card_bg_green);
                            state_bg_cache=getResources().getDrawable(R.drawable.card_green_state);
                            icon_cache=R.drawable.todo_green;
                            card_color_cache=R.color.state_text_normal;
                        }else {
                            if (days>1&&days<=3){
                                //金色
                                state_cache.replace(0,state_cache.length(),"剩"+days+"天");
                                card_bg_cache= getResources().getDrawable(R.drawable.card_bg_gold);
                                state_bg_cache=getResources().getDrawable(R.drawable.card_gold_state);
                                icon_cache=R.drawable.todo_gold;
                                card_color_cache=R.color.state_text_normal;
                            }else {
                                if (days>0&&days<=1){
                                    state_cache.replace(0,state_cache.length(),"剩"+days+"天");
                                    card_bg_cache= getResources().getDrawable(R.drawable.card_bg_red);
                                    state_bg_cache=getResources().getDrawable(R.drawable.card_red_state);
                                    icon_cache=R.drawable.ring;
                                    card_color_cache=R.color.state_text_warnning;
                                    danger++;
                                }else {
                                    //显示剩几小时
                                    card_bg_cache= getResources().getDrawable(R.drawable.card_bg_red);
                                    state_bg_cache=getResources().getDrawable(R.drawable.card_red_state);
                                    icon_cache=R.drawable.ring;
                                    card_color_cache=R.color.state_text_warnning;
                                    long H=diff%(1000 * 60 * 60 * 24)/(60 * 60 * 1000);
                                    long M=diff%(1000*60*60)/(60*1000);
                                    danger++;
                                    if (H>0){
                                        state_cache.replace(0,state_cache.length(),H+"小时");
                                    }else {//显示剩几分钟
                                        if (M<1){
                                            M=1;
                                        }
                                        state_cache.replace(0,state_cache.length(),M+"分钟");
                                    }
                                }
                            }
                        }
                    }
                    // The first row added to an empty list swaps the empty picture for the plain
                    // background.
                    if(homework_datas.size()==0){
                        homework_list.setBackground(getResources().getDrawable(R.color.background));
                    }
                    // Appended at the end whatever the sort setting; if the extra has no id, the
                    // current time is used as the row id.
                    homework_datas.add(new HomeWork(intent.getLongExtra("id",System.currentTimeMillis()), intent.getStringExtra("title"),intent.getStringExtra("details"),state_cache.toString(),card_bg_cache,icon_cache,state_bg_cache,card_color_cache,intent.getLongExtra("final_time",0)));
                    homeworkAdapter.notifyDataSetChanged();
                }
                // The details screen returns new details and final_time for the row at
                // click_posion, which keeps its id and title.
                if(h_code==3){//点击作业跳转返回
                    Drawable card_bg_cache,state_bg_cache;
                    // The old label is kept so the counters can be moved by comparing it with the
                    // new label below.
                    int card_color_cache=0,icon_cache=0;StringBuilder old_state=new StringBuilder(homework_datas.get(click_posion).getHomework_state());//记录原状态
                    long diff=intent.getLongExtra("final_time",0)-System.currentTimeMillis();
                    long days=diff/(1000 * 60 * 60 * 24);
                    // Unlike the other classifiers, this one leaves danger alone; the switch
                    // further down moves it once the old and new labels are known.
                    if (days>5){
                        //蓝色
                        state_cache.replace(0,state_cache.length(),"待完成");
                        card_bg_cache= getResources().getDrawable(R.drawable.card_bg_blue);
                        state_bg_cache=getResources().getDrawable(R.drawable.card_blue_state);
                        icon_cache=R.drawable.todo_blue;
                        card_color_cache=R.color.state_text_normal;
                    }else {
                        if (days>3&&days<=5){
                            //绿色
                            state_cache.replace(0,state_cache.length(),"待完成");
                            card_bg_cache= getResources().getDrawable(R.drawable.card_bg_green);
                            state_bg_cache=getResources().getDrawable(R.drawable.card_green_state);
                            icon_cache=R.drawable.todo_green;
                            card_color_cache=R.color.state_text_normal;
                        }else {
                            if (days>1&&days<=3){
                                //金色
                                state_cache.replace(0,state_cache.length(),"剩"+days+"天");
                                card_bg_cache= getResources().getDrawable(R.drawable.card_bg_gold);
                                state_bg_cache=getResources().getDrawable(R.drawable.card_gold_state);
                                icon_cache=R.drawable.todo_gold;
                                card_color_cache=R.color.state_text_normal;
                            }else {
                                if (days>0&&days<=1){
                                    state_cache.replace(0,state_cache.length(),"剩"+days+"天");
                                    card_bg_cache= getResources().getDrawable(R.drawable.card_bg_red);
                                    state_bg_cache=getResources().getDrawable(R.drawable.card_red_state);
                                    icon_cache=R.drawable.ring;
                                    card_color_cache=R.color.state_text_warnning;
                                }else {
                                    //显示剩几小时
                                    card_bg_cache= getResources().getDrawable(R.drawable.card_bg_red);
                                    state_bg_cache=getResources().getDrawable(R.drawable.card_red_state);
                                    icon_cache=R.drawable.ring;
                                    card_color_cache=R.color.state_text_warnning;
                                    long H=diff%(1000 * 60 * 60 * 24)/(60 * 60 * 1000);
                                    long M=diff%(1000*60*60)/(60*1000);
                                    if (H>0){
                                        state_cache.replace(0,state_cache.length(),H+"小时");
                                    }else {//显示剩几分钟
                                        if (M<1){
                                            M=1;
                                        }
                                        state_cache.replace(0,state_cache.length(),M+"分钟");
                                    }
                                }
                            }
                        }
                    }
                    homework_datas.set(click_posion,new HomeWork(homework_datas.get(click_posion).getHomework_id(),
                            homework_datas.get(click_posion).getHomework_title(),
                            intent.getStringExtra("details"),
                            state_cache.toString(),
                            card_bg_cache,
                            icon_cache,
                            state_bg_cache,
                            card_color_cache, intent.getLongExtra("final_time",0)));
                    //根据新旧状态调整快截止与已过期的计数
                    switch (old_state.substring(old_state.length()-2)){
                        // Labels are compared by their last two characters: 1天, 小时 and 分钟 are red
                        // rows counted in danger, 2天 and 3天 are gold, 完成 matches both 待完成 and 已完成,
                        // and 过期 is expired. Example: old 剩1天 and new 待完成 lowers danger by one;
                        // old 剩2天 and new 5小时 raises it by one.
                        case "1天":
                            switch (state_cache.substring(state_cache.length()-2)){
                                case "完成":
                                case "2天":
                                case "3天":
                                    danger--;
                                    break;
                            }
                            break;
                        // A gold row that moves to a red label joins danger; a gold row that stays
                        // gold or turns blue or green changes nothing.
                        case "2天":
                        case "3天":
                            switch (state_cache.substring(state_cache.length()-2)){
                                case "分钟":
                                case "小时":
                                case "1天":
                                    danger++;
                                    break;
                            }
                            break;
                        case "分钟":
                        case "小时":
                            switch (state_cache.substring(state_cache.length()-2)){
                                case "完成":
                                case "2天":
                                case "3天":
                                    danger--;
                                    break;
                            }
                            break;
                        // A 完成 ending covers the blue and green 待完成 labels, so such a row whose
                        // deadline moved within a day now joins danger.
                        case "完成":
                            switch (state_cache.substring(state_cache.length()-2)){
                                case "1天":
                                case "小时":
                                case "分钟":
                                    danger++;
                                    break;
                            }
                            break;
                        case "过期":
                            // An expired row given a later deadline leaves hasout, and joins
                            // danger too when its new label is red.
                            hasout--;
                            switch (state_cache.substring(state_cache.length()-2)){
                                case "1天":
                                case "小时":
                                case "分钟":
                                    danger++;
                            }
                            break;
                    }
                    // Counters are fixed before the redraw; the banner thread reads them on its
                    // next pass.
                    homeworkAdapter.notifyDataSetChanged();
                }
            }
        });
        //标签栏“成绩”点击事件
        performance_tab.setOnClickListener((view)->{
            // The grades tab greets the user by the name that onResume read from preferences.
            hello_text.setText("Hi, "+stu_name.toString());
            ENABLED=!ENABLED;//设置状态互斥
            homework_tab.setEnabled(ENABLED);
            performance_tab.setEnabled(!ENABLED);
            Now_show=PERFORMANCE;
            //修改右上角的刷新图标
            firstbutton.setImageResource(R.drawable.ic_public_refresh);
            // Before any result has been shown, the placeholder view is slid in and a load is
            // started; once hasloading is true the tab only switches views.
            if(!hasloading){//没加载出来
                //平移动画
                ObjectAnimator objectAnimator1=ObjectAnimator.ofFloat(tab_light,"translationX",0,dip2px(this,135));
                ObjectAnimator objectAnimator2=ObjectAnimator.ofFloat(default_view,"translationX",100,0);
                ObjectAnimator objectAnimator5=ObjectAnimator.ofFloat(default_view,"alpha",0,1);
                ObjectAnimator objectAnimator3=ObjectAnimator.ofFloat(homework_list,"translationX",0,-100);
                ObjectAnimator objectAnimator4=ObjectAnimator.ofFloat(homework_list,"alpha",1,0);
                //动画集合
                AnimatorSet animatorSet=new AnimatorSet();
                animatorSet.playTogether(objectAnimator1,objectAnimator2,objectAnimator5,objectAnimator3,objectAnimator4);
                animatorSet.setDuration(400);
                //展示要显示的布局
                default_view.setVisibility(View.VISIBLE);
                animatorSet.start();
                homework_list.setVisibility(View.GONE);
                // A load thread that is still running is not duplicated when the tab is opened
                // again.
                if(loadind_performance==null||!loadind_performance.isAlive()){//没有在加载
                    loadind_performance=new Thread(new Runnable() {//开启查询线程
                        @Override
                        public void run() {
                            // Refresh and term switching stay blocked until an mHandler outcome
                            // case sets canfresh back to true.
                            canfresh=false;
                            SharedPreferences sharedPreferences=getSharedPreferences("Performance_data",MODE_PRIVATE);
                            // The literal default null marks a user who has never logged in, and
                            // is checked just below.
                            stu_num.replace(0,stu_num.length(),sharedPreferences.getString("stu_num","null"));
                            // Checks run in this order: network first, then login, then whether
                            // the service is bound. Each failure posts its own message so the
                            // placeholder shows the matching hint.
                            if(!checknet()){
                                //发消息NO_NET
                                Message message=new Message();
                                message.what= NO_NET;
                                mHandler.sendMessage(message);
                            }else {
                                if(stu_num.toString().equals("null")){//没登陆
                                    Message message=new Message();
                                    message.what= NO_LOGIN;    //设弹框，跳转登录界面
                                    mHandler.sendMessage(message);
                                }else if(xupt_service==null){//服务尚未连接
                                    mHandler.sendEmptyMessage(SERVICE_ERROR);
                                }else {//有登陆信息且有网
                                    // Semester code 0 is passed on this first load. Nothing here
                                    // waits for an answer; the wait popup and canfresh are settled
                                    // by mHandler's outcome cases.
                                    xupt_service.readytogetperfomance(stu_num.toString(),sharedPreferences.getString("password","null"),0);
                                }
                            }
                        }
                    });
                    loadind_performance.start();
                }
            }else {
                // Grades already loaded, so the list itself is slid in and no query is made.
                ObjectAnimator objectAnimator1=ObjectAnimator.ofFloat(tab_light,"translationX",0,dip2px(this,135));
                ObjectAnimator objectAnimator2=ObjectAnimator.ofFloat(performance_list,"translationX",100,0);
                ObjectAnimator objectAnimator5=ObjectAnimator.ofFloat(performance_list,"alpha",0,1);
                ObjectAnimator objectAnimator3=ObjectAnimator.ofFloat(homework_list,"translationX",0,-100);
                ObjectAnimator objectAnimator4=ObjectAnimator.ofFloat(homework_list,"alpha",1,0);
                AnimatorSet animatorSet=new AnimatorSet();
                animatorSet.playTogether(objectAnimator1,objectAnimator2,objectAnimator5,objectAnimator3,objectAnimator4);
                animatorSet.setDuration(400);
                performance_list.setVisibility(View.VISIBLE);
                animatorSet.start();
                homework_list.setVisibility(View.GONE);
            }
        });

        //导航栏左边的按钮点击事件
        firstbutton.setOnClickListener((view)->{
            // The same button adds homework on the first tab and refreshes grades on the second.
            switch (Now_show){
                case HOMEWORK:
                    // Launching through the result launcher makes AddHomework's h_code 1 result
                    // reach the callback registered above.
                    intentActivityResultLauncher.launch(new Intent(this,AddHomework.class));
                    overridePendingTransition(R.transition.slide_in,R.transition.slide_out);
                    break;
                case PERFORMANCE:
                    // Only one query at a time: while canfresh is false the tap just shows a
                    // toast.
                    if(canfresh){
                        wait.show();
                        query_performance();
                    }else {
                        Toast.makeText(MainActivity.this,"请耐心等待加载完成",Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        });
        // The tapped grade's title, score and details are sent as extras to P_details; the index i
        // matches performances_datas because the adapter shows that list.
        performance_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent=new Intent(MainActivity.this,P_details.class);
                intent.putExtra("p_title",performances_datas.get(i).getPerformance_title());
                intent.putExtra("p_score",performances_datas.get(i).getPerformance_score());
                intent.putExtra("p_details",performances_datas.get(i).getDetails());
                startActivity(intent);
            }
        });
    }

    //计算dip的方法
    public static int dip2px(Context context, float dipValue){
        // Rounds to the nearest pixel. Example: 135 dp at density 2.75 gives 371.25 + 0.5,
        // truncated to 371; at density 3 it gives 405.5, truncated to 405.
        float scale=context.getResources().getDisplayMetrics().density;
        return (int)(dipValue*scale+0.5f);
    }
    //自定义菜单控制器
    public void operation_menu(int position,int function){
        // position is an index into homework_datas as currently shown, and function is one of the
        // OPERATION_* codes. Each action confirms first, then changes the list and counters on the
        // main thread and the database on a worker.
        switch (function){
            case OPERATION_DONE:
                // Marking done cannot be undone from this screen, so it asks for confirmation
                // first.
                new XPopup.Builder(MainActivity.this).asConfirm("确认完成", "作业完成后状态不可更改,请确认作业已经完成",
                        new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // done always rises. danger falls only if the old label was red
                                // (剩1天, hours or minutes), which matches how danger was counted,
                                // and hasout if the row expired while this was asked.
                                done++;
                                if (homework_datas.get(position).getHomework_state().equals("已过期")){
                                    hasout--;
                                }
                                if (homework_datas.get(position).getHomework_state().equals("剩1天")||homework_datas.get(position).getHomework_state().substring(homework_datas.get(position).getHomework_state().length()-2).equals("分钟")||homework_datas.get(position).getHomework_state().substring(homework_datas.get(position).getHomework_state().length()-2).equals("小时")){
                                    danger--;
                                }
                                //设置主界面数据
                                homework_datas.set(position,new HomeWork(homework_datas.get(position).getHomework_id(), homework_datas.get(position).getHomework_title(),homework_datas.get(position).getHomework_details(),"已完成",getDone_card_bg(),R.drawable.done,getDone_state_bg(),R.color.state_text_normal, homework_datas.get(position).getFinal_time()));
                                //更新视图
                                homeworkAdapter.notifyDataSetChanged();
                                // The row keeps its id through the replace above, so the worker
                                // reads the same id when it writes state 1. Each database worker
                                // holds its own reference, so the close in onDestroy waits for it.
                                sqLiteDatabase.acquireReference();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ContentValues values=new ContentValues();
                                        values.put("homework_state",1);
                                        // Writes state 1, the value the reload reads as done, for
                                        // the row whose id matches.
                                        sqLiteDatabase.update("homeworkdatas",values,"id=?",new String[]{String.valueOf(homework_datas.get(position).getHomework_id())});
                                        sqLiteDatabase.releaseReference();
                                    }
                                }).start();
                            }
                        }).show();
                break;
            case OPERATION_DELETE:
                // Deleting asks for confirmation and then removes the row from the list and from
                // the table.
                new XPopup.Builder(MainActivity.this).asConfirm("确认删除", "作业删除后不可恢复,确定要删除吗?",
                        new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // The id is saved before the row is removed, because the worker
                                // runs after removal and can no longer read it from the list.
                                share_text.replace(0,share_text.length(),String.valueOf(homework_datas.get(position).getHomework_id()));//记录要删除的ID
                                //设置主界面数据
                                if (homework_datas.get(position).getHomework_state().equals("已完成")){
                                    done--;
                                }
                                if (homework_datas.get(position).getHomework_state().equals("已过期")){
                                    hasout--;
                                }
                                // Counters are adjusted by the row's label before removal so the
                                // banner stays consistent: 已完成 lowers done, 已过期 hasout, and red
                                // labels danger.
                                if (homework_datas.get(position).getHomework_state().equals("剩1天")||homework_datas.get(position).getHomework_state().endsWith("分钟")||homework_datas.get(position).getHomework_state().endsWith("小时")){
                                    danger--;
                                }
                                homework_datas.remove(position);
                                // Removing the last row switches the list background to the empty
                                // picture.
                                if(homework_datas.size()==0){
                                    homework_list.setBackground(getResources().getDrawable(R.drawable.nohomework));
                                }
                                //更新视图
                                homeworkAdapter.notifyDataSetChanged();
                                // As with the other database workers, the worker holds its own
                                // reference until the delete has finished.
                                sqLiteDatabase.acquireReference();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sqLiteDatabase.delete("homeworkdatas","id=?",new String[]{share_text.toString()});
                                        sqLiteDatabase.releaseReference();
                                    }
                                }).start();
                            }
                        }).show();
                break;
            case OPERATION_SHARE:
                //开启分享内容
                new XPopup.Builder(MainActivity.this).asBottomList("请选择分享方式", new String[]{"纯文本分享", "APP导入口令"},
                        new OnSelectListener() {
                            Intent intent1;
                            @Override
                            public void onSelect(int i, String text) {
                                switch (i){
                                    case 0:
                                        //纯文本
                                        share_text.replace(0,share_text.length(),homework_datas.get(position).getHomework_title()+"作业: "+homework_datas.get(position).getHomework_details()+"\n截止时间: "+sdff.format(new Date(homework_datas.get(position).getFinal_time()))+"\n\t--来自西邮助手");
                                        intent1=new Intent();
                                        intent1.setAction(Intent.ACTION_SEND);
                                        intent1.putExtra(Intent.EXTRA_TEXT,share_text.toString());
                                        intent1.setType("text/plain");
                                        startActivity(Intent.createChooser(intent1,"分享作业到"));
                                        break;
                                    case 1:
                                        //口令
                                        JSONObject jsonObject=new JSONObject();
                                        try {
                                            jsonObject.put("LXYBW","%@19@LLW_xyb%");//口令头
                                            jsonObject.put("title",homework_datas.get(position).getHomework_title());
                                            jsonObject.put("content",homework_datas.get(position).getHomework_details());
                                            jsonObject.put("expiration_date",homework_datas.get(position).getFinal_time());
                                            share_text.replace(0,share_text.length(),jsonObject.toString());
                                            intent1=new Intent();
                                            intent1.setAction(Intent.ACTION_SEND);
                                            intent1.putExtra(Intent.EXTRA_TEXT,share_text.toString());
                                            intent1.setType("text/plain");
                                            startActivity(Intent.createChooser(intent1,"分享作业到"));
                                        }catch (JSONException ex){
                                            ex.printStackTrace();
                                            Toast.makeText(getApplicationContext(),"口令分享失败",Toast.LENGTH_SHORT).show();
                                        }
                                        break;
                                }
                            }
                        })
                        .show();
                break;
            case OPERATION_CLICK:
                // Only the homework tab reacts to a click; on the grades tab this case does
                // nothing.
                switch (Now_show){
                    case HOMEWORK:
                        //开启详情展示界面
                        click_posion=position;
                        Intent intent=new Intent(this,H_details.class);
                        intent.putExtra("title",homework_datas.get(position).getHomework_title());
                        intent.putExtra("detail",homework_datas.get(position).getHomework_details());
                        // The id goes as a String and final_time as a formatted date, not as
                        // millis.
                        intent.putExtra("id",String.valueOf(homework_datas.get(position).getHomework_id()));
                        intent.putExtra("state",homework_datas.get(position).getHomework_state());
                        intent.putExtra("final_time",sdff.format(new Date(homework_datas.get(position).getFinal_time())));
                        intentActivityResultLauncher.launch(intent);
                        break;
                }
        }
    }
    /**
     * Each time the screen comes back it reloads the name, refreshes the greeting, sets run, binds
     * the service and restarts the banner and countdown threads if they are not already running.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //每次返回界面时，都会重新加载学生姓名
        SharedPreferences sharedPreferences=getSharedPreferences("Performance_data",MODE_PRIVATE);
        // 西邮人 is shown when no name has been saved yet.
        stu_name.replace(0,stu_name.length(),sharedPreferences.getString("stu_name","西邮人"));
        if(Now_show!=PERFORMANCE){
            hello_text.setText(sethellotext());
        }else {
            hello_text.setText("Hi, "+stu_name.toString());
        }
        run=true;
        //绑定服务
        bindService(new Intent(MainActivity.this,XUPT_Service.class),serviceConnection,Context.BIND_AUTO_CREATE);
        // If the old banner thread is still asleep from before a pause, run is true again and that
        // thread just carries on, so no second one is started.
        if(runtext==null||!runtext.isAlive()){
            runtext=new Thread(new Runnable() {
                @Override
                public void run() {
                    // i walks 0, 1, 2, and is reset to -1 after 2 so the loop's increment brings
                    // it back to 0, cycling until run turns false.
                    itstart:for(int i=0;i<3;i++){
                        if(!run){
                            break itstart;
                        }
                        switch (Now_show){
                            case HOMEWORK:
                                // The homework lines are rebuilt on every step from the counters.
                                // Example: 6 rows with 1 expired and 2 done give 有 3 个作业待完成; slots
                                // 1 and 2 stay empty when danger or hasout is zero.
                                h_aitext.get(0).replace(0,h_aitext.get(0).length(),(homework_datas.size()-hasout-done)<1?"没有待完成的作业哦":"有 "+(homework_datas.size()-hasout-done)+" 个作业待完成");
                                h_aitext.get(1).replace(0,h_aitext.get(1).length(),danger<1?"":"其中 "+danger+" 个作业快要截止");
                                h_aitext.get(2).replace(0,h_aitext.get(2).length(),(hasout<1)?"":"有 "+hasout+" 个作业已过期");
                                // Empty lines are skipped without the 7-second pause, so only
                                // lines with text take up banner time.
                                if(!h_aitext.get(i).toString().equals("")){
                                    runtextdetails.replace(0,runtextdetails.length(),h_aitext.get(i).toString());
                                    Message message=new Message();
                                    message.what=REFRESH_RUNTEXT;
                                    mHandler.sendMessage(message);
                                    try{
                                        Thread.sleep(7000);
                                    }catch (InterruptedException ex){
                                        ex.printStackTrace();
                                    }
                                }
                                break;
                            case PERFORMANCE:
                                // Grade lines are whatever mHandler last wrote into p_aitext after
                                // a query.
                                if (!p_aitext.get(i).toString().equals("")){
                                    runtextdetails.replace(0,runtextdetails.length(),p_aitext.get(i).toString());
                                    Message message=new Message();
                                    message.what=REFRESH_RUNTEXT;
                                    mHandler.sendMessage(message);
                                    try{
                                        Thread.sleep(7000);
                                    }catch (InterruptedException ex){
                                        ex.printStackTrace();
                                    }
                                }
                                break;
                        }
                        if(i==2){
                            i=-1;
                        }
                    }
                }
            });
            runtext.start();
        }
        if(counttime==null||!counttime.isAlive()){
            // Roughly every two seconds (one second before and after each scan) this thread
            // relabels the visible pending rows as their deadlines approach.
            counttime=new Thread(new Runnable() {
                @Override
                public void run() {
                    while (run){
                        try{
                            Thread.sleep(1000);
                        }catch (InterruptedException ex){
                            ex.printStackTrace();
                        }
                        //获取可见位置，并判断是否需要更改数据源
                        // The scan reads a copy of the rows, so a row deleted or reloaded meanwhile
                        // cannot move under it. update() checks on the main looper that the row is
                        // still in its place.
                        List<HomeWork> rows=new ArrayList<>(homework_datas);
                        // Only rows on screen are relabelled; the i<rows.size() check covers a
                        // copy that is shorter than the visible range.
                        int first_p=homework_list.getFirstVisiblePosition(),end_p=homework_list.getLastVisiblePosition();
                        for(int i=first_p;i<=end_p&&i<rows.size();i++){

                            // Only pending labels take part: 待完成, 剩N天, hours and minutes.
                            if (!rows.get(i).getHomework_state().equals("已完成")&&!rows.get(i).getHomework_state().equals("已过期")){
                                // lodingtime restarts the two-hour window. The 5 s pause lets
                                // bigrefresh's thread refill the list; this scan goes on over its
                                // copy.
                                if(System.currentTimeMillis()-lodingtime>2*60*60*1000){//每两小时重新查询一次是否有新作业
                                    lodingtime=System.currentTimeMillis();
                                    bigrefresh();
                                    try{
                                        Thread.sleep(5000);
                                    }catch (InterruptedException ex){
                                        ex.printStackTrace();
                                    }
                                }
                                Message message=new Message();
                                message.what=REFRESH_HOMEWORK;
                                // The last two characters of the label choose how that label is
                                // recomputed.
                                switch (rows.get(i).getHomework_state().substring(rows.get(i).getHomework_state().length()-2)){
                                    // A 剩1天 row is recomputed from the remaining time. Example: 30
                                    // h left gives days 1 and stays 剩1天; 20 h left gives days 0
                                    // and the label 20小时. Both are red, so danger is unchanged.
                                    case "1天":
                                        long diff=rows.get(i).getFinal_time()-System.currentTimeMillis();
                                        int days = (int) (diff / (1000*60*60*24));
                                        int hours = (int) ((diff - days * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60));
                                        homeworkAdapter.update(i,new HomeWork(rows.get(i).getHomework_id(),rows.get(i).getHomework_title(),rows.get(i).getHomework_details(),days<1?hours+"小时":"剩"+days+"天",getResources().getDrawable(R.drawable.card_bg_red),R.drawable.ring,getResources().getDrawable(R.drawable.card_red_state),R.color.state_text_warnning, rows.get(i).getFinal_time()));
                                        mHandler.sendMessage(message);
                                        break;
                                    // A minutes row whose deadline has passed becomes expired,
                                    // moving one count from danger to hasout.
                                    case "分钟":
                                        diff=rows.get(i).getFinal_time()-System.currentTimeMillis();
                                        if(diff<0){
                                            //已过期
                                            homeworkAdapter.update(i,new HomeWork(rows.get(i).getHomework_id(),rows.get(i).getHomework_title(),rows.get(i).getHomework_details(),"已过期",getResources().getDrawable(R.drawable.card_bg_grey),R.drawable.outtime,getResources().getDrawable(R.drawable.card_grey_state), R.color.state_text_normal, rows.get(i).getFinal_time()));
                                            hasout++;
                                            danger--;
                                            mHandler.sendMessage(message);
                                            break;
                                        }
                                        // Minutes within the current hour. Example: 25 min 30 s
                                        // left gives 25分钟; under a minute gives 0, raised to 1.
                                        long min = diff % (24 * 60 * 60 * 1000) % (60 * 60 * 1000) / (60 * 1000);
                                        if (min<1){
                                            min=1;
                                        }
                                        homeworkAdapter.update(i,new HomeWork(rows.get(i).getHomework_id(),rows.get(i).getHomework_title(),rows.get(i).getHomework_details(),min+"分钟",getResources().getDrawable(R.drawable.card_bg_red),R.drawable.ring,getResources().getDrawable(R.drawable.card_red_state), R.color.state_text_warnning, rows.get(i).getFinal_time()));
                                        mHandler.sendMessage(message);
                                        break;
                                    case "小时":
                                        // Example: 3 h 10 min left gives 3小时; 59 min left gives
                                        // hours 0 and the label 59分钟.
                                        diff=(rows.get(i).getFinal_time()-System.currentTimeMillis()) % (24 * 60 * 60 * 1000);
                                        hours=(int)(diff / (60 * 60 * 1000));
                                        long minutes = diff % (60 * 60 * 1000) / (60 * 1000);
                                        homeworkAdapter.update(i,new HomeWork(rows.get(i).getHomework_id(),rows.get(i).getHomework_title(),rows.get(i).getHomework_details(),hours<1?minutes+"分钟":hours+"小时",getResources().getDrawable(R.drawable.card_bg_red),R.drawable.ring,getResources().getDrawable(R.drawable.card_red_state), R.color.state_text_warnning, rows.get(i).getFinal_time()));
                                        mHandler.sendMessage(message);
                                        break;
                                    // This case covers 待完成 and the 2天 and 3天 labels. Once one
                                    // whole day or less remains (for example 1.8 days, giving days
                                    // 1), the row turns red as 剩1天 and joins danger; rows with
                                    // more time keep their label.
                                    default:
                                        diff=rows.get(i).getFinal_time()-System.currentTimeMillis();
                                        days=(int)(diff / (1000*60*60*24));
                                        if (days<=1){
                                            danger++;
                                            homeworkAdapter.update(i,new HomeWork(rows.get(i).getHomework_id(),rows.get(i).getHomework_title(),rows.get(i).getHomework_details(),"剩1天",getResources().getDrawable(R.drawable.card_bg_red),R.drawable.ring,getResources().getDrawable(R.drawable.card_red_state), R.color.state_text_warnning, rows.get(i).getFinal_time()));
                                            mHandler.sendMessage(message);
                                        }
                                        break;
                                }
                            }
                        }
                        try{
                            Thread.sleep(1000);
                        }catch (InterruptedException ex){
                            ex.printStackTrace();
                        }
                    }
                }
            });
            counttime.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both worker loops check run, so they stop at their next check after the screen is
        // paused.
        run=false;
    }

    /**
     * Card and label backgrounds for a finished row, the same pair the reload uses for done rows.
     */
    public Drawable getDone_card_bg(){
        return getResources().getDrawable(R.drawable.card_bg_grey);
    }
    public Drawable getDone_state_bg(){
        return getResources().getDrawable(R.drawable.card_gold_state);
    }

    private String sethellotext(){
        // Picks a greeting from the local hour of day. Example: 13 gives 中午好 and 23 gives 深夜好.
        int hour =Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        switch (hour){
            case 0:case 1:
                return "深夜好";
            case 2:case 3:case 4:
                return "凌晨好";
            case 5:case 6:case 7:
                return "早上好";
            case 8:case 9:case 10:case 11:
                return "上午好";
            case 12:case 13:
                return "中午好";
            case 14:case 15:case 16:case 17:
                return "下午好";
            case 18:
                return "傍晚好";
            case 19:case 20:case 21:case 22:
                return "晚上好";
            case 23:
                return "深夜好";
            default:
                return "你好呀";
        }
    }
    /**
     * This is the same full reload as in onCreate, on its own thread. It rebuilds the list and the
     * counters from the database.
     */
    private void bigrefresh(){
        // Same reference pairing as the first load: released at the end of the worker.
        sqLiteDatabase.acquireReference();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The rows are read into their own list, which replaces the shown rows on the main
                // looper.
                List<HomeWork> datas=new ArrayList<>();
                // The counters restart from zero and are rebuilt from every row during this pass.
                danger=0;hasout=0;done=0;
                Cursor cursor=sqLiteDatabase.query("homeworkdatas", new String[]{"id", "homework_title", "homework_details", "homework_state","final_time"},null,null,null,null,null);
                while(cursor.moveToNext()){
                    Drawable card_bg_cache,state_bg_cache;
                    int card_color_cache=0,icon_cache=0;
                    if (cursor.getInt(3)==1){
                        state_cache.replace(0,state_cache.length(),"已完成");
                        card_bg_cache= getResources().getDrawable(R.drawable.card_bg_grey);
                        state_bg_cache=getResources().getDrawable(R.drawable.card_gold_state);
                        icon_cache=R.drawable.done;
                        card_color_cache=R.color.state_text_normal;
                        done++;
                    }else{
                        if (cursor.getLong(4)<=System.currentTimeMillis()){
                            //已过期
                            state_cache.replace(0,state_cache.length(),"已过期");
                            card_bg_cache= getResources().getDrawable(R.drawable.card_bg_grey);
                            state_bg_cache=getResources().getDrawable(R.drawable.card_grey_state);
                            icon_cache=R.drawable.outtime;
                            card_color_cache=R.color.state_text_normal;
                            hasout++;
                        }else {
                            long diff=cursor.getLong(4)-System.currentTimeMillis();
                            // Whole days left, rounded down: 3.2 days gives 3 and the gold 剩3天
                            // label, 5.9 days gives 5 and green, 6 days or more gives blue.
                            long days=diff/(1000 * 60 * 60 * 24);
                            if (days>5){
                                //蓝色
                                state_cache.replace(0,state_cache.length(),"待完成");
                                card_bg_cache= getResources().getDrawable(R.drawable.card_bg_blue);
                                state_bg_cache=getResources().getDrawable(R.drawable.card_blue_state);
                                icon_cache=R.drawable.todo_blue;
                                card_color_cache=R.color.state_text_normal;
                            }else {
                                if (days>3&&days<=5){
                                    //绿色
                                    state_cache.replace(0,state_cache.length(),"待完成");
                                    card_bg_cache= getResources().getDrawable(R.drawable.card_bg_green);
                                    state_bg_cache=getResources().getDrawable(R.drawable.card_green_state);
                                    icon_cache=R.drawable.todo_green;
                                    card_color_cache=R.color.state_text_normal;
                                }else {
                                    if (days>1&&days<=3){
                                        //金色
                                        state_cache.replace(0,state_cache.length(),"剩"+days+"天");
                                        card_bg_cache= getResources().getDrawable(R.drawable.card_bg_gold);
                                        state_bg_cache=getResources().getDrawable(R.drawable.card_gold_state);
                                        icon_cache=R.drawable.todo_gold;
                                        card_color_cache=R.color.state_text_normal;
                                    }else {
                                        if (days>0&&days<=1){
                                            state_cache.replace(0,state_cache.length(),"剩"+days+"天");
                                            card_bg_cache= getResources().getDrawable(R.drawable.card_bg_red);
                                            state_bg_cache=getResources().getDrawable(R.drawable.card_red_state);
                                            icon_cache=R.drawable.ring;
                                            card_color_cache=R.color.state_text_warnning;
                                            danger++;
                                        }else {
                                            //显示剩几小时
                                            card_bg_cache= getResources().getDrawable(R.drawable.card_bg_red);
                                            state_bg_cache=getResources().getDrawable(R.drawable.card_red_state);
                                            icon_cache=R.drawable.ring;
                                            card_color_cache=R.color.state_text_warnning;
                                            // Under a day remains here, so the modulo keeps diff
                                            // whole: 5 h 12 min left gives 5小时, 12 min left gives
                                            // 12分钟.
                                            long H=diff%(1000 * 60 * 60 * 24)/(60 * 60 * 1000);
                                            long M=diff%(1000*60*60)/(60*1000);
                                            danger++;
                                            if (H>0){
                                                state_cache.replace(0,state_cache.length(),H+"小时");
                                            }else {//显示剩几分钟
                                                if (M<1){
                                                    M=1;
                                                }
                                                state_cache.replace(0,state_cache.length(),M+"分钟");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    datas.add(new HomeWork(cursor.getLong(0),cursor.getString(1),cursor.getString(2),state_cache.toString(),card_bg_cache,icon_cache,state_bg_cache,card_color_cache,cursor.getLong(4)));
                }
                // Same sort rule as the first load, read again so a change made in settings takes
                // effect.
                switch (getSharedPreferences("settings",MODE_PRIVATE).getInt("h",0)){
                    case 1:
                        Collections.sort(datas,new Comparator<HomeWork>(){
                            public int compare(HomeWork o1, HomeWork o2) {
                                long s1=o1.getFinal_time(),s2=o2.getFinal_time();
                                if (s1<s2) return 1;
                                if (s1>s2) return -1;
                                else return 0;
                            }
                        });
                        break;
                    case 2:
                        Collections.sort(datas,new Comparator<HomeWork>(){
                            public int compare(HomeWork o1, HomeWork o2) {
                                long s1=o1.getFinal_time(),s2=o2.getFinal_time();
                                if (s1<s2) return -1;
                                if (s1>s2) return 1;
                                else return 0;
                            }
                        });
                        break;
                }
                // The replace is posted before the notify message, so the adapter redraws the new
                // rows.
                mHandler.post(()->{homework_datas.clear();homework_datas.addAll(datas);});
                Message message2=new Message();
                message2.what=REFRESH_HOMEWORK;
                mHandler.sendMessage(message2);
                Message message=new Message();
                if(datas.size()==0){
                    message.what=SETNULLBG;
                }
                mHandler.sendMessage(message);
                cursor.close();
                sqLiteDatabase.releaseReference();
            }
        }).start();
    }
    /**
     * Queries the semester in querycode. Old grades are cleared first, on the main looper, because
     * a successful result is appended with addAll.
     */
    private void query_performance(){
        // Runs the checks off the main thread; every UI change it causes goes through mHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks another refresh until an outcome case sets canfresh back to true.
                canfresh=false;
                mHandler.post(()->{performances_datas.clear();performanceAdapter.notifyDataSetChanged();});
                SharedPreferences sharedPreferences=getSharedPreferences("Performance_data",MODE_PRIVATE);
                // The literal default null marks a user who is not logged in.
                stu_num.replace(0,stu_num.length(),sharedPreferences.getString("stu_num","null"));
                if(!checknet()){
                    //发消息NO_NET
                    Message message=new Message();
                    message.what= NO_NET;
                    mHandler.sendMessage(message);
                }else {
                    if(stu_num.toString().equals("null")){//没登陆
                        Message message=new Message();
                        message.what= NO_LOGIN;    //设弹框，跳转登录界面
                        mHandler.sendMessage(message);
                    }else if(xupt_service==null){//服务尚未连接
                        mHandler.sendEmptyMessage(SERVICE_ERROR);
                    }else {//有登陆信息且有网
                        // Passes the semester chosen from the menu or derived from the picked
                        // date.
                        xupt_service.readytogetperfomance(stu_num.toString(),sharedPreferences.getString("password","null"),querycode);
                    }
                }
            }
        }).start();
    }
    //Handler集合区
    private Handler mHandler=new Handler(Looper.getMainLooper()){
        // Runs on the main looper, so every view and adapter change requested by the worker
        // threads happens here. The service can reach these cases too, through the Messenger built
        // from this handler in onServiceConnected.
        public void handleMessage(Message msg) {
            switch (msg.what){
                case REFRESH_RUNTEXT:
                    // TextSwitcher animates from the old line to this one.
                    AItext.setText(runtextdetails.toString());
                    break;
                case REFRESH_HOMEWORK:
                    //刷新作业列表
                    homeworkAdapter.notifyDataSetChanged();
                    break;
                case CANGETPERFORMANCE://请求成功
                    //收回转圈进度条
                    wait.dismiss();
                    SharedPreferences sharedPreferences=getSharedPreferences("settings",MODE_PRIVATE);
                    performances_datas.addAll(xupt_service.getPerformances_data(sharedPreferences.getInt("p",0)));
                    // The grades banner lines are rebuilt from the result. Slots 1 and 2 are emptied
                    // when there are no grades, slot 1 when nothing failed; the banner loop skips them.
                    if(performances_datas.size()==0){
                        p_aitext.get(0).replace(0,p_aitext.get(0).length(),"没有可查询成绩");
                        p_aitext.get(1).replace(0,p_aitext.get(1).length(),"");
                        p_aitext.get(2).replace(0,p_aitext.get(2).length(),"");
                        performance_list.setBackground(getResources().getDrawable(R.drawable.nohomework));
                        Toast.makeText(MainActivity.this,"当前没有成绩可以查询",Toast.LENGTH_SHORT).show();
                    }else {
                        // Example: with 2 failed subjects, slot 0 reads 当前有 2 个科目未通过, slot 1 gives
                        // the credits of those subjects and slot 2 a word of encouragement.
                        p_aitext.get(0).replace(0,p_aitext.get(0).length(),xupt_service.getUnpass_count()==0?"当前没有挂科哦":"当前有 "+xupt_service.getUnpass_count()+" 个科目未通过");
                        p_aitext.get(1).replace(0,p_aitext.get(1).length(),xupt_service.getUnpass_count()==0?"":"累计 "+xupt_service.getUnpass_xf()+" 学分");
                        p_aitext.get(2).replace(0,p_aitext.get(2).length(),xupt_service.getUnpass_count()==0?"非常优秀, 再接再厉哦":"不要灰心, 下次努力就好啦 ^_^");
                        performance_list.setBackground(getResources().getDrawable(R.color.background));
                    }
                    hello_text.setText("Hi, "+stu_name.toString());
                    default_view.setVisibility(View.GONE);
                    performance_list.setVisibility(View.VISIBLE);
                    // Alpha is reset because a tab animation may have left the list faded out.
                    performance_list.setAlpha(1f);
                    canfresh=true;
                    // With hasloading true, reopening the grades tab only switches views; new data
                    // needs the refresh button.
                    hasloading=true;
                        //设为有数据
                    performanceAdapter.notifyDataSetChanged();
                    break;
                case SERVICE_ERROR:
                    // Service failure shows the error picture and hint. hasloading stays true, so
                    // the next visit to the tab does not retry by itself; the refresh button does.
                    wait.dismiss();
                    default_view.setVisibility(View.VISIBLE);
                    performance_list.setVisibility(View.GONE);
                    tip_picture.setImageResource(R.drawable.services_error);
                    loadtext.setText("当前网络异常\n请稍后点击上方刷新按钮重试");
                    canfresh=true;
                    hasloading=true;
                    break;
                case PASSWORD_ERROR:
                    // A rejected password shows the login hint, then opens the login screen after
                    // 800 ms; refresh stays blocked until then.
                    wait.dismiss();
                    default_view.setVisibility(View.VISIBLE);
                    performance_list.setVisibility(View.GONE);
                    tip_picture.setImageResource(R.drawable.nologin);
                    loadtext.setText("密码过时\n请在重新登录完成后点击上方刷新按钮");
                    Toast.makeText(MainActivity.this,"密码过时, 请重新登录",Toast.LENGTH_SHORT).show();
                    // A Handler built with no looper on the main thread uses the main looper, so
                    // the delayed start runs on it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(MainActivity.this,LoginActivity.class));
                            overridePendingTransition(R.transition.slide_in,R.transition.slide_out);
                            canfresh=true;
                        }
                    },800);
                    break;
                case SETNULLBG:
                    // Shown when a reload finds no rows.
                    homework_list.setBackground(getResources().getDrawable(R.drawable.nohomework));
                    break;
                case SETHAVEBG:
                    homework_list.setBackground(getResources().getDrawable(R.color.background));
                    break;
                case NO_LOGIN:
                    // Not logged in: hasloading goes back to false so reopening the tab retries,
                    // and the login screen opens after 800 ms.
                    wait.dismiss();
                    hasloading=false;
                    default_view.setVisibility(View.VISIBLE);
                    performance_list.setVisibility(View.GONE);
                    tip_picture.setImageResource(R.drawable.nologin);
                    loadtext.setText("当前未登录\n请在登录完成后点击上方刷新按钮");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(MainActivity.this,LoginActivity.class));
                            overridePendingTransition(R.transition.slide_in,R.transition.slide_out);
                            canfresh=true;
                        }
                    },800);
                    break;
                case NO_NET:
                    // No network: refresh is allowed at once, and hasloading goes false so
                    // reopening the tab retries.
                    wait.dismiss();
                    default_view.setVisibility(View.VISIBLE);
                    performance_list.setVisibility(View.GONE);
                    tip_picture.setImageResource(R.drawable.nonet);
                    loadtext.setText("当前无网络连接\n请确保网络连接后点击上方刷新按钮重试");
                    canfresh=true;
                    hasloading=false;
                    break;
            }
        }
    };
    public final boolean checknet() {
        // Reports false when there is no active network, and otherwise whether that network is
        // available.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if(info!=null){
            return info.isAvailable();
        }
        return false;
    }
    private ServiceConnection serviceConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to the service's own binder type, which works because the service
            // runs in this process and returns that binder directly.
            XUPT_Service.MyBinder myBinder=(XUPT_Service.MyBinder)iBinder;
            mServiceMessenger=new Messenger(myBinder.getMessengerIbinder());
            // The bind message carries replyTo set to a Messenger around mHandler, so the service
            // can send message codes to this activity's handler.
            Messenger mClientMessenger=new Messenger(mHandler);
            Message msg=new Message();
            msg.what=MSG_BIND;
            msg.replyTo=mClientMessenger;
            try{
                mServiceMessenger.send(msg);
            }catch (RemoteException ex){
                ex.printStackTrace();
            }
            // Set after the bind message is sent; worker threads treat null here as a service
            // error.
            xupt_service=myBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the field makes the next query report SERVICE_ERROR instead of calling a
            // lost service.
            xupt_service=null;
        }
    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(serviceConnection);
        // Closing releases the activity's own reference; a worker still holding its reference
        // keeps the database open until it finishes.
        sqLiteDatabase.close();
    }
}
