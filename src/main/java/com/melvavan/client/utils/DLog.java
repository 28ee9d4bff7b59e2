/*
 * Static logging facade writing through log4j to a file in the app's files directory. The static
 * block runs once, on first use, and starts a fresh log each run. If the previous run left the
 * error marker file, its log is first copied to the error log file. Callers set the marker with
 * createErrorMarkerFile and clear it with removeErrorMarkerFile; hasError reports it.
 */
package com.melvavan.client.utils;

import com.melvavan.client.MelvaVanApplication;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DLog {
	private static File errorMarkerFile;
	private static File errorLogFile;
	private static final Logger log;

	static {
		// Needs the application context to be available when DLog is first touched, since every
		// path below comes from it.
		final LogConfigurator logConfigurator = new LogConfigurator();

		String logFilePath = MelvaVanApplication.getAppContext().getFilesDir() + File.separator + "melvavan.log";
		
		 File logFile = new File(logFilePath);
		 errorMarkerFile = new File(MelvaVanApplication.getAppContext().getFilesDir() + File.separator + "melvavan_error_marker");
		 errorLogFile= new File(MelvaVanApplication.getAppContext().getFilesDir() + File.separator + "melvavan_error.log");
		 
		 // Keep the previous log if the last run left an error marker, then start a fresh log
		 if(logFile.exists()){
			 // The copy must happen before the delete below, or the previous run's log is lost.
			 if(errorMarkerFile.exists()){
				FileUtils.copy(logFile, errorLogFile);
			 }
			 logFile.delete();
		 }

		logConfigurator.setFileName(logFilePath);

		logConfigurator.setFilePattern("%d %-5p - %m%n");
		logConfigurator.setLogCatPattern("%-5p - %m%n");
		// org.apache loggers are limited to ERROR, and the INFO root level drops every debug()
		// call.
		logConfigurator.setLevel("org.apache", Level.ERROR);
		logConfigurator.setUseLogCatAppender(false);
		logConfigurator.setUseFileAppender(true);
		logConfigurator.setRootLevel(Level.INFO);
        
		logConfigurator.configure();
		
		 log = Logger.getLogger("");
	}
	
	public static void error(Object from, Object msg) {
		// Class.toString adds a "class " prefix, so lines read "class com.x.Y: msg"; a null from
		// throws NullPointerException.
		log.error(from.getClass() + ": " + msg);
	}

	public static void info(Object from, Object msg) {
		log.info(from.getClass() + ": " + msg);
	}
	
	public static void operationRecord(Object from, Object msg) {
		log.info("operation record " + from.getClass() + ": " + msg);
	}

	public static void debug(Object from, Object msg) {
		log.debug(from.getClass() + ": " + msg);
	}
	
	public static boolean hasError(){
		return errorMarkerFile.exists();
	}
	
	public static void createErrorMarkerFile(){
		try {
			// createNewFile leaves an existing marker untouched; an IOException is ignored, so
			// hasError may stay false.
			errorMarkerFile.createNewFile();
		} catch (IOException e) {
			
		}
	}
	
	public static void removeErrorMarkerFile(){
		errorMarkerFile.delete();
	}
	
	public static String getErrorLogFilePath(){
		return errorLogFile.getAbsolutePath();
	}

	public static void deleteErrorLogFile() {
		errorLogFile.delete();
	}
}
