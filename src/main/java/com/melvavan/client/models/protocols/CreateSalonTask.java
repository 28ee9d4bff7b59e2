/*
 * Creates a salon, first uploading a logo when a logo path is given and then creating the salon
 * with the file id that upload returns. It chains an UploadTask and a DoCreateSalonTask and
 * forwards the new group id, or any failure, to the caller's handler. currentTask is updated as
 * each step starts, so cancel reaches the request in progress.
 */
package com.melvavan.client.models.protocols;

import com.melvavan.client.models.FileCacheManager;

public class CreateSalonTask implements CancelableTask {

    public static abstract class ResponseHandler implements ProtocolTask.ResponseHandler {
        public abstract void onSuccess(int groupID);

        @Override
        public void onSuccess() {
            // ignore the callback
        }
    }

    /**
     * Null until execute runs, so cancel does nothing before that.
     */
    private CancelableTask currentTask;

    public void execute(final String salonName, final String salonDescription, String logoFilePath, final ResponseHandler responseHandler) {
        final CreateSalonTask thisTask = this;
        if (logoFilePath != null) {
            // need to upload the file first
            UploadTask uploadTask = new UploadTask();
            // Any upload failure arrives at onFail and ends the chain without creating the salon.
            uploadTask.execute(logoFilePath, FileCacheManager.FILE_TYPE.STILL_IMAGE, new UploadTask.Listener() {
                @Override
                public void onSuccess(int salonLogoFid) {
                    DoCreateSalonTask doCreateSalonTask = new DoCreateSalonTask();
                    doCreateSalonTask.execute(salonName, salonDescription, salonLogoFid, new DoCreateSalonTask.ResponseHandler() {
                        @Override
                        public void onSuccess(int groupID) {
                            responseHandler.onSuccess(groupID);
                        }

                        @Override
                        public void onFailure() {
                            responseHandler.onFailure();
                        }
                    });
                    // The create request replaces the finished upload as the step that cancel
                    // stops.
                    thisTask.currentTask = doCreateSalonTask;
                }

                @Override
                public void onFail() {
                    responseHandler.onFailure();
                }
            });
            thisTask.currentTask = uploadTask;
        } else {
            // directly create the salon
            DoCreateSalonTask doCreateSalonTask = new DoCreateSalonTask();
            // -1 is sent as the logo file id when no logo path was given.
            doCreateSalonTask.execute(salonName, salonDescription, -1, new DoCreateSalonTask.ResponseHandler() {
                @Override
                public void onSuccess(int groupID) {
                    responseHandler.onSuccess(groupID);
                }

                @Override
                public void onFailure() {
                    responseHandler.onFailure();
                }
            });
            thisTask.currentTask = doCreateSalonTask;
        }
    }

    @Override
    public void cancel() {
        if (this.currentTask != null) {
            this.currentTask.cancel();
        }
    }

}
