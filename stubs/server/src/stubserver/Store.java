/*
 * Stand-in for the app's server, part 1: the state it keeps, in memory (accounts and login tokens,
 * files, salons with members, tags and bulletins, sessions and their threads, recommendations,
 * verification codes, feedback and crash logs), and the loader of the seed folder that stands in
 * for the media converter. Readers on other threads synchronize on the store.
 */
package stubserver;

import com.melvavan.client.models.protocolbuffer.DSlides.DSlidesInfo;
import com.melvavan.client.models.protocolbuffer.OperationParser.OperationRecord;
import com.melvavan.client.models.protocolbuffer.OperationParser.OperationRecord.Operation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {
   /** The system account that recommends salons to visitors; nobody logs in as it. */
   public static final int ASSISTANT = 1000;

   public static class User {
      public int drno, departmentId = 1, gender = 3, avataFid;
      public String email = "", mobile = "", passwordMd5 = "", token = "";
      public String realname = "", country = "", province = "", city = "", hospital = "", post = "", selfDesc = "";
   }

   public static class StoredFile {
      public int fid, aacFid;
      public byte[] data;
      public String md5, name;
      public boolean clientLog;
      public JSONObject dicom;
   }

   public static class Salon {
      public int id, creator, logoFid, visits, changes;
      public long lastStamp;
      public String name, desc;
      public final Set<Integer> members = new LinkedHashSet<>();
      /** drno -> value of changes when that member last listed the sessions */
      public final Map<Integer, Integer> seen = new HashMap<>();
      public final List<Tag> tags = new ArrayList<>();
      public final List<Bulletin> bulletins = new ArrayList<>();
   }

   public static class Tag {
      public int id;
      public String text;
      public boolean locked;
   }

   public static class Bulletin {
      public int bid, drno;
      public long created, updated;
      public String title, content;
   }

   public static class Session {
      public int sid, salon, type, creator, previewFid, pptMetadataFid, tag = -1, createdAt, recordingDuration;
      public long updated;
      public String title;
      public final Set<Integer> likes = new HashSet<>();
      public final List<SessionThread> threads = new ArrayList<>();
      /** drno -> last tid that user has fetched */
      public final Map<Integer, Integer> readTid = new HashMap<>();

      public SessionThread thread(int tid) {
         return threads.stream().filter(t -> t.tid == tid).findFirst().orElse(null);
      }
   }

   public static class SessionThread {
      public int tid, creator;
      public long time;
      public String type;
      public JSONObject content;
   }

   /** A converted PPT: its JPEG pages, keyed by the fid of the original slides. */
   public static class Ppt {
      public int srcFid, width, height;
      public final List<Integer> pages = new ArrayList<>();
   }

   public static class Recommendation {
      public int salon, from, to;
   }

   public final Map<Integer, User> users = new LinkedHashMap<>();
   public final Map<Integer, StoredFile> files = new LinkedHashMap<>();
   public final Map<Integer, Salon> salons = new LinkedHashMap<>();
   public final Map<Integer, Session> sessions = new LinkedHashMap<>();
   public final Map<Integer, Ppt> ppts = new HashMap<>();
   public final List<Recommendation> recommendations = new ArrayList<>();
   /** "mobile/type" -> code */
   public final Map<String, String> smsCodes = new HashMap<>();
   public final List<JSONObject> feedback = new ArrayList<>();
   public final List<JSONObject> crashLogs = new ArrayList<>();
   public String lastSmsCode, lastMail;
   public JSONObject update = Commands.obj("version", "1.0.0", "forced", false, "description", "");
   public StoredFile apk;

   private final Map<String, Integer> sequences = new HashMap<>();
   private final SecureRandom random = new SecureRandom();

   Store() {
      addUser("", "", "").realname = "Assistant";
   }

   int next(String kind, int first) {
      int n = sequences.getOrDefault(kind, first - 1) + 1;
      sequences.put(kind, n);
      return n;
   }

   // ---- accounts

   /** By e-mail, or by mobile number (country code and number, digits only). */
   public User findUser(String account) {
      String mobile = digits(account);
      for (User u : users.values()) {
         if (account.contains("@") ? u.email.equalsIgnoreCase(account.trim())
               : !mobile.isEmpty() && u.mobile.equals(mobile)) {
            return u;
         }
      }
      return null;
   }

   User addUser(String email, String mobile, String passwordMd5) {
      User u = new User();
      u.drno = next("drno", ASSISTANT);
      u.email = email.trim();
      u.mobile = digits(mobile);
      u.passwordMd5 = passwordMd5;
      users.put(u.drno, u);
      return u;
   }

   String newToken() {
      byte[] bytes = new byte[16];
      random.nextBytes(bytes);
      return hex(bytes);
   }

   void sendSms(String mobile, String type) {
      lastSmsCode = String.format("%06d", random.nextInt(1000000));
      smsCodes.put(mobile + "/" + type, lastSmsCode);
      StubServer.log("SMS to +" + mobile + ": your verification code is " + lastSmsCode);
   }

   boolean codeOk(String mobile, String type, String code) {
      return !code.isEmpty() && code.equals(smsCodes.get(digits(mobile) + "/" + type));
   }

   void sendMail(String to, String subject, String text) {
      lastMail = "To: " + to + "\nSubject: " + subject + "\n\n" + text;
      StubServer.log("mail to " + to + ": " + subject + " / " + text);
   }

   // ---- files

   StoredFile addFile(byte[] data, String name) {
      String md5 = md5(data);
      StoredFile f = findFile(md5, data.length);
      if (f == null) {
         f = new StoredFile();
         f.fid = next("fid", 1);
         f.data = data;
         f.md5 = md5;
         f.name = name;
         files.put(f.fid, f);
      }
      return f;
   }

   public StoredFile findFile(String md5, long size) {
      for (StoredFile f : files.values()) {
         if (f.md5.equalsIgnoreCase(md5) && f.data.length == size) {
            return f;
         }
      }
      return null;
   }

   /** Exact byte size of a file, 0 for none. */
   public int size(int fid) {
      StoredFile f = files.get(fid);
      return f == null ? 0 : f.data.length;
   }

   // ---- salons and sessions

   Salon addSalon(String name, String desc, int creator, int logoFid) {
      Salon s = new Salon();
      s.id = next("salon", 1);
      s.name = name;
      s.desc = desc;
      s.creator = creator;
      s.logoFid = logoFid;
      s.members.add(creator);
      salons.put(s.id, s);
      return s;
   }

   Tag addTag(Salon s, String text) {
      Tag t = new Tag();
      t.id = next("tag", 1);
      t.text = text;
      s.tags.add(t);
      return t;
   }

   Bulletin addBulletin(Salon s, int drno, String title, String content) {
      Bulletin b = new Bulletin();
      b.bid = next("bid", 1);
      b.drno = drno;
      b.title = title;
      b.content = content;
      b.created = b.updated = stamp(s);
      s.bulletins.add(b);
      return b;
   }

   /** Now, in seconds, but later than the salon's last bulletin change, so versions always grow. */
   long stamp(Salon s) {
      s.lastStamp = Math.max(now(), s.lastStamp + 1);
      return s.lastStamp;
   }

   /** The bulletin version is the newest update_time of the salon's bulletins. */
   int bulletinVersion(Salon s) {
      return (int) s.bulletins.stream().mapToLong(b -> b.updated).max().orElse(0);
   }

   List<Session> sessionsOf(Salon s) {
      return sessions.values().stream().filter(x -> x.salon == s.id).collect(Collectors.toList());
   }

   Session addSession(Salon s, int creator, String title, int type, int previewFid) {
      Session x = new Session();
      x.sid = next("sid", 1);
      x.salon = s.id;
      x.creator = creator;
      x.title = title;
      x.type = type;
      x.previewFid = previewFid;
      x.updated = now();
      x.createdAt = ++s.changes;
      sessions.put(x.sid, x);
      return x;
   }

   SessionThread addThread(Session x, int creator, String type, JSONObject content) {
      SessionThread t = new SessionThread();
      t.tid = next("tid", 1);
      t.creator = creator;
      t.type = type;
      t.content = content;
      t.time = x.updated = now();
      x.threads.add(t);
      x.readTid.put(creator, t.tid);
      salons.get(x.salon).changes++;
      return t;
   }

   JSONObject imageContent(List<Integer> fids, int previewFid) {
      JSONArray list = new JSONArray();
      for (int fid : fids) {
         list.put(Commands.obj("fid", fid, "size", size(fid)));
      }
      return Commands.obj("file_list", list, "preview_fid", previewFid, "preview_size", size(previewFid));
   }

   // ---- seed: accounts, salons and the media a converter would have made

   private File seedDir;
   private final Map<String, Integer> seedFids = new HashMap<>();

   void loadSeed(File dir) throws IOException, JSONException {
      seedDir = dir;
      JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), StandardCharsets.UTF_8));
      Map<String, User> byKey = new HashMap<>();
      JSONArray list = seed.optJSONArray("users");
      for (int i = 0; list != null && i < list.length(); i++) {
         JSONObject o = list.getJSONObject(i);
         User u = addUser(o.optString("email"), o.optString("mobile"), md5(o.getString("password")));
         u.realname = o.optString("realname");
         u.country = o.optString("country");
         u.province = o.optString("province");
         u.city = o.optString("city");
         u.hospital = o.optString("hospital");
         u.departmentId = o.optInt("department_id", 1);
         u.post = o.optString("post");
         u.gender = o.optInt("gender", 3);
         u.selfDesc = o.optString("self_desc");
         u.avataFid = seedFile(o.optString("avata"));
         byKey.put(o.getString("key"), u);
      }
      list = seed.optJSONArray("salons");
      for (int i = 0; list != null && i < list.length(); i++) {
         loadSalon(list.getJSONObject(i), byKey);
      }
      JSONObject dicom = seed.optJSONObject("dicom");
      for (String name : dicom == null ? new HashSet<String>() : keys(dicom)) {
         files.get(seedFile(name)).dicom = dicom.getJSONObject(name);
      }
      if (seed.has("update")) {
         update = seed.getJSONObject("update");
         apk = files.get(seedFile(update.optString("apk")));
      }
      StubServer.log("seed " + dir + ": " + (users.size() - 1) + " users, " + salons.size() + " salons, "
            + sessions.size() + " sessions, " + files.size() + " files");
   }

   private void loadSalon(JSONObject o, Map<String, User> byKey) throws IOException, JSONException {
      Salon s = addSalon(o.getString("name"), o.optString("desc"), byKey.get(o.getString("creator")).drno,
            seedFile(o.optString("logo")));
      for (String key : strings(o.optJSONArray("members"))) {
         s.members.add(byKey.get(key).drno);
      }
      JSONArray list = o.optJSONArray("tags");
      for (int i = 0; list != null && i < list.length(); i++) {
         addTag(s, list.getJSONObject(i).getString("text")).locked = list.getJSONObject(i).optBoolean("locked");
      }
      list = o.optJSONArray("bulletins");
      for (int i = 0; list != null && i < list.length(); i++) {
         JSONObject b = list.getJSONObject(i);
         addBulletin(s, byKey.get(b.getString("by")).drno, b.getString("title"), b.getString("content"));
      }
      for (String key : strings(o.optJSONArray("recommend"))) {
         Recommendation r = new Recommendation();
         r.salon = s.id;
         r.from = s.creator;
         r.to = byKey.get(key).drno;
         recommendations.add(r);
      }
      list = o.optJSONArray("sessions");
      for (int i = 0; list != null && i < list.length(); i++) {
         JSONObject so = list.getJSONObject(i);
         JSONObject ppt = so.optJSONObject("ppt");
         Session x = addSession(s, byKey.get(so.getString("creator")).drno, so.getString("title"), ppt == null ? 1 : 2,
               seedFile(so.optString("preview")));
         for (Tag t : s.tags) {
            if (t.text.equals(so.optString("tag"))) {
               x.tag = t.id;
            }
         }
         if (ppt != null) {
            x.pptMetadataFid = loadPpt(ppt);
            x.recordingDuration = ppt.optInt("duration");
         }
         JSONArray threads = so.optJSONArray("threads");
         for (int j = 0; threads != null && j < threads.length(); j++) {
            loadThread(x, threads.getJSONObject(j), byKey);
         }
      }
   }

   private void loadThread(Session x, JSONObject o, Map<String, User> byKey) throws IOException, JSONException {
      String type = o.getString("type");
      JSONObject content;
      if (type.equals("STILL_IMAGE") || type.equals("DICOM")) {
         List<Integer> fids = new ArrayList<>();
         for (String name : strings(o.getJSONArray("files"))) {
            fids.add(seedFile(name));
         }
         content = imageContent(fids, seedFile(o.optString("preview")));
      } else if (type.equals("MARKER")) {
         content = Commands.obj("mid", next("mid", 1), "rtid", x.threads.get(o.getInt("image_thread")).tid,
               "fid", seedFile(o.getString("file")), "frame", o.optInt("frame"), "x", o.getInt("x"), "y", o.getInt("y"),
               "desc", o.optString("desc"));
      } else if (type.equals("RECORDING")) {
         int sound = seedFile(o.getString("sound"));
         files.get(sound).aacFid = seedFile(o.getString("aac"));
         int screen = addFile(screenRecord(o.getJSONObject("screen")), "record-" + x.sid + ".scr").fid;
         int preview = seedFile(o.optString("preview"));
         content = Commands.obj("preview_fid", preview, "preview_size", size(preview), "screen_fid", screen,
               "screen_size", size(screen), "sound_fid", sound, "sound_size", size(sound));
      } else {
         content = Commands.obj("msg", o.getString("msg"));
      }
      addThread(x, byKey.get(o.getString("by")).drno, type, content);
   }

   /** The DSlides metadata of a PPT session, with its pages registered as converted; returns its fid. */
   private int loadPpt(JSONObject o) throws IOException, JSONException {
      Ppt p = new Ppt();
      p.srcFid = seedFile(o.getString("source"));
      p.width = o.getInt("width");
      p.height = o.getInt("height");
      for (String name : strings(o.getJSONArray("pages"))) {
         p.pages.add(seedFile(name));
      }
      ppts.put(p.srcFid, p);
      DSlidesInfo.Builder info = DSlidesInfo.newBuilder().setOriFileName(o.getString("name")).setSlidesFid(p.srcFid)
            .setSlidesSize(size(p.srcFid)).setDuration(o.optInt("duration")).setWidth(p.width).setHeight(p.height)
            .setIsEnglish(true);
      JSONArray areas = o.optJSONArray("movie_areas");
      for (int i = 0; areas != null && i < areas.length(); i++) {
         JSONObject a = areas.getJSONObject(i);
         DSlidesInfo.MovieArea.Builder area = DSlidesInfo.MovieArea.newBuilder().setPageIndex(a.getInt("page"))
               .setX(a.getDouble("x")).setY(a.getDouble("y")).setWidth(a.getDouble("width")).setHeight(a.getDouble("height"));
         for (String name : strings(a.getJSONArray("movies"))) {
            StoredFile f = files.get(seedFile(name));
            area.addMovies(DSlidesInfo.Movie.newBuilder().setFid(f.fid).setSize(f.data.length).setOriMd5(f.md5)
                  .setOriSize(f.data.length).setOriFileName(name));
         }
         info.addMovieAreas(area);
      }
      return addFile(info.build().toByteArray(), o.getString("name") + ".dslides").fid;
   }

   /** An OperationRecord ("screen" file of a record) from its description in the seed. */
   private byte[] screenRecord(JSONObject o) throws IOException, JSONException {
      JSONObject start = o.getJSONObject("start");
      OperationRecord.StartStatus.Builder status = OperationRecord.StartStatus.newBuilder().setPage(start.optInt("page"));
      if (start.has("file")) {
         status.addTheStatus(OperationRecord.StartStatus.ViewerStatus.newBuilder().setVid(start.optInt("vid"))
               .setFid(seedFile(start.getString("file"))).setPlaying(start.optBoolean("playing"))
               .setVideoTime(start.optInt("video_time")).setMarkerVisible(start.optBoolean("marker_visible")));
      }
      OperationRecord.Builder record = OperationRecord.newBuilder().setStartStatus(status);
      JSONArray list = o.getJSONArray("operations");
      for (int i = 0; i < list.length(); i++) {
         JSONObject op = list.getJSONObject(i);
         Operation.OperationType type = Operation.OperationType.valueOf(op.getString("type"));
         Operation.Builder b = Operation.newBuilder().setType(type).setTime(op.getInt("time"));
         switch (type) {
            case OPEN_FILE:
               b.setOpenFile(Operation.OpenFileOperation.newBuilder().setVid(op.optInt("vid"))
                     .setFid(seedFile(op.getString("file"))).setVideoTime(op.optInt("video_time")));
               break;
            case TOGGLE_PLAY:
               b.setTogglePlay(Operation.TogglePlayOperation.newBuilder().setVid(op.optInt("vid"))
                     .setVideoTime(op.optInt("video_time")));
               break;
            case GOTO_PAGE:
               b.setNewPage(op.getInt("page"));
               break;
            case BRING_VIEW_TO_FRONT:
               b.setVidBroughtToFront(op.getInt("vid"));
               break;
            case CURSOR_PATH:
               Operation.CursorPath.Builder path = Operation.CursorPath.newBuilder().setInterval(op.getInt("interval"));
               JSONArray points = op.getJSONArray("points");
               for (int j = 0; j < points.length(); j++) {
                  path.addCursorPos(Operation.Point.newBuilder().setX(points.getJSONArray(j).getInt(0))
                        .setY(points.getJSONArray(j).getInt(1)));
               }
               b.setCursorPath(path);
               break;
            default:
               break;
         }
         record.addOperationList(b);
      }
      return record.build().toByteArray();
   }

   /** The fid of a file of the seed folder, loaded once; 0 for no name. */
   private int seedFile(String name) throws IOException {
      if (name.isEmpty()) {
         return 0;
      }
      Integer fid = seedFids.get(name);
      if (fid == null) {
         fid = addFile(Files.readAllBytes(new File(seedDir, name).toPath()), name).fid;
         seedFids.put(name, fid);
      }
      return fid;
   }

   // ---- helpers

   private static List<String> strings(JSONArray a) {
      List<String> list = new ArrayList<>();
      for (int i = 0; a != null && i < a.length(); i++) {
         list.add(a.optString(i));
      }
      return list;
   }

   private static Set<String> keys(JSONObject o) {
      Set<String> keys = new LinkedHashSet<>();
      o.keys().forEachRemaining(k -> keys.add((String) k));
      return keys;
   }

   static String digits(String s) {
      return s.replaceAll("\\D", "");
   }

   static long now() {
      return Instant.now().getEpochSecond();
   }

   /** Local time as the client parses it. */
   static String time(long seconds) {
      return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000));
   }

   static String md5(String text) {
      return md5(text.getBytes(StandardCharsets.UTF_8));
   }

   static String md5(byte[] data) {
      try {
         return hex(MessageDigest.getInstance("MD5").digest(data));
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException(e);
      }
   }

   private static String hex(byte[] bytes) {
      StringBuilder s = new StringBuilder();
      for (byte b : bytes) {
         s.append(String.format("%02x", b & 0xff));
      }
      return s.toString();
   }
}
