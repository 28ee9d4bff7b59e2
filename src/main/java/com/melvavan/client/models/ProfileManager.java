/*
 * Singleton caching the account's UserProfile. update cancels any earlier GetAccountProfileTask,
 * starts a new one and stores the profile on success. After success or failure it calls the single
 * listener set through setUpdateListner, if one is set. getBasicProfile copies selected fields of
 * the cached profile into a new BasicProfile.
 */
package com.melvavan.client.models;

import com.melvavan.client.models.protocols.BasicProfile;
import com.melvavan.client.models.protocols.GetAccountProfileTask;
import com.melvavan.client.models.protocols.UserProfile;

public class ProfileManager {
    public interface UpdateListner {
        void onUpdate();
    }

    private UserProfile userProfile;
    private GetAccountProfileTask getAccountProfileTask;
    private static ProfileManager ourInstance = new ProfileManager();

    /**
     * Only one listener is kept; setting a new one replaces the old one, and null turns
     * notification off.
     */
    private UpdateListner updateListner;

    public void setUpdateListner(UpdateListner updateListner) {
        this.updateListner = updateListner;
    }

    public static ProfileManager getInstance() {
        return ourInstance;
    }

    private ProfileManager() {
    }

    public void update() {
        // The task reference is never cleared on completion, so this also calls cancel on a task
        // that has already finished.
        if (getAccountProfileTask != null) {
            getAccountProfileTask.cancel();
        }
        getAccountProfileTask = new GetAccountProfileTask();
        getAccountProfileTask.execute(new GetAccountProfileTask.ResponseHandler() {
            @Override
            public void onFailure() {
                // A failure keeps any previously fetched profile.
                if (updateListner != null) {
                    updateListner.onUpdate();
                }
            }

            @Override
            public void onSuccess(UserProfile userProfile) {
                ProfileManager.this.userProfile = userProfile;
                if (updateListner != null) {
                    updateListner.onUpdate();
                }
            }
        });
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    /**
     * Needs a successful update first; while userProfile is still null, the first field read
     * throws NullPointerException.
     */
    public BasicProfile getBasicProfile() {
        BasicProfile basicProfile = new BasicProfile();
        basicProfile.realName = userProfile.realName;
        basicProfile.gender = userProfile.gender;
        basicProfile.country = userProfile.country;
        basicProfile.province = userProfile.province;
        basicProfile.city = userProfile.city;
        basicProfile.hospital = userProfile.hospital;
        basicProfile.post = userProfile.post;
        basicProfile.selfDescription = userProfile.selfDescription;
        basicProfile.departmentId = userProfile.departmentId;
        return basicProfile;
    }
}
