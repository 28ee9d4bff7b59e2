/*
 * Uploads a still image in three chained steps: it makes and uploads a preview, then uploads the
 * full file, then UploadStillImageTask links both returned fids to sid. Each step starts only from
 * the previous step's success callback, and any failure ends with onFinish(false). Progress is
 * mapped so the preview covers 0–5 and the full image 5–100. currentTask follows the upload in
 * flight so cancel stops that one; the final linking task is not tracked.
 */
package com.melvavan.client.models;

import com.melvavan.client.models.protocols.CancelableTask;
import com.melvavan.client.models.protocols.UploadStillImageTask;
import com.melvavan.client.models.protocols.UploadTask;
import com.melvavan.client.utils.ImageUtils;

public class ImageUploader {
    /**
     * Reassigned as each upload starts, so it always points at the most recently started upload.
     */
    private CancelableTask currentTask;

    /**
     * onProgressUpdate defaults to a no-op, so only onFinish must be implemented.
     */
    abstract public static class Listener {
        public void onProgressUpdate(int progress) {}
        abstract public void onFinish(boolean success);
    }

    public void startUpload(final String filePath, final String sid, final Listener listener) {
        String previewFilePath = ImageUtils.createPreviewFile(filePath, 200);

        UploadTask previewTask = new UploadTask();
        currentTask = previewTask;
        previewTask.execute(previewFilePath, FileCacheManager.FILE_TYPE.STILL_IMAGE, new UploadTask.Listener() {
            @Override
            public void onSuccess(final int pFid) {
                UploadTask imageTask = new UploadTask();
                currentTask = imageTask;
                imageTask.execute(filePath, FileCacheManager.FILE_TYPE.STILL_IMAGE, new UploadTask.Listener() {
                    @Override
                    public void onSuccess(int fid) {
                        UploadStillImageTask task = new UploadStillImageTask();
                        // The preview fid is passed before the full-image fid, both as strings.
                        task.execute(sid, pFid + "", fid + "", new UploadStillImageTask.ResponseHandler() {
                            @Override
                            public void onSuccess(int tid) {
                                listener.onFinish(true);
                            }

                            @Override
                            public void onFailure() {
                                listener.onFinish(false);
                            }
                        });
                    }

                    @Override
                    public void onFail() {
                        listener.onFinish(false);
                    }

                    @Override
                    public void onProgressUpdate(int progress) {
                        // The full upload fills 5–100 with integer division; for example, 50 maps
                        // to 5 + 4750/100 = 52, and 100 maps to 100.
                        listener.onProgressUpdate(5 + progress * 95 / 100);
                    }
                });
            }

            @Override
            public void onFail() {
                listener.onFinish(false);
            }

            @Override
            public void onProgressUpdate(int progress) {
                // The preview fills only 0–5; for example, 50 maps to 250/100 = 2, and 100 maps to
                // 5.
                listener.onProgressUpdate(progress * 5 / 100);
            }
        });
    }

    /**
     * Does nothing when no upload has started yet.
     */
    public void cancel() {
        if (currentTask != null) {
            currentTask.cancel();
        }
    }
}
