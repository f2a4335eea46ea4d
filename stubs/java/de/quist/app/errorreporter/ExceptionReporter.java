// Stand-in for the de.quist error reporter library (not served): registers a handler that logs an
// uncaught exception and passes it on to the previous handler.
package de.quist.app.errorreporter;

import android.content.Context;
import android.util.Log;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;

    private ExceptionReporter(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    public static ExceptionReporter register(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof ExceptionReporter) {
            return (ExceptionReporter) current;
        }
        ExceptionReporter reporter = new ExceptionReporter(current);
        Thread.setDefaultUncaughtExceptionHandler(reporter);
        return reporter;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        Log.e("ExceptionReporter", "Uncaught exception in " + thread.getName(), error);
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
