/*
 * Uploads a local file only when the server does not already have it. It computes the file's MD5
 * and size, asks CheckFileExistenceTask for a matching fid, and then either reuses that fid or
 * uploads the file with DoUploadFileTask. On either success path, the file is copied into the
 * FileCacheManager cache under the fid if it is not already cached, and Listener.onSuccess then
 * receives the fid. A failure at any step reaches Listener.onFail, and currentTask follows the
 * running request so that cancel stops it.
 */
package com.melvavan.client.models.protocols;

import com.melvavan.client.models.FileCacheManager;
import com.melvavan.client.utils.ChecksumUtils;
import com.melvavan.client.utils.DLog;

import java.io.File;

public class UploadTask implements CancelableTask {
    /**
     * Only onSuccess and onFail must be implemented; progress updates are optional and ignored by
     * default.
     */
    public abstract static class Listener {
        public abstract void onSuccess(int fid);
        public abstract void onFail();
        public void onProgressUpdate(int progress) {}
    }

    private ProtocolTask currentTask;

    public void execute(
            final String filePath,
            final FileCacheManager.FILE_TYPE fileType,
            final Listener listener) {
        final File file = new File(filePath);
        if (!file.exists()) {
            DLog.error(this, String.format("File: %s don't exist.", filePath));
            // A missing file fails at once through onFail, with no request sent and currentTask
            // left unchanged.
            listener.onFail();
        } else {
            CheckFileExistenceTask checkTask = new CheckFileExistenceTask();
            final String checkSum = ChecksumUtils.getMD5Checksum(filePath);
            checkTask.execute(checkSum, file.length(),
                    new CheckFileExistenceTask.ResponseHandler() {
                        @Override
                        public void onSuccess(int fid) {
                            // A fid of zero or less from the check sends the file through the
                            // upload branch below.
                            if (fid > 0) {
                                // We have found the file on the server, copy it to our cache dir.
                                if (FileCacheManager.getInstance().getCachedFilePath(fid) == null) {
                                    FileCacheManager.getInstance().cacheFile(file, fileType, fid, true);
                                }
                                listener.onSuccess(fid);
                            } else {
                                // We need to upload the file to server
                                DoUploadFileTask task = new DoUploadFileTask();
                                // Replaces checkTask as the cancel target once the existence check
                                // has answered.
                                currentTask = task;
                                task.execute(
                                        filePath,
                                        checkSum,
                                        new DoUploadFileTask.ResponseHandler() {
                                    @Override
                                    void onSuccess(int fid) {
                                        // We have succeeded to upload the file
                                        // save a copy of it to our local cache.
                                        if (FileCacheManager.getInstance().getCachedFilePath(fid) == null) {
                                            FileCacheManager.getInstance().cacheFile(file, fileType, fid, true);
                                        }
                                        listener.onSuccess(fid);
                                    }

                                    @Override
                                    void onProgressUpdate(int progress) {
                                        listener.onProgressUpdate(progress);
                                    }

                                    @Override
                                    public void onFailure() {
                                        listener.onFail();
                                    }
                                });
                            }

                        }

                        @Override
                        public void onFailure() {
                            listener.onFail();
                        }
                    });
            // Assigned after checkTask.execute returns; the upload branch later replaces it with
            // the upload task.
            currentTask = checkTask;
        }
    }

    @Override
    public void cancel() {
        if (currentTask != null) {
            currentTask.cancel();
        }
    }
}
