/*
 * Represents a section label in the schedule list: getTime returns null and isHeader returns true,
 * so the adapter inflates the header layout and shows getName's text.
 */
package com.peltetix.android.easyzone_rv.Control_Settings.ScheduleRev6;

public class Schedule_Header6 implements Schedule_Main6.ScheduleItem {
    String header;
    public Schedule_Header6() {

    }
    public void setHeader(String header) {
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
    public int getMode() {
        // Never read for headers, since the adapter looks up a mode only when the time is
        // non-null.
        return 0;
    }

    @Override
    public boolean isHeader() {
        return true;
    }
}
