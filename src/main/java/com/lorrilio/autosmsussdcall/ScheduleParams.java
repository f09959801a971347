package com.lorrilio.autosmsussdcall;

import java.io.Serializable;

/**
 * The run parameters of one schedule, carried in the "schedule" extra from dispatchSchedule to
 * DialogActivity, which runs them once the user confirms.
 */
public class ScheduleParams implements Serializable {
	public String scheduleCode;
	public int simcard;
	public int type;
	public String appName;
	public String toNumber;
	public String message;
	public boolean saveMessage;
	public long idschedule;
	public long scheduleDate;
	public String scheduleTime;
	public int maxRuns;
	public boolean notifyUser;
	public int repeatMinutes;
}
