/*
 * Row model for a section heading in ScheduleList: it carries only a name, returns null for time
 * and temperature, and reports isHeader true.
 */
package com.peltetix.android.easyzone_rv.Control_Settings.ScheduleOld;

public class ScheduleHeaderModel implements ScheduleList.ListItem {
    String header;

    public void setheader(String header) {
        this.header=header;
    }
    @Override
    public String getName() {
        return header;
    }

    @Override
    public String getTemperature() {
        return null;
    }

    @Override
    public String getTime() {
        return null;
    }


    @Override
    public boolean isHeader() {
        return true;
    }

}
