/*
 * List row holding one setback's formatted time and temperature; a false isHeader and non-null
 * getTime make the adapter use the child layout and fill both text views.
 */
package com.peltetix.android.easyzone_rv.Control_Settings.ScheduleOld;

public class ScheduleListChildModel implements ScheduleList.ListItem {
    String child;
    String time;
    String temperature;

    void setChild(String time, String temperature) {
        this.time = time;
        this.temperature = temperature;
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
