// Stand-in for the app's logging library: static one-line logging written through Timber.
package app.logging;

import timber.log.Timber;

public final class AppLogger {
    private AppLogger() {
    }

    public static void log(String fmt, Object... args) {
        Timber.d("%s", args == null || args.length == 0 ? fmt : String.format(fmt, args));
    }

    public static void info(String msg) {
        Timber.i("%s", msg);
    }
}
