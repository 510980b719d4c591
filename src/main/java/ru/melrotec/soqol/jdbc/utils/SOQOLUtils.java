/*
 * Converts between Java values and the byte forms the driver exchanges: numbers as little-endian
 * arrays, text through a charset, and dates and times as a 16-byte buffer. Date/time values travel
 * two ways into that buffer: from JDBC Timestamp/Date/Time through a calendar's time zone, or from
 * free-form text through the regex patterns into a DateTimeStruct. The raw* readers reverse both
 * paths, and some writers format the buffer back to text. It also holds helpers for closing or
 * freeing tracked resource collections, closing a connection when the server is gone, OS names,
 * and lenient number and charset parsing. The only shared state is the pattern map, filled once at
 * class load and only read afterwards; conversion failures go to
 * SOQOLExceptionUtils.checkAndThrowException with SOQOL_TYPE_CONVERSION.
 */
package ru.melrotec.soqol.jdbc.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import ru.melrotec.soqol.jdbc.api.SOQOLAutoCloseable;
import ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils;
import ru.melrotec.soqol.jdbc.utils.logging.SOQOLLogging;

import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_SERVER_CLOSED;
import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_TYPE_CONVERSION;

/**
 * Misc functions
 */
public abstract class SOQOLUtils {

  /**
   * Text forms of the 16-byte buffer. The BC variants use %+05d so a negative year keeps its sign
   * in a five-character field, e.g. -44 prints as "-0044", while AD years print as four digits
   * such as "2024".
   */
  private static final String TIMESTAMP_TO_STRING = "%04d-%02d-%02d %02d:%02d:%02d.%03d";
  private static final String TIMESTAMP_BC_TO_STRING = "%+05d-%02d-%02d %02d:%02d:%02d.%03d";
  private static final String DATE_TO_STRING = "%04d-%02d-%02d %02d:%02d:%02d";
  private static final String DATE_BC_TO_STRING = "%+05d-%02d-%02d %02d:%02d:%02d";
  private static final String TIME_TO_STRING = "%02d:%02d:%02d";

  /**
   * Keys of DATE_TIME_PATTERNS. getDateTimeStruct compares against them to tell the two date-time
   * patterns, which have era, fraction and third am/pm groups, from the time-only one, which lacks
   * those groups.
   */
  private static final String DATE_TIME_YMD_KEY = "date-time-ymd";
  private static final String DATE_TIME_DMY_KEY = "date-time-dmy";
  private static final String TIME_KEY = "time";

  /**
   * Building blocks with named groups that getDateTimeStruct reads by name. Each time field needs
   * exactly two digits and the year four, and date parts may be split by any run of '-', '.', '/'
   * or whitespace, e.g. "2024/03/15" or "15.03.2024".
   */
  private static final String JUST_TIME = "(?<hours>[0-9]{2})\\:(?<minutes>[0-9]{2})\\:(?<seconds>[0-9]{2})";

  private static final String JUST_DATE_YMD = "(?<year>[0-9]{4})[\\-\\.\\/\\s]{1,}(?<month>[0-9]{2})[\\-\\.\\/\\s]{1,}(?<day>[0-9]{2})";
  private static final String JUST_DATE_DMY = "(?<day>[0-9]{2})[\\-\\.\\/\\s]{1,}(?<month>[0-9]{2})[\\-\\.\\/\\s]{1,}(?<year>[0-9]{4})";

  /**
   * Templates filled by String.format. The time-only one allows an am/pm marker before or after
   * the time. The date-time one allows an era marker (+, -, bc, ad, b.c., a.d.) and an am/pm
   * marker before the date, between date and time, and after the time, plus an optional fraction
   * of 1 to 18 digits after the seconds whose dot may be left out.
   */
  private static final String STRING_TO_TIME = "(?<ampm1>am|pm|a\\.m\\.|p\\.m\\.)?\\s{0,}%s\\s{0,}(?<ampm2>am|pm|a\\.m\\.|p\\.m\\.)?";
  private static final String STRING_TO_DATE_TIME = "(?<bcad1>\\+|\\-|bc|ad|b\\.c\\.|a\\.d\\.)?\\s{0,}(?<ampm1>am|pm|a\\.m\\.|p\\.m\\.)?\\s{0,}%s\\s{0,}(?<bcad2>\\+|\\-|bc|ad|b\\.c\\.|a\\.d\\.)?\\s{0,}(?<ampm2>am|pm|a\\.m\\.|p\\.m\\.)?\\s{0,}%s(\\.{0,1}(?<fracts>[0-9]{1,18}))?\\s{0,}(?<bcad3>\\+|\\-|bc|ad|b\\.c\\.|a\\.d\\.)?\\s{0,}(?<ampm3>am|pm|a\\.m\\.|p\\.m\\.)?";

  /**
   * Insertion order is the order getDateTimeStruct(String) tries them: year-first date-time, then
   * day-first date-time, then time only. All three are case-insensitive, so "PM" and "B.C." match
   * too.
   */
  private static final LinkedHashMap<String, Pattern> DATE_TIME_PATTERNS = new LinkedHashMap<>(3);

  static {
    // Year-first form, e.g. "2024-03-15 14:30:00.250".
    DATE_TIME_PATTERNS.put(DATE_TIME_YMD_KEY, Pattern.compile(
            String.format(STRING_TO_DATE_TIME,
                                                              JUST_DATE_YMD,
                                                                JUST_TIME),
                                                              Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL));
    // Day-first form, e.g. "15.03.2024 02:30:00 pm".
    DATE_TIME_PATTERNS.put(DATE_TIME_DMY_KEY, Pattern.compile(
            String.format(STRING_TO_DATE_TIME,
                                                              JUST_DATE_DMY,
                                                                JUST_TIME),
                                                              Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL));
    // Time-only form, e.g. "am 09:05:00".
    DATE_TIME_PATTERNS.put(TIME_KEY, Pattern.compile(
            String.format(STRING_TO_TIME,
                                                              JUST_TIME),
                                                              Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL));

  }

  /**
   * Kind of value being converted; it selects which fields the parsers and buffer writers touch,
   * and its title names the target type in conversion error messages.
   */
  private enum DateTimeType {
    TIMESTAMP("Timestamp"),
    DATE("Date"),
    TIME("Time");

    private final String title;

    DateTimeType(String title) {
      this.title = title;
    }
    public String getTitle() {
      return title;
    }
  }

  public static byte[] swapData(byte[] src) {
    byte[] dst = src != null ? src.clone() : null;

    // Only the first half is walked, each step swapping a byte with its mirror, so the middle byte
    // of an odd length stays in place.
    for(int i = 0; dst != null && i < dst.length / 2; i++) {
      byte tmp = dst[i];
      dst[i] = dst[dst.length - 1 - i];
      dst[dst.length - 1 - i] = tmp;
    }

    return dst;
  }

  /**
   * Lower-cased os.name system property, or an empty string when the property is not set.
   */
  public static String getOSName() {
    return System.getProperty("os.name", "").toLowerCase();
  }

  /**
   * Maps the OS name to a short tag by the first substring that hits, checked in this order. A
   * name matching none is returned lower-cased as it is, and an empty name stays empty.
   */
  public static String getShortOSName() {
    String osName = getOSName();

    if (osName.contains("win")) {
      osName = "windows";
    } else if (osName.contains("nux")) {
      osName = "linux";
    } else if (osName.contains("nix")) {
      osName = "unix";
    } else if (osName.contains("aix")) {
      osName = "aix";
    } else if (osName.contains("mac")) {
      osName = "macos";
    }

    return osName;
  }

  public static String getOSVersion() {
    return System.getProperty("os.version").toLowerCase();
  }

  /**
   * Removes and closes each element whose type is listed in typeToClose, or every element when ALL
   * is listed; null elements are removed as well. Holding the collection's monitor keeps other
   * code that synchronizes on it from changing it mid-walk. A failure on one element is logged
   * with auxMessage, and the loop goes on to the next element.
   */
  public static void onClose(Collection<SOQOLAutoCloseable> autoCloseables,
                             SOQOLAutoCloseable.AutoCloseableType[] typeToClose,
                             String auxMessage) {
    // A null collection or type list means there is nothing to do. An empty type list closes
    // nothing but still drops null entries.
    if (autoCloseables == null || typeToClose == null) {
      return;
    }

    synchronized (autoCloseables) {
      Iterator<SOQOLAutoCloseable> iter = autoCloseables.iterator();

      while(iter.hasNext()) {
        try {
          SOQOLAutoCloseable autoCloseable = iter.next();

          // A non-null element is kept in the collection when no requested type is ALL or equal to
          // its own type.
          if (autoCloseable != null &&
              Stream.of(typeToClose).
                         filter(a->a == SOQOLAutoCloseable.AutoCloseableType.ALL || a == autoCloseable.getAutoCloseableType()).
                                                                                                          count() <= 0) {
            continue;
          }

          // The element is removed before close, so one whose close throws is still gone from the
          // collection.
          iter.remove();

          if (autoCloseable != null) {
            autoCloseable.close();
          }
        } catch(Exception e) {
          // The error is logged and swallowed so one bad close does not stop the rest; the
          // iterator has already advanced, so the loop resumes at the next element.
          SOQOLLogging.log(Level.SEVERE, "onClose error" + (auxMessage != null ? " :" + auxMessage : ""), e);
        }
      }
    }
  }

  /**
   * Calls free on every non-null element and empties the collection under its monitor. There is no
   * catch, so an exception from free ends the walk and leaves that element and the rest in place.
   */
  public static void onFree(Collection<SOQOLAutoCloseable> autoCloseables) {
    if (autoCloseables == null) {
      return;
    }

    synchronized (autoCloseables) {
      Iterator<SOQOLAutoCloseable> iter = autoCloseables.iterator();

      while(iter.hasNext()) {
        SOQOLAutoCloseable autoCloseable = iter.next();

        if (autoCloseable != null) {
          autoCloseable.free();
        }

        iter.remove();
      }
    }
  }

  /**
   * Closes the connection only when retCode is the server-closed code. An SQLException from close
   * is ignored and nothing is reported.
   */
  public static void checkServerIsDownAndClose(int retCode, Connection connection) {
    if (checkServerIsDown(retCode) && connection != null) {
      try {
        connection.close();
      } catch(SQLException e) {
        // Do nothing
      }
    }
  }

  public static boolean checkServerIsDown(int retCode) {
    return retCode == SOQOL_SERVER_CLOSED;

  }

  /**
   * Clamps to the int range instead of wrapping, e.g. 3_000_000_000L gives Integer.MAX_VALUE where
   * a plain cast would give -1_294_967_296.
   */
  public static int convertLongToInt(long lValue) {
    return (lValue < Integer.MIN_VALUE) ? Integer.MIN_VALUE : (lValue > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int)lValue;
  }

  /**
   * Returns null for a null name or for one the JVM does not support; the unsupported case is
   * logged at severe level.
   */
  public static Charset getCharsetByName(String charsetName) {
    if (charsetName != null) {
      try {
        return Charset.forName(charsetName);
      } catch (UnsupportedCharsetException e){
        SOQOLLogging.severe(e.getMessage());
      }
    }

    return null;
  }

  /**
   * Parses the trimmed text as base 10, e.g. " 42 " gives 42. Null, empty or non-numeric text
   * gives 0, so a real 0 cannot be told apart from a failed parse.
   */
  public static int convertStringToInt(String value) {
    int tmp = 0;

    if (value != null) {
      try {
        tmp = Integer.parseInt(value.trim(), 10);
      } catch(NumberFormatException e) {
        // Do nothing
      }
    }

    return tmp;
  }

  /**
   * Encodes with the given charset; null text gives null.
   */
  public static byte[] setRawString(String value, Charset charset) {
    return value != null ? value.getBytes(charset) : null;
  }

  /**
   * These four writers use fixed-width little-endian encodings. ByteBuffer writes big-endian and
   * swapData reverses it, so rawInt, rawLong, rawFloat and rawDouble read the bytes back by
   * swapping again.
   */
  public static byte[] setRawInt(int value) {
    return swapData(ByteBuffer.allocate(4).putInt(value).array());
  }

  public static byte[] setRawLong(long value) {
    return swapData(ByteBuffer.allocate(8).putLong(value).array());
  }

  public static byte[] setRawDouble(double value) {
    return swapData(ByteBuffer.allocate(8).putDouble(value).array());
  }

  public static byte[] setRawFloat(float value) {
    return swapData(ByteBuffer.allocate(4).putFloat(value).array());
  }

  /**
   * Fills bytes 0–3 with the date and bytes 4–6 with the time as seen in the calendar's zone, then
   * bytes 8–15 with the fraction, least significant byte first.
   */
  public static byte[] setRawTimestamp(Timestamp value, Calendar calendar) {
    if (value != null) {
      byte[] rawData = createDateTimeBuffer();

      fillBufferByDate(rawData, value, calendar);
      fillBufferByTime(rawData, value, calendar);

      // The fraction is stored in units of 10^-18 s, i.e. nanos times 10^9, e.g. 250,000,000 ns
      // becomes 2.5×10^17. The largest nanos value, 999,999,999, gives just under 10^18, which
      // still fits a long.
      long fract = value.getNanos() * 1_000_000_000L;

      rawData[8]  = (byte)(fract & 0x00_00_00_00_00_00_00_ffL);
      rawData[9]  = (byte)((fract >>> 8) & 0x00_00_00_00_00_00_00_ffL);
      rawData[10] = (byte)((fract >>> 16) & 0x00_00_00_00_00_00_00_ffL);
      rawData[11] = (byte)((fract >>> 24) & 0x00_00_00_00_00_00_00_ffL);
      rawData[12] = (byte)((fract >>> 32) & 0x00_00_00_00_00_00_00_ffL);
      rawData[13] = (byte)((fract >>> 40) & 0x00_00_00_00_00_00_00_ffL);
      rawData[14] = (byte)((fract >>> 48) & 0x00_00_00_00_00_00_00_ffL);
      rawData[15] = (byte)((fract >>> 56) & 0x00_00_00_00_00_00_00_ffL);

      return rawData;
    }

    return null;
  }

  /**
   * These three writers parse the text into fields with getDateTimeStruct(String), then lay them
   * out in the 16-byte buffer; null text gives a null struct and so a null result.
   */
  public static byte[] setRawTimestampFromString(String value) throws SQLException {
    DateTimeStruct dateTimeStruct = getDateTimeStruct(value, DateTimeType.TIMESTAMP);

    return convertDateTimeStructToRawData(dateTimeStruct, DateTimeType.TIMESTAMP);
  }

  public static byte[] setRawDateFromString(String value) throws SQLException {
    DateTimeStruct dateTimeStruct = getDateTimeStruct(value, DateTimeType.DATE);

    return convertDateTimeStructToRawData(dateTimeStruct, DateTimeType.DATE);
  }

  public static byte[] setRawTimeFromString(String value) throws SQLException {
    DateTimeStruct dateTimeStruct = getDateTimeStruct(value, DateTimeType.TIME);

    return convertDateTimeStructToRawData(dateTimeStruct, DateTimeType.TIME);
  }

  /**
   * Goes through the 16-byte buffer and then its text form, so the result is text such as
   * "2024-03-15 14:30:00.250" encoded in the charset. The fraction is cut to milliseconds by
   * convertRawDateTimeToString.
   */
  public static byte[] setRawStringFromTimestamp(Timestamp value, Calendar calendar, Charset charset) {
    if (value != null) {
      String rawString = convertRawDateTimeToString(setRawTimestamp(value, calendar));

      return rawString != null ? setRawString(rawString, charset) : null;
    }

    return null;
  }

  /**
   * Uses the same layout as a timestamp but without the fraction. The Date's time of day in the
   * calendar's zone still goes into bytes 4–6.
   */
  public static byte[] setRawDate(Date value, Calendar calendar) {
    if (value != null) {
      byte[] rawData = createDateTimeBuffer();

      fillBufferByDate(rawData, value, calendar);
      fillBufferByTime(rawData, new java.util.Date(value.getTime()), calendar);

      return rawData;
    }

    return null;
  }

  /**
   * Produces text of the form "yyyy-MM-dd HH:mm:ss", so the time of day is included.
   */
  public static byte[] setRawStringFromDate(Date value, Calendar calendar, Charset charset) {
    if (value != null) {
      String rawString = convertRawDateToString(setRawDate(value, calendar));

      return rawString != null ? setRawString(rawString, charset) : null;
    }

    return null;
  }

  /**
   * Writes a fixed date part: bytes 0–1 hold year 1 least significant byte first, followed by
   * month 1 and day 1. A time therefore carries the date 0001-01-01 ahead of its clock fields.
   */
  public static byte[] setRawTime(Time value, Calendar calendar) {
    if (value != null) {
      byte[] rawData = createDateTimeBuffer();

      rawData[0] = 0x01;
      rawData[1] = 0x00;
      rawData[2] = 0x01;
      rawData[3] = 0x01;

      fillBufferByTime(rawData, value, calendar);

      return rawData;
    }

    return null;
  }

  public static byte[] setRawStringFromTime(Time value, Calendar calendar, Charset charset) {
    if (value != null) {
      String rawString = convertRawTimeToString(setRawTime(value, calendar));

      return rawString != null ? setRawString(rawString, charset) : null;
    }

    return null;
  }

  /**
   * Needs exactly 16 bytes. The fields are set on a fresh calendar in the given calendar's zone
   * (or the default zone), so the caller's calendar is not changed, and the fraction becomes the
   * nanos.
   */
  public static Timestamp rawTimestamp(byte[] rawData, Calendar calendar, SOQOLConstants.SOQOLCType outSoqolCType) throws SQLException {
    if (rawData == null) {
      return null;
    }

    if (rawData.length == 16) {
      DateTimeStruct struct = getDateTimeStruct(rawData, DateTimeType.TIMESTAMP);
      // Converts 10^-18-second units back to nanoseconds, e.g. 2.5×10^17 / 10^9 = 250,000,000.
      int nano = (int)(struct.fract / 1_000_000_000L);
      Calendar cl = calendar != null ? Calendar.getInstance(calendar.getTimeZone()) : Calendar.getInstance();

      // getInstance starts at the current time and set(y, m, d, h, mi, s) leaves milliseconds
      // alone, so they are cleared first. Calendar months are zero-based, hence month - 1. (year &
      // 0x8000) >> 15 is 1 only for a negative year, so -44, which is how fillBufferByDate stores
      // 44 BC, is passed as -43.
      cl.set(Calendar.MILLISECOND, 0);
      // BC/AD Year Mapping
      cl.set(struct.year + ((struct.year & 0x8000) >> 15), struct.month - 1, struct.date, struct.hour , struct.minute , struct.second);

      Timestamp timestamp = new Timestamp(cl.getTimeInMillis());

      // Replaces the whole sub-second part, so the nanos from the buffer are the only fraction in
      // the result.
      timestamp.setNanos(nano);

      return timestamp;
    } else {
      // On a wrong length a type-conversion error names the source C type; the null return covers
      // the path where the call returns.
      SOQOLExceptionUtils.
              checkAndThrowException(SOQOL_TYPE_CONVERSION,
                                                              SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
                                                              null,
                                                              null,
                                                              String.format("rawTimestamp <%s> -> <%s>", outSoqolCType.name(), "Timestamp"));

      return null;
    }
  }

  /**
   * Follows the same steps as rawTimestamp, but the bytes are first decoded with the charset and
   * parsed as text, so any date-time form the patterns accept works here.
   */
  public static Timestamp rawTimestampFromString(byte[] rawData,
                                                 Calendar calendar,
                                                 SOQOLConstants.SOQOLCType outSoqolCType,
                                                 Charset charset) throws SQLException {
    if (rawData == null) {
      return null;
    } else {
      DateTimeStruct struct = getDateTimeStruct(rawString(rawData, charset), DateTimeType.TIMESTAMP);

      if (struct == null) {
        return null;
      }

      // Converts 10^-18-second units to nanoseconds, as in rawTimestamp.
      int nano = (int) (struct.fract / 1_000_000_000L);
      Calendar cl = calendar != null ? Calendar.getInstance(calendar.getTimeZone()) : Calendar.getInstance();

      cl.set(Calendar.MILLISECOND, 0);
      // BC/AD Year Mapping
      cl.set(struct.year + ((struct.year & 0x8000) >> 15), struct.month -1, struct.date, struct.hour , struct.minute , struct.second);

      Timestamp timestamp = new Timestamp(cl.getTimeInMillis());

      timestamp.setNanos(nano);

      return timestamp;
    }
  }

  /**
   * Follows the same path as rawTimestamp without nanos. The time-of-day bytes are kept in the
   * Date, so the result is not set to midnight.
   */
  public static Date rawDate(byte[] rawData, Calendar calendar, SOQOLConstants.SOQOLCType outSoqolCType) throws SQLException {
    if (rawData == null) {
      return null;
    }

    if (rawData.length == 16) {
      DateTimeStruct struct = getDateTimeStruct(rawData, DateTimeType.DATE);
      Calendar cl = calendar != null ? Calendar.getInstance(calendar.getTimeZone()) : Calendar.getInstance();

      cl.set(Calendar.MILLISECOND, 0);
      // BC/AD Year Mapping
      cl.set(struct.year + ((struct.year & 0x8000) >> 15), struct.month - 1, struct.date, struct.hour , struct.minute , struct.second);

      return new Date(cl.getTimeInMillis());
    } else {
      SOQOLExceptionUtils.
              checkAndThrowException(SOQOL_TYPE_CONVERSION,
                                     SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
                                     null,
                                     null,
                                     String.format("rawDate <%s> -> <%s>", outSoqolCType.name(), "Date"));

      return null;
    }
  }

  /**
   * Decodes the text with the charset and parses it as a DATE. A time-only string yields
   * 0001-01-01 with that time.
   */
  public static Date rawDateFromString(byte[] rawData,
                                       Calendar calendar,
                                       SOQOLConstants.SOQOLCType outSoqolCType,
                                       Charset charset) throws SQLException {
    if (rawData == null) {
      return null;
    } else {
      DateTimeStruct struct = getDateTimeStruct(rawString(rawData, charset), DateTimeType.DATE);

      if (struct == null) {
        return null;
      }

      Calendar cl = calendar != null ? Calendar.getInstance(calendar.getTimeZone()) : Calendar.getInstance();

      cl.set(Calendar.MILLISECOND, 0);
      // BC/AD Year Mapping
      cl.set(struct.year + ((struct.year & 0x8000) >> 15), struct.month - 1, struct.date, struct.hour , struct.minute , struct.second);

      return new Date(cl.getTimeInMillis());
    }
  }

  /**
   * Only bytes 4–6 are used, and the date is pinned to year 1, January 1.
   */
  public static Time rawTime(byte[] rawData, Calendar calendar, SOQOLConstants.SOQOLCType outSoqolCType) throws SQLException {
    if (rawData == null) {
      return null;
    }

    if (rawData.length == 16) {
      DateTimeStruct struct = getDateTimeStruct(rawData, DateTimeType.TIME);
      Calendar cl = calendar != null ? Calendar.getInstance(calendar.getTimeZone()) : Calendar.getInstance();

      cl.set(Calendar.MILLISECOND, 0);
      // Month 0 is January in Calendar; this matches the 0001-01-01 that setRawTime writes.
      cl.set(1,0,1,struct.hour , struct.minute , struct.second);

      return new Time(cl.getTimeInMillis());
    } else {
      SOQOLExceptionUtils.
              checkAndThrowException(SOQOL_TYPE_CONVERSION,
                                     SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
                                     null,
                                     null,
                                     String.format("rawTime <%s> -> <%s>", outSoqolCType.name(), "Time"));
    }

    return null;
  }

  /**
   * Decodes the text with the charset and parses it for its time; a date in the text is matched
   * but not used.
   */
  public static Time rawTimeFromString(byte[] rawData,
                                       Calendar calendar,
                                       SOQOLConstants.SOQOLCType outSoqolCType,
                                       Charset charset) throws SQLException {
    if (rawData == null) {
      return null;
    } else {
      DateTimeStruct struct = getDateTimeStruct(rawString(rawData, charset), DateTimeType.TIME);

      if (struct == null) {
        return null;
      }

      Calendar cl = calendar != null ? Calendar.getInstance(calendar.getTimeZone()) : Calendar.getInstance();

      cl.set(Calendar.MILLISECOND, 0);
      cl.set(1, 0, 1, struct.hour, struct.minute, struct.second);

      return new Time(cl.getTimeInMillis());
    }
  }

  /**
   * Returns an exact decimal from the text. Text that BigDecimal cannot parse becomes a conversion
   * error quoting the text.
   */
  public static BigDecimal rawBigDecimal(String rawString, SOQOLConstants.SOQOLCType outSoqolCType)  throws SQLException {
    if (rawString != null) {
      try {
        return new BigDecimal(rawString);
      } catch(NumberFormatException e) {
        SOQOLExceptionUtils.
                checkAndThrowException(SOQOL_TYPE_CONVERSION,
                                                                SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
                                                                null,
                                                                null,
                                                                String.format("\"%s\" as <%s> -> <%s>", rawString, outSoqolCType.name(), "BigDecimal"));

        return null;
      }
    }

    return null;
  }

  /**
   * Decodes with the charset; null bytes give null.
   */
  public static String rawString(byte[] rawData, Charset charset) {
    return rawData == null ? null : new String(rawData, charset);
  }

  /**
   * Formats a 16-byte buffer as "yyyy-MM-dd HH:mm:ss.SSS"; any other length is a conversion error.
   */
  public static String rawStringFromTimestamp(byte[] rawData, SOQOLConstants.SOQOLCType outSoqolCType) throws SQLException {
    if (rawData == null) {
      return null;
    }

    if (rawData.length == 16) {
      return convertRawDateTimeToString(rawData);
    } else {
      SOQOLExceptionUtils.
              checkAndThrowException(SOQOL_TYPE_CONVERSION,
                                     SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
                                     null,
                                     null,
                                     String.format("rawStringFromTimestamp <%s> -> <%s>", outSoqolCType.name(), "String"));

      return null;
    }
  }

  /**
   * Formats a 16-byte buffer as "yyyy-MM-dd HH:mm:ss", ignoring the fraction.
   */
  public static String rawStringFromDate(byte[] rawData, SOQOLConstants.SOQOLCType outSoqolCType) throws SQLException {
    if (rawData == null) {
      return null;
    }

    if (rawData.length == 16) {
        return convertRawDateToString(rawData);
    } else {
      SOQOLExceptionUtils.
              checkAndThrowException(SOQOL_TYPE_CONVERSION,
                                     SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
                                     null,
                                     null,
                                     String.format("rawStringFromDate <%s> -> <%s>", outSoqolCType.name(), "String"));

      return null;
    }
  }

  /**
   * Formats bytes 4–6 of a 16-byte buffer as "HH:mm:ss".
   */
  public static String rawStringFromTime(byte[] rawData, SOQOLConstants.SOQOLCType outSoqolCType) throws SQLException {
    if (rawData == null) {
      return null;
    }

    if (rawData.length == 16) {
        return convertRawTimeToString(rawData);
    } else {
      SOQOLExceptionUtils.
              checkAndThrowException(SOQOL_TYPE_CONVERSION,
                                     SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
                                     null,
                                     null,
                                     String.format("rawStringFromDate <%s> -> <%s>", outSoqolCType.name(), "String"));

      return null;
    }
  }

  /**
   * Decodes exactly 4 little-endian bytes by reversing them for ByteBuffer, e.g. {1,0,0,0} gives
   * 1. Null gives 0 and any other length is a conversion error.
   */
  public static int rawInt(byte[] rawData, SOQOLConstants.SOQOLCType outSoqolCType) throws SQLException {
    if (rawData == null) {
      return 0;
    }

    if (rawData.length == 4) {
      return ByteBuffer.wrap(swapData(rawData)).getInt();
    } else {
      SOQOLExceptionUtils.
              checkAndThrowException(SOQOL_TYPE_CONVERSION,
                                     SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
                                     null,
                                     null,
                                     String.format("rawInt <%s> -> <%s>", outSoqolCType.name(), "int"));

      return 0;
    }
  }

  /**
   * Decodes exactly 8 little-endian bytes; null gives 0.
   */
  public static long rawLong(byte[] rawData, SOQOLConstants.SOQOLCType outSoqolCType) throws SQLException {
    if (rawData == null) {
      return 0L;
    }

    if (rawData.length == 8) {
      return ByteBuffer.wrap(swapData(rawData)).getLong();
    } else {
      SOQOLExceptionUtils.
              checkAndThrowException(SOQOL_TYPE_CONVERSION,
                                     SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
                                     null,
                                     null,
                                     String.format("rawLong <%s> -> <%s>", outSoqolCType.name(), "long"));

      return 0L;
    }
  }

  /**
   * Reads 4 little-endian bytes as an IEEE float; null gives 0.0.
   */
  public static float rawFloat(byte[] rawData, SOQOLConstants.SOQOLCType outSoqolCType) throws SQLException {
    if (rawData == null) {
      return 0.0f;
    }

    if (rawData.length == 4) {
      return ByteBuffer.wrap(swapData(rawData)).getFloat();
    } else {
      SOQOLExceptionUtils.
              checkAndThrowException(SOQOL_TYPE_CONVERSION,
                                     SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
                                     null,
                                     null,
                                     String.format("rawFloat <%s> -> <%s>", outSoqolCType.name(), "float"));

      return 0.0f;
    }
  }

  /**
   * Reads 8 little-endian bytes as an IEEE double; null gives 0.0.
   */
  public static double rawDouble(byte[] rawData, SOQOLConstants.SOQOLCType outSoqolCType) throws SQLException {
    if (rawData == null) {
      return 0.0d;
    }

    if (rawData.length == 8) {
      return ByteBuffer.wrap(swapData(rawData)).getDouble();
    } else {
      SOQOLExceptionUtils.
              checkAndThrowException(SOQOL_TYPE_CONVERSION,
                                     SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
                                     null,
                                     null,
                                     String.format("rawFloat <%s> -> <%s>", outSoqolCType.name(), "double"));

      return 0.0d;
    }
  }

  /**
   * The 16-byte date/time layout is: bytes 0–1 a signed year, least significant first and negative
   * for BC; 2 month (1 for January); 3 day of month; 4 hour; 5 minute; 6 second; 8–15 the fraction
   * in 10^-18 s, least significant first. No method here writes or reads byte 7, so it stays zero.
   */
  private static byte[] createDateTimeBuffer() {
    return new byte[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
  }

  /**
   * Writes bytes 0–3 from the instant as seen in the calendar's zone. Only the zone is taken from
   * the calendar, and a new instance is used so the caller's calendar is untouched.
   */
  private static void fillBufferByDate(byte[] buffer, java.util.Date value, Calendar calendar) {
    if (value == null) {
      return;
    }

    Calendar cl = calendar != null ? Calendar.getInstance(calendar.getTimeZone()) : Calendar.getInstance();

    cl.setTimeInMillis(value.getTime());

    // Era 0 is BC in GregorianCalendar, so the year is negated there, e.g. 44 BC becomes -44,
    // stored as bytes 0xD4 then 0xFF.
    short year = (short)(cl.get(Calendar.YEAR) * (cl.get(Calendar.ERA) == 0 ? -1 : 1));

    buffer[0] = (byte)(year & 0x00_ff);
    buffer[1] = (byte)((year >>> 8) & 0x00_ff);
    // Calendar months are zero-based, so +1 stores January as 1.
    buffer[2] = (byte)(cl.get(Calendar.MONTH) + 1);
    buffer[3] = (byte)(cl.get(Calendar.DAY_OF_MONTH));
  }

  /**
   * Writes bytes 4–6 (hour of day, minute, second) in the calendar's zone and leaves the date
   * bytes and the fraction alone.
   */
  private static void fillBufferByTime(byte[] buffer, java.util.Date value, Calendar calendar) {
    if (value == null) {
      return;
    }

    Calendar cl = calendar != null ? Calendar.getInstance(calendar.getTimeZone()) : Calendar.getInstance();

    cl.setTimeInMillis(value.getTime());

    buffer[4] = (byte)cl.get(Calendar.HOUR_OF_DAY);
    buffer[5] = (byte)cl.get(Calendar.MINUTE);
    buffer[6] = (byte)cl.get(Calendar.SECOND);
  }

  /**
   * Holds unpacked date/time fields passed between the byte and text parsers and the buffer
   * writers; fract is in 10^-18 s and year is negative for BC.
   */
  private static class DateTimeStruct {
    protected final short year;
    protected final byte month;
    protected final byte date;
    protected final byte hour;
    protected final byte minute;
    protected final byte second;
    protected final long fract;

    DateTimeStruct(short year, byte month, byte date, byte hour, byte minute, byte second, long fract) {
      this.year = year;
      this.month = month;
      this.date = date;
      this.hour = hour;
      this.minute = minute;
      this.second = second;
      this.fract = fract;
    }
  }

  /**
   * Reads the buffer through case fall-through: TIMESTAMP reads the fraction and falls into DATE,
   * which reads year, month and day and falls into TIME, which reads the clock. Fields that are
   * not read stay 0. The array must hold 16 bytes for TIMESTAMP and at least 7 otherwise.
   */
  private static DateTimeStruct getDateTimeStruct(byte[] rawData, DateTimeType dateTimeType) {
    short year   = 0;
    byte  month  = 0;
    byte  date   = 0;
    byte  hour   = 0;
    byte  minute = 0;
    byte  second = 0;
    long  fract  = 0;

    switch (dateTimeType) {
      case TIMESTAMP:
        // Byte 8 is least significant and byte 15 most; & 0xff stops each byte's sign from
        // spreading into the higher bits.
        fract = ((long) (rawData[15] & 0xff) << 56) |
                ((long) (rawData[14] & 0xff) << 48) |
                ((long) (rawData[13] & 0xff) << 40) |
                ((long) (rawData[12] & 0xff) << 32) |
                ((long) (rawData[11] & 0xff) << 24) |
                ((long) (rawData[10] & 0xff) << 16) |
                ((long) (rawData[9]  & 0xff) << 8)  |
                ((long) (rawData[8]  & 0xff));
      case DATE:
        // The high byte keeps its sign and the low byte is masked, giving a signed 16-bit year,
        // e.g. bytes 0xD4, 0xFF give -44.
        year = (short) ((rawData[1] << 8) | (rawData[0] & 0xff));
        month = rawData[2];
        date = rawData[3];
      case TIME:
        hour = rawData[4];
        minute = rawData[5];
        second = rawData[6];

        break;
      default:
        break;
    }

    return new DateTimeStruct(year, month, date, hour, minute, second, fract);
  }

  /**
   * Dividing the 10^-18-second fraction by 10^15 gives truncated milliseconds, e.g. 2.5×10^17
   * gives 250 and prints ".250". Negative years switch to the signed format.
   */
  private static String convertRawDateTimeToString(byte[] rawData) {
    if (rawData != null) {
      DateTimeStruct struct = getDateTimeStruct(rawData, DateTimeType.TIMESTAMP);
      int fract = (int)(struct.fract / 1_000_000_000_000_000L);

      return String.format(struct.year < 0 ? TIMESTAMP_BC_TO_STRING : TIMESTAMP_TO_STRING,
                                                                                             struct.year,
                                                                                             struct.month,
                                                                                             struct.date,
                                                                                             struct.hour,
                                                                                             struct.minute,
                                                                                             struct.second,
                                                                                             fract);
    }

    return null;
  }

  /**
   * The date text also carries the time of day from bytes 4–6.
   */
  private static String convertRawDateToString(byte[] rawData) {
    if (rawData != null) {
      DateTimeStruct struct = getDateTimeStruct(rawData, DateTimeType.DATE);

      return String.format(struct.year < 0 ? DATE_BC_TO_STRING : DATE_TO_STRING,
                                                                              struct.year,
                                                                              struct.month,
                                                                              struct.date,
                                                                              struct.hour,
                                                                              struct.minute,
                                                                              struct.second);
    }

    return null;
  }

  private static String convertRawTimeToString(byte[] rawData) {
    if (rawData != null) {
      DateTimeStruct struct = getDateTimeStruct(rawData, DateTimeType.TIME);

      return String.format(TIME_TO_STRING,
                                   struct.hour,
                                   struct.minute,
                                   struct.second);
    }

    return null;
  }

  /**
   * Mirrors getDateTimeStruct(byte[]) with the same fall-through. TIMESTAMP writes the fraction,
   * then the date and time; DATE writes the date and time; TIME writes only bytes 4–6 and leaves
   * bytes 0–3 zero.
   */
  private static byte[] convertDateTimeStructToRawData(DateTimeStruct dateTimeStruct, DateTimeType dateTimeType) {
    if (dateTimeStruct == null) {
      return null;
    }

    byte[] buffer = createDateTimeBuffer();

    switch (dateTimeType) {
      case TIMESTAMP:
        long fract = dateTimeStruct.fract;

        buffer[8]  = (byte)(fract & 0x00_00_00_00_00_00_00_ffL);
        buffer[9]  = (byte)((fract >>> 8) & 0x00_00_00_00_00_00_00_ffL);
        buffer[10] = (byte)((fract >>> 16) & 0x00_00_00_00_00_00_00_ffL);
        buffer[11] = (byte)((fract >>> 24) & 0x00_00_00_00_00_00_00_ffL);
        buffer[12] = (byte)((fract >>> 32) & 0x00_00_00_00_00_00_00_ffL);
        buffer[13] = (byte)((fract >>> 40) & 0x00_00_00_00_00_00_00_ffL);
        buffer[14] = (byte)((fract >>> 48) & 0x00_00_00_00_00_00_00_ffL);
        buffer[15] = (byte)((fract >>> 56) & 0x00_00_00_00_00_00_00_ffL);
      case DATE:
        buffer[0] = (byte)(dateTimeStruct.year & 0x00_ff);
        buffer[1] = (byte)((dateTimeStruct.year >>> 8) & 0x00_ff);
        buffer[2] = dateTimeStruct.month;
        buffer[3] = dateTimeStruct.date;
      case TIME:
        buffer[4] = dateTimeStruct.hour;
        buffer[5] = dateTimeStruct.minute;
        buffer[6] = dateTimeStruct.second;

        break;
      default:
        break;
    }

    return buffer;
  }

  /**
   * Tries each pattern in map order with find, so the value may sit inside other text. The first
   * pattern that finds a match decides the result: a clean parse sets bOk and stops, and a bad
   * field breaks out with bOk still false. Only a failed find, conflicting era markers or an
   * IllegalArgumentException move on to the next pattern.
   */
  private static DateTimeStruct getDateTimeStruct(String rawString, DateTimeType dateTimeType) throws SQLException {
    if (rawString == null) {
      return null;
    }

    // Defaults are 0001-01-01 00:00:00 with no fraction. A time-only match, or any match when TIME
    // is requested, leaves the date at these values.
    short year   = 1;
    byte  month  = 1;
    byte  date   = 1;
    byte  hour   = 0;
    byte  minute = 0;
    byte  second = 0;
    long  fract  = 0;

    boolean bOk = false;

    for (Map.Entry<String, Pattern> p : DATE_TIME_PATTERNS.entrySet()) {
      Matcher m = p.getValue().matcher(rawString);

      try {
        if (!m.find()) {
          continue;
        }

        // Date fields are read only for DATE or TIMESTAMP, and only from a date-time pattern.
        if (dateTimeType == DateTimeType.DATE || dateTimeType == DateTimeType.TIMESTAMP) {
          if (DATE_TIME_YMD_KEY.equals(p.getKey()) || DATE_TIME_DMY_KEY.equals(p.getKey())) {
            String sBcad1 = m.group("bcad1");
            String sBcad2 = m.group("bcad2");
            String sBcad3 = m.group("bcad3");

            String sYear = m.group("year");
            String sMonth = m.group("month");
            String sDay = m.group("day");

            // More than one era marker gives null and moves on to the next pattern; no marker
            // means AD.
            Boolean isBC = extractBCADValue(sBcad1, sBcad2, sBcad3);

            if (isBC == null) {
              continue;
            }

            if (sYear != null) {
              try {
                year = Short.parseShort(sYear);

                // Year 0000 breaks out here, which ends in the conversion error because bOk is
                // still false.
                if (year == 0) {
                  break;
                }

                // BC or a leading '-' negates the year, e.g. "-0044-03-15 12:00:00" gives year
                // -44, the same sign rule fillBufferByDate uses.
                if (isBC) {
                  year *= -1;
                }
              } catch(NumberFormatException e) {
                break;
              }
            }

            if (sMonth != null) {
              try {
                month = Byte.parseByte(sMonth);
              } catch(NumberFormatException e) {
                break;
              }
            }

            if (sDay != null) {
              try {
                date = Byte.parseByte(sDay);
              } catch(NumberFormatException e) {
                break;
              }
            }
          }
        }

        String sAmpm1 = m.group("ampm1");
        String sAmpm2 = m.group("ampm2");
        // Both date-time patterns have a marker after the time, whatever type is asked for.
        String sAmpm3 = (DATE_TIME_YMD_KEY.equals(p.getKey()) || DATE_TIME_DMY_KEY.equals(p.getKey())) ?
                                                                                                            m.group("ampm3") :
                                                                                                            null;

        String sHours = m.group("hours");
        String sMinutes = m.group("minutes");
        String sSeconds = m.group("seconds");

        // Any am/pm marker switches to 12-hour reading. More than one marker makes
        // extractAMPMValue return null, which breaks out to the conversion error.
        boolean is24 = sAmpm1 == null && sAmpm2 == null && sAmpm3 == null;

        Boolean isAM = null;

        if (!is24) {
          isAM = extractAMPMValue(sAmpm1, sAmpm2, sAmpm3);

          if (isAM == null) {
            break;
          }
        }

        if (sHours != null) {
          try {
            hour = Byte.parseByte(sHours);

            // In 12-hour mode the hour must be 1–12. 12 am becomes 0, and pm adds 12 except for 12
            // pm, e.g. "03:15:00 pm" gives 15 and "12:00:00 am" gives 0. 24-hour input is taken as
            // written.
            if (!is24) {
              if (hour < 1 || hour > 12) {
                break;
              }

              if (isAM) {
                if (hour == 12) {
                  hour -= 12;
                }
              } else if (hour != 12) {
                hour += 12;
              }
            }
          } catch(NumberFormatException e) {
            break;
          }
        }

        if (sMinutes != null) {
          try {
            minute = Byte.parseByte(sMinutes);
          } catch(NumberFormatException e) {
            break;
          }
        }

        if (sSeconds != null) {
          try {
            second = Byte.parseByte(sSeconds);
          } catch(NumberFormatException e) {
            break;
          }
        }

        // The fraction digits are read as a decimal fraction, scaled to 10^-18 s and rounded half
        // up, e.g. ".25" gives 0.25 × 10^18 = 2.5×10^17. With at most 18 digits the product stays
        // below 10^18 and fits a long.
        if (dateTimeType == DateTimeType.TIMESTAMP &&
           (DATE_TIME_YMD_KEY.equals(p.getKey()) || DATE_TIME_DMY_KEY.equals(p.getKey()))) {
          String sFracts = m.group("fracts");

          if (sFracts != null) {
            try {
              BigDecimal bd = new BigDecimal("0." + sFracts)
                      .multiply(BigDecimal.valueOf(1_000_000_000_000_000_000L))
                      .setScale(0, RoundingMode.HALF_UP)
                      ;

              fract = bd.longValue();
            } catch (NumberFormatException e) {
              break;
            }
          }
        }

        // Reaching here means every field present was parsed; the break stops later patterns from
        // overriding this result.
        bOk = true;

        break;
      } catch(IllegalArgumentException e) {
        SOQOLLogging.severe(e.getMessage());
      }
    }

    // On failure the conversion error names the text and the target type; the struct returned
    // afterwards holds whatever fields were set before the failure.
    if (!bOk) {
      SOQOLExceptionUtils.
              checkAndThrowException(SOQOL_TYPE_CONVERSION,
                                     SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
                                     null,
                                     null,
                                     String.format("<%s>(%s) -> <%s>", "String", rawString, dateTimeType.getTitle()));
    }

    return new DateTimeStruct(year, month, date, hour, minute, second, fract);
  }

  /**
   * Returns false when no marker is present (AD). With exactly one marker it returns true for bc,
   * b.c. or '-', and false for ad, a.d. or '+'. Two or more markers give null.
   */
  private static Boolean extractBCADValue(String sBcad1, String sBcad2, String sBcad3) {
    if (sBcad1 == null && sBcad2 == null && sBcad3 == null) {
      return false;
    }

    if (sBcad1 != null && sBcad2 == null && sBcad3 == null) {
      return sBcad1.equalsIgnoreCase("bc") || sBcad1.equalsIgnoreCase("b.c.") || sBcad1.equalsIgnoreCase("-");
    } else {
      if (sBcad1 == null && sBcad2 != null && sBcad3 == null) {
        return sBcad2.equalsIgnoreCase("bc") || sBcad2.equalsIgnoreCase("b.c.") || sBcad2.equalsIgnoreCase("-");
      } else {
        if (sBcad1 == null && sBcad2 == null && sBcad3 != null) {
          return sBcad3.equalsIgnoreCase("bc") || sBcad3.equalsIgnoreCase("b.c.") || sBcad3.equalsIgnoreCase("-");
        }
      }
    }

    return null;
  }

  /**
   * Returns true only when exactly one marker is present and it is am or a.m.; pm gives false. No
   * marker or several markers give null, and since the caller only calls with at least one, null
   * there means more than one.
   */
  private static Boolean extractAMPMValue(String sAmpm1, String sAmpm2, String sAmpm3) {
    if (sAmpm1 != null && sAmpm2 == null && sAmpm3 == null) {
      return sAmpm1.equalsIgnoreCase("am") || sAmpm1.equalsIgnoreCase("a.m.");
    } else if (sAmpm1 == null && sAmpm2 != null && sAmpm3 == null) {
        return sAmpm2.equalsIgnoreCase("am") || sAmpm2.equalsIgnoreCase("a.m.");
      } else if (sAmpm1 == null && sAmpm2 == null && sAmpm3 != null) {
        return sAmpm3.equalsIgnoreCase("am") || sAmpm3.equalsIgnoreCase("a.m.");
      }

    return null;
  }

}/*eof*/
