/*
 * Row model for one schedule entry in ScheduleList that carries display strings for its time and
 * temperature; isHeader returns false to mark it as a child row.
 */
package com.peltetix.android.easyzone_rv.Control_Settings.ScheduleOld;

public class ScheduleChildModel implements ScheduleList.ListItem {
    String child, time, temperature;

    public void setChild(String time, String temp) {
        this.time=time;
        temperature  =temp;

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
    public boolean isHeader() {
        return false;
    }
}
