/*
 * ScrollView that never intercepts touch events, so every gesture is offered to its children
 * first. The constructors only forward to ScrollView.
 */
package com.quararex.xupt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyllwScroll extends ScrollView {

    public MyllwScroll(Context context) {
        super(context);
    }

    public MyllwScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyllwScroll(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyllwScroll(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    //使ScrollView不拦截子View的滑动事件，那么子View的onTouchEvent就能收到事件了
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Always false, which bypasses ScrollView's interception-based drag detection. The
        // ScrollView itself only scrolls when an event reaches its own onTouchEvent.
        return false;
    }


}
