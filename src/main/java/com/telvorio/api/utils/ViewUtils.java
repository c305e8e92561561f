/*
 * Turns timestamp strings and dates into display text. Every string path parses through getDate,
 * which tries the ISO form with 'T' and then a space-separated form; the formatters then apply the
 * device locale, time format or date setting. A null string yields an empty result, but an
 * unparseable one throws a RuntimeException from getDate instead of returning empty.
 */
package com.telvorio.api.utils;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility class for creating human-readable objects from data.
 */


public class ViewUtils {

  public static String makeDateTime (Context _context,String dateString) {
    if (dateString == null) return "";

    Date date = getDate(_context, dateString);
    if (null != date) {
      return DateUtils.formatDateTime(_context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    } else {
      return "";
    }
  }

  /**
   * Only this overload can format in UTC; every other makeTimeShort variant passes false and so
   * formats in the device's default zone.
   */
  public static String makeTimeShort (Context _context, Date date, boolean isUTC) {

    if (date != null) {

      java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(_context);
      if (isUTC) {
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      }
      return timeFormat.format(date);

    }
    else {
      return "";
    }

  }

  public static String makeTimeShort (Context _context, Date date) {

    return makeTimeShort(_context, date, false);
  }

  /**
   * Parses as UTC but formats in the local zone, so "2016-09-26T17:16:06" shows as 19:16 on a
   * device at UTC+2.
   */
  public static String makeTimeShort (Context _context, String dateString) {
    if (dateString == null) return "";

    Date date = getDate(dateString, true);

    return makeTimeShort(_context, date, false);
  }

  /**
   * Parses in the local zone, so the wall-clock text is kept: "2016-09-26 17:16:06" shows as 17:16
   * anywhere.
   */
  public static String makeTimeShortNotUTC (Context _context, String dateString) {
    if (dateString == null) return "";

    Date date = getDate(dateString, false);

    return makeTimeShort(_context, date, false);
  }

  public static String makeTimeShort (Context _context, long millis) {

    Date date = new Date(millis);

    return makeTimeShort(_context, date, false);
  }

  /**
   * Parses and formats in UTC, so the calendar day in the string survives; "2016-09-26 17:16:06"
   * becomes "Sep 26" in an English default locale.
   */
  public static String makeDateNoYear (Context _context,String dateString) {
    if (dateString == null) return "";

    Date date = getDate(_context, dateString);
    if (null != date) {

      SimpleDateFormat formatter = new SimpleDateFormat("MMM d");
      formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
      return formatter.format(date);
    } else {
      return "";
    }
  }

  /**
   * Parses the date provided into a more human-readable format in the user's locale.
   *
   * @param _context app context used to read the system date format
   * @param dateString date in UTC, formatted either as ISO-8601 (2016-09-26T17:16:06) or 2016-09-26 17:16:06)
   */
  public static String makeDate (Context _context, String dateString) {
    if (dateString == null) return "";

    Date date = getDate(_context, dateString);

    if (null != date) {

      String format= android.provider.Settings.System.getString(
              _context.getContentResolver(),
              android.provider.Settings.System.DATE_FORMAT);
      // Both the locale medium format and a pattern from the user's settings are applied in UTC.
      if (TextUtils.isEmpty(format)) {
        java.text.DateFormat df = android.text.format.DateFormat.getMediumDateFormat(_context);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(date);
      } else {
        // A pattern from the user's system settings, used when one is set.
        java.text.SimpleDateFormat df = new java.text.SimpleDateFormat(format);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(date);
      }
    } else {
      return "";
    }
  }

  /**
   * The context is not used; parsing is always in UTC.
   */
  public static Date getDate(Context _context, String  dateString) {

    return getDate(dateString, true);

  }

  public static Date getDate(String dateString, boolean isUTC) {
    if (dateString == null) return null;
    Date date ;
    // A fresh formatter per call keeps concurrent callers from sharing formatter state.
    // parse(String) need not consume the whole input, so "2016-09-26T17:16:06.123Z" parses with
    // the fraction and zone suffix ignored.
    SimpleDateFormat  formatter = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
    try {
      if (isUTC) {
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
      }
      date = formatter.parse(dateString);
    }
    catch (ParseException e) {
      formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      try {
        if (isUTC) {
          formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        date = formatter.parse(dateString);
      }
      catch (ParseException e2) {
        // The ParseException is not attached to this exception.
        throw new RuntimeException("Cannot parse date.");
      }

    }
    return date;
  }

}
