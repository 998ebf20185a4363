/*
 * Static wrappers around android.util.Log that do nothing unless enabled is true; otherwise they
 * log at the matching level with TAG_PREFIX put in front of the tag. infoList joins a list into
 * one line using a single shared StringBuilder.
 */
package com.zenverex.ota.sdk;

import android.util.Log;

import java.util.List;

public class Logger {

	private static StringBuilder builder;
    /**
     * Off by default. It is a public static field, so setting it anywhere turns logging on for
     * every caller.
     */
    public static boolean enabled = false;

    public static final String TAG_PREFIX = "G-Crux/ ";

    public static void verbose(String tag, String msg) {
        if (!enabled) {
            return;
        }
        // The tag given to Log is TAG_PREFIX plus tag, so for example the tag "scan" is logged as
        // "G-Crux/ scan".
        Log.v(TAG_PREFIX + tag, msg);
    }
    
    public static void verbose(String tag, String msg, Throwable th) {
    	if (!enabled) {
    		return;
    	}
        Log.v(TAG_PREFIX + tag, msg, th);
    }
    
    public static void debug(String tag, String msg) {
        if (!enabled) {
            return;
        }
        Log.d(TAG_PREFIX + tag, msg);
    }
    
    public static void debug(String tag, String msg, Throwable th) {
    	if (!enabled) {
    		return;
    	}
        Log.d(TAG_PREFIX + tag, msg, th);
    }
    public static void info(String tag, String msg) {
        if (!enabled) {
            return;
        }
        Log.i(TAG_PREFIX + tag, msg);
    }

    public static synchronized void infoList(String tag, List msg) {
        if (!enabled) {
            return;
        }
        // Created on first use and then reused by every later call.
        if(builder ==null){
            builder =new StringBuilder();
        }
        if(msg ==null){
            Log.i(TAG_PREFIX + tag, "msg is null");
        }else{
            for (Object item:msg) {
                if(item instanceof Integer){
                    // Integers are written as lowercase hex of at least two digits plus a space:
                    // 10 becomes "0a ", 255 becomes "ff " and 300 becomes "12c ". Other items use
                    // toString, so a null item throws NullPointerException.
                    builder.append(String.format("%02x ",item));
                }else{
                    builder.append(item.toString()+" ");
                }
            }
            Log.i(TAG_PREFIX + tag, builder.toString());
            // Emptied after each log, so the next call does not repeat this list.
            builder.delete(0,builder.length());
        }
    }

    public static void info(String tag, String msg, Throwable th) {
    	if (!enabled) {
    		return;
    	}
        Log.i(TAG_PREFIX + tag, msg, th);
    }
    
    public static void warn(String tag, String msg) {
        if (!enabled) {
            return;
        }
        Log.w(TAG_PREFIX + tag, msg);
    }
    
    public static void warn(String tag, String msg, Throwable th) {
    	if (!enabled) {
    		return;
    	}
        Log.w(TAG_PREFIX + tag, msg, th);
    }

    public static void error(String tag, String  msg) {
        if (!enabled) {
            return;
        }
        Log.e(TAG_PREFIX + tag, msg);
    }
    
    public static void error(String tag, String msg, Throwable th) {
    	if (!enabled) {
    		return;
    	}
        Log.e(TAG_PREFIX + tag, msg, th);
    }

    public static void d(String tag, String msg) { debug(tag, msg); }
    public static void e(String tag, String msg) { error(tag, msg); }
    public static void i(String tag, String msg) { info(tag, msg); }
    public static void log(String tag, String msg) { info(tag, msg); }
}
