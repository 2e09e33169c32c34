package app.util;

import app.graph.LinkedItemList;

/**
 * Writes the library's messages. Debugging output goes to System.out, and
 * only while LinkedItemList.debugMode is set; warnings and errors always go
 * to System.err.
 */
public class Bootstrap {

    /**
     * Writes a debugging message of the given source and level on a line of
     * its own.
     */
    public static void log(Object source, int level, String message) {
        if (LinkedItemList.debugMode) {
            System.out.println(message);
        }
    }

    public static void log(int level, String message) { log(null, level, message); }
    public static void log(Object source, String message) { log(source, 0, message); }
    public static void log(Object message) { log(null, 0, String.valueOf(message)); }
    public static void trace(Object source, int level, String message) { log(source, level, message); }
    public static void trace(Object source, String message) { log(source, 0, message); }
    public static void trace(Object message) { log(message); }
    public static void debug(int level, String message) { log(null, level, message); }
    public static void verify(Object source, String message) { log(source, 0, message); }
    public static void register(Object source, String name) { log(source, 0, name); }


    /**
     * Writes a debugging message without ending the line.
     */
    public static void print(Object message) {
        if (LinkedItemList.debugMode) {
            System.out.print(message);
        }
    }

    public static void logPart(String message) { print(message); }


    /**
     * Writes a warning or an error.
     */
    public static void warn(Object message) {
        System.err.println(message);
    }

    public static void warn(Object source, String message) { warn(message); }
    public static void logError(String message) { warn(message); }
}
