/*
 * Formats a count for display: plain below 1000, otherwise thousands with one decimal and a K
 * suffix.
 */
package com.melvavan.client.utils;

public class CountUtils {
	public static String getShowString(int count){
		String result;
		if (count < 1000){
			result = "" + count;
		}
		else{
			// Adding 50 rounds to the nearest hundred: 1250 gives 1300/100 = 13, then 1.3K; 1249
			// gives 12, then 1.2K.
			result = (count + 50) / 100 / 10.0 + "K";
		}
		
		return result;
	}
}
