/*
 * Turns second counts and timestamps into short Chinese display strings: ages in days, months and
 * years, elapsed time such as 2小时前, hour-minute-second spans, mm:ss durations and message receive
 * times. The receive-time formats are built once in the static block and shared by every call.
 */
package com.valvidex.babyin.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
	public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
	private static SimpleDateFormat RECEIVE_TIME_FORMAT;
	private static SimpleDateFormat RECEIVE_DATE_TIME_FORMAT;
	static {
		RECEIVE_TIME_FORMAT = new SimpleDateFormat("HH:mm");
		RECEIVE_DATE_TIME_FORMAT = new SimpleDateFormat("M-d HH:mm");


	}
	/**
	 * 将秒转换为 * 年*月*天
	 */
	public static String formatWithFull(long l) {
		if(l < 0){
			return "0天";
		}
		// Months are counted as 30 days and years as 12 such months. For example, 45 days gives
		// 1个月15天, 35 days gives 1个月05天, 310 days drops the days and gives 10个月, and 400 days gives
		// 1岁1个月.
		int day = (int) (l / 60 / 60 / 24);
		int totalDays = day;
		int fullValue = -1;
		if (day < 30)
			return day + "天";

		fullValue = day / 30;
		// Anything up to and including 12 months stays in month form, so 360 days gives 12个月
		// rather than a year.
		if (fullValue <= 12) {
			day %= 30;
			if(day != 0 && totalDays < 300){
				return fullValue + "个月" + (day < 10 ? "0" + day : day) + "天";
			}else {
				return fullValue + "个月";
			}
		}

		int year = fullValue / 12;
		int month = fullValue % 12;
		day %= 30;
		String dayString = "";
		if (year > 0) {
			dayString += year + "岁";
		}
		if (month > 0) {
			dayString += month + "个月";
		}
		if (day > 0 && totalDays < 300) {
			dayString += day + " 天";
		}
		return dayString;
	}

	public static String format(long createTime) {
		// createTime is in epoch seconds, and a time in the future shows 刚刚. 7200 seconds ago
		// divides down to 2小时前. Months count as 31 days and years as 365.
		long currentTime = System.currentTimeMillis()/1000;
		long timeInterval = currentTime - createTime;
		if (timeInterval < 0) {

			return "刚刚" ;
		}
		if (timeInterval < 60) { // 1 CN_minute

			return  timeInterval +"秒前" ;
		}

		timeInterval /= 60;
		if (timeInterval < 60) { // 1 CN_hour

			return  timeInterval +"分钟前" ;
		}

		timeInterval /= 60;
		if (timeInterval < 24) { // 1 CN_day
			return  timeInterval +"小时前" ;
		}

		timeInterval /= 24;//天
		if (timeInterval < 31) { // 1 CN_month
			return  timeInterval +"天前" ;
		}

		//月
		if(timeInterval < 365){
			return timeInterval/31 + "月前";
		}
		return timeInterval/365 +"年前";
	}
	public static String millisToTimeString(long millis) {
		millis = Math.abs(millis);
		long second = millis / 1000;
		final long HOUR = 60 * 60;
		final long MINUTE = 60;
		int sec = (int) (second % MINUTE);
		int min = (int) ((second / MINUTE) % MINUTE);
		int hour = (int) (second / HOUR);
		if (hour > 0) {
			return hour + "小时" + min + "分" + sec + "秒";
		} else if (min > 0) {
			return min + "分" + sec + "秒";
		} else if (sec > 0) {
			return sec + "秒";
		}
		// Spans under one second return null, so callers must handle it. 3725000 ms gives 1小时2分5秒.
		return null;
	}

	public static String formatDuration(long videoDuration) {
		StringBuilder sb = new StringBuilder();
		// Input is in seconds: 125 gives 02:05 and 754 gives 12:34. Minutes are not wrapped into
		// hours.
		long minutes = videoDuration / 60;
		long seconds = videoDuration % 60;
		if (minutes > 9) {
			if (seconds > 9) {
				sb.append(minutes).append(":").append(seconds);
			} else {
				sb.append(minutes).append(":0").append(seconds);
			}
		} else {
			sb.append("0");
			if (seconds > 9) {
				sb.append(minutes).append(":").append(seconds);
			} else {
				sb.append(minutes).append(":0").append(seconds);
			}
		}
		return sb.toString();
	}


	public static String formatReceiveTime(long time){
		// Milliseconds are dropped because ifToday is rebuilt with second precision. Equality then
		// means the time falls on today, and a gap of exactly Constants.DAY_TIME means yesterday.
		Date date = new Date((time/1000) * 1000);
		Date today = new Date();
		Date ifToday = new Date(today.getYear(), today.getMonth(), today.getDate(), date.getHours(), date.getMinutes(),date.getSeconds());
		if( ifToday.getTime() == date.getTime() ){ //当天的时间，只显示时和分
			return RECEIVE_TIME_FORMAT.format(date);
		}else if(ifToday.getTime() - date.getTime() == Constants.DAY_TIME  ){ //昨天
			return "昨天 " + RECEIVE_TIME_FORMAT.format(date);
		}else{ //其余的就显示月-日 时:分
			return RECEIVE_DATE_TIME_FORMAT.format(date);
		}
	}

}
