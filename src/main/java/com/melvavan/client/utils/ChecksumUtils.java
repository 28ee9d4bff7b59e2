/*
 * Computes MD5 digests of a file or a string and renders them as lowercase hex. Files are read in
 * 1024-byte chunks; read or algorithm failures print a stack trace and yield null.
 */
package com.melvavan.client.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ChecksumUtils {
	/**
	 * Returns null when the file cannot be opened or read, or MD5 is unavailable.
	 */
	private static byte[] createChecksum(String filename) {
		InputStream fis;
		byte[] complete = null;
		try {
			fis = new FileInputStream(filename);
			byte[] buffer = new byte[1024];
			MessageDigest md = MessageDigest.getInstance("MD5");
			int numRead;
			do {
				numRead = fis.read(buffer);
				if (numRead > 0) {
					md.update(buffer, 0, numRead);
				}
			} while (numRead != -1);
			fis.close();
			complete = md.digest();

		} catch (NoSuchAlgorithmException | IOException e) {
			e.printStackTrace();
		}
		return complete;
	}

	private static String toHexString(byte[] complete){
		String result = "";
		for (byte b : complete) {
			// Adding 0x100 forces three hex digits and substring(1) keeps the last two, so leading
			// zeros survive: 0x0A becomes 0x10A, "10a", then "0a".
			result += Integer.toString((b & 0xff) + 0x100, 16).substring(1);
		}

		return result;
	}
	
	public static String calcMD5ForString(String src){
		String result = null;
		try{
		    MessageDigest md = MessageDigest.getInstance("MD5");
		    // getBytes uses the platform default charset, so non-ASCII input hashes according to
		    // that charset.
		    md.update(src.getBytes(), 0, src.getBytes().length);
		    result = toHexString(md.digest());
		}
		catch (NoSuchAlgorithmException e){
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static String getMD5Checksum(String filename) {
		byte[] b = createChecksum(filename);
		// null when the file cannot be read
		return b == null ? null : toHexString(b);
	}

}
