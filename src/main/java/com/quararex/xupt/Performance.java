/*
 * Holds one course result as shown by PerformanceAdapter: text for title, GPA credit, score, state
 * and details, plus two Drawables and two int resource ids that style the card. The constructor
 * sets every field, and each field has a plain getter and setter. Nothing is validated or derived.
 */
package com.quararex.xupt;

import android.graphics.drawable.Drawable;

/**
 * 成绩类
 */
public class Performance {

    // 科目名
    private String performance_title;
    // GPA学分
    private String performance_GPA;
    // 分数状态，及格，不及格等
    private String performance_state;
    // 卡片背景颜色
    private Drawable card_background;
    // 右下角图标状态
    private Drawable state_background;
    // 右下角小图标，√ , ✘
    private int state_picture;
    // 卡片右下角字体颜色
    private int state_textcolor;

    /**
     * Kept as text and shown as-is by the adapter's score view.
     */
    private String performance_score;
    /**
     * PerformanceAdapter.getView does not display this field; it is carried for whoever reads
     * getDetails.
     */
    private String details;

    /**
     * Argument order is title, GPA, score, state. Score comes before state, unlike the field
     * declarations, so callers must pass them in this order. state_picture and state_textcolor are
     * resource ids, not an image or a color value.
     */
    public Performance(String title, String GPA, String score, String state, Drawable card_background, Drawable state_background, int state_picture, int state_textcolor,String details) {
        this.performance_title = title;
        this.performance_GPA = GPA;
        this.performance_score=score;
        this.performance_state = state;
        this.card_background = card_background;
        this.state_background = state_background;
        this.state_picture = state_picture;
        this.state_textcolor = state_textcolor;
        this.details = details;
    }

    public String getPerformance_title() {
        return performance_title;
    }

    public void setPerformance_title(String performance_title) {
        this.performance_title = performance_title;
    }

    public String getPerformance_GPA() {
        return performance_GPA;
    }

    public void setPerformance_GPA(String performance_GPA) {
        this.performance_GPA = performance_GPA;
    }

    public String getPerformance_state() {
        return performance_state;
    }

    public void setPerformance_state(String performance_state) {
        this.performance_state = performance_state;
    }

    public String getPerformance_score() {
        return performance_score;
    }

    public void setPerformance_score(String performance_score) {
        this.performance_score = performance_score;
    }

    public Drawable getCard_background() {
        return card_background;
    }

    public void setCard_background(Drawable card_background) {
        this.card_background = card_background;
    }

    public int getState_picture() {
        return state_picture;
    }

    public void setState_picture(int state_picture) {
        this.state_picture = state_picture;
    }

    public Drawable getState_background() {
        return state_background;
    }

    public void setState_background(Drawable state_background) {
        this.state_background = state_background;
    }

    public int getState_textcolor() {
        return state_textcolor;
    }

    public void setState_textcolor(int state_textcolor) {
        this.state_textcolor = state_textcolor;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }
}
