/*
 * Holds one homework for display: its id, title, details, state text and deadline, together with
 * the drawables, picture resource and text color to draw it with. Values are set in the
 * constructor and changed through setters. The class does no checks or conversion of its own.
 */
package com.quararex.xupt;

import android.graphics.drawable.Drawable;

public class HomeWork {
    private String homework_title, homework_details, homework_state;
    /**
     * Plain ints; nothing here checks that they name a real resource or color.
     */
    private int state_picture, state_textcolor;
    /**
     * Drawable objects are kept as given, so instances built with the same Drawable share it.
     */
    private Drawable card_background, state_background;
    /**
     * The deadline as a raw long; no unit is checked here.
     */
    private long final_time;
    private long homework_id;

    /**
     * Takes the id first, unlike the field order. Arguments are stored as given, with no null
     * checks.
     */
    public HomeWork(long homework_id, String homework_title, String homework_details, String homework_state, Drawable card_background, int state_picture, Drawable state_background, int state_textcolor, long final_time) {
        this.homework_title = homework_title;
        this.homework_details = homework_details;
        this.homework_state = homework_state;
        this.card_background = card_background;
        this.state_picture = state_picture;
        this.state_background = state_background;
        this.state_textcolor = state_textcolor;
        this.final_time = final_time;
        this.homework_id = homework_id;
    }

    public String getHomework_title() {
        return homework_title;
    }

    public void setHomework_title(String homework_title) {
        this.homework_title = homework_title;
    }

    public String getHomework_details() {
        return homework_details;
    }

    public void setHomework_details(String homework_details) {
        this.homework_details = homework_details;
    }

    public String getHomework_state() {
        return homework_state;
    }

    public void setHomework_state(String homework_state) {
        this.homework_state = homework_state;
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

    public long getFinal_time() {
        return final_time;
    }

    public void setFinal_time(long final_time) {
        this.final_time = final_time;
    }

    public long getHomework_id() {
        return homework_id;
    }

    public void setHomework_id(long homework_id) {
        this.homework_id = homework_id;
    }
}
