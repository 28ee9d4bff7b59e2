/*
 * Stand-in for the app's server, part 3: HTTPS on port 443 (/oasis/php/<command>, the update file
 * /oasis/update/android_version_update.xml and the APK it names) and the push channel
 * wss://<host>:8210/ws_oasis. Both use one self-signed certificate for localhost, made with keytool
 * in the keystore named by system property stub.keystore (default target/stub-server.jks, JKS,
 * password "changeit"). SMS and e-mails it would send go to its log (one line per request too).
 *
 * Start: java stubserver.StubServer [seed folder, else system property stub.seed], or
 * StubServer.start(seedDir) in-process.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
   public static final int HTTPS_PORT = 443;
   public static final int PUSH_PORT = 8210;
   private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

   private final Store store = new Store();
   private final Commands commands = new Commands(store, this);
   private HttpsServer https;
   private ExecutorService pool;
   private Push push;

   /** Starts the server with the seed folder's content (null: no seed); stop() ends it. */
   public static StubServer start(File seedDir) throws Exception {
      StubServer server = new StubServer();
      if (seedDir != null) {
         server.store.loadSeed(seedDir);
      }
      try {
         server.open();
      } catch (Exception e) {
         server.stop();
         throw e;
      }
      return server;
   }

   public static void main(String[] args) throws Exception {
      String seed = args.length > 0 ? args[0] : System.getProperty("stub.seed");
      StubServer server = start(seed == null ? null : new File(seed));
      Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
   }

   private void open() throws Exception {
      File keystore = new File(System.getProperty("stub.keystore", "target/stub-server.jks"));
      ensureKeystore(keystore);
      push = new Push(sslContext(keystore));
      push.open();
      // Idle connections stay open for an hour, not the JDK's 30 s: the client's pool may hand out a
      // connection the server has closed, and a POST sent on it fails without a retry.
      System.setProperty("sun.net.httpserver.idleInterval", "3600");
      https = HttpsServer.create(new InetSocketAddress(HTTPS_PORT), 0);
      https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
      https.createContext("/", this::handle);
      pool = Executors.newFixedThreadPool(8);
      https.setExecutor(pool);
      https.start();
      log("serving https://localhost:" + HTTPS_PORT + "/oasis/ and wss://localhost:" + PUSH_PORT + "/ws_oasis");
   }

   public void stop() {
      try {
         if (push != null) {
            push.close();
         }
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
      if (https != null) {
         https.stop(0);
      }
      if (pool != null) {
         pool.shutdownNow();
      }
      log("stopped");
   }

   /** The state; synchronize on it while reading. */
   public Store store() {
      return store;
   }

   /** The code of the last SMS the server "sent", null if none. */
   public String lastSmsCode() {
      synchronized (store) {
         return store.lastSmsCode;
      }
   }

   /** The last e-mail the server "sent" (To, Subject, text), null if none. */
   public String lastMail() {
      synchronized (store) {
         return store.lastMail;
      }
   }

   public static void log(String line) {
      System.out.println("[stub-server " + LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + "] " + line);
   }

   // ---- HTTPS

   private void handle(HttpExchange exchange) throws IOException {
      String path = exchange.getRequestURI().getPath();
      Map<String, String> params = new LinkedHashMap<>();
      parseForm(exchange.getRequestURI().getRawQuery(), params);
      byte[] body = exchange.getRequestBody().readAllBytes();
      String type = exchange.getRequestHeaders().getFirst("Content-Type");
      Upload upload = null;
      if (type != null && type.startsWith("multipart/form-data")) {
         upload = parseMultipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), params);
      } else if (body.length > 0) {
         parseForm(new String(body, StandardCharsets.UTF_8), params);
      }
      String host = exchange.getRequestHeaders().getFirst("Host");
      host = host == null ? "localhost" : host;
      int status = 200;
      Object answer;
      try {
         if (path.startsWith("/oasis/php/")) {
            String command = path.substring("/oasis/php/".length());
            answer = command.equals("download_file.php") ? commands.download(params)
                  : commands.handle(command, params, upload == null ? null : upload.data, upload == null ? null : upload.name);
         } else if (path.equals("/oasis/update/android_version_update.xml")) {
            answer = updateXml(host);
         } else {
            synchronized (store) {
               answer = store.apk != null && path.equals("/oasis/update/" + store.apk.name) ? store.apk.data : null;
            }
         }
      } catch (RuntimeException e) {
         e.printStackTrace();
         answer = Commands.res(Commands.FAIL);
      }
      if (answer == null) {
         status = 404;
         answer = Commands.res(Commands.FAIL);
      }
      byte[] out = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", answer instanceof JSONObject ? "application/json; charset=utf-8"
            : answer instanceof String ? "text/xml; charset=utf-8" : "application/octet-stream");
      exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
      try (OutputStream o = exchange.getResponseBody()) {
         o.write(out);
      }
      String shown = answer instanceof JSONObject ? answer.toString() : out.length + " bytes";
      log(exchange.getRequestMethod() + " " + path + " " + masked(params)
            + (upload == null ? "" : " +file " + upload.name + " (" + upload.data.length + " bytes)") + " -> " + status + " "
            + (shown.length() > 300 ? shown.substring(0, 300) + "..." : shown));
   }

   private static String masked(Map<String, String> params) {
      Map<String, String> shown = new LinkedHashMap<>(params);
      for (String secret : new String[] {"SSON_ID", "PASSWORD", "PASSWD", "OLD_PASSWORD", "NEW_PASSWORD"}) {
         shown.computeIfPresent(secret, (k, v) -> "***");
      }
      return shown.toString();
   }

   private String updateXml(String host) {
      synchronized (store) {
         JSONObject u = store.update;
         String apk = store.apk == null ? "melvavan.apk" : store.apk.name;
         return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n"
               + "  <url>https://" + host + "/oasis/update/" + apk + "</url>\n"
               + "  <file_size>" + (store.apk == null ? 0 : store.apk.data.length) + "</file_size>\n"
               + "  <version number=\"" + xml(u.optString("version")) + "\" forced=\"" + u.optBoolean("forced") + "\"/>\n"
               + "  <description>" + xml(u.optString("description")) + "</description>\n</update>\n";
      }
   }

   private static String xml(String s) {
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
   }

   private static void parseForm(String text, Map<String, String> params) {
      if (text == null) {
         return;
      }
      for (String pair : text.split("&")) {
         if (!pair.isEmpty()) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                  eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
         }
      }
   }

   private static final class Upload {
      String name;
      byte[] data;
   }

   /** Form fields go into params; the part with a file name is the upload. */
   private static Upload parseMultipart(byte[] body, String boundary, Map<String, String> params) {
      byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
      Upload upload = null;
      // the first delimiter has no CRLF before it
      int at = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
      int from = at < 0 ? -1 : at + delimiter.length - 2;
      while (from >= 0 && from + 2 <= body.length && body[from] != '-') {
         int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
         int end = indexOf(body, delimiter, Math.max(headersEnd, from));
         if (headersEnd < 0 || end < 0) {
            break;
         }
         String headers = new String(body, from, headersEnd - from, StandardCharsets.UTF_8);
         byte[] data = Arrays.copyOfRange(body, headersEnd + 4, end);
         String name = attribute(headers, "name"), fileName = attribute(headers, "filename");
         if (fileName != null) {
            upload = new Upload();
            upload.name = fileName;
            upload.data = data;
         } else if (name != null) {
            params.put(name, new String(data, StandardCharsets.UTF_8));
         }
         from = end + delimiter.length;
      }
      return upload;
   }

   private static String attribute(String headers, String key) {
      Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
      return m.find() ? m.group(1) : null;
   }

   private static int indexOf(byte[] data, byte[] part, int from) {
      outer:
      for (int i = from; i <= data.length - part.length; i++) {
         for (int j = 0; j < part.length; j++) {
            if (data[i + j] != part[j]) {
               continue outer;
            }
         }
         return i;
      }
      return -1;
   }

   // ---- certificate

   /** Makes a self-signed certificate for localhost with keytool when the keystore is missing. */
   static void ensureKeystore(File keystore) throws IOException, InterruptedException {
      if (keystore.exists()) {
         return;
      }
      File dir = keystore.getAbsoluteFile().getParentFile();
      dir.mkdirs();
      String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
      Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650",
            "-keystore", keystore.getPath(), "-storetype", "JKS", "-storepass", "changeit", "-keypass", "changeit")
            .inheritIO().start();
      if (p.waitFor() != 0) {
         throw new IOException("keytool failed to make " + keystore);
      }
      log("made certificate for localhost in " + keystore);
   }

   private static SSLContext sslContext(File keystore) throws Exception {
      KeyStore ks = KeyStore.getInstance("JKS");
      try (InputStream in = new FileInputStream(keystore)) {
         ks.load(in, KEYSTORE_PASSWORD);
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(ks, KEYSTORE_PASSWORD);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(kmf.getKeyManagers(), null, null);
      return context;
   }

   // ---- push channel

   /** Sends one event to the checked-in clients of the given users. */
   void push(Collection<Integer> drnos, String event, String key, int id) {
      String message = Commands.obj("EVENT_TYPE", event, key, "" + id).toString();
      int sent = 0;
      for (WebSocket c : push.getConnections()) {
         Integer drno = c.getAttachment();
         if (drno != null && drnos.contains(drno) && c.isOpen()) {
            c.send(message);
            sent++;
         }
      }
      log("push " + message + " to " + sent + " client(s)");
   }

   /** True while a client of the user is checked in on the push channel. */
   public boolean checkedIn(int drno) {
      for (WebSocket c : push.getConnections()) {
         if (Integer.valueOf(drno).equals(c.getAttachment()) && c.isOpen()) {
            return true;
         }
      }
      return false;
   }

   /** Binds a connection to a user on its CHECK_IN; ignores the "a" heartbeat. */
   private final class Push extends WebSocketServer {
      private final CountDownLatch started = new CountDownLatch(1);
      private volatile Exception failure;

      private final SSLContext ssl;
      private ServerSocket tls;

      // The WebSocket server itself listens on a loopback port of its own; TLS on PUSH_PORT is
      // the JDK's SSLServerSocket, which passes each connection's bytes both ways to it.
      Push(SSLContext ssl) {
         super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
         setReuseAddr(true);
         this.ssl = ssl;
      }

      void open() throws Exception {
         start();
         if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IOException("push channel did not start on port " + PUSH_PORT);
         }
         if (failure != null) {
            throw failure;
         }
         tls = ssl.getServerSocketFactory().createServerSocket();
         tls.setReuseAddress(true);
         tls.bind(new InetSocketAddress(PUSH_PORT));
         Thread accept = new Thread(() -> {
            try {
               while (true) {
                  Socket outer = tls.accept();
                  Socket inner = new Socket(InetAddress.getLoopbackAddress(), getPort());
                  pipe(outer, inner);
                  pipe(inner, outer);
               }
            } catch (IOException e) {
               // closed by close()
            }
         }, "push-tls");
         accept.setDaemon(true);
         accept.start();
      }

      void close() throws InterruptedException {
         try {
            tls.close();
         } catch (IOException e) {
            // already closed
         }
         stop(1000);
      }

      /** Copies from one socket to the other until either ends, then closes both. */
      private void pipe(Socket from, Socket to) {
         Thread t = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
               InputStream in = from.getInputStream();
               OutputStream out = to.getOutputStream();
               for (int n; (n = in.read(buffer)) > 0; ) {
                  out.write(buffer, 0, n);
                  out.flush();
               }
            } catch (IOException e) {
               // the connection ended
            } finally {
               close(from);
               close(to);
            }
         }, "push-pipe");
         t.setDaemon(true);
         t.start();
      }

      private void close(Socket socket) {
         try {
            socket.close();
         } catch (IOException e) {
            // already closed
         }
      }

      @Override
      public void onStart() {
         started.countDown();
      }

      @Override
      public void onOpen(WebSocket conn, ClientHandshake handshake) {
         if (!handshake.getResourceDescriptor().startsWith("/ws_oasis")) {
            conn.close(CloseFrame.POLICY_VALIDATION, "unknown path");
         }
      }

      @Override
      public void onMessage(WebSocket conn, String message) {
         if (message.equals("a")) {
            return;
         }
         try {
            JSONObject m = new JSONObject(message);
            if (m.getString("EVENT_TYPE").equalsIgnoreCase("CHECK_IN")) {
               int drno = Commands.parse(m.optString("DRNO"), -1);
               boolean valid;
               synchronized (store) {
                  Store.User u = store.users.get(drno);
                  valid = u != null && !u.token.isEmpty() && u.token.equals(m.optString("SSON_ID"));
               }
               if (valid) {
                  conn.setAttachment(drno);
               } else {
                  conn.close(CloseFrame.POLICY_VALIDATION, "check-in refused");
               }
               log("push: check-in of " + drno + (valid ? "" : " refused"));
            }
         } catch (JSONException e) {
            log("push: unreadable message " + message);
         }
      }

      @Override
      public void onClose(WebSocket conn, int code, String reason, boolean remote) {
         log("push: " + conn.getAttachment() + " left (" + code + ")");
      }

      @Override
      public void onError(WebSocket conn, Exception e) {
         log("push: " + e);
         if (conn == null) {
            failure = e;
            started.countDown();
         }
      }
   }
}
