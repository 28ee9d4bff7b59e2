/*
 * Uploads a crash log file, then registers the resulting fid and the version info through
 * DoUploadCrashLogTask. The local log is deleted whether the upload succeeds or fails, so each log
 * gets a single attempt.
 */
package com.melvavan.client.models.protocols;

import com.melvavan.client.utils.ChecksumUtils;
import com.melvavan.client.utils.DLog;

import java.io.File;

public class UploadCrashLogTask {
    public void execute(String errLogPath, final String versionInfo) {
        final File errorLog = new File(errLogPath);
        // A missing log only writes an error and returns, since this task has no callback to
        // report to.
        if (!errorLog.exists()) {
            DLog.error(this, "Log File " + errLogPath + " does not exist.");
            return;
        }
        DoUploadFileTask doUploadFileTask = new DoUploadFileTask();
        doUploadFileTask.executeForCrashLog(
                errLogPath,
                ChecksumUtils.getMD5Checksum(errLogPath),
                new DoUploadFileTask.ResponseHandler() {
                    @Override
                    void onSuccess(int fid) {
                        DoUploadCrashLogTask doUploadCrashLogTask =
                                new DoUploadCrashLogTask();
                        doUploadCrashLogTask.execute(fid, versionInfo);
                        // The file is deleted right after the registration request starts, without
                        // waiting for its result.
                        errorLog.delete();
                    }

                    @Override
                    public void onFailure() {
                        errorLog.delete();
                    }
                }
        );
    }
}
