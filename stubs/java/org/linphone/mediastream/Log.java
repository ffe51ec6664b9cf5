/*
 * Stand-in for the Linphone Android SDK (mediastreamer part), which no registry serves.
 * Only the members the app calls are here.
 */
package org.linphone.mediastream;

/** Engine log: the arguments are joined into one line; a Throwable argument is logged as such. */
public final class Log {
    private static final String TAG = "Linphone";

    private Log() {
    }

    private static String join(Object... args) {
        StringBuilder line = new StringBuilder();
        for (Object arg : args) {
            if (!(arg instanceof Throwable)) line.append(arg);
        }
        return line.toString();
    }

    private static Throwable error(Object... args) {
        for (Object arg : args) {
            if (arg instanceof Throwable) return (Throwable) arg;
        }
        return null;
    }

    public static void d(Object... args) {
        android.util.Log.d(TAG, join(args), error(args));
    }

    public static void i(Object... args) {
        android.util.Log.i(TAG, join(args), error(args));
    }

    public static void w(Object... args) {
        android.util.Log.w(TAG, join(args), error(args));
    }

    public static void e(Object... args) {
        android.util.Log.e(TAG, join(args), error(args));
    }
}
