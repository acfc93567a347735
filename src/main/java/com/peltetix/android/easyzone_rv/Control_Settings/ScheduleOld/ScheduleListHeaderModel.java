/*
 * List row holding a zone title; getTime and getTemperature return null, which tells the adapter
 * to show only getName in the header layout.
 */
package com.peltetix.android.easyzone_rv.Control_Settings.ScheduleOld;

public class ScheduleListHeaderModel  implements ScheduleList.ListItem {

    String header;

    void setheader(String header) {
        this.header = header;
    }

    @Override
    public String getName() {
        return header;
    }

    @Override
    public String getTime() {
        return null;
    }

    @Override
    public String getTemperature() {
        return null;
    }

    @Override
    public boolean isHeader() {
        return true;
    }
}
