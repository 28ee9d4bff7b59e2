/*
 * Singleton holding the salons joined by the user that LoginInfoHelper.getCurrentDrNo reports.
 * update refreshes it, and getSalonInfos and isInSalon read it. update cancels a request still
 * pending, clears the list and starts a new fetch. On success the list is replaced; on failure it
 * stays null. In both cases every registered listener is notified.
 */
package com.melvavan.client.models;

import com.melvavan.client.models.protocols.GetJoinedSalonListTask;
import com.melvavan.client.models.protocols.LoginInfoHelper;
import com.melvavan.client.utils.DLog;

import java.util.ArrayList;
import java.util.List;

public class JoinedSalonsManager {
    public interface UpdateListener {
        void onUpdate();
    }

    private ArrayList<UpdateListener> updateListeners = new ArrayList<UpdateListener>();
    private static JoinedSalonsManager instance = new JoinedSalonsManager();
    private GetJoinedSalonListTask getJoinedSalonListTask;
    /**
     * Null until a fetch succeeds, and again from each update call until its response arrives.
     */
    private List<GetJoinedSalonListTask.SalonInfo> salonInfos;

    public List<GetJoinedSalonListTask.SalonInfo> getSalonInfos() {
        return salonInfos;
    }

    private JoinedSalonsManager() {
    }

    public void addUpdateLisner(UpdateListener updateListener) {
        // The list allows duplicates, so a listener added twice is notified twice; remove drops
        // one occurrence.
        updateListeners.add(updateListener);
    }

    public void removeUpdateListner(UpdateListener updateListener) {
        updateListeners.remove(updateListener);
    }

    public static JoinedSalonsManager getInstance() {
        return instance;
    }

    public void update() {
        if (getJoinedSalonListTask != null) {
            DLog.info(this, "Last request is still not responded, just cancel it.");
            getJoinedSalonListTask.cancel();
        }
        // Cleared before the request, so until the reply arrives getSalonInfos returns null and
        // isInSalon returns false.
        salonInfos = null;
        getJoinedSalonListTask = new GetJoinedSalonListTask();
        getJoinedSalonListTask.execute(LoginInfoHelper.getCurrentDrNo(), new GetJoinedSalonListTask.ResponseHandler() {
            @Override
            public void onSuccess(List<GetJoinedSalonListTask.SalonInfo> salonInfos) {
                // Clearing the reference marks that no request is pending, so the next update has
                // nothing to cancel.
                getJoinedSalonListTask = null;
                JoinedSalonsManager.this.salonInfos = salonInfos;
                for (UpdateListener l : updateListeners) {
                    l.onUpdate();
                }
            }

            @Override
            public void onFailure() {
                // The list stays null after a failure, so listeners must handle null from
                // getSalonInfos.
                getJoinedSalonListTask = null;
                for (UpdateListener l : updateListeners) {
                    l.onUpdate();
                }
            }
        });
    }

    /**
     * Compares IDs ignoring case and stops at the first match; returns false while the list is
     * null.
     */
    public boolean isInSalon(String salonID)
    {
        boolean isInSalon = false;
        if (salonInfos != null) {
            for (GetJoinedSalonListTask.SalonInfo s : salonInfos) {
                if (s.salonID.equalsIgnoreCase(salonID)) {
                    isInSalon = true;
                    break;
                }
            }
        }
        return isInSalon;
    }
}
