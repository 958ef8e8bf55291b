/*
 * Every logging method has an empty body, so each call discards its tag, text and exception and
 * produces no output.
 */
package com.evbelor.jahtikarttalibrary;

/**
 * Enable / Disable logging from one place
 */

public abstract class TrackerLog {

    public static void info(String tag, String text) {
    }

    public static void debug(String tag, String text) {
    }

    public static void verbose(String tag, String text) {
    }

    public static void warn(String tag, String text) {
    }

    public static void error(String tag, String text, Exception e) {
    }
}
