package com.melvavan.client.controllers;

import com.melvavan.client.models.JoinedSalonsManager;
import com.melvavan.client.models.protocols.LogOutSalonTask;
import com.melvavan.client.models.protocols.ProtocolTask;

public class LogOutSalonHelper {
    /**
     * The request in flight, kept so cancel can reach it; null when none is running.
     */
    private static LogOutSalonTask logOutSalonTask;

    private LogOutSalonHelper() {
    }

    /**
     * Sends the quit request; the listener fires after it responds.
     */
    public static void LogOutSalonAndDo(String salonID, final LogOutSalonListener logOutSalonListener) {
        logOutSalonTask = new LogOutSalonTask();
        logOutSalonTask.execute(salonID, new ProtocolTask.ResponseHandler() {
            @Override
            public void onSuccess() {
                logOutSalonTask = null;
                // Refreshes the joined salons before notifying, as joining does.
                JoinedSalonsManager.getInstance().update();
                logOutSalonListener.onLogOut();
            }

            @Override
            public void onFailure() {
                logOutSalonTask = null;
                logOutSalonListener.onFailed();
            }
        });
    }

    /**
     * Cancels the pending request, if any; a cancelled request calls no listener.
     */
    public static void cancel() {
        if (logOutSalonTask != null) {
            logOutSalonTask.cancel();
            logOutSalonTask = null;
        }
    }

    public interface LogOutSalonListener {
        void onLogOut();

        void onFailed();
    }
}
