/*
 * Exercises the client's file and session protocol tasks against the stub server with a logged-in
 * test user. Uploads go through a blocking helper that waits for the task's listener. The tests
 * check the stored bytes and MD5, and that a repeated upload reuses the stored file. They also
 * check that a large download reports progress ending at 100, and that a request with an unknown
 * session token logs the user out and ends the process.
 */
package com.melvavan.client.models.protocols;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvavan.client.MelvaVanApplication;
import com.melvavan.client.ServerTestBase;
import com.melvavan.client.models.FileCacheManager;
import com.melvavan.client.utils.ChecksumUtils;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class ProtocolTest extends ServerTestBase {

   /**
    * Blocks until the listener answers: 0 means no answer yet and -1 means failure, so an id of 0
    * from the server would never end the wait.
    */
   private static int upload(File file) {
      final int[] fid = new int[1];
      new UploadTask().execute(file.getPath(), FileCacheManager.FILE_TYPE.STILL_IMAGE, new UploadTask.Listener() {
         public void onSuccess(int id) { fid[0] = id; }
         public void onFail() { fid[0] = -1; }
      });
      waitFor("upload", () -> fid[0] != 0);
      return fid[0];
   }

   @Test
   public void uploadKeepsSizeAndChecksumAndAKnownFileIsNotSentAgain() throws Exception {
      login("alice@example.com", "alice123");
      byte[] data = new byte[70000];
      // Random content keeps the first upload from matching a file the server already holds.
      new Random().nextBytes(data);
      File file = new File(MelvaVanApplication.getAppContext().getCacheDir(), "upload.png");
      Files.write(file.toPath(), data);

      int fid = upload(file);
      synchronized (server.store()) {
         // The store is read under its own lock, as in every check here.
         assertArrayEquals(data, server.store().files.get(fid).data);
         // Both checksums are lowercased, so the case of the hex digits does not matter.
         assertEquals(ChecksumUtils.getMD5Checksum(file.getPath()).toLowerCase(), server.store().files.get(fid).md5.toLowerCase());
      }
      // The file count taken after the first upload is the baseline that the second upload must
      // not raise.
      int files;
      synchronized (server.store()) {
         files = server.store().files.size();
      }
      // The same content is found by its checksum and size
      assertEquals(fid, upload(file));
      synchronized (server.store()) {
         assertEquals(files, server.store().files.size());
      }
   }

   @Test
   public void downloadOfA22MBFileReportsProgressWithin0To100() throws Exception {
      login("alice@example.com", "alice123");
      byte[] data = new byte[22000000];
      new Random().nextBytes(data);
      File file = new File(MelvaVanApplication.getAppContext().getCacheDir(), "big.png");
      Files.write(file.toPath(), data);
      int fid = upload(file);
      final List<Integer> progress = new ArrayList<>();
      final DownloadTask.Listener.RESULT[] result = new DownloadTask.Listener.RESULT[1];
      // data.length is passed as the expected size of the download.
      new DownloadTask().execute(fid, FileCacheManager.FILE_TYPE.STILL_IMAGE, data.length, new DownloadTask.Listener() {
         public void onFinishWithResult(RESULT r) { result[0] = r; }
         public void onProgressUpdate(int p) { progress.add(p); }
      });
      waitFor("download", () -> result[0] != null);
      assertEquals(DownloadTask.Listener.RESULT.SUCCESS, result[0]);
      // Collections.min and max throw on an empty list, so this also requires at least one
      // progress report.
      assertTrue(Collections.min(progress) >= 0 && Collections.max(progress) == 100);
   }

   @Test
   public void staleTokenLogsOutAndEndsTheApp() {
      login("alice@example.com", "alice123");
      // A token the server no longer knows
      ProtocolCommon.getInstance().ssonID = "stale";
      final boolean[] answered = new boolean[1];
      // The app ends itself with System.exit(0); the test stops that exit
      SecurityManager previous = System.getSecurityManager();
      // The empty checkPermission overrides allow every other action, including restoring the
      // previous manager in finally; only exit is refused.
      System.setSecurityManager(new SecurityManager() {
         public void checkPermission(Permission perm) {}
         public void checkPermission(Permission perm, Object context) {}
         public void checkExit(int status) { throw new SecurityException("exit " + status); }
      });
      try {
         new InformationFeedbackTask().execute("hello", new ProtocolTask.ResponseHandler() {
            public void onSuccess() { answered[0] = true; }
            public void onFailure() { answered[0] = true; }
         });
         // The condition never holds, so the block should end with the SecurityException from the
         // exit; if the wait returns instead, fail reports it.
         waitFor("the answer -100", () -> false);
         fail("no exit");
      } catch (SecurityException e) {
         assertEquals("exit 0", e.getMessage());
      } finally {
         System.setSecurityManager(previous);
      }
      // The process is expected to end before either handler runs, with the login and the stored
      // token already cleared.
      assertFalse(answered[0]);
      assertFalse(LoginInfoHelper.isLogined());
      assertFalse(MelvaVanApplication.getSharePreferences(0).contains(ProtocolCommon.KEY_SSONID));
   }
}
