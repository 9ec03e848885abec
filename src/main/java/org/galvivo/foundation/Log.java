/*
 * Forwards each level to android.util.Log, formatting the message first only when arguments are
 * passed.
 */
package org.galvivo.foundation;

import java.util.Locale;

/**
 * android.util.Log with an optional format: the message is formatted only when arguments are given.
 */
public final class Log {

  private Log() {}

  /**
   * Without arguments the message is used as is, so d(tag, "50%") logs 50%; with them, d(tag,
   * "%d%%", 50) logs the same text, formatted with Locale.US.
   */
  private static String format(String msg, Object... args) {
    return args.length == 0 ? msg : String.format(Locale.US, msg, args);
  }

  public static void d(String tag, String msg, Object... args) {
    android.util.Log.d(tag, format(msg, args));
  }

  public static void i(String tag, String msg, Object... args) {
    android.util.Log.i(tag, format(msg, args));
  }

  public static void w(String tag, String msg, Object... args) {
    android.util.Log.w(tag, format(msg, args));
  }

  public static void e(String tag, String msg, Object... args) {
    android.util.Log.e(tag, format(msg, args));
  }
}
