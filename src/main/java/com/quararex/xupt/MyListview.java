/*
 * ListView that stops intercepting a gesture once its total horizontal movement exceeds its total
 * vertical movement, letting sideways drags go to its children. Otherwise ListView's normal
 * interception applies.
 */
package com.quararex.xupt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 解决listview与scrollview滑动冲突问题的listview类
 */
public class MyListview extends ListView {

    //初始按下点
    private float xDistance, yDistance, xLast, yLast;

    public MyListview(Context context) {
        super(context);
    }

    public MyListview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyListview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyListview(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * 对滑动进行判断，是上下滑动还是左右滑动（判断是横向滑动还是竖向滑动）
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Every new gesture resets the totals and records the starting point.
                xDistance = yDistance = 0f;
                xLast = event.getX();
                yLast = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float curX = event.getX();
                final float curY = event.getY();

                // Absolute steps are summed, so back-and-forth motion counts in full. Moves of +5
                // then -5 in x give xDistance 10, not 0.
                xDistance += Math.abs(curX - xLast);
                yDistance += Math.abs(curY - yLast);
                xLast = curX;
                yLast = curY;

                //左右滑动时
                if (xDistance > yDistance) {
                    // Returning false leaves the event with the child view. A tie between the
                    // totals still goes to ListView's own check.
                    return false;
                }
        }

        return super.onInterceptTouchEvent(event);
    }

}
