/*
 * Turns values read from JDBC results into display strings or SQL-style literals, and into bounded
 * in-memory copies. objectToString dispatches on the runtime type: arrays recurse, byte data shows
 * as UTF-8 text when it decodes cleanly and otherwise as the dialect's binary literal, LOBs are
 * read up to a size cap and prefixed with a short length, and dates and numbers go through formats
 * built lazily and shared by the instance. The static objectToObject cuts byte arrays, strings and
 * LOBs to 100 KB and wraps them in LobInfo holders, which objectToString later renders with their
 * original length and a "..." marker.
 */
package com.intellij.persistence.database.console;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.jdbc.LobInfo;
import com.intellij.persistence.run.TabularDataHandler;
import com.intellij.util.ArrayUtil;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExternalObjectConverter {
  /**
   * Cap in bytes or chars (100 * 1024) on how much LOB or byte content is read or rendered;
   * objectToObject uses the same figure.
   */
  private int myMaxLobSize = 102400;
  private SimpleDateFormat myTimestampTZFormat;
  private SimpleDateFormat myTimestampFormat;
  private SimpleDateFormat myDateFormat;
  private SimpleDateFormat myTimeFormat;
  private DecimalFormat myNumberFormat;
  private DecimalFormat myDecimalFormat;
  private DecimalFormat myBigIntFormat;

  public int getMaxLobSize() {
    return myMaxLobSize;
  }

  /**
   * forDisplay changes the output for empty arrays, byte arrays and ClobInfo/BlobInfo only; Clob
   * and Blob always get the length prefix.
   */
  @Nullable
  @NonNls
  public String objectToString(@Nullable Object o, TabularDataHandler.Column column, DatabaseDialect dialect, boolean forDisplay) {
    if (o == null) return null;

    if (o instanceof String) return (String)o;

    // At most 100 elements are rendered, each always in display form; a null element comes out as
    // "null" through StringBuilder.append.
    if (o instanceof Object[]) {
      Object[] array = (Object[])o;
      if (array.length == 0) {
        return forDisplay ? "{}" : "";
      }
      StringBuilder sb = new StringBuilder();
      sb.append("{");
      int arrayLength = Math.min(array.length, 100);
      for (int i = 0; i < arrayLength; i++) {
        if (i > 0) {
          sb.append(",");
        }
        sb.append(objectToString(array[i], column, dialect, true));
      }
      if (array.length > 100) {
        sb.append(",...");
      }
      sb.append("}");
      return sb.toString();
    }

    if (o instanceof byte[]) {
      byte[] bytes = (byte[])o;
      // Text detection is skipped when the array is at or above the cap, so an array of exactly
      // 102400 bytes is shown as binary but not marked truncated.
      String text = bytes.length < myMaxLobSize ? tryDetectString(bytes) : null;
      if (text != null) {
        return text;
      }
      final int subLength = myMaxLobSize < bytes.length ? myMaxLobSize : bytes.length;
      boolean truncated = subLength != bytes.length;
      // For display, only the first subLength bytes are passed to the dialect when truncated is
      // set, and the "..." marker shows the rest was cut.
      return forDisplay
             ? getLengthString(bytes.length) + " [" + bytesToString(truncated ? ArrayUtil.realloc(bytes, subLength) : bytes, dialect) + (truncated ? "..." : "") + "]"
             : bytesToString(bytes, dialect);
    }

    if (o instanceof Clob) {
      Clob lob = (Clob)o;
      try {
        long length = lob.length();
        // Example: a 250000-char Clob reads 102400 chars and renders as "250K [...chars...]".
        int subLength = myMaxLobSize < length ? myMaxLobSize : (int)length;
        boolean truncated = subLength != length;
        // getSubString is 1-based; a zero-length Clob skips the call and shows "0 []".
        String s = subLength > 0 ? lob.getSubString(1, subLength) : "";
        return getLengthString(length) + " [" + s + (truncated ? "..." : "") + "]";
      }
      catch (SQLException e) {
        // Read errors become the cell text instead of propagating.
        return "[ERR]" + e.toString();
      }
      finally {
        // The LOB is released through LobInfo.freeLob whether or not reading succeeded.
        LobInfo.freeLob(lob);
      }
    }

    if (o instanceof LobInfo.ClobInfo) {
      LobInfo.ClobInfo info = (LobInfo.ClobInfo)o;
      // Outside display only the stored data is returned, which may be the cut prefix of a longer
      // value.
      return forDisplay ? getLengthString(info.length) + " [" + info.data + (info.truncated ? "..." : "") + "]" : info.data;
    }

    if (o instanceof Blob) {
      Blob lob = (Blob)o;
      try {
        long length = lob.length();
        int subLength = myMaxLobSize < length ? myMaxLobSize : (int)length;
        boolean truncated = subLength != length;
        String s = subLength > 0 ? bytesToString(lob.getBytes(1, subLength), dialect) : "";
        return getLengthString(length) + " [" + s + (truncated ? "..." : "") + "]";
      }
      catch (SQLException e) {
        return "[ERR]" + e.toString();
      }
      finally {
        LobInfo.freeLob(lob);
      }
    }

    if (o instanceof LobInfo.BlobInfo) {
      LobInfo.BlobInfo info = (LobInfo.BlobInfo)o;
      // Unlike the byte[] branch, no size check is made before trying to decode the data as text.
      String text = tryDetectString(info.data);
      if (text != null) {
        return forDisplay ? getLengthString(info.length) + " [" + text + (info.truncated ? "..." : "") + "]" : text;
      }
      return forDisplay
             ? getLengthString(info.length) + " [" + bytesToString(info.data, dialect) + (info.truncated ? "..." : "") + "]" :
             bytesToString(info.data, dialect);
    }

    // Timestamp and Time are tested before Date because both are Date subclasses and would
    // otherwise get the plain date format.
    if (o instanceof Timestamp) return getTimestampFormat(column).format(o);
    if (o instanceof Time) return getTimeFormat().format(o);

    // For other Dates, the column's class name picks the format; "Timestamp" is checked first and
    // the zone-aware format is never used here.
    if (o instanceof Date) {
      if (column != null && column.clazz != null && column.clazz.endsWith("Timestamp")) {
        return getTimestampFormat().format(o);
      }
      if (column != null && column.clazz != null && column.clazz.endsWith("Time")) {
        return getTimeFormat().format(o);
      }
      return getDateFormat().format(o);
    }
    // BigInteger must precede the Number check, since it is a Number too.
    if (o instanceof BigInteger) return getBigIntFormat().format(o);
    // Example: 1234567.5 prints as "1234567.5", with no grouping and '.' as separator whatever the
    // locale.
    if (o instanceof Number) return getDecimalFormat().format(o);
    return String.valueOf(o);
  }

  @Nullable
  public String getValueLiteral(@NotNull TabularDataHandler.Row row, @NotNull TabularDataHandler.Column column, DatabaseDialect dialect, boolean forDisplay) {
    // A column index beyond the row's values yields "<missing>" rather than an exception.
    return column.columnNum < row.values.length ? objectToString(row.values[column.columnNum], column, dialect, forDisplay) : "<missing>";
  }

  @NotNull
  public String getPlainValue(@NotNull TabularDataHandler.Column column, @NotNull TabularDataHandler.Row row, DatabaseDialect dialect) {
    // A null value is shown as the text "null".
    return StringUtil.notNullize(getValueLiteral(row, column, dialect, true), "null");
  }

  @Nullable
  private static String tryDetectString(byte[] bytes) {
    // REPORT makes bad UTF-8 throw instead of being replaced, so any malformed byte sends the
    // value down the binary path.
    CharsetDecoder d = CharsetToolkit.UTF8_CHARSET.newDecoder();
    d.onMalformedInput(CodingErrorAction.REPORT);
    d.onUnmappableCharacter(CodingErrorAction.REPORT);
    try {
      CharBuffer buf = d.decode(ByteBuffer.wrap(bytes));
      boolean bad = false;
      // control characters other than line breaks and tabs mean the data is not text
      for (int i = 0, len = buf.length(); !bad && i < len; i++) {
        final char c = buf.charAt(i);
        // Example: a 0x00 byte decodes to char 0 and marks the data as binary.
        if (c < 32 && c != '\n' && c != '\r' && c != '\t') {
          bad = true;
        }
      }
      if (bad) {
        return null;
      }
      return buf.toString();
    }
    catch (CharacterCodingException e) {
      return null;
    }
  }

  public SimpleDateFormat getDateFormat() {
    initFormats();
    return myDateFormat;
  }

  public SimpleDateFormat getTimeFormat() {
    initFormats();
    return myTimeFormat;
  }

  public SimpleDateFormat getTimestampFormat() {
    initFormats();
    return myTimestampFormat;
  }

  public SimpleDateFormat getTimestampTZFormat() {
    initFormats();
    return myTimestampTZFormat;
  }

  /**
   * A type name containing "TIME ZONE" in any case selects the pattern ending in Z, which adds an
   * offset such as "+0100".
   */
  public SimpleDateFormat getTimestampFormat(TabularDataHandler.Column column) {
    if (column != null && column.typeName != null && StringUtil.containsIgnoreCase(column.typeName, "TIME ZONE")) {
      return getTimestampTZFormat();
    }
    return getTimestampFormat();
  }

  @NotNull
  private static String bytesToString(@NotNull byte[] bytes, DatabaseDialect dialect) {
    // dialect must be non-null once a value reaches the binary path.
    return dialect.getBinaryLiteralString(bytes);
  }

  private void initFormats() {
    // All formats are assigned together, so one field works as the "already built" check.
    if (myDateFormat != null) return;

    myTimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    myTimestampTZFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
    myDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    myTimeFormat = new SimpleDateFormat("HH:mm:ss");
    myNumberFormat = newDecimalFormat();
    // The parse settings here and below affect parsing only; formatting ignores them.
    myNumberFormat.setParseIntegerOnly(true);

    myDecimalFormat = newDecimalFormat();
    myDecimalFormat.setParseBigDecimal(false);
    myDecimalFormat.setParseIntegerOnly(false);
    // Unbounded fraction digits so decimals print without rounding to the default three places.
    myDecimalFormat.setMaximumFractionDigits(Integer.MAX_VALUE);

    myBigIntFormat =  newDecimalFormat();
    myBigIntFormat.setParseIntegerOnly(true);
    myBigIntFormat.setParseBigDecimal(true);
  }

  /**
   * Starts from the default locale, then forces '.' and "NaN" and turns grouping off so output
   * does not vary by locale.
   */
  private static DecimalFormat newDecimalFormat() {
    DecimalFormat result = new DecimalFormat();
    result.setGroupingUsed(false);
    DecimalFormatSymbols symbols = result.getDecimalFormatSymbols();
    symbols.setDecimalSeparator('.');
    symbols.setNaN("NaN");
    result.setDecimalFormatSymbols(symbols);
    return result;
  }

  public NumberFormat getNumberFormat() {
    initFormats();
    return myNumberFormat;
  }
  public Format getDecimalFormat() {
    initFormats();
    return myDecimalFormat;
  }
  public Format getBigIntFormat() {
    initFormats();
    return myBigIntFormat;
  }

  /**
   * One suffix per power of 1000, from plain units up to "P".
   */
  final static String[] ourSuffixes = {"", "K", "M", "G", "T", "P"};

  /**
   * Example: 1234567 gives 1234 with remainder 56, then 1 with remainder 23, then stops at "M",
   * yielding "1.23M"; values under 1000 come back as plain digits.
   */
  public static String getLengthString(long length) {
    long count = length;
    int remainder = 0;
    String suffix = ourSuffixes[0];
    for (String s : ourSuffixes) {
      suffix = s;
      if (count < 1000) {
        break;
      }
      // Keeps the two digits just below each cut, truncated rather than rounded; 1050 gives
      // remainder 5, printed as "1.05K".
      remainder = (int)((count / 10) % 100);
      count /= 1000;
    }
    return count != length ? count + (remainder == 0 ? "" : "." + (remainder < 10 ? "0" : "") + remainder) + suffix : String.valueOf(length);
  }

  @Nullable
  @NonNls
  public static Object objectToObject(@Nullable Object o, TabularDataHandler.Column column) {
    // Same 100 KB cap as the default myMaxLobSize.
    int maxLobSize = 100 * 1024;
    if (o == null) return null;

    // Arrays are passed through without converting their elements.
    if (o instanceof Object[]) return o;

    if (o instanceof byte[]) {
      byte[] bytes = (byte[])o;
      long length = bytes.length;
      final int subLength = maxLobSize < length ? maxLobSize : (int)length;
      boolean truncated = subLength != length;
      // Arrays within the cap are returned as the same reference; a 200000-byte array becomes
      // BlobInfo(200000, first 102400 bytes, true).
      return !truncated ? bytes : new LobInfo.BlobInfo(length, subLength > 0 ? ArrayUtil.realloc(bytes, subLength) : ArrayUtil.EMPTY_BYTE_ARRAY, truncated);
    }

    if (o instanceof LobInfo) {
      return o;
    }

    if (o instanceof Clob) {
      try {
        // Failures are returned as the value itself; objectToString later renders them through
        // String.valueOf.
        return LobInfo.fromClob((Clob)o, maxLobSize);
      }
      catch (Exception e) {
        return e;
      }
    }

    if (o instanceof Blob) {
      try {
        return LobInfo.fromBlob((Blob)o, maxLobSize);
      }
      catch (Exception e) {
        return e;
      }
    }

    if (o instanceof String) {
      String s = (String)o;
      long length = s.length();
      final int subLength = maxLobSize < length ? maxLobSize : (int)length;
      boolean truncated = subLength != length;
      // Only strings over the cap become ClobInfo; shorter ones stay Strings, which objectToString
      // returns directly.
      return !truncated ? s : new LobInfo.ClobInfo(length, subLength > 0 ? s.substring(0, subLength) : "", truncated);
    }

    if (o instanceof Boolean) return o;
    if (o instanceof Number) return o;
    if (o instanceof Timestamp) return o;
    if (o instanceof Time) return o;
    // Plain Dates are converted to Timestamp or Time by the column's class name, so objectToString
    // later takes the matching branch.
    if (o instanceof Date) {
      Date date = (Date)o;
      if (column != null && column.clazz != null && column.clazz.endsWith("Timestamp")) {
        return new Timestamp(date.getTime());
      }
      if (column != null && column.clazz != null && column.clazz.endsWith("Time")) {
        return new Time(date.getTime());
      }
      return date;
    }
    // Any other type is reduced to its toString text.
    return String.valueOf(o);
  }
}
