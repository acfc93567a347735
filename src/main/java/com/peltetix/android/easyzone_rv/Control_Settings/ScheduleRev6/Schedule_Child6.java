/*
 * Represents a timed schedule entry holding a time, a temperature and a mode number; because
 * isHeader returns false, the adapter gives it the item layout with an icon.
 */
package com.peltetix.android.easyzone_rv.Control_Settings.ScheduleRev6;

public class Schedule_Child6 implements Schedule_Main6.ScheduleItem {
    final static String LOG_TAG = Schedule_Child6.class.getCanonicalName();
    String child,time,temperature;
    int mode;
    public Schedule_Child6() {

    }
    /**
     * Sets only time, temperature and mode; getName reads the package-visible child field, which
     * this call leaves unchanged.
     */
    public void setChild(String time,String temperature,int mode) {
        this.time = time;
        this.temperature = temperature;
        this.mode = mode;
    }
    @Override
    public String getName() {
        return child;
    }

    @Override
    public String getTime() {
        return time;
    }

    @Override
    public String getTemperature() {
        return temperature;
    }

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public boolean isHeader() {
        return false;
    }
}
