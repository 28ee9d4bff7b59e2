/*
 * Runs a callback once the user is in a salon, joining it first if needed. For a salon already
 * joined, onJoined is called at once on the caller's thread. Otherwise JoinSalonTask runs: on
 * success the joined-salon and recommendation managers are asked to update before onJoined is
 * called, and on failure onFailed is called.
 */
package com.melvavan.client.controllers;

import com.melvavan.client.models.JoinedSalonsManager;
import com.melvavan.client.models.RecommendationManager;
import com.melvavan.client.models.protocols.JoinSalonTask;
import com.melvavan.client.models.protocols.ProtocolTask;

public class JoinSalonHelper {

    private JoinSalonHelper() {
    }

    public static void joinSalonAndDo(String salonID, final JoinedSalonListener joinedSalonListener) {
        if (JoinedSalonsManager.getInstance().isInSalon(salonID)) {
            joinedSalonListener.onJoined();
        } else {
            JoinSalonTask joinSalonTask = new JoinSalonTask();
            joinSalonTask.execute(salonID, new ProtocolTask.ResponseHandler() {
                @Override
                public void onSuccess() {
                    JoinedSalonsManager.getInstance().update();
                    RecommendationManager.getInstance().update();
                    joinedSalonListener.onJoined();
                }

                @Override
                public void onFailure() {
                    joinedSalonListener.onFailed();
                }
            });
        }
    }

    public interface JoinedSalonListener {
        void onJoined();

        void onFailed();
    }
}
