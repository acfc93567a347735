/*
 * Holds one non-header schedule row: setChild stores its time, temperature and mode, and
 * Schedule_Adapter reads them through the getters, using the item layout because isHeader returns
 * false.
 */
package com.peltetix.android.easyzone_rv.Control_Settings.schedule_with_mode;

public class Schedule_Child implements Schedule_Main.ScheduleItem {

	static final String LOG_TAG = Schedule_Child.class.getName();

	String child;
	String time;
	String temperature;
	int mode;

	/**
	 * Schedule_Adapter shows getName in place of these values whenever time is null.
	 */
	public void setChild(String time, String temperature, int mode) {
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
