package com.melvavan.client.models;

import com.melvavan.client.utils.DLog;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Singleton default handler for uncaught exceptions. It logs the crash and leaves DLog's error
 * marker, so the next start keeps this run's log as the error log and BaseActivity offers to
 * upload it. The exception then goes on to the handler that was the default before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public void setAsDefaultUncaughtExceptionHandler() {
        // Installing twice must not make this handler its own successor.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            StringWriter stackTrace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stackTrace));
            DLog.error(this, "Uncaught exception in thread " + thread.getName() + ": " + stackTrace);
            DLog.createErrorMarkerFile();
        } finally {
            // The previous default handler ends the process, as it would without this handler.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            } else {
                throwable.printStackTrace();
            }
        }
    }
}
