package com.melvavan.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvavan.client.models.protocols.LoginInfoHelper;
import com.melvavan.client.models.protocols.LoginTask;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubserver.SharedServer;
import stubserver.StubServer;

/**
 * Runs each test in Robolectric against the server stand-in, started once per test JVM, as a guest.
 */
@RunWith(ServerTestBase.Runner.class)
public abstract class ServerTestBase {

   /**
    * Keeps the stand-in's classes, and the org.json it keeps its state in, out of Robolectric's
    * sandboxes, so one server serves every sandbox and its state reads the same from each.
    */
   public static class Runner extends RobolectricTestRunner {
      public Runner(Class<?> testClass) throws InitializationError {
         super(testClass);
      }

      @Override
      protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
         return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                 .doNotAcquirePackage("stubserver").doNotAcquirePackage("org.json").build();
      }
   }

   protected static StubServer server;

   @BeforeClass
   public static void startServer() throws Exception {
      server = SharedServer.get();
   }

   @Before
   public void startAsGuest() {
      // PathManager makes its folders once per process; each test has a new files folder
      File files = RuntimeEnvironment.getApplication().getFilesDir();
      new File(files, "FileCaches").mkdirs();
      new File(files, "tmp").mkdirs();
      LoginInfoHelper.logout();
   }

   /**
    * Runs the main looper, where the app's network callbacks arrive, until the condition holds.
    */
   protected static void waitFor(String what, BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 20000;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end)
            fail("Timed out waiting for " + what);
         shadowOf(Looper.getMainLooper()).idle();
         try {
            Thread.sleep(10);
         } catch (InterruptedException e) {
            throw new RuntimeException(e);
         }
      }
      shadowOf(Looper.getMainLooper()).idle();
   }

   /**
    * Logs in through the app's own LoginTask; the password is plain text.
    */
   protected static void login(String account, String password) {
      final String[] result = new String[1];
      new LoginTask().execute(account, password, new LoginTask.ResponseHandler() {
         @Override
         public void onSuccess() {
            result[0] = "ok";
         }

         @Override
         public void onFailure() {
            result[0] = "failure";
         }

         @Override
         public void onAuthFailed() {
            result[0] = "auth failed";
         }
      });
      waitFor("login of " + account, () -> result[0] != null);
      if (!"ok".equals(result[0]))
         fail("Login of " + account + ": " + result[0]);
   }
}
