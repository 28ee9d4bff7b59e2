/*
 * Keeps a bound session's files downloaded and reports their progress. Binding registers a
 * WebSocket listener. A session-update push for the same sid, or a reconnect, runs updateSession,
 * and the content task's success handler turns the returned threads into ThreadStatus entries.
 * Each file that still needs fetching goes into one shared downloadList, which downloadWithFid,
 * doDownload and finishOneFile drain strictly one head at a time. Sound files first have their fid
 * resolved by GetAACFidTask. setSid must come before updateSession, because the sid is sent with
 * every request.
 */
package com.melvavan.client.models;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.melvavan.client.models.FileCacheManager.FILE_TYPE;
import com.melvavan.client.models.protocols.CancelableTask;
import com.melvavan.client.models.protocols.DownloadTask;
import com.melvavan.client.models.protocols.GetAACFidTask;
import com.melvavan.client.models.protocols.GetSessionContentTask;
import com.melvavan.client.models.protocols.RemoteFileInfo;
import com.melvavan.client.models.protocols.WebSocketService;
import com.melvavan.client.utils.DLog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * When binded, the service will help download session resource
 *
 */
public class SessionResourceService extends Service {

    /**
     * Callbacks have empty bodies, so a listener overrides only what it needs. onUpdateProgress
     * gets the position of the changed entry in the list returned by getThreadsStatus.
     */
    public static class Listener {
        public void onSessionUpdate(boolean success) {}
        public void onSessionNotExist() {}
        public void onUpdateProgress(int threadIdx) {}
    }

    public static class ThreadStatus {
        /**
         * Holds fids as they were first queued, so a sound file stays listed under its first fid
         * after lookup rewrites it. A marker copies its image thread's list, so finishing one file
         * removes it from both.
         */
        private LinkedList<Integer> downloadingFids;
        private int progress;
        /**
         * Only set for markers: the file count of the related image thread, which markers use as
         * their progress total.
         */
        private int relatedThreadFileNum;
        public GetSessionContentTask.SessionThread thread;
        public int getProgress() {
            return progress;
        }
        /**
         * Also true for a thread that never queued anything, such as one whose files were all
         * cached.
         */
        public boolean isFinished() {
            return downloadingFids.isEmpty();
        }
        private void updateProgress(int downloadProgress) {
            int totalFileNum;
            // A record thread always counts two files, screen and sound. Remark and delete
            // threads, and any other type, keep their old progress.
            switch(thread.type) {
                case THREAD_IMAGE:
                    totalFileNum = ((GetSessionContentTask.ImageThread)thread).files.size();
                    break;
                case THREAD_RECORD:
                    totalFileNum = 2;
                    break;
                case THREAD_MARKER:
                    totalFileNum = relatedThreadFileNum;
                    break;
                default:
                    return;
            }
            int doneFileNum = totalFileNum - downloadingFids.size();
            // Progress counts finished files plus the current file's 0-100 share. For example,
            // with 4 files, 1 still pending and 50 passed in: (3*100 + 50)/4 = 87. A thread with no
            // files to count has nothing to wait for.
            progress = totalFileNum == 0 ? 100 : (doneFileNum*100 + downloadProgress)/totalFileNum;
        }
        public ThreadStatus() {
            downloadingFids = new LinkedList<Integer>();
        }
    }

    /**
     * Equality is by fid alone, so downloadList.contains finds a file already queued by another
     * thread and it is fetched once.
     */
    private static class DowloadingFileInfo {
        RemoteFileInfo fileInfo;
        FILE_TYPE type;
        @Override
        public boolean equals(Object o){
            if (o.getClass() != this.getClass()) return false;
            return ((DowloadingFileInfo)o).fileInfo.fid == fileInfo.fid;
        }
    }

    private String sid;
    /**
     * The value returned by the last successful update. It is sent with the next request and reset
     * to 0 when the sid changes.
     */
    private int ltid = 0;
    /**
     * The head is the file now in work. It is popped only after finishOneFile confirms that the
     * finished fid is still the head's.
     */
    private LinkedList<DowloadingFileInfo> downloadList = new LinkedList<DowloadingFileInfo>();
    /**
     * Maps a sound file's first fid to the info that GetAACFidTask returned for it.
     */
    private HashMap<Integer, RemoteFileInfo> soundFidMap = new HashMap<Integer, RemoteFileInfo>();
    private List<ThreadStatus> threads = new LinkedList<ThreadStatus>();
    private List<Listener> listeners = new LinkedList<Listener>();
    private GetSessionContentTask getSessionContentTask;
    private DownloadTask downloadTask;

    /**
     * Whichever of the content, lookup or download tasks last started. Unbind and sid changes
     * cancel it through this field.
     */
    private CancelableTask currentTask;

    public class InterfaceBinder extends Binder {
        public List<ThreadStatus> getThreadsStatus() {
            return threads;
        }
        public void addListener(Listener listener) {
            DLog.info(SessionResourceService.this, "add: " + listener.getClass());
            listeners.add(listener);
        }
        public void removeListener(Listener listener) {
            DLog.info(SessionResourceService.this, "remove: " + listener.getClass());
            listeners.remove(listener);
        }
        /**
         * A different sid, compared without case, drops every task, queued file, sound mapping and
         * thread status, and restarts ltid at 0. Setting the same sid again, or the first sid,
         * changes nothing else.
         */
        public void setSid(String sid) {
            if (SessionResourceService.this.sid != null &&
                    !SessionResourceService.this.sid.equalsIgnoreCase(sid)) {
                DLog.error(this, "Double set for the sid, the old sid is: "
                    + SessionResourceService.this.sid);
                /* Reinit everything */
                if (getSessionContentTask != null) {
                    getSessionContentTask.cancel();
                    getSessionContentTask = null;
                }
                if (downloadTask != null) {
                    downloadTask.cancel();
                }
                // The sound file's fid lookup, if one runs, is the current task and must not
                // answer into the new session's queue.
                if (currentTask != null) {
                    currentTask.cancel();
                    currentTask = null;
                }
                downloadTask = null;
                ltid = 0;
                downloadList.clear();
                soundFidMap.clear();
                threads.clear();
            }
            SessionResourceService.this.sid = sid;
        }
        public String getSid() {
            return sid;
        }
        /**
         * A request still in flight is cancelled, so only the newest response lands in
         * updateHandler.
         */
        public void updateSession() {
            if (getSessionContentTask != null) {
                DLog.error(this, "Cancel the last update request!");
                getSessionContentTask.cancel();
                getSessionContentTask = null;
            }
            getSessionContentTask = new GetSessionContentTask();
            currentTask = getSessionContentTask;
            getSessionContentTask.execute(sid, ltid, updateHandler);
        }

        public HashMap<Integer, RemoteFileInfo> getSoundFidMap() {
            return soundFidMap;
        }

        public void setSoundFidMap(HashMap<Integer, RemoteFileInfo> soundFidMap) {
            SessionResourceService.this.soundFidMap = soundFidMap;
        }
    }

    /**
     * Session pushes and reconnects reach this service only between bind and unbind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        DLog.info(this, "Session resource bind");
        WebSocketService.getInstance().addListener(webSocketListener);
        return interfaceBinder;
    }

    /**
     * Listeners are cleared, so a new binding must add its own again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        DLog.info(this, "Session resource unbind");
        WebSocketService.getInstance().removelistener(webSocketListener);
        listeners.clear();
        if (currentTask != null)
            currentTask.cancel();
        return super.onUnbind(intent);
    }

    private InterfaceBinder interfaceBinder = new InterfaceBinder();

    private WebSocketService.Listener webSocketListener =
            new WebSocketService.Listener() {
        @Override
        public void onSessionUpdate(String updatedSid) {
            if (updatedSid.equalsIgnoreCase(sid)) {
                interfaceBinder.updateSession();
            }
        }
        @Override
        public void onReconnect() {
            interfaceBinder.updateSession();
            startDownloading();
        }
    };

    private GetSessionContentTask.ResponseHandler updateHandler =
            new GetSessionContentTask.ResponseHandler() {

        @Override
        public void onNotExist() {
            for (Listener listener : listeners)
                listener.onSessionNotExist();
        }

        @Override
        public void onFailure() {
            for(Listener listener : listeners)
                listener.onSessionUpdate(false);
        }

        @Override
        public void onSuccess(int ltid,
                List<GetSessionContentTask.SessionThread> threads) {
            currentTask = null;
            getSessionContentTask = null;
            SessionResourceService.this.ltid = ltid;
            // An empty or null list still stores the new ltid, yet listeners are told false.
            if (threads != null && threads.size() > 0) {
                /* Process all the thread definition returned one by one */
                for (GetSessionContentTask.SessionThread thread : threads) {
                    // The remark goes to the file with the same fid inside the image thread whose
                    // tid equals rtid. Only the first match is changed, and no status entry is
                    // added for the remark.
                    if (thread.type == GetSessionContentTask.THREAD_TYPE.THREAD_REMARK) {
                        /* Remark, just update the related image with the remark */
                        GetSessionContentTask.RemarkThread remarkThread = (GetSessionContentTask.RemarkThread)thread;
                        boolean isFound = false;
                        for (ThreadStatus existThreadStatus : SessionResourceService.this.threads) {
                            if (existThreadStatus.thread.type == GetSessionContentTask.THREAD_TYPE.THREAD_IMAGE &&
                                    remarkThread.rtid == existThreadStatus.thread.tid) {
                                GetSessionContentTask.ImageThread imageThread = (GetSessionContentTask.ImageThread)existThreadStatus.thread;
                                for (GetSessionContentTask.ImageFileInfo imageFileInfo : imageThread.files) {
                                    if (imageFileInfo.remoteFileInfo.fid == remarkThread.fid) {
                                        imageFileInfo.remark = remarkThread.remark;
                                        isFound = true;
                                        break;
                                    }
                                }
                                if (isFound)
                                    break;
                            }
                        }
                        if (!isFound)
                            DLog.error(SessionResourceService.this, "Related image not found for the remark: " + remarkThread.tid);
                        continue;
                    } else if (thread.type == GetSessionContentTask.THREAD_TYPE.THREAD_DELETE) {
                        /* Delete */
                        GetSessionContentTask.Deletethread deletethread = (GetSessionContentTask.Deletethread)thread;
                        for (int i = 0; i < SessionResourceService.this.threads.size(); i++) {
                            ThreadStatus threadStatus = SessionResourceService.this.threads.get(i);
                            if (threadStatus.thread.tid == deletethread.deletedTid) {
                                if (threadStatus.thread.type == GetSessionContentTask.THREAD_TYPE.THREAD_MARKER) {
                                    SessionResourceService.this.threads.remove(i);
                                    break;
                                } else {
                                    DLog.error(this, "We only handle deletion of markers");
                                }
                            }
                        }
                        continue;
                    }
                    ThreadStatus threadStatus = new ThreadStatus();
                    threadStatus.thread = thread;
                    switch(thread.type) {
                        case THREAD_MARKER:
                            // A marker has no files of its own. It borrows the related image
                            // thread's pending fids and file count, so its progress follows that
                            // image thread.
                            GetSessionContentTask.MarkerThread markerThread = (GetSessionContentTask.MarkerThread)thread;
                            boolean isFound = false;
                            for (ThreadStatus existThreadStatus : SessionResourceService.this.threads) {
                                switch(existThreadStatus.thread.type) {
                                    case THREAD_IMAGE:
                                        if (markerThread.rtid == existThreadStatus.thread.tid) {
                                            threadStatus.downloadingFids.addAll(existThreadStatus.downloadingFids);
                                            threadStatus.relatedThreadFileNum =
                                                    ((GetSessionContentTask.ImageThread)existThreadStatus.thread).files.size();
                                            isFound = true;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (isFound)
                                    break;
                            }
                            if (!isFound)
                                DLog.error(this, "Can't find the related resource for marker tid: " + markerThread.tid);
                            break;
                        case THREAD_IMAGE:
                            // A movie keeps the MOVIE cache type. Every other file type is cached
                            // as a still image.
                            GetSessionContentTask.ImageThread imageThread = (GetSessionContentTask.ImageThread)thread;
                            for (GetSessionContentTask.ImageFileInfo imageFileInfo : imageThread.files) {
                                putIntoDownloalQueueWhenNecessary(
                                        imageFileInfo.remoteFileInfo,
                                        threadStatus.downloadingFids,
                                        imageFileInfo.fileType == GetSessionContentTask.FILE_TYPE.MOVIE ? FILE_TYPE.MOVIE : FILE_TYPE.STILL_IMAGE);
                            }
                            break;
                        case THREAD_RECORD:
                            GetSessionContentTask.RecordThread recordThread = (GetSessionContentTask.RecordThread)thread;
                            putIntoDownloalQueueWhenNecessary(
                                    recordThread.screenFile,
                                    threadStatus.downloadingFids,
                                    FILE_TYPE.SCREEN);
                            putIntoDownloalQueueWhenNecessary(
                                    recordThread.soundFile,
                                    threadStatus.downloadingFids,
                                    FILE_TYPE.SOUND);
                            break;
                        default:
                            break;
                    }
                    // Sets the starting progress, for example 100 for a thread whose files were
                    // all cached.
                    threadStatus.updateProgress(0);
                    SessionResourceService.this.threads.add(threadStatus);
                }
                // Downloading starts before listeners are told, so the first progress may already
                // be running when onSessionUpdate(true) arrives.
                startDownloading();
                for (Listener listener : listeners)
                    listener.onSessionUpdate(true);
            } else {
                for (Listener listener : listeners)
                    listener.onSessionUpdate(false);
            }
        }

        @Override
        public void onSuccess() {
        }
    };

    private void putIntoDownloalQueueWhenNecessary(
            RemoteFileInfo fileInfo, LinkedList<Integer> downloadingFids, FILE_TYPE type) {
        // Sound files are queued even when cached, because the cached copy is checked after the
        // fid lookup. Other types are skipped when cached. A fid already in this thread's list is
        // not added twice.
        if ((type == FILE_TYPE.SOUND || FileCacheManager.getInstance().getCachedFilePath(fileInfo.fid) == null) &&
                !downloadingFids.contains(fileInfo.fid)) {
            downloadingFids.add(fileInfo.fid);
            DowloadingFileInfo dowloadingFileInfo = new DowloadingFileInfo();
            dowloadingFileInfo.fileInfo = fileInfo;
            dowloadingFileInfo.type = type;
            // The fid still goes into this thread's list when another thread queued the file, so
            // both threads see it finish.
            if (!downloadList.contains(dowloadingFileInfo))
                downloadList.add(dowloadingFileInfo);
        }
    }

    /**
     * downloadTask stays non-null from the start of a file until it finishes, so a second call
     * does not start a parallel chain.
     */
    private void startDownloading() {
        if (downloadTask == null)
            downloadNext();
    }

    private void downloadNext() {
        downloadWithFid(0);
    }

    /**
     * oriFid 0 means "use the head's own fid". Retries pass the first fid instead, because a
     * successful lookup has already rewritten the head's fid.
     */
    private void downloadWithFid(int oriFid) {
        if (downloadList.isEmpty())
            return;
        // Created before the type check, so a sound lookup also counts as a running download for
        // startDownloading.
        downloadTask = new DownloadTask();
        currentTask = downloadTask;
        final DowloadingFileInfo dowloadingFileInfo = downloadList.peek();
        if (dowloadingFileInfo.type == FILE_TYPE.SOUND) {
            // Example: sound fid 10 resolves to 25, so the head's fid becomes 25 and soundFidMap
            // maps 10 to 25. A failed download then retries with 10, which is looked up again
            // rather than 25.
            if (oriFid <= 0) {
                oriFid = dowloadingFileInfo.fileInfo.fid;
            }
            GetAACFidTask getAACFidTask = new GetAACFidTask();
            currentTask = getAACFidTask;
            final int originalFid = oriFid;
            getAACFidTask.execute(oriFid, new GetAACFidTask.ResponseHandler() {
                @Override
                public void onFailure() {
                    currentTask = null;
                    /* Retry */
                    DLog.error(this, "getAACFidTask failed, oriFid: " + originalFid);
                    downloadWithFid(originalFid);
                }

                @Override
                public void onSuccess(RemoteFileInfo updatedFileInfo) {
                    currentTask = null;
                    // The shared RemoteFileInfo is changed in place, so the record thread's
                    // soundFile sees the resolved fid and size too.
                    dowloadingFileInfo.fileInfo.fid = updatedFileInfo.fid;
                    dowloadingFileInfo.fileInfo.fileSize = updatedFileInfo.fileSize;
                    soundFidMap.put(originalFid, updatedFileInfo);
                    // A resolved file already in the cache finishes without any transfer.
                    if (FileCacheManager.getInstance().getCachedFilePath(updatedFileInfo.fid) != null) {
                        finishOneFile(originalFid);
                    } else {
                        doDownload(dowloadingFileInfo, originalFid);
                    }
                }
            });
        } else {
            doDownload(dowloadingFileInfo, dowloadingFileInfo.fileInfo.fid);
        }
    }

    /**
     * Downloads by the head's current fid but reports under oriFid, the key that the thread lists
     * hold.
     */
    private void doDownload(final DowloadingFileInfo dowloadingFileInfo, final int oriFid) {
        downloadTask.execute(dowloadingFileInfo.fileInfo.fid, sid,
                dowloadingFileInfo.type, dowloadingFileInfo.fileInfo.fileSize,
                new DownloadTask.Listener() {
            @Override
            public void onProgressUpdate(int progress) {
                // idx counts every status, finished or not, so it stays equal to the position in
                // the threads list.
                int idx = 0;
                for (ThreadStatus threadStatus : threads) {
                    if (!threadStatus.isFinished() &&
                            threadStatus.downloadingFids.contains(oriFid)) {
                        threadStatus.updateProgress(progress);
                        for (Listener listener : listeners) {
                            listener.onUpdateProgress(idx);
                        }
                    }
                    idx++;
                }
            }
            @Override
            public void onFinishWithResult(RESULT result) {
                currentTask = null;
                if (result == RESULT.SUCCESS) {
                    finishOneFile(oriFid);
                } else {
                    // A failed file stays at the head and is retried with no limit, so a
                    // persistent failure never lets later files start.
                    downloadTask = null;
                    /* Retry */
                    downloadWithFid(oriFid);
                }
            }
        });
    }

    /**
     * A callback that no longer matches the head is dropped. For a sound file the head's current
     * fid must equal the one mapped from oriFid, and for other files the head's fid must equal
     * oriFid.
     */
    private void finishOneFile(int oriFid) {
        DowloadingFileInfo dowloadingFileInfo = downloadList.peek();
        if (dowloadingFileInfo.type == FILE_TYPE.SOUND) {
            if (!soundFidMap.containsKey(oriFid) || dowloadingFileInfo.fileInfo.fid != soundFidMap.get(oriFid).fid)
                return;
        } else {
            if (dowloadingFileInfo.fileInfo.fid != oriFid)
                return;
        }
        /* The pointed file has been downloaded, finish it */
        downloadList.pop();
        int idx = 0;
        for (ThreadStatus threadStatus : threads) {
            // The cast picks remove(Object). A plain int would remove by index.
            if (!threadStatus.isFinished() &&
                    threadStatus.downloadingFids.remove((Integer)oriFid)) {
                threadStatus.updateProgress(0);
                for (Listener listener : listeners) {
                    DLog.info(SessionResourceService.this, "Finish index: " + idx);
                    listener.onUpdateProgress(idx);
                }
            }
            idx++;
        }
        // Cleared before downloadNext, so the next head starts and an empty queue leaves the
        // service idle.
        downloadTask = null;
        downloadNext();
    }
}
