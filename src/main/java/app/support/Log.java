package app.support;

/**
 * Both methods do nothing, so any error passed to logError is dropped.
 */
public class Log {
    // intentionally empty
    public static void log(String s) {
    }

    // intentionally empty
    public static void logError(Throwable e) {
    }

}
