/*
 * Binds homework rows to recycled card views for MainActivity's list, and routes each of a card's
 * four touch targets back to MainActivity.operation_menu with the row's position and an operation
 * code. The constructor keeps the caller's list itself, so the adapter and MainActivity share one
 * list: getCount and getItem read it live, and update replaces entries in it. Replacements are
 * posted to the UI thread, so they are ordered with getView, which also runs there.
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

/**
 * Shows each homework as a card. The card's actions call MainActivity.operation_menu with the
 * row's position and the action's code, OPERATION_CLICK for a tap on the card.
 */
public class HomeworkAdapter extends BaseAdapter {
    private Context context;
    /**
     * The empty list here is always replaced in the constructor by the caller's list object, so
     * changes made on either side are seen by both.
     */
    private List<HomeWork> homeworkdatas = new ArrayList<>();
    private MainActivity mainActivity;

    public HomeworkAdapter(MainActivity mainActivity, Context context, List<HomeWork> homeworkdatas) {
        this.context = context;
        this.homeworkdatas = homeworkdatas;
        this.mainActivity = mainActivity;
    }

    @Override
    public int getCount() {
        return homeworkdatas.size();
    }

    @Override
    public Object getItem(int position) {
        return homeworkdatas.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids do not follow a homework across inserts or deletes.
        return i;
    }

    /**
     * Called from MainActivity's countdown thread with a row built from the one it read: the item
     * is replaced on the main looper, and only while that place still holds the same pending
     * homework with the same deadline and details. MainActivity refreshes the views after it.
     */
    public void update(int position, HomeWork homeWork) {
        // Posting to the UI thread means the list is only changed on the thread that also reads it
        // in getCount and getView.
        mainActivity.runOnUiThread(() -> {
            // The list may have shrunk, for example after a delete, between the countdown's read
            // and this run; a position past the end gives null and the update is dropped.
            HomeWork old = position < homeworkdatas.size() ? homeworkdatas.get(position) : null;
            // Matching id, deadline and details rejects a different row that moved into this place
            // or was edited since it was read. A row that became done or expired meanwhile is
            // kept, so a stale countdown label cannot overwrite that state.
            if (old != null && old.getHomework_id() == homeWork.getHomework_id() && old.getFinal_time() == homeWork.getFinal_time()
                    && old.getHomework_details().equals(homeWork.getHomework_details())
                    && !old.getHomework_state().equals("已完成") && !old.getHomework_state().equals("已过期")) {
                homeworkdatas.set(position, homeWork);
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHold viewHold;
        final HomeWork data = (HomeWork) getItem(position);
        if (convertView == null) {
            // Inflating with a null parent drops the layout params of the layout's root view.
            convertView = LayoutInflater.from(context).inflate(R.layout.homework_view, null);
            viewHold = new ViewHold();
            viewHold.card_background = convertView.findViewById(R.id.h_card_background);
            viewHold.homework_title = convertView.findViewById(R.id.homework_title);
            viewHold.homework_details = convertView.findViewById(R.id.homework_details);
            viewHold.homework_state = convertView.findViewById(R.id.h_state_text);
            viewHold.state_picture = convertView.findViewById(R.id.h_state_picture);
            viewHold.state_background = convertView.findViewById(R.id.h_state_background);
            viewHold.done = convertView.findViewById(R.id.h_done_btn);
            viewHold.delete = convertView.findViewById(R.id.h_delete_btn);
            viewHold.share = convertView.findViewById(R.id.h_share_btn);
            // The holder stored in the tag saves the findViewById lookups each time this view is
            // recycled for another row.
            convertView.setTag(viewHold);
        } else {
            viewHold = (ViewHold) convertView.getTag();
        }

        // Every view is set again because a recycled convertView still shows the previous row's
        // data.
        viewHold.card_background.setBackground(data.getCard_background());
        viewHold.homework_title.setText(data.getHomework_title());
        viewHold.homework_details.setText(data.getHomework_details());
        viewHold.homework_state.setText(data.getHomework_state());
        viewHold.homework_state.setTextColor(context.getResources().getColor(data.getState_textcolor()));
        viewHold.state_picture.setImageResource(data.getState_picture());
        viewHold.state_background.setBackground(data.getState_background());
        // A done or expired homework can't be marked done.
        viewHold.done.setVisibility(data.getHomework_state().equals("已完成") || data.getHomework_state().equals("已过期")
                ? View.GONE : View.VISIBLE);
        // The listeners capture this call's position, so they are replaced on every bind;
        // otherwise a recycled view would act on the row it showed before.
        viewHold.done.setOnClickListener(v -> mainActivity.operation_menu(position, mainActivity.OPERATION_DONE));
        viewHold.delete.setOnClickListener(v -> mainActivity.operation_menu(position, mainActivity.OPERATION_DELETE));
        viewHold.share.setOnClickListener(v -> mainActivity.operation_menu(position, mainActivity.OPERATION_SHARE));
        viewHold.card_background.setOnClickListener(v -> mainActivity.operation_menu(position, mainActivity.OPERATION_CLICK));
        return convertView;
    }

    /**
     * Holds one card's child views, found once per inflated view.
     */
    class ViewHold {
        RelativeLayout card_background;
        TextView homework_title, homework_details, homework_state, done, delete, share;
        ImageView state_picture;
        LinearLayout state_background;
    }
}
