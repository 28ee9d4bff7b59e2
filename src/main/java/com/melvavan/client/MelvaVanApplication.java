package com.melvavan.client;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.melvavan.client.models.CrashHandler;
import com.melvavan.client.utils.DLog;

public class MelvaVanApplication extends Application {

   /**
    * Set in onCreate. getSharePreferences dereferences it, so neither accessor may be used before
    * the application has been created.
    */
   private static Context context;

   public static final String SHARED_PREF_KEY_SSONID = "SSONID";
   public static final String SHARED_PREF_KEY_DRNO = "DRNO";
   public static final String SHARED_PREF_RECOMMENDATION_SIZE = "RECOMMENDATION_SIZE";
   public static final String SHARED_PREF_CREATE_MARKER_WIZARD_SHOWED = "CREATE_MARKER_WIZARD_SHOWED";
   public static final String SHARED_PREF_KEY_PREFIX_BULLETIN_VERSION = "BULLETIN_BOARD_VERSION_";
   public static String SERVER_NAME;

   public void onCreate() {
      super.onCreate();
      context = getApplicationContext();

      // Deploy crash handler to catch the un-caught exception
      CrashHandler crashHandler = CrashHandler.getInstance();

      // Register crash handler to default
      crashHandler.setAsDefaultUncaughtExceptionHandler();

      // Set server host
      SERVER_NAME = System.getProperty("melvavan.server", "app-server.example");

      // Print the memory limit
      DLog.info(this, "Memory size limited: " + Runtime.getRuntime().maxMemory()/1024/1024 + "M");
   }

   public static Context getAppContext() {
      return context;
   }

   /**
    * Every SHARED_PREF_* key above is stored in this one "MelvaVanShare" file; mode is passed
    * straight through.
    */
   public static SharedPreferences getSharePreferences(int mode) {
      return context.getSharedPreferences("MelvaVanShare", mode);
   }

}
