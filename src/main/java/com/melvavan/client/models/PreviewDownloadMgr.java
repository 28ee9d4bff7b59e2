/*
 * Shares one still-image download per fid among several callers. downloadFid starts a DownloadTask
 * only when no entry exists for that fid, then adds the caller's handler to that fid's list. On
 * success each handler still listed gets onFinished; on failure only an error is logged. Either
 * way the entry is removed, so a later downloadFid starts afresh. undownloadFid only drops a
 * handler and never stops the download.
 */
package com.melvavan.client.models;

import com.melvavan.client.models.protocols.DownloadTask;
import com.melvavan.client.utils.DLog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PreviewDownloadMgr {
    private static PreviewDownloadMgr ourInstance = new PreviewDownloadMgr();

    // handle Preview node downloading, there are two steps:
    // 1.call downloadFid to ask for download, it will work with already downloading task.
    // 2.call undownloadFid to stop being notified, the download itself goes on.

    public interface Handler {
        void onFinished();
    }
    public static PreviewDownloadMgr getInstance() {
        return ourInstance;
    }

    /**
     * Holds an entry from the first downloadFid for a fid until its task reports a result.
     */
    private Map<Integer, DownloadingInfo> downloadingInfoMap = new HashMap<Integer, DownloadingInfo>();

    public void undownloadFid(int fid, Handler handler) {
        // Does nothing when the fid is not downloading; otherwise it removes the first matching
        // handler.
        if (downloadingInfoMap.containsKey(fid)) {
            downloadingInfoMap.get(fid).handlers.remove(handler);
        }
    }

    /**
     * sid and fileSize are used only by the call that starts the download; later calls for the
     * same fid ignore them.
     */
    public void downloadFid(final int fid, String sid, int fileSize, Handler handler) {
        if (!downloadingInfoMap.containsKey(fid)) {
            DownloadingInfo info = new DownloadingInfo();
            info.downloadTask = new DownloadTask();
            info.handlers = new LinkedList<Handler>();
            info.downloadTask.execute(fid, sid, FileCacheManager.FILE_TYPE.STILL_IMAGE, fileSize, new DownloadTask.Listener() {
                @Override
                public void onFinishWithResult(DownloadTask.Listener.RESULT result) {
                    if (DownloadTask.Listener.RESULT.SUCCESS == result) {
                        DownloadingInfo info = downloadingInfoMap.get(fid);
                        for (Handler handler : info.handlers) {
                            handler.onFinished();
                        }
                    } else {
                        // On failure the listed handlers are not called at all.
                        DLog.error(this, "Error download for fid: " + fid);
                    }
                    downloadingInfoMap.remove(fid);
                }
            });
            // The entry is stored before the handler is added below, so the first caller's handler
            // joins the same list as later callers' handlers.
            downloadingInfoMap.put(fid, info);
        }
        DownloadingInfo info = downloadingInfoMap.get(fid);
        info.handlers.add(handler);
    }

    private PreviewDownloadMgr() {

    }

    private class DownloadingInfo {
        DownloadTask downloadTask;
        List<PreviewDownloadMgr.Handler> handlers;
    }
}
