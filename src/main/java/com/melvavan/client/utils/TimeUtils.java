/*
 * Converts dates to short display strings, using localized relative labels for recent times and a
 * numeric date for older ones, and converts second counts to mm:ss.
 */
package com.melvavan.client.utils;

import com.melvavan.client.MelvaVanApplication;
import com.melvavan.client.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimeUtils {
	private TimeUtils(){}
	
	
	public static String toShowTime(Date date){
		Date now = new Date();
		// A future date gives negative minutes, which falls into the just-now case.
		long minutes = TimeUnit.MILLISECONDS.toMinutes(now.getTime() - date.getTime());
		if(minutes < 1){
			return MelvaVanApplication.getAppContext().getString(R.string.just_now);
		}
		else if(minutes < 60){
			return minutes + MelvaVanApplication.getAppContext().getString(R.string.minutes_ago);
		}
		else if(minutes < (60 * 24)){
			// Whole hours by integer division: 150 minutes shows 2 plus the hours-ago text.
			return minutes /60 + MelvaVanApplication.getAppContext().getString(R.string.hours_ago);
		}
		else if(minutes < (60 * 24 * 2)){
			return MelvaVanApplication.getAppContext().getString(R.string.one_day_ago);
		}
		else if(minutes < (60 * 24 * 4)){
			// Covers two up to four days: 3000 minutes / 1440 = 2 days; from 5760 minutes on, a
			// date is shown instead.
			return minutes / (60 * 24) + MelvaVanApplication.getAppContext().getString(R.string.days_ago);
		}
		else{
			SimpleDateFormat simpleDateFormat;
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			int year = calendar.get(Calendar.YEAR);
			calendar.setTime(new Date());
			
			// Same calendar year as now drops the year from the format.
			if(year == calendar.get(Calendar.YEAR)){
				simpleDateFormat = new SimpleDateFormat("MM-dd");
			}
			else{
				simpleDateFormat = new SimpleDateFormat("yy-MM-dd");
			}
			
			return simpleDateFormat.format(date);
		}
	}
	
	/**
	 * length is in seconds: 125 gives "02:05"; past 99 minutes all digits print, so 6000 gives
	 * "100:00".
	 */
	public static String toShowLength(int length){
		int sec = length % 60;
		int min = length / 60;
		return (min < 10 ? "0" + min : "" + min) + ":"  + (sec < 10 ? "0" + sec : "" + sec);
	}
}
