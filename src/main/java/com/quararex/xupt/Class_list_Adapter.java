/*
 * Binds the course-title list to ListView rows, one text view per title. It holds the same List
 * object the activity passes in, so the activity changes that list and calls notifyDataSetChanged
 * rather than handing over a new one. Row views are reused through a holder stored in each view's
 * tag.
 */
package com.quararex.xupt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Class_list_Adapter extends BaseAdapter {
    private List<String> classdatas = new ArrayList<>();
    private Context context;
    private Class_list class_list;

    public Class_list_Adapter(Class_list class_list, Context context, List<String> classdatas) {
        this.context = context;
        this.classdatas = classdatas;
        this.class_list = class_list;
    }

    @Override
    public int getCount() {
        return classdatas.size();
    }

    @Override
    public Object getItem(int i) {
        return classdatas.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is the id, so ids shift when an earlier title is removed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHold viewHold;
        String classdata = (String) getItem(i);
        // A recycled row already carries its ViewHold in the tag, so findViewById runs once per
        // inflated row.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.class_list_view, null);
            viewHold = new ViewHold();
            viewHold.name = view.findViewById(R.id.class_name_view);
            view.setTag(viewHold);
        } else {
            viewHold = (ViewHold) view.getTag();
        }
        viewHold.name.setText(classdata);
        return view;
    }

    class ViewHold {
        TextView name;
    }
}
