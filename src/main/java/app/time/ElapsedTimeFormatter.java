/*
 * Formats a span of milliseconds as signed day, hour, minute, second and millisecond fields, such
 * as "+1h2m3s45ms", and prints the result. Formatting writes into one shared static char buffer
 * under a lock, so callers cannot overwrite each other's text before it is printed. With a
 * non-zero maxlen, predicted field widths decide how many leading spaces right-align the text, and
 * fields after the first written one are zero-padded.
 */
package app.time;

import java.io.PrintWriter;

/**
 * Prints a human readable form of a time span to a PrintWriter.
 */
public abstract class ElapsedTimeFormatter {

  /**
   * Shared by every call and only touched under the lock. It is replaced with a larger array when
   * maxlen exceeds its size.
   */
  private static char[] buffer = new char[24];

  private static final Object lock = new Object();

  /**
   * Predicts how many chars writeValue emits for one field: its digits plus the suffix length min,
   * or 0 when the field is zero and not forced. For example, numberWidth(2, 1, true, 2) returns 3
   * for "02m".
   */
  private static int numberWidth(int number, int min, boolean force, int level) {
    int width = min;
    if (number > 99 || (force && level >= 3)) {
      return 3 + width;
    } else if (number > 9 || (force && level >= 2)) {
      return 2 + width;
    } else if (force || number > 0) {
      return 1 + width;
    }
    return 0;
  }

  public static void printDurationSince(long endTime, long startTime, PrintWriter writer) {
    // An endTime of 0 prints "--" instead of a difference.
    if (endTime == 0) {
      writer.print("--");
    } else {
      printDuration(endTime - startTime, writer);
    }
  }

  public static void printDuration(long delta, PrintWriter writer) {
    printPadded(delta, writer, 0);
  }

  public static void printPadded(long delta, PrintWriter writer, int maxlen) {
    // The lock is held until the chars are copied into a String, because the next call reuses the
    // buffer.
    synchronized (lock) {
      int length = formatToBuffer(delta, maxlen);
      writer.print(new String(buffer, 0, length));
    }
  }

  private static int formatToBuffer(long delta, int maxLength) {
    if (buffer.length < maxLength) {
      buffer = new char[maxLength];
    }
    char[] array = buffer;
    // Zero prints a bare "0", with no sign or unit. With maxLength 5, four spaces come before it;
    // with 0, the loop does not run.
    if (delta == 0) {
      // Pad with spaces so that the '0' ends at maxLength
      int zeroPos = 0;
      for (int i = maxLength - 1; i > 0; i--) array[zeroPos++] = ' ';
      array[zeroPos] = '0';
      return zeroPos + 1;
    }
    int op;
    if (delta > 0) {
      op = '+';
    } else {
      op = '-';
      delta = -delta;
    }
    long temp;
    int days, hours, minutes, seconds, ms;
    temp = delta / (long) 1000;
    ms = (int) (delta % (long) 1000);
    seconds = (int) Math.floor(temp);
    days = 0;
    hours = 0;
    minutes = 0;
    // Each unit is split off only when strictly greater than its size, so exactly 60000 ms prints
    // as "+60s0ms", and exactly one hour prints as "+60m0s0ms".
    if (seconds > 60 * 60 * 24) {
      days = seconds / (60 * 60 * 24);
      seconds -= (days * 60 * 60 * 24);
    }
    if (seconds > 60 * 60) {
      hours = seconds / (60 * 60);
      seconds -= hours * 60 * 60;
    }
    if (seconds > 60) {
      minutes = seconds / 60;
      seconds -= minutes * 60;
    }
    // Add padding - spaces
    int currLength = 0;
    int index = 0;
    // For 1500 ms the predicted fields are "1s" (2 chars) and "500ms" (5 chars), plus 1 for the
    // sign, giving 8; with maxLength 10, two spaces come first.
    if (maxLength != 0) {
      currLength += numberWidth(days, 1, false, 0);
      currLength += numberWidth(hours, 1, currLength > 0, 2);
      currLength += numberWidth(minutes, 1, currLength > 0, 2);
      currLength += numberWidth(seconds, 1, currLength > 0, 2);
      currLength += numberWidth(ms, 2, true, currLength > 0 ? 3 : 0) + 1;

      for (; currLength < maxLength; currLength++) {
        array[index++] = ' ';
      }
    }
    currLength = index;
    array[currLength++] = (char) op;
    // Once any field is written, later fields are forced. When padding, they get at least 2
    // digits, and ms gets 3.
    boolean pad = (maxLength != 0);
    int pos = currLength;
    currLength = writeValue(array, days, 'd', currLength, false, 0);
    currLength = writeValue(array, hours, 'h', currLength, currLength != pos, pad ? 2 : 0);
    currLength = writeValue(array, minutes, 'm', currLength, currLength != pos, pad ? 2 : 0);
    currLength = writeValue(array, seconds, 's', currLength, currLength != pos, pad ? 2 : 0);
    // Milliseconds are always written; this suffix 'm' and the trailing 's' form "ms".
    currLength = writeValue(array, ms, 'm', currLength, true, (pad && currLength != pos) ? 3 : 0);
    array[currLength++] = 's';
    return currLength;
  }

  /**
   * Writes the digits and suffix at pos and returns the next free index. It returns pos unchanged
   * for a zero value that is not forced. After a hundreds digit the tens digit always follows, so
   * 105 gives "105".
   */
  private static int writeValue(char[] array, int value, char suffix, int pos, boolean always, int width) {
    if (!always && value <= 0) return pos;
    int startPos = pos;
    if ((always && width >= 3) || value > 99) {
      int num = value / 100;
      array[pos++] = (char) (num + '0');
      value -= num * 100;
    }
    if ((always && width >= 2) || value > 9 || startPos != pos) {
      int num = value / 10;
      array[pos++] = (char) (num + '0');
      value -= num * 10;
    }
    array[pos++] = (char) (value + '0');
    array[pos++] = suffix;
    return pos;
  }

}
