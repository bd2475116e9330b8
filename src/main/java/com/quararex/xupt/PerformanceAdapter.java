/*
 * Backs a ListView with a list of Performance items. Count, item and id come directly from the
 * list. getView inflates performance_view only for rows that are not recycled, caches the child
 * views in a ViewHold tag, and rebinds every field on each call. The constructor keeps the given
 * list by reference.
 */
package com.quararex.xupt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PerformanceAdapter extends BaseAdapter {
    private Context context;
    private List<Performance> performancesdatas = new ArrayList<>();
    private MainActivity mainActivity;

    public PerformanceAdapter(MainActivity mainActivity , Context context, List<Performance> performancesdatas) {
        this.context = context;
        this.performancesdatas = performancesdatas;
        this.mainActivity = mainActivity;
    }

    @Override
    public int getCount() {
        return performancesdatas.size();
    }

    @Override
    public Object getItem(int position) {
        return performancesdatas.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so ids follow list order rather than identifying an
        // item.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHold viewHold = null;
        //读取list_view中的每个item, 并给予item中的值
        final Performance data = (Performance) getItem(position);
        // convertView is null when a new row is needed. Otherwise it is a scrolled-off row whose
        // tag already holds its ViewHold.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.performance_view, null);
            //创建ViewHold对象
            viewHold = new ViewHold();
            //控件与ViewHold对象建立联系（加载子控件）
            viewHold.card_background = convertView.findViewById(R.id.p_card_background);
            viewHold.performance_title = convertView.findViewById(R.id.performance_title);
            viewHold.performance_GPA = convertView.findViewById(R.id.performance_GPA);
            viewHold.performance_state = convertView.findViewById(R.id.p_state_text);
            viewHold.performance_score = convertView.findViewById(R.id.performance_score);
            viewHold.state_picture = convertView.findViewById(R.id.p_state_picture);
            viewHold.state_background = convertView.findViewById(R.id.p_state_background);//linearlayout,背景由自定义的Drawable控制
            //设置标记
            convertView.setTag(viewHold);
        } else {
            //存在缓存
            viewHold = (ViewHold) convertView.getTag();
        }

        //将class中的数据显示到UI中
        viewHold.card_background.setBackground(data.getCard_background());
        // Every field is set on each call, including for recycled rows, so no value from a
        // previously shown item stays visible.
        viewHold.performance_title.setText(data.getPerformance_title());
        viewHold.performance_GPA.setText(data.getPerformance_GPA());
        viewHold.performance_state.setText(data.getPerformance_state());//分数状态
        // The stored int is a color resource id resolved through getColor, not an ARGB value.
        viewHold.performance_state.setTextColor(context.getResources().getColor(data.getState_textcolor()));
        // The stored int is a drawable resource id.
        viewHold.state_picture.setImageResource(data.getState_picture());//加载状态图标
        viewHold.state_background.setBackground(data.getState_background());
        viewHold.performance_score.setText(data.getPerformance_score());//分数

        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs only once per inflated row.
     */
    class ViewHold {
        RelativeLayout card_background;
        TextView performance_title, performance_GPA, performance_score, performance_state;
        ImageView state_picture;
        LinearLayout state_background;
    }

}
