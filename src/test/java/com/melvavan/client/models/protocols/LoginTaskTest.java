package com.melvavan.client.models.protocols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvavan.client.ServerTestBase;

import org.junit.Test;

public class LoginTaskTest extends ServerTestBase {

   @Test
   public void goodPasswordLogsInAndBadOneIsRefused() {
      login("alice@example.com", "alice123");
      assertTrue(LoginInfoHelper.isLogined());
      assertEquals("1001", LoginInfoHelper.getCurrentDrNo());

      LoginInfoHelper.logout();
      final String[] result = new String[1];
      new LoginTask().execute("alice@example.com", "wrong-password", new LoginTask.ResponseHandler() {
         public void onSuccess() { result[0] = "ok"; }
         public void onFailure() { result[0] = "failure"; }
         public void onAuthFailed() { result[0] = "auth failed"; }
      });
      waitFor("refusal", () -> result[0] != null);
      assertEquals("auth failed", result[0]);
      assertEquals(false, LoginInfoHelper.isLogined());
   }
}
