/*
 * Keeps a persistent, newest-first log of timestamped messages in private shared preferences,
 * capped at MAX_LINES lines. append() prepends a line and trims the result, while read() and
 * clear() access the same key. The methods synchronize on the class, so one append's
 * read-modify-write is not interleaved with another's within the process.
 */
package de.ralsafen.wxstar.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class WifiEventLog {
  private static final String TAG = "WXStar-Wifi";

  private static final String PREFS = "wxstar.wifi_log";
  private static final String KEY_LOG = "log";
  private static final int MAX_LINES = 120;

  private WifiEventLog() {
  }

  public static synchronized void append(Context context, String message) {
    Log.i(TAG, message);
    // Only the time of day is recorded.
    final String timestamp = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
    final SharedPreferences prefs = prefs(context);
    final String old = prefs.getString(KEY_LOG, "");
    final StringBuilder next = new StringBuilder();
    next.append(timestamp).append(' ').append(message);
    if (old.length() > 0) {
      // Prepending keeps the newest entry first, so trimming the tail drops the oldest.
      next.append('\n').append(old);
    }
    prefs.edit().putString(KEY_LOG, trim(next.toString())).apply();
  }

  public static synchronized String read(Context context) {
    return prefs(context).getString(KEY_LOG, "");
  }

  public static synchronized void clear(Context context) {
    prefs(context).edit().remove(KEY_LOG).apply();
  }

  private static String trim(String log) {
    int lines = 0;
    int index = -1;
    while (true) {
      index = log.indexOf('\n', index + 1);
      if (index < 0) {
        return log;
      }
      lines++;
      if (lines >= MAX_LINES) {
        return log.substring(0, index);
      }
    }
  }

  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
