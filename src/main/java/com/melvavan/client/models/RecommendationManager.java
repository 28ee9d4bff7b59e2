/*
 * Singleton holding the recommended salon list, refreshed by update. Callers can run update, and
 * the WebSocketService listener runs it whenever a new recommendation arrives for any salon or the
 * socket reconnects. Each update cancels a pending request and starts a new
 * GetRecommendationListTask. Success replaces the list and failure keeps the old one; all
 * listeners are notified either way. Unlike the joined-salon list, this list starts empty and is
 * not cleared when an update begins.
 */
package com.melvavan.client.models;

import com.melvavan.client.models.protocols.GetRecommendationListTask;
import com.melvavan.client.models.protocols.WebSocketService;
import com.melvavan.client.utils.DLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class RecommendationManager {
    private GetRecommendationListTask getRecommendationListTask;
    private ArrayList<UpdateListener> updateListeners = new ArrayList<UpdateListener>();
    /**
     * Starts empty, so before the first successful reply getSalonInfos returns an empty list
     * rather than null.
     */
    private List<GetRecommendationListTask.SalonInfo> salonInfos = new LinkedList<GetRecommendationListTask.SalonInfo>();

    private static RecommendationManager ourInstance = new RecommendationManager();

    private RecommendationManager() {
        // Registered once when the singleton is created; the salon ID is ignored and the whole
        // list is reloaded.
        WebSocketService.getInstance().addListener(new WebSocketService.Listener() {
            @Override
            public void onNewRecommenedForSalon(String salonID) {
                RecommendationManager.this.update();
            }

            @Override
            public void onReconnect() {
                RecommendationManager.this.update();
            }
        });
    }

    public void addUpdateLisner(UpdateListener updateListener) {
        updateListeners.add(updateListener);
    }

    public void removeUpdateListner(UpdateListener updateListener) {
        updateListeners.remove(updateListener);
    }

    public static RecommendationManager getInstance() {
        return ourInstance;
    }

    public void update() {
        if (getRecommendationListTask != null) {
            DLog.info(this, "Last request is still not responded, just cancel it.");
            getRecommendationListTask.cancel();
        }
        getRecommendationListTask = new GetRecommendationListTask();
        getRecommendationListTask.execute(new GetRecommendationListTask.ResponseHandler() {
            @Override
            public void onSuccess(List<GetRecommendationListTask.SalonInfo> salonInfos) {
                // Clearing the reference marks that no request is pending, so the next update has
                // nothing to cancel.
                getRecommendationListTask = null;
                RecommendationManager.this.salonInfos = salonInfos;
                for (UpdateListener l : updateListeners) {
                    l.onUpdate();
                }
            }

            @Override
            public void onFailure() {
                // A failure keeps the previous list, and listeners are still told so they can
                // refresh.
                getRecommendationListTask = null;
                for (UpdateListener l : updateListeners) {
                    l.onUpdate();
                }
            }
        });
    }

    public List<GetRecommendationListTask.SalonInfo> getSalonInfos() {
        return salonInfos;
    }

    public interface UpdateListener {
        void onUpdate();
    }
}
