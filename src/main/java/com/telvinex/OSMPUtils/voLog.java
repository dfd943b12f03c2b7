package com.telvinex.OSMPUtils;

import android.util.Log;

/**
 * Formats a message with String.format and writes it to android.util.Log at the named level.
 */
public class voLog {
    public static void v(String tag, String format, Object... args)
    {
        Log.v(tag, String.format(format, args));
    }

    public static void i(String tag, String format, Object... args)
    {
        Log.i(tag, String.format(format, args));
    }

    public static void w(String tag, String format, Object... args)
    {
        Log.w(tag, String.format(format, args));
    }

    public static void e(String tag, String format, Object... args)
    {
        Log.e(tag, String.format(format, args));
    }
}
