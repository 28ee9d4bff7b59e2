/*
 * Shows an image identified by a numeric fid, loading it from the local file cache or downloading
 * it first. setRemoteSource looks up a cached path through FileCacheManager; when there is none it
 * registers a DownloadHandler with PreviewDownloadMgr, whose onFinished callback reads the cache
 * again. Both routes end in the parent's resetCorneredImage, which draws the path or the default
 * image. removeRemoteSource runs before every new load, so this view keeps at most one registered
 * handler.
 */
package com.melvavan.client.views;

import android.content.Context;
import android.util.AttributeSet;

import com.melvavan.client.models.FileCacheManager;
import com.melvavan.client.models.PreviewDownloadMgr;

public class RemoteImageView extends RoundCornerImageView {
    /**
     * The fid of the last setRemoteSource call; values of zero or below mean no image.
     */
    private int currentFid = -1;
    private DownloadListener downloadListener;
    private DownloadHandler downloadHandler;

    public void setDownloadListener(DownloadListener listener) {
        this.downloadListener = listener;
    }

    public RemoteImageView(Context context) {
        super(context);
    }

    public RemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RemoteImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void removeRemoteSource() {
        if(downloadHandler != null) {
            // The same handler instance that was registered is passed back, so the manager can
            // match it to this view's request.
            PreviewDownloadMgr.getInstance().undownloadFid(downloadHandler.fid, downloadHandler);
            downloadHandler = null;
        }
        imageFilePath = null;
        resetCorneredImage();
    }

    public void setRemoteSource(int fid, int size) {
        setRemoteSource(fid, "-1", size);
    }

    public void setRemoteSource(int fid, String fileOwner, int size) {
        // Same fid as the last call, still shown or loading: the listener is notified but nothing
        // is reloaded. After removeRemoteSource the fid loads again. Because currentFid starts at
        // -1, a first call with -1 only notifies.
        if (currentFid == fid && (fid <= 0 || imageFilePath != null || downloadHandler != null)) {
            if (downloadListener != null) {
                downloadListener.onFinish();
            }
        }
        else {
            currentFid = fid;
            // A non-positive fid clears the view to its default image, and the listener is not
            // notified.
            if (currentFid <= 0) {
                removeRemoteSource();
            } else {
                removeRemoteSource();
                // A null result means the file is not on disk yet.
                imageFilePath = FileCacheManager.getInstance().getCachedFilePath(fid);
                if (imageFilePath == null) {
                    // The handler keeps its own fid, so removeRemoteSource cancels the right
                    // download even after currentFid has changed.
                    downloadHandler = new DownloadHandler(fid);
                    PreviewDownloadMgr.getInstance().downloadFid(fid, fileOwner, size, downloadHandler);
                } else {
                    if (downloadListener != null) {
                        downloadListener.onFinish();
                    }
                    resetCorneredImage();
                }
            }
        }

    }

    /**
     * This inner class is not static, so it writes the enclosing view's imageFilePath and calls
     * its redraw.
     */
    private class DownloadHandler implements PreviewDownloadMgr.Handler {
        private int fid = -1;

        DownloadHandler(int fid) {
            this.fid = fid;
        }

        @Override
        public void onFinished() {
            // The cache is read again after the download; if it still has no path,
            // resetCorneredImage shows the default image.
            imageFilePath = FileCacheManager.getInstance().getCachedFilePath(fid);
            if(downloadListener != null) {
                downloadListener.onFinish();
            }
            resetCorneredImage();
        }
    }

    public interface DownloadListener {
        public void onFinish();
    }

}
