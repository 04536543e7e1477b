/*
 * The entry points funnel into three printers: log writes to standard output, error to standard
 * error, and exception, to which both of the others hand any Throwable.
 */
package unnamed;

/**
 * The program's log: messages go to System.out, errors to System.err. An exception argument
 * prints its stack trace.
 */
public final class Log {

    private Log() {
    }

    public static void debug(Object message) {
        log(message);
    }

    public static void debug(String message, Exception e) {
        log(message, e);
    }

    public static void info(String message) {
        System.out.println(message);
    }

    public static void log(Object message) {
        // A Throwable message goes to exception, so its stack trace is printed rather than its
        // text on standard output.
        if (message instanceof Throwable) {
            exception(message);
        } else {
            System.out.println(message);
        }
    }

    public static void log(String message, Exception e) {
        System.out.println(message);
        exception(e);
    }

    /** The level is printed before the message. */
    public static void log(String message, int level) {
        // For example, message "ready" at level 2 prints "2: ready".
        System.out.println(level + ": " + message);
    }

    public static void write(String message, int level) {
        log(message, level);
    }

    public static void error(Object message) {
        if (message instanceof Throwable) {
            exception(message);
        } else {
            System.err.println(message);
        }
    }

    public static void error(String message, Object e) {
        System.err.println(message);
        // The message prints first, then e through error, so a null e prints "null" on standard
        // error.
        error(e);
    }

    public static void logError(String message, Exception e) {
        error(message, e);
    }

    public static void exception(Object e) {
        if (e instanceof Throwable) {
            ((Throwable) e).printStackTrace();
        } else {
            // A non-Throwable is still printed, on standard error.
            System.err.println(e);
        }
    }

    public static void logException(Object e) {
        exception(e);
    }
}
