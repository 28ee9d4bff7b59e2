/*
 * Tests the web socket service's push path with the stub server. A newly signed-up user checks in,
 * another user's request recommends a salon to them, and the recommendation reaches the client
 * without a refresh. The test then simulates losing and regaining the network through
 * Robolectric's connectivity shadow and the service's broadcast receiver. It checks that the
 * server sees the user leave and return, and that the recommendation listeners reload. Helpers
 * wrap the RecommendationManager singleton's listener calls and the connectivity broadcast.
 */
package com.melvavan.client.models.protocols;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.melvavan.client.MelvaVanApplication;
import com.melvavan.client.ServerTestBase;
import com.melvavan.client.models.RecommendationManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

public class WebSocketServiceTest extends ServerTestBase {

   /**
    * A linear scan of the manager's current salon list, matching by id.
    */
   private static boolean recommended(String salonId) {
      for (GetRecommendationListTask.SalonInfo info : RecommendationManager.getInstance().getSalonInfos())
         if (info.salonID.equals(salonId))
            return true;
      return false;
   }

   private static void updateRecommendations() {
      final boolean[] done = new boolean[1];
      RecommendationManager.UpdateListener listener = () -> done[0] = true;
      // The listener is added before update so an answer that arrives at once is not missed, and
      // removed afterwards so it does not outlive this call.
      RecommendationManager.getInstance().addUpdateLisner(listener);
      RecommendationManager.getInstance().update();
      waitFor("recommendations", () -> done[0]);
      RecommendationManager.getInstance().removeUpdateListner(listener);
   }

   /** The network change as the system broadcasts it; the service applies it after 10 s. */
   private static void network(boolean connected) {
      Context context = MelvaVanApplication.getAppContext();
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      // With no active network info, the device counts as offline.
      shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
            android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
            android.net.NetworkInfo.State.CONNECTED) : null);
      // The broadcast is handed straight to the service's receiver instead of being sent through
      // the system.
      WebSocketService.getInstance().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
      // idleFor advances the main looper's clock and runs the tasks that fall due within that
      // time.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
   }

   @Test
   public void checkedInUserGetsRecommendationPushedAndReconnectsWhenTheNetworkReturns() {
      // Bob, the creator of salon 2, will recommend the new user from another device
      login("bob@example.com", "bob12345");
      // Bob's token is kept for later, and logout clears his session before the new account signs
      // up.
      String bobToken = ProtocolCommon.getInstance().ssonID;
      LoginInfoHelper.logout();

      BasicProfile profile = new BasicProfile();
      profile.realName = "Push$$Tester";
      profile.country = profile.province = profile.city = profile.hospital = profile.post = profile.selfDescription = "";
      profile.gender = BasicProfile.GENDER_UNKNOWN;
      profile.departmentId = 1;
      final boolean[] signedUp = new boolean[1];
      // nanoTime makes the address unique for each run.
      new SimpleSignupTask().execute(profile, "push" + System.nanoTime() + "@example.com",
            "0123456789abcdef0123456789abcdef", new ProtocolTask.ResponseHandler() {
               public void onSuccess() { signedUp[0] = true; }
               public void onFailure() {}
            });
      waitFor("sign-up", () -> signedUp[0]);
      final int me = Integer.parseInt(LoginInfoHelper.getCurrentDrNo());
      waitFor("check-in", () -> server.checkedIn(me));
      updateRecommendations();
      // Before the push, salon 2 must not be in the list.
      assertFalse(recommended("2"));

      // Bob's call: his signature for this one request, then the app's own again
      ProtocolCommon common = ProtocolCommon.getInstance();
      String myToken = common.ssonID;
      common.drno = "1002";
      common.ssonID = bobToken;
      new RecommendSalonTask().execute(2, Collections.singletonList(me), new RecommendSalonTask.ResponseHandler() {
         public void onSuccess(List<Integer> alreadyInMembers) {}
         public void onFailure() {}
      });
      // The new user's number and token are put back at once, so later calls and the connection
      // belong to that user again.
      common.drno = "" + me;
      common.ssonID = myToken;
      // No update is requested here, so the list can only change through the pushed message.
      waitFor("pushed recommendation", () -> recommended("2"));

      network(false);
      waitFor("disconnection", () -> !server.checkedIn(me));
      // Its return reconnects and the listeners reload
      final boolean[] reloaded = new boolean[1];
      RecommendationManager.UpdateListener listener = () -> reloaded[0] = true;
      // Registered before network(true), so a reload caused by the reconnection is not missed.
      RecommendationManager.getInstance().addUpdateLisner(listener);
      network(true);
      waitFor("check-in on the network's return", () -> server.checkedIn(me) && reloaded[0]);
      RecommendationManager.getInstance().removeUpdateListner(listener);
   }
}
