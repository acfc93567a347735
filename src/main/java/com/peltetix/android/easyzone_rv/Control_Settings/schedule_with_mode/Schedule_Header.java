/*
 * A list item that holds only a header title: getName returns the text given to setHeader, and the
 * other getters return fixed placeholder values.
 */
package com.peltetix.android.easyzone_rv.Control_Settings.schedule_with_mode;

public class Schedule_Header implements Schedule_Main.ScheduleItem
{
    /**
     * Stays null until setHeader is called, so getName returns null before then.
     */
    String header;

    public void setHeader(String header)
    {
        this.header = header;
    }

    @Override
    public String getName()
    {
        return header;
    }

    @Override
    public int getMode()
    {
        return 0;
    }

    @Override
    public String getTemperature()
    {
        return null;
    }

    @Override
    public String getTime()
    {
        return null;
    }

    @Override
    public boolean isHeader()
    {
        return true;
    }
}
