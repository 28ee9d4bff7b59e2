package com.melvavan.client.utils;

import android.database.Cursor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers. DLog's static setup calls copy, so nothing here may log through DLog.
 */
public class FileUtils {
	private FileUtils() {
	}

	/**
	 * Copies src over dst. False, without throwing, when either is null, src is missing or the
	 * copy fails.
	 */
	public static boolean copy(File src, File dst) {
		if (src == null || dst == null || !src.isFile()) {
			return false;
		}
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * The first row's value of column, closing the cursor. Null when there is no cursor, no row or
	 * no such column, as for a picked item that names no file.
	 */
	public static String firstString(Cursor cursor, String column) {
		if (cursor == null) {
			return null;
		}
		try {
			int columnIndex = cursor.getColumnIndex(column);
			return cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Deletes everything inside fileOrDir, and fileOrDir itself when deleteSelf is set. A missing
	 * path is left alone.
	 */
	public static void deleteRecursive(File fileOrDir, boolean deleteSelf) {
		File[] children = fileOrDir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child, true);
			}
		}
		if (deleteSelf) {
			fileOrDir.delete();
		}
	}
}
