/*
 * Broadcast receiver that starts XUPT_Service whenever it receives a broadcast. Message_s's alarm
 * targets it.
 */
package com.quararex.xupt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //这里我们就直接重新启动服务了，注意要添加com.llw.xupt.XUPT_Service到AndroidManifest.xml中
        context.startService(new Intent(context, XUPT_Service.class));//启动服务代码
    }
}
