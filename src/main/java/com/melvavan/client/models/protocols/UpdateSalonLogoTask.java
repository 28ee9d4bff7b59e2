/*
 * Sets an open group's logo. With a file path, it first uploads the image through UploadTask and
 * then sends the new fid through DoUpdateSalonLogoTask; with no path, it sends fid -1 directly.
 * The salonLogo field collects the fid and file size handed to the caller's onSuccess, and
 * currentTask tracks whichever step is running so that cancel reaches it.
 */
package com.melvavan.client.models.protocols;

import com.melvavan.client.models.FileCacheManager;

import java.io.File;

public class UpdateSalonLogoTask implements CancelableTask {
    /**
     * Callers implement onSuccess(RemoteFileInfo); the no-argument onSuccess stays empty because
     * results arrive through the one-argument form.
     */
    public static abstract class ResponseHandler implements ProtocolTask.ResponseHandler {
        public abstract void onSuccess(RemoteFileInfo salonLogo);

        @Override
        public void onSuccess() {
        }
    }

    private CancelableTask currentTask;
    private RemoteFileInfo salonLogo = new RemoteFileInfo();

    public void execute(
            final String salonID,
            final String salonLogoPath,
            final ResponseHandler responseHandler) {
        if (salonLogoPath != null) {
            UploadTask task = new UploadTask();
            task.execute(salonLogoPath, FileCacheManager.FILE_TYPE.STILL_IMAGE,
                    new UploadTask.Listener() {
                        @Override
                        public void onSuccess(int fid) {
                            salonLogo.fid = fid;
                            // The length is read from the local file and cast from long to int,
                            // which keeps the exact value only for files below 2 GiB.
                            salonLogo.fileSize = (int) new File(salonLogoPath).length();
                            DoUpdateSalonLogoTask doUpdateSalonLogoTask = new DoUpdateSalonLogoTask();
                            doUpdateSalonLogoTask.execute(
                                    salonID,
                                    fid,
                                    new ProtocolTask.ResponseHandler() {
                                        @Override
                                        public void onSuccess() {
                                            responseHandler.onSuccess(salonLogo);
                                        }

                                        @Override
                                        public void onFailure() {
                                            responseHandler.onFailure();
                                        }
                                    }
                            );
                            // Set once the second step has started, replacing the UploadTask, so
                            // that cancel now stops the logo update.
                            currentTask = doUpdateSalonLogoTask;
                        }

                        @Override
                        public void onFail() {
                            responseHandler.onFailure();
                        }
                    });
            // Covers the upload step until the success callback replaces it with the update task.
            currentTask = task;
        } else {
            // A null path clears the logo: fid -1 is sent to the server, and the caller receives a
            // RemoteFileInfo with fid -1 and size 0.
            salonLogo.fid = -1;
            salonLogo.fileSize = 0;
            DoUpdateSalonLogoTask doUpdateSalonLogoTask = new DoUpdateSalonLogoTask();
            doUpdateSalonLogoTask.execute(
                    salonID,
                    -1,
                    new ProtocolTask.ResponseHandler() {
                        @Override
                        public void onSuccess() {
                            responseHandler.onSuccess(salonLogo);
                        }

                        @Override
                        public void onFailure() {
                            responseHandler.onFailure();
                        }
                    }
            );
            currentTask = doUpdateSalonLogoTask;
        }
    }

    @Override
    public void cancel() {
        if (currentTask != null) {
            currentTask.cancel();
        }
    }
}
