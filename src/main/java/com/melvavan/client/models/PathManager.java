package com.melvavan.client.models;

import android.os.Environment;

import com.melvavan.client.MelvaVanApplication;
import com.melvavan.client.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * 位置信息在MelvaVanApplication.getAppContext().getFilesDir()下
 * -- FileCaches // 文件缓存
 * -- tmp // 临时文件
 */
public class PathManager {
    private static final String FILE_CACHE_DIR = "FileCaches";
    private static final String TEMP_DIR = "tmp";
    private static final String EXTERNAL_DIR = "/MelvaVanData";

    private static PathManager ourInstance = new PathManager();

    public static PathManager getInstance() {
        return ourInstance;
    }

    /**
     * Runs once, on first getInstance(). It empties tmp and the external MelvaVanData directory, so
     * temp files never outlive the process.
     */
    private PathManager() {
        File fileCacheDir = new File(MelvaVanApplication.getAppContext().getFilesDir(), FILE_CACHE_DIR);
        fileCacheDir.mkdirs();

        // clean up temporary directory, or create it if missing
        File tempDir = new File(MelvaVanApplication.getAppContext().getFilesDir(), TEMP_DIR);
        if (tempDir.exists()) {
            FileUtils.deleteRecursive(tempDir, false);
        } else {
            tempDir.mkdirs();
        }

        // clean up external directory
        File file = Environment.getExternalStorageDirectory();
        File dir = new File (file.getAbsolutePath() + EXTERNAL_DIR);
        FileUtils.deleteRecursive(dir, false);
    }

    /**
     * Package-private. FileCacheManager builds its cache file names under this directory.
     */
    String getFileCachePath() {
        return MelvaVanApplication.getAppContext().getFilesDir() + File.separator + FILE_CACHE_DIR;
    }

    /**
     * Restarts at 1 in every process, so names like tmp/1.jpg repeat across runs. This works only
     * because tmp is emptied at startup.
     */
    private static int currentFileIndex = 1;

    public String getTempFileName(String extName) {
        // Locks the singleton so concurrent callers get distinct numbers.
        synchronized (this) {
            return MelvaVanApplication.getAppContext().getFilesDir() + File.separator + TEMP_DIR +
                    File.separator + (currentFileIndex ++) + "." + extName;
        }
    }

    /**
     * Returns null if the temp file cannot be created. mkdir creates only the last directory
     * level.
     */
    public File createTemporaryFileExternalStorage(String prefix, String suffix)
    {
        // check if external dir exists, if not, create it
        File file = Environment.getExternalStorageDirectory();
        File dir = new File (file.getAbsolutePath() + EXTERNAL_DIR);
        if (!dir.exists())
        {
            dir.mkdir();
        }

        File tmpFile = null;
        try {
            tmpFile = File.createTempFile(prefix, suffix, dir);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return tmpFile;
    }
}
