package app.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.core.AppManager;

public abstract class DateTimeUtils {

	private static boolean formatsInitialized;
	private static Locale currentLocale;
	private static java.text.DateFormat timeFormat;
	private static java.text.DateFormat shortDateFormat;
	private static java.text.DateFormat mediumDateFormat;
	private static java.text.DateFormat longDateFormat;

	public static Calendar calendarFromMillis(long millis) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(millis);
		return calendar;
	}

	private static void ensureFormatsInitialized(){
		if(!formatsInitialized) {
			Context appContext = AppManager.getInstance().getAppContext();
			initFormats(appContext);
		}
	}

	public static String formatIsoTimestamp(long millis){
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	public static String formatLongDate(long millis){
		ensureFormatsInitialized();
		return longDateFormat.format(new Date(millis));
	}

	public static String formatLongDate(Calendar calendar){
		return formatLongDate(calendar.getTimeInMillis());
	}

	public static String formatMediumDate(long millis){
		ensureFormatsInitialized();
		return mediumDateFormat.format(new Date(millis));
	}

	public static String formatMediumDate(Calendar calendar){
		return formatMediumDate(calendar.getTimeInMillis());
	}

	public static String formatRelativeDate(Context context, long millis){
		String result = "";
		try{
			result = DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY);
		}
		catch(MissingResourceException x){
		}
		result = StringUtils.capitalize(result);
		return result;
	}

	public static String formatShortDate(long millis){
		ensureFormatsInitialized();
		return shortDateFormat.format(new Date(millis));
	}

	public static String formatShortDate(Calendar calendar){
		return formatShortDate(calendar.getTimeInMillis());
	}

	public static String formatTime(long millis){
		ensureFormatsInitialized();
		return timeFormat.format(new Date(millis));
	}

	public static String formatTime(Calendar calendar){
		return formatTime(calendar.getTimeInMillis());
	}

	public static String dayOfWeekName(Calendar calendar){
		return StringUtils.capitalize(String.format("%tA", calendar));
	}

	public static Calendar endOfDayPlusDays(Calendar calendar, int numDays){
		Calendar endOfDay = Calendar.getInstance();
		endOfDay.setTimeInMillis(calendar.getTimeInMillis());
		endOfDay.set(Calendar.HOUR_OF_DAY, 23);
		endOfDay.set(Calendar.MINUTE, 59);
		endOfDay.set(Calendar.SECOND, 59);
		endOfDay.set(Calendar.MILLISECOND, 999);
		endOfDay.add(Calendar.DAY_OF_MONTH, numDays);
		return endOfDay;
	}

	public static Calendar endOfToday() {
		final Calendar today = startOfToday();
		today.set(Calendar.HOUR_OF_DAY, 23);
		today.set(Calendar.MINUTE, 59);
		return today;
	}

	public static boolean isCurrentMonth(int year, int month){
		Calendar now = now();
		return year == now.get(Calendar.YEAR) && month == now.get(Calendar.MONTH);
	}

	public static boolean isInPast(Calendar calendar){
		return calendar.getTimeInMillis() < System.currentTimeMillis();
	}

	public static boolean isBeforeDay(int year, int month, int day) {
		final Calendar today = startOfToday();
		if (year == today.get(Calendar.YEAR)) {
			if (month == today.get(Calendar.MONTH)) {
				return day < today.get(Calendar.DAY_OF_MONTH);
			}
			return month < today.get(Calendar.MONTH);
		}
		return year < today.get(Calendar.YEAR);
	}

	public static boolean isBeforeDay(Calendar calendar) {
		return calendar.getTimeInMillis() < startOfToday().getTimeInMillis();
	}

	public static boolean isPreviousMonth(int year, int month){
		Calendar previousMonth = now();
		previousMonth.add(Calendar.MONTH, -1);
		return year == previousMonth.get(Calendar.YEAR) && month == previousMonth.get(Calendar.MONTH);
	}

	public static boolean isToday(Calendar calendar){
		Calendar today = startOfToday();
		return today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
				today.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
				today.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH);
	}

	public static long minutesBetween(Calendar overall, Calendar part){
		long overallMilis = overall.getTimeInMillis();
		long partMillis = part.getTimeInMillis();
		long diffMillis = overallMilis - partMillis;
		return TimeUnit.MILLISECONDS.toMinutes(diffMillis);
	}

	public static Calendar now(){
		return Calendar.getInstance();
	}

	public static Calendar nowPlusYears(int numYears){
		Calendar nowPlusYear = now();
		nowPlusYear.add(Calendar.YEAR, numYears);
		return nowPlusYear;
	}

	public static String shortDayName(Calendar calendar){
		String value = String.format("%ta", calendar);
		if(value.endsWith(".")){
			value = value.substring(0, value.length() - 1);
		}
		value = StringUtils.capitalize(value);
		return value;
	}

	public static Calendar startOfDayPlusDays(Calendar calendar, int numDays){
		Calendar startOfDay = Calendar.getInstance();
		startOfDay.setTimeInMillis(calendar.getTimeInMillis());
		startOfDay.set(Calendar.HOUR_OF_DAY, 0);
		startOfDay.set(Calendar.MINUTE, 0);
		startOfDay.set(Calendar.SECOND, 0);
		startOfDay.set(Calendar.MILLISECOND, 0);
		startOfDay.add(Calendar.DAY_OF_MONTH, numDays);
		return startOfDay;
	}

	public static Calendar startOfToday(){
		Calendar startOfToday = Calendar.getInstance();
		startOfToday.set(Calendar.HOUR_OF_DAY, 0);
		startOfToday.set(Calendar.MINUTE, 0);
		startOfToday.set(Calendar.SECOND, 0);
		startOfToday.set(Calendar.MILLISECOND, 0);
		return startOfToday;
	}

	public static Calendar truncateToMinute(Calendar calendar){
		Calendar clone = (Calendar)calendar.clone();
		clone.set(Calendar.SECOND, 0);
		clone.set(Calendar.MILLISECOND, 0);
		return clone;
	}

	private static void initFormats(Context context) {
		Logger2.logDebug("DateUtils.initFormats");
		timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		shortDateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
		mediumDateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
		longDateFormat = android.text.format.DateFormat.getLongDateFormat(context);
		formatsInitialized = true;
	}

	public static void refreshFormats(Context context){
		try{
			if(currentLocale == null || !currentLocale.equals(Locale.getDefault())){
				initFormats(context);
				currentLocale = (Locale)Locale.getDefault().clone();
			}
		}
		catch(Exception x){
			currentLocale = null;
			initFormats(context);
		}
	}

}
