/*
 * Keeps a local cache of files keyed by an integer fid. Each file sits under the cache directory,
 * and a SQLite table records its size, type code, path and last access time; a second table holds
 * optional video metadata. cacheFile moves or copies the file into place, then writes both rows in
 * one transaction. getCachedFilePath returns the path only while the file on disk still has the
 * recorded size; otherwise it drops the row. getVideoAttributes reads the second table back,
 * turning Long.MIN_VALUE sentinels into null dates. The single instance owns the database handle
 * and creates the schema when the class is initialised.
 */
package com.melvavan.client.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvavan.client.MelvaVanApplication;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.utils.FileUtils;

import java.io.File;
import java.util.Date;

/**
 * 本质是对文件功能的封装，将缓存文件的信息记录在数据库中
 */
public class FileCacheManager {
    /**
     * Each constant carries an explicit int code that cacheFile writes to the FileType column, so
     * stored codes do not depend on declaration order; the constant also picks the file extension.
     */
    public enum FILE_TYPE {
        STILL_IMAGE(0),
        MOVIE(1),
        SOUND(2),
        SCREEN(3),
        PPT_META_DATA(4);

        private final int value;

        FILE_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private static String FILE_BASE_INFO_TABLE = "FILE_BASE_INFO";
    private static String VIDEO_FILE_INFO_TABLE = "VIDEO_FILE_INFO";

    private static String FID_COLUMN = "Fid";
    private static String LAST_ACCESS_TIME_COLUMN = "LastAccessTime";
    private static String FILE_SIZE_COLUMN = "FileSize";
    private static String FILE_TYPE_COLUMN = "FileType";
    private static String FILE_PATH_COLUMN = "FilePath";

    /**
     * Columns of the video table, which shares Fid as its key with the base table.
     */
    private static String FRAME_RATE_COLUMN = "FrameRate";
    private static String PATIENT_GENDER_COLUMN = "PatientGender";
    private static String PATIENT_DOB_COLUMN = "PatientDob";
    private static String IMAGE_DATE_COLUMN = "ImageDate";
    private static String MODALITY_COLUMN = "Modality";

    /**
     * Created eagerly, so the first use of the class opens the database and needs the application
     * context to be ready.
     */
    private static FileCacheManager ourInstance = new FileCacheManager();
    private SQLiteDatabase db;

    public static FileCacheManager getInstance() {
        return ourInstance;
    }

    private FileCacheManager() {
        // CREATE TABLE IF NOT EXISTS keeps rows from earlier runs, and Fid is the primary key in
        // both tables, so each table holds at most one row per fid.
        db = MelvaVanApplication.getAppContext().openOrCreateDatabase("file_cache_db", Context.MODE_PRIVATE, null);
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (%s int PRIMARY KEY, %s int NOT NULL, %s int NOT NULL, %s int NOT NULL, %s varchar(255))",
                FILE_BASE_INFO_TABLE, FID_COLUMN, LAST_ACCESS_TIME_COLUMN, FILE_SIZE_COLUMN, FILE_TYPE_COLUMN, FILE_PATH_COLUMN));
        // PatientDob and ImageDate hold epoch milliseconds as int8 and are NOT NULL, which is why
        // missing dates are written as a sentinel.
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (%s int PRIMARY KEY, %s int NOT NULL, %s int NOT NULL, %s int8 NOT NULL, %s int8 NOT NULL, %s varchar(255))",
                VIDEO_FILE_INFO_TABLE, FID_COLUMN, FRAME_RATE_COLUMN, PATIENT_GENDER_COLUMN, PATIENT_DOB_COLUMN, IMAGE_DATE_COLUMN, MODALITY_COLUMN));
    }

    /**
     * Same as the full overload with no video attributes, so only the base row is written.
     */
    public boolean cacheFile(File file, FILE_TYPE fileType, int fid, boolean needToCopyFile) {
        return cacheFile(file, fileType, fid, null, needToCopyFile);
    }

    public boolean cacheFile(File file, FILE_TYPE fileType, int fid, VideoAttributes videoAttr, boolean needToCopyFile) {
        DLog.info(this, "Cache file: " + file + " for fid: " + fid);
        // The name depends only on fid and type, so re-caching a fid targets the same file; for
        // example, fid 42 as MOVIE becomes <filesDir>/FileCaches/42.mp4.
        String path = PathManager.getInstance().getFileCachePath() + File.separator + fid + ".";
        switch (fileType) {
            case STILL_IMAGE:
                path += "png";
                break;
            case MOVIE:
                path += "mp4";
                break;
            // SOUND shares the mp4 extension with MOVIE, so the two types are told apart only by
            // the stored type code.
            case SOUND:
                path += "mp4";
                break;
            case SCREEN:
                path += "scr";
                break;
            case PPT_META_DATA:
                path += "dat";
                break;
        }

        boolean ret = false;
        // With needToCopyFile false the file is moved by rename. If the rename fails, the
        // condition below falls back to copying; with true, it copies straight away and the source
        // stays.
        if (!needToCopyFile)
            ret = file.renameTo(new File(path));
        if (ret || FileUtils.copy(file, new File(path))) {
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put(FID_COLUMN, fid);
                values.put(LAST_ACCESS_TIME_COLUMN, System.currentTimeMillis());
                // The size is read from the destination after the move or copy; getCachedFilePath
                // later compares the file against this value.
                values.put(FILE_SIZE_COLUMN, new File(path).length());
                values.put(FILE_TYPE_COLUMN, fileType.getValue());
                values.put(FILE_PATH_COLUMN, path);
                db.insert(FILE_BASE_INFO_TABLE, null, values);
                if (videoAttr != null) {
                    values = new ContentValues();
                    values.put(FID_COLUMN, fid);
                    values.put(FRAME_RATE_COLUMN, videoAttr.frameRate);
                    values.put(PATIENT_GENDER_COLUMN, videoAttr.gender);
                    // Null dates are stored as Long.MIN_VALUE because the columns are NOT NULL;
                    // getVideoAttributes maps that value back to null.
                    if (videoAttr.patientDob != null) {
                        values.put(PATIENT_DOB_COLUMN, videoAttr.patientDob.getTime());
                    } else {
                        values.put(PATIENT_DOB_COLUMN, Long.MIN_VALUE);
                    }
                    if (videoAttr.imageDate != null) {
                        values.put(IMAGE_DATE_COLUMN, videoAttr.imageDate.getTime());
                    } else {
                        values.put(IMAGE_DATE_COLUMN, Long.MIN_VALUE);
                    }
                    values.put(MODALITY_COLUMN, videoAttr.modality);
                    db.insert(VIDEO_FILE_INFO_TABLE, null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                // If an insert throws before setTransactionSuccessful, endTransaction rolls both
                // rows back and the exception propagates.
                db.endTransaction();
            }
            // True means the file was placed; the return values of the inserts are not checked.
            return true;
        }
        return false;
    }

    /**
     * Returns null when no video row exists for fid; it does not check that the cached file itself
     * is still present.
     */
    public VideoAttributes getVideoAttributes(int fid) {
        Cursor cursor = db.query(VIDEO_FILE_INFO_TABLE, null, FID_COLUMN + " = ?",
                new String[]{"" + fid}, null, null, null);
        VideoAttributes videoAttr = null;
        if (cursor.getCount() > 0) {
            videoAttr = new VideoAttributes();
            cursor.moveToFirst();
            videoAttr.frameRate = cursor.getInt(cursor.getColumnIndex(FRAME_RATE_COLUMN));
            videoAttr.gender = cursor.getInt(cursor.getColumnIndex(PATIENT_GENDER_COLUMN));
            long tempValue = cursor.getLong(cursor.getColumnIndex(PATIENT_DOB_COLUMN));
            // Sentinel check that restores a null date; for example, a stored DOB of
            // Long.MIN_VALUE leaves patientDob null.
            if (tempValue != Long.MIN_VALUE) {
                videoAttr.patientDob = new Date(tempValue);
            }
            tempValue = cursor.getLong(cursor.getColumnIndex(IMAGE_DATE_COLUMN));
            if (tempValue != Long.MIN_VALUE) {
                videoAttr.imageDate = new Date(tempValue);
            }
            videoAttr.modality = cursor.getString(cursor.getColumnIndex(MODALITY_COLUMN));
        }
        cursor.close();
        return videoAttr;
    }

    public String getCachedFilePath(int fid) {
        return getCachedFilePath(fid, false);
    }

    /**
     * A hit needs a row, an existing file and a matching size; anything else returns null after
     * clearing the stale entry.
     */
    public String getCachedFilePath(int fid, boolean updateLastTime) {
        Cursor cursor = db.query(FILE_BASE_INFO_TABLE, null, FID_COLUMN + " = ?",
                new String[]{"" + fid}, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String path = cursor.getString(cursor.getColumnIndex(FILE_PATH_COLUMN));
            File file = new File(path);
            if (file.exists()) {
                // For example, a recorded size of 1000 with 900 bytes on disk deletes the file,
                // then the row below, and returns null.
                if (file.length() == cursor.getLong(cursor.getColumnIndex(FILE_SIZE_COLUMN))) {
                    // The access time is refreshed only on a hit and only when the caller asks for
                    // it.
                    if (updateLastTime) {
                        ContentValues values = new ContentValues();
                        values.put(LAST_ACCESS_TIME_COLUMN, System.currentTimeMillis());
                        db.update(FILE_BASE_INFO_TABLE, values, FID_COLUMN + " = ?", new String[]{"" + fid});
                    }
                    cursor.close();
                    DLog.info(this, "Got file: " + path + " for fid: " + fid);
                    return path;
                } else {
                    file.delete();
                }
            }
            // Reached when the file is missing or its size mismatched; only the base row is
            // deleted, and any video row for the fid stays.
            db.delete(FILE_BASE_INFO_TABLE, FID_COLUMN + " = ?", new String[]{"" + fid});
        }
        cursor.close();
        return null;
    }
}
