package stubserver;

import java.io.File;

/**
 * One server stand-in per test JVM. This package stays outside Robolectric's sandboxes (see
 * ServerTestBase.Runner), so every sandbox shares it.
 */
public class SharedServer {
   private static StubServer server;

   public static synchronized StubServer get() throws Exception {
      if (server == null)
         server = StubServer.start(new File(System.getProperty("stub.seed")));
      return server;
   }
}
