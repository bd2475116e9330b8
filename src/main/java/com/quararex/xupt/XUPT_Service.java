/*
 * Combines a homework reminder with a grade fetcher. When started with the message setting on, the
 * service counts stored homework due within a day on a worker thread, raises a notification, and
 * arms an alarm to MyReceiver eight hours later. A bound client gets the service through MyBinder
 * and registers a reply Messenger by sending MSG_BIND. The client then calls readytogetperfomance.
 * That call logs into the academic system on a new thread, fills performances_data and the fail
 * counters, and sends a result code through that Messenger. After a success code, the client reads
 * the results with getPerformances_data, getUnpass_xf and getUnpass_count.
 */
package com.quararex.xupt;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class XUPT_Service extends Service {
    /**
     * These hold the xf sum and the count of courses whose integer bfzcj is below 60. Both are
     * reset before each post-login fetch and accumulated on the worker thread.
     */
    private double unpass_xf;
    private int unpass_count;
    /**
     * The worker thread in readytogetperfomance writes this list, and getPerformances_data hands
     * it out by reference. It is cleared and refilled on each fetch, so read it only after a
     * CANGETPERFORMANCE reply.
     */
    private List<Performance> performances_data=new ArrayList<>();
    /**
     * This reply channel is set by MSG_BIND, and readytogetperfomance sends its result here. A
     * client must register before calling that method.
     */
    private Messenger mActivityMessenger;
    /**
     * The what code 10 arrives from the client. Codes 13, 14 and 15 are sent back for success,
     * generic failure and wrong password.
     */
    private final int MSG_BIND = 10;
    private final int CANGETPERFORMANCE=13;
    private final int SERVICE_ERROR=14;
    private final int PASSWORD_ERROR=15;
    /**
     * These buffers are reused across calls. password holds the plain text on entry and is
     * overwritten with the encrypted form during login.
     */
    private StringBuilder year=new StringBuilder();
    private StringBuilder term=new StringBuilder();
    private StringBuilder stu_num=new StringBuilder();
    private StringBuilder password=new StringBuilder();
    private final IBinder mbinder = new MyBinder();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * sqLiteDatabase is opened on the reminder thread and kept in a field so that onDestroy can
     * close it if it was ever opened.
     */
    HomeworkdataHelper homeworkdataHelper=new HomeworkdataHelper(this);
    private SQLiteDatabase sqLiteDatabase;

    /**
     * When the message setting is false, this skips both the reminder and the rescheduling, so the
     * eight-hour alarm chain stops. START_STICKY asks the system to recreate the service if it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //根据配置决定是否开启通知
        if(getApplicationContext().getSharedPreferences("settings",MODE_PRIVATE).getBoolean("message",true))
        {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //获取所有科目总作业数量
                    sqLiteDatabase=homeworkdataHelper.getReadableDatabase();
                    // Index 4 read below is final_time only because of this projection order;
                    // reordering the array changes which value is read.
                    Cursor cursor = sqLiteDatabase.query("homeworkdatas", new String[]{"id","homework_title","homework_details","homework_state","final_time"},
                            null, null, null, null, null);
                    //依次判断是否有任务即将到期
                    int homework_count=0;
                    while (cursor.moveToNext())
                    {
                        // A row counts when its deadline is in the future and less than 86400000
                        // ms (24 hours) away. A deadline 3 hours ahead counts; one already past or
                        // 30 hours ahead does not.
                        long datatime=cursor.getLong(4);
                        //判断是否在一天内有任务即将截止,如果有则通知用户尽快完成
                        if(datatime>System.currentTimeMillis()&&datatime-System.currentTimeMillis()<86400000L)
                        {
                            homework_count++;
                        }
                    }
                    cursor.close();
                    // Nothing is shown when no homework is due soon; otherwise a single summary
                    // carries the count.
                    if(homework_count>0)
                    {
                        Intent intent3 = new Intent(XUPT_Service.this, StartActivity.class);
                        // Tapping the alert starts StartActivity in a fresh task because of the
                        // NEW_TASK and CLEAR_TASK flags.
                        intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        PendingIntent pi3 = PendingIntent.getActivity(XUPT_Service.this, 0, intent3, 0);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(XUPT_Service.this, "homework")
                                .setSmallIcon(R.drawable.starticon)
                                .setContentTitle("作业告警").setContentText("当前有"+homework_count+"个作业即将截止，请尽快完成")
                                .setPriority(NotificationCompat.PRIORITY_HIGH).setContentIntent(pi3)
                                .setDefaults(NotificationCompat.DEFAULT_ALL).setAutoCancel(true);
                        Notification notification = builder.build();
                        NotificationManagerCompat nm = NotificationManagerCompat.from(XUPT_Service.this);
                        // Id 0 makes each run replace the previous reminder instead of stacking a
                        // new one. onDestroy uses id 1, so its notice does not overwrite this one.
                        nm.notify(0, notification);
                    }
                }
            }).start();
            //设置下次服务启动的起始时间为8小时后
            AlarmManager alarmManager=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
            // The next wake-up is 8 × 3600000 = 28800000 ms from now, and RTC_WAKEUP wakes the
            // device. Re-setting an alarm with an equal PendingIntent (same receiver, request code
            // 1) replaces the pending one, so only one alarm stays armed.
            long begin=System.currentTimeMillis()+8*3600000L;
            Intent intent2=new Intent(getApplicationContext(),MyReceiver.class);
            PendingIntent pendingIntent=PendingIntent.getBroadcast(getApplicationContext(),1
                    ,intent2,0);
            alarmManager.set(AlarmManager.RTC_WAKEUP,begin,pendingIntent);
        }
        return START_STICKY;
    }

    /**
     * Runs on the main looper, so replyTo is stored on the main thread; unknown what codes are
     * ignored.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_BIND: {
                    mActivityMessenger = msg.replyTo;
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mbinder;
    }

    StringBuilder rxnf=new StringBuilder();

    /**
     * Precondition: MSG_BIND must already have set mActivityMessenger. select picks the year and
     * term (see the switch below). The call returns at once, and the outcome arrives later as a
     * Message.
     */
    public void readytogetperfomance(String number, String pass, int select)
    {
        stu_num.replace(0, stu_num.length(), number);
        password.replace(0, password.length(), pass);
        // The address is read on the calling thread, so the worker uses the setting current at
        // call time.
        String server = server(this);
        //创建子线程准备请求数据
        new Thread(new Runnable() {
        // Per-request state lives in the anonymous Runnable, so each call gets fresh cookies,
        // tokens and result text. canexcutherequest skips every later step once one step fails.
        Map<String, String> cookies = new HashMap<>();
        StringBuilder csrfStr = new StringBuilder();
        StringBuilder modulusStr = new StringBuilder();
        StringBuilder exponentStr = new StringBuilder();
        boolean canexcutherequest =true;
        Document xupt_document;
        StringBuilder jsessionId=new StringBuilder();
        StringBuilder loginresult=new StringBuilder();
        List<HttpCookie> cookieList=null;
        // loginresult ends as "true" on success or as an error text, which decides the reply code
        // at the end.
        Message message=new Message();
        /**
         * java请求数据的流程为：首先检索csrftoken参数用于登录请求;
         * 然后检索登录密码的加解密密钥;
         * 最后检索成绩信息;
         * */
        @Override
        public void run() {
            //第一步：获取csrf令牌
            try {
                // Keeps the session cookies from the login page and reads the csrftoken element's
                // value. A missing element makes requireNonNull throw, which lands in the catch
                // below.
                Connection connection = Jsoup.connect(server + "/jwglxt/xtgl/login_slogin.html");
                connection.header("User-Agent","Mozilla/5.0 (Windows NT 10.0; WOW64; Trident/7.0; rv:11.0)like Gecko");
                Connection.Response response = connection.timeout(5000).execute();
                cookies=response.cookies();
                xupt_document = Jsoup.parse(response.body());
                csrfStr.replace(0, csrfStr.length(),
                        Objects.requireNonNull(xupt_document.getElementById("csrftoken")).val());
            }
            catch (Exception ex) {
                ex.printStackTrace();
                canexcutherequest =false;
                loginresult.replace(0, loginresult.length(),"发送请求失败");
            }
            //第二步：检索密钥并加密密码
            if (canexcutherequest) {
                try {
                    // The time query value is the current epoch millis, so each key request URL
                    // differs.
                    Connection connection=Jsoup.connect(server+"/jwglxt/xtgl/login_getPublicKey.html?time=" + new Date().getTime());
                    connection.header("User-Agent","Mozilla/5.0 (Windows NT 10.0; WOW64; Trident/7.0; rv:11.0)like Gecko");
                    Connection.Response response = connection.cookies(cookies).ignoreContentType(true)
                            .timeout(5000).execute();
                    JSONObject jsonObject = JSON.parseObject(response.body());
                    modulusStr.replace(0, modulusStr.length(), jsonObject.getString("modulus"));
                    exponentStr.replace(0, exponentStr.length(), jsonObject.getString("exponent"));
                    // modulus and exponent arrive in base64 and are converted to hex for
                    // RSAEncrypt. The hex ciphertext is then turned back into base64, and that is
                    // what gets posted as mm.
                    password.replace(0, password.length(),
                            RSAEncoder.RSAEncrypt(password.toString(), B64.b64tohex(modulusStr.toString()),
                                    B64.b64tohex(exponentStr.toString())));
                    password.replace(0, password.length(),
                            B64.hex2b64(password.toString()));
                } catch (Exception exception) {
                    canexcutherequest = false;
                    loginresult.replace(0, loginresult.length(),"密码加密过程失败");
                    exception.printStackTrace();
                }
            }
            int statusCode=0;
            //第三步：执行登录请求
            if (canexcutherequest) {
                // The form carries the csrftoken from step one, the student number as yhm and the
                // encrypted password as mm.
                Connection connection = Jsoup.connect(server + "/jwglxt/xtgl/login_slogin.html?time="+new Date().getTime());
                connection.header("Content-Type","application/x-www-form-urlencoded;charset=utf-8");
                connection.header("User-Agent","Mozilla/5.0 (Windows NT 10.0; WOW64; Trident/7.0; rv:11.0)like Gecko");
                connection.data("csrftoken", csrfStr.toString());
                connection.data("language", "zh_CN");
                connection.data("yhm",stu_num.toString());
                connection.data("mm", password.toString());
                connection.data("mm", password.toString());
                try {
                    // The first execute sends the POST, so the connection's cookie store holds the
                    // login cookies. The second execute supplies the response whose body and
                    // status code step four inspects.
                    connection.cookies(cookies).ignoreContentType(true)
                            .method(Connection.Method.POST).execute();
                    cookieList=connection.cookieStore().getCookies();

                    Connection.Response response=connection.execute();
                    xupt_document = Jsoup.parse(response.body());
                    statusCode = response.statusCode();
                } catch (IOException e) {
                    canexcutherequest = false;
                    loginresult.replace(0, loginresult.length(),"登录失败");
                    e.printStackTrace();
                }
            }
            //第四步：写入成绩信息
            if (canexcutherequest&&cookieList!= null) {
                // Login counts as successful when the returned page has no tips element. With a
                // tips element present, its text becomes the result when the status is 200 or 302;
                // any other status gives the generic server-error text.
                if (xupt_document.getElementById("tips") == null) {
                    // The session id is cut as characters 12 to 43 (32 chars) of the cookie list's
                    // string form. This relies on that string always printing the session cookie
                    // first in the same layout.
                    loginresult.replace(0, loginresult.length(),"true");
                    //从cookie列表中截取会话ID
                    jsessionId.replace(0, jsessionId.length(),String.valueOf(cookieList)
                            .substring(12, 44));
                }
                else if (statusCode == 302 || statusCode == 200)
                    loginresult.replace(0, loginresult.length(),
                                        Objects.requireNonNull(xupt_document.getElementById("tips")).text());
                else
                    loginresult.replace(0, loginresult.length(),"服务器异常");
            }
            //第五步：发出结果并储存成绩
            if (loginresult.toString().equals("true"))
            {
                // Cleared before the network calls, so a failed fetch leaves an empty list and
                // zero counters rather than the previous term's data.
                performances_data.clear();
                unpass_count=0;
                unpass_xf=0;
                try {
                    //获取入学年份
                    cookies.put("JSESSIONID", jsessionId.toString());
                    // The session id goes out as the JSESSIONID cookie. njdm_id from the JSON
                    // reply is stored in rxnf and is the base year for select values 1 to 8.
                    Connection connection=Jsoup.connect(server + "/jwglxt/xsxxxggl/xsxxwh_cxCkDgxsxx.html?gnmkdm=N100801&su=" + stu_num.toString());
                    connection.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64; Trident/7.0; rv:11.0)like Gecko");
                    JSONObject jsonobject = JSON.parseObject(connection.cookies(cookies).ignoreContentType(true)
                            .execute().body());
                    rxnf.replace(0, rxnf.length(), jsonobject.getString("njdm_id"));
                    //学期参数处理
                    switch (select)
                    {
                        case 0:
                            // Uses zero-based Calendar.MONTH. From October (month 9) on, the year
                            // is the current one; before that, it is the previous one. June to
                            // September (5 to 8) gives term 12, and other months give 3. So in
                            // March of year Y the query is Y−1 and 3, and in July it is Y−1 and
                            // 12.
                            year.replace(0, year.length(), String.valueOf(Calendar.getInstance().get(Calendar.MONTH) >= 9 ? Calendar.getInstance().get(Calendar.YEAR)
                                    : Calendar.getInstance().get(Calendar.YEAR) - 1));
                            term.replace(0, term.length(), String.valueOf(Calendar.getInstance().get(Calendar.MONTH) > 4 && Calendar.getInstance().get(Calendar.MONTH) < 9 ? 12 : 3));
                            break;
                        // Cases 1 to 8 count terms from the rxnf year. Odd values give term 3 and
                        // even values give 12, and the year offset is (select − 1) / 2. For
                        // example, with rxnf 2020, select 4 gives 2021 and 12.
                        case 1:
                            year=rxnf;
                            term.replace(0, term.length(), String.valueOf(3));
                            break;
                        case 2:
                            year=rxnf;
                            term.replace(0, term.length(), String.valueOf(12));
                            break;
                        case 3:
                            year.replace(0, year.length(), String.valueOf(Integer.parseInt(rxnf.toString()) + 1));
                            term.replace(0, term.length(), String.valueOf(3));
                            break;
                        case 4:
                            year.replace(0, year.length(), String.valueOf(Integer.parseInt(rxnf.toString()) + 1));
                            term.replace(0, term.length(), String.valueOf(12));
                            break;
                        case 5:
                            year.replace(0, year.length(), String.valueOf(Integer.parseInt(rxnf.toString()) + 2));
                            term.replace(0, term.length(), String.valueOf(3));
                            break;
                        case 6:
                            year.replace(0, year.length(), String.valueOf(Integer.parseInt(rxnf.toString()) + 2));
                            term.replace(0, term.length(), String.valueOf(12));
                            break;
                        case 7:
                            year.replace(0, year.length(), String.valueOf(Integer.parseInt(rxnf.toString()) + 3));
                            term.replace(0, term.length(), String.valueOf(3));
                            break;
                        case 8:
                            year.replace(0, year.length(), String.valueOf(Integer.parseInt(rxnf.toString()) + 3));
                            term.replace(0, term.length(), String.valueOf(12));
                            break;
                        default:
                            // Other values are read as digits YYYYT. 20221 gives year 2022 and
                            // term 3, while 20222, or any suffix other than 1, gives 12. Values
                            // shorter than four characters throw StringIndexOutOfBoundsException,
                            // and the RuntimeException catch turns that into the fetch-failure
                            // text.
                            year.replace(0, year.length(), String.valueOf(select).substring(0, 4));
                            term.replace(0, term.length(), String.valueOf(select).substring(4).equals("1") ? "3":"12");
                            break;
                    }

                    // xnm and xqm carry the chosen year and term. The query asks for page 1 with
                    // showCount 20, and nd is the current epoch millis.
                    Map<String, String> parm = new HashMap<>();
                    parm.put("xnm", year.toString());
                    parm.put("xqm", term.toString());
                    parm.put("_search", "false");
                    parm.put("nd", String.valueOf(new Date().getTime()));
                    parm.put("queryModel.showCount", "20");
                    parm.put("queryModel.currentPage", "1");
                    parm.put("queryModel.sortName", "");
                    parm.put("queryModel.sortOrder", "asc");
                    parm.put("queryModel.sortName", "");
                    parm.put("time", "0");
                    connection=Jsoup.connect(server + "/jwglxt/cjcx/cjcx_cxXsgrcj.html?doType=query&gnmkdm=N305005&su=" + stu_num.toString());
                    connection.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64; Trident/7.0; rv:11.0)like Gecko");
                    JSONObject jsonobject2 = JSON.parseObject(connection.cookies(cookies).method(Connection.Method.POST)
                            .data(parm).ignoreContentType(true).execute().body());

                    //异步写入成绩列表信息
                    JSONArray info = JSON.parseArray(jsonobject2.getString("items"));
                    // Each element of items is a JSONObject; the raw-type cast lets the for-each
                    // loop use it directly.
                    for (JSONObject objects : (Iterable<JSONObject>) (Iterable) info) {
                        //卡片风格展示成绩
                        if ((Integer.parseInt(objects.getString("bfzcj")) < 60))
                        {
                            unpass_count++;
                            unpass_xf += Double.parseDouble(objects.getString("xf"));
                        }
                        // The integer bfzcj selects the card style. Below 60 gives red background,
                        // red state, the cry icon and the warning text colour; 60–69 gives gold,
                        // 70–79 green, and 80 or above blue. For example, 65 gives gold with
                        // smile_yellow. A non-numeric bfzcj throws NumberFormatException, which is
                        // caught below.
                        performances_data.add(new Performance(objects.getString("kcmc"), "学分: " + objects.getString("xf")
                                + " | 绩点: " + objects.getString("jd"), objects.getString("bfzcj"), Integer.parseInt(objects.getString("bfzcj")) < 60 ? "挂 科" : "已通过",
                                Integer.parseInt(objects.getString("bfzcj")) < 60 ? getResources().getDrawable(R.drawable.card_bg_red) :
                                        Integer.parseInt(objects.getString("bfzcj")) < 70 ? getResources().getDrawable(R.drawable.card_bg_gold) :
                                                Integer.parseInt(objects.getString("bfzcj")) < 80 ? getResources().getDrawable(R.drawable.card_bg_green) : getResources().getDrawable(R.drawable.card_bg_blue),
                                Integer.parseInt(objects.getString("bfzcj")) < 60 ? getResources().getDrawable(R.drawable.card_red_state) :
                                        Integer.parseInt(objects.getString("bfzcj")) < 70 ? getResources().getDrawable(R.drawable.card_gold_state) :
                                                Integer.parseInt(objects.getString("bfzcj")) < 80 ? getResources().getDrawable(R.drawable.card_green_state) : getResources().getDrawable(R.drawable.card_blue_state),
                                Integer.parseInt(objects.getString("bfzcj")) < 60 ? R.drawable.cry : Integer.parseInt(objects.getString("bfzcj")) < 70 ? R.drawable.smile_yellow : Integer.parseInt(objects.getString("bfzcj")) < 80 ? R.drawable.smile_green : R.drawable.smile_blue,
                                Integer.parseInt(objects.getString("bfzcj")) < 60 ? R.color.state_text_warnning : R.color.state_text_normal, "考试性质:            " + objects.getString("ksxz") +
                                "\n考试等级:            " + objects.getString("khfsmc") +
                                "\n课程性质:            " + objects.getString("kcxzmc") +
                                "\n所属学院:            " + objects.getString("kkbmmc") +
                                "\n教师姓名:            " + objects.getString("jsxm")));
                    }
                }catch (IOException | RuntimeException e) {
                    // Any network, JSON or number failure replaces the result text, so the reply
                    // becomes SERVICE_ERROR with that text toasted. Rows added before the failure
                    // stay in the list.
                    e.printStackTrace();
                    loginresult.replace(0, loginresult.length(),"获取成绩信息失败");
                }
            }
            // Only the exact server text for a wrong user name or password yields PASSWORD_ERROR.
            // Every other failure text is shown in a toast and yields SERVICE_ERROR.
            switch (loginresult.toString())
            {
                case "true":
                    message.what=CANGETPERFORMANCE;
                    break;
                case "用户名或密码不正确，请重新输入！":
                    message.what=PASSWORD_ERROR;
                    break;
                default:
                    message.what=SERVICE_ERROR;
                    //在主线程中显示错误提示
                    Handler handler= new Handler(Looper.getMainLooper());
                    // Toast needs a Looper thread, so it is posted to the main thread instead of
                    // being shown from this worker.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),loginresult.toString(),Toast.LENGTH_LONG).show();
                        }
                    });
                    break;
            }

            try {
                // The reply is sent once per call, after all steps, whichever branch set
                // message.what.
                mActivityMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
        }).start();
    }

    /**
     * The academic system's address: the "server" setting, by default the school's own.
     */
    static String server(Context context) {
        return context.getSharedPreferences("settings", MODE_PRIVATE).getString("server", "http://www.zfjw.xupt.edu.cn");
    }

    /**
     * select_sort 1 sorts by integer score, highest first, and 2 sorts lowest first. Any other
     * value keeps the server order or whatever order a previous sort left. Sorting happens in
     * place on the same list that is returned, so callers see later changes to it.
     */
    public List<Performance> getPerformances_data(int select_sort)
    {
        switch (select_sort)
        {
            case 1:
                Collections.sort(performances_data, new Comparator<Performance>() {
                    @Override
                    public int compare(Performance a, Performance b) {
                        int x = Integer.parseInt(a.getPerformance_score());
                        int y = Integer.parseInt(b.getPerformance_score());
                        return (x < y) ?1 :(x > y) ? -1 : 0;
                    }
                });
                break;
            case 2:
                Collections.sort(performances_data, new Comparator<Performance>() {
                    @Override
                    public int compare(Performance a, Performance b) {
                        int x = Integer.parseInt(a.getPerformance_score());
                        int y = Integer.parseInt(b.getPerformance_score());
                        return (x < y) ? -1 : (x > y) ? 1 : 0;
                    }
                });
                break;
            default:
                break;
        }
        return performances_data;
    }

    public double getUnpass_xf() {
        return unpass_xf;
    }

    public int getUnpass_count() {
        return unpass_count;
    }

    public class MyBinder extends Binder {
        /**
         * Lets a local client call the public methods directly after binding.
         */
        XUPT_Service getService() {
            return XUPT_Service.this;
        }
        /**
         * Each call wraps mHandler in a new Messenger. The client sends MSG_BIND through it with
         * replyTo set, which is how it receives results.
         */
        IBinder getMessengerIbinder() {
            Messenger messenger = new Messenger(mHandler);
            return messenger.getBinder();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Posts the stop notice under id 1, distinct from the reminder's id 0. Tapping it starts
        // StartActivity in a fresh task.
        Intent intent=new Intent(XUPT_Service.this,StartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pi=PendingIntent.getActivity(XUPT_Service.this,0,intent,0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(XUPT_Service.this,"homework")
                .setSmallIcon(R.drawable.starticon)
                .setContentTitle("服务结束").setContentText("作业管理服务已被结束，您可能无法收到有关作业状态的消息通知")
                .setPriority(NotificationCompat.PRIORITY_HIGH).setContentIntent(pi)
                .setDefaults(NotificationCompat.DEFAULT_ALL).setAutoCancel(true);
        Notification notification = builder.build();
        NotificationManagerCompat nm = NotificationManagerCompat.from(XUPT_Service.this);
        nm.notify(1, notification);
        // The database is closed only if the reminder thread opened it.
        if(sqLiteDatabase!=null) sqLiteDatabase.close();
        super.onDestroy();
    }
}
