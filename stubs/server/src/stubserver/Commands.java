/*
 * Stand-in for the app's server, part 2: one method per command of /oasis/php/, each doing its
 * work on the Store and answering the JSON the client reads ("result" > 0 on success). A stale
 * token on a signed call answers -100; anonymous calls (DRNO -1) never do. -404 is used only
 * where the client handles it (session content, markers, text); other failures answer -1.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both handle and download hold the store's monitor for the whole request, so concurrent requests
 * change the Store one at a time. handle wraps the parameters in a Req and, for any DRNO other
 * than -1, sets Req.me only after the user exists and SSON_ID equals his non-empty token. The
 * command name then picks one private method. These read parameters through Req.s, where a missing
 * key is "", and Req.i, where a missing or non-numeric value is -1. They change the Store's maps
 * and lists in place and, where salon members must hear of a change, call server.push. Each reply
 * is built with obj from alternating key and value arguments, so a key without its value throws
 * ArrayIndexOutOfBoundsException.
 */
class Commands {
   static final int FAIL = -1;
   static final int NOT_EXIST = -404;

   static final String NEW_THREAD = "NEW_THREAD_IN_SESSION";
   static final String LIST_CHANGED = "SESSION_LIST_CHANGED_IN_OPEN_GROUP";
   static final String RECOMMENDED = "RECOMMEND_TO_JOIN_OPEN_GROUP";

   private final Store store;
   private final StubServer server;

   Commands(Store store, StubServer server) {
      this.store = store;
      this.server = server;
   }

   /** One request: its parameters, the uploaded file if any, and the caller when logged in. */
   static final class Req {
      final Map<String, String> p;
      final byte[] upload;
      final String uploadName;
      Store.User me;

      Req(Map<String, String> p, byte[] upload, String uploadName) {
         this.p = p;
         this.upload = upload;
         this.uploadName = uploadName;
      }

      String s(String key) {
         String v = p.get(key);
         return v == null ? "" : v;
      }

      int i(String key) {
         return parse(s(key), -1);
      }
   }

   /** The answer to a command, or null for an unknown command. */
   JSONObject handle(String command, Map<String, String> params, byte[] upload, String uploadName) {
      synchronized (store) {
         Req r = new Req(params, upload, uploadName);
         if (r.i("DRNO") != -1) {
            Store.User u = store.users.get(r.i("DRNO"));
            if (u == null || u.token.isEmpty() || !u.token.equals(r.s("SSON_ID"))) {
               return res(-100);
            }
            r.me = u;
         }
         switch (command) {
            case "ios_login.php": return login(r);
            case "ios_easy_register.php":
               return register(r, r.s("EMAIL"), "-1".equals(r.s("MOBILE_NUM")) ? "" : r.s("MOBILE_NUM"), "GENDER");
            case "ios_mobile_register.php": return mobileRegister(r);
            case "ios_get_drno_by_mobile_email.php": return drnoOf(r);
            case "ios_send_sms_validation.php": return sendSms(r);
            case "ios_is_sms_validation_ok.php":
               return obj("result", 1, "is_ok", store.codeOk(r.s("MOBILE_NUM"), r.s("TYPE"), r.s("SMS_VALIDATION")) ? 1 : 0);
            case "ajax_reset_passwd_by_mobile.php": return resetByMobile(r);
            case "ajax_start_reset_passwd.php": return resetByMail(r);
            case "ios_change_password.php": return changePassword(r);
            case "ios_get_account_profile.php": return profile(r);
            case "ios_set_account_profile.php": return setProfile(r);
            case "ios_set_avata.php": return setAvata(r);
            case "ios_create_open_group.php": return createSalon(r);
            case "ios_update_open_group_logo.php": return updateLogo(r);
            case "ios_update_open_group_desc.php": return updateDesc(r);
            case "ios_get_open_group_profile.php": return salonProfile(r);
            case "ios_get_user_joined_open_group_list.php": return joinedSalons(r);
            case "ios_join_open_group.php": return join(r);
            case "ios_quit_open_group.php": return quit(r);
            case "ios_get_open_group_member_list.php": return members(r);
            case "ios_get_open_group_recommend_list.php": return recommendations(r);
            case "ios_recommend_open_group.php": return recommend(r);
            case "ios_refuse_to_join_open_group.php": return refuse(r);
            case "bat_check_mobile_register.php": return registeredMobiles(r);
            case "ios_get_open_group_bulletin_board.php": return bulletins(r);
            case "ios_add_open_group_bulletin_board.php": return addBulletin(r);
            case "ios_update_open_group_bulletin_board.php": return updateBulletin(r);
            case "ios_delete_open_group_bulletin_board.php": return deleteBulletin(r);
            case "ios_get_tag_list_in_open_group.php": return tags(r);
            case "ios_create_tag_in_open_group.php": return createTag(r);
            case "ios_del_tag_in_open_group.php": return deleteTag(r);
            case "ios_lock_tag_in_open_group.php": return lockTag(r, true);
            case "ios_unlock_tag_in_open_group.php": return lockTag(r, false);
            case "ios_change_session_tag_in_open_group.php": return tagSession(r, r.i("NEW_TAG_ID"));
            case "ios_tag_session_in_open_group.php": return tagSession(r, r.i("TAG_ID"));
            case "ios_del_open_group_session_tag.php": return tagSession(r, -1);
            case "ios_get_open_group_session_list.php": return sessions(r);
            case "ajax_get_session_info.php": return sessionInfo(r);
            case "ios_get_session_content.php": return content(r);
            case "create_still_image_session_in_open_group.php": return createImageSession(r);
            case "del_session.php": return deleteSession(r);
            case "create_marker.php": return createMarker(r);
            case "del_marker.php": return deleteMarker(r);
            case "update_thread_remark.php": return remark(r);
            case "ios_do_session_thumbs_up.php": return like(r, true);
            case "ios_cancel_session_thumbs_up.php": return like(r, false);
            case "ios_upload_session_text.php": return text(r);
            case "upload_still_image.php": return uploadImage(r);
            case "is_file_exist.php": return fileExists(r);
            case "upload_file.php": return upload(r);
            case "get_dicom_file_attr.php": return dicomAttributes(r);
            case "ajax_get_opus_aac_fid.php": return aac(r);
            case "get_ppt_converted_jpg_list.php": return convertedPpt(r);
            case "ios_send_feedback.php": return feedback(r);
            case "upload_client_log.php": return crashLog(r);
            default: return null;
         }
      }
   }

   /** download_file.php: the file's bytes, or a JSON answer the client reads from a short body. */
   Object download(Map<String, String> params) {
      synchronized (store) {
         Req r = new Req(params, null, null);
         Store.User u = store.users.get(r.i("DRNO"));
         if (r.i("DRNO") != -1 && (u == null || u.token.isEmpty() || !u.token.equals(r.s("SSON_ID")))) {
            return res(-100);
         }
         Store.StoredFile f = store.files.get(r.i("FID"));
         return f == null ? res(-200) : f.data;
      }
   }

   // ---- accounts

   private JSONObject login(Req r) {
      Store.User u = store.findUser(r.s("ACCOUNT"));
      if (u == null || u.passwordMd5.isEmpty() || !u.passwordMd5.equalsIgnoreCase(r.s("PASSWORD"))) {
         return res(FAIL);
      }
      return loggedIn(u);
   }

   private JSONObject loggedIn(Store.User u) {
      // a new login ends the one before: its token then answers -100
      u.token = store.newToken();
      return obj("result", 1, "drno", "" + u.drno, "sson_id", u.token);
   }

   private JSONObject register(Req r, String email, String mobile, String genderKey) {
      if (email.isEmpty() && mobile.isEmpty() || r.s("PASSWORD").isEmpty()
            || !email.isEmpty() && (!email.contains("@") || store.findUser(email) != null)
            || !mobile.isEmpty() && store.findUser(mobile) != null) {
         return res(FAIL);
      }
      Store.User u = store.addUser(email, mobile, r.s("PASSWORD").toLowerCase());
      setProfile(u, r, genderKey);
      StubServer.log("registered " + u.drno + " " + (email.isEmpty() ? "+" + u.mobile : email));
      return loggedIn(u);
   }

   private JSONObject mobileRegister(Req r) {
      String mobile = Store.digits(r.s("MOBILE_NUM"));
      if (!store.codeOk(mobile, "1", r.s("SMS_VALIDATION"))) {
         return res(-200);
      }
      JSONObject answer = register(r, "", mobile, "GENDER");
      if (answer.optInt("result") > 0) {
         store.smsCodes.remove(mobile + "/1");
      }
      return answer;
   }

   private JSONObject drnoOf(Req r) {
      Store.User u = store.findUser(r.p.containsKey("EMAIL") ? r.s("EMAIL") : r.s("MOBILE_NUM"));
      return obj("result", 1, "drno", u == null ? "-1" : "" + u.drno);
   }

   /** TYPE 1 (sign-up) for a new number, TYPE 2 (forgot password) for a registered one. */
   private JSONObject sendSms(Req r) {
      String mobile = Store.digits(r.s("MOBILE_NUM"));
      boolean known = store.findUser(mobile) != null;
      if (mobile.isEmpty() || !(r.s("TYPE").equals("1") && !known || r.s("TYPE").equals("2") && known)) {
         return res(FAIL);
      }
      store.sendSms(mobile, r.s("TYPE"));
      return res(1);
   }

   /** The new password comes in plain text here. */
   private JSONObject resetByMobile(Req r) {
      Store.User u = store.findUser(r.s("MOBILE_NUM"));
      if (u == null || r.s("PASSWD").isEmpty()) {
         return res(FAIL);
      }
      if (!store.codeOk(u.mobile, "2", r.s("SMS_VALIDATION"))) {
         return res(-200);
      }
      store.smsCodes.remove(u.mobile + "/2");
      u.passwordMd5 = Store.md5(r.s("PASSWD"));
      return res(1);
   }

   /** The mail stand-in carries a temporary password, written to the log. */
   private JSONObject resetByMail(Req r) {
      Store.User u = r.s("EMAIL").contains("@") ? store.findUser(r.s("EMAIL")) : null;
      if (u == null) {
         return res(FAIL);
      }
      String password = store.newToken().substring(0, 8);
      u.passwordMd5 = Store.md5(password);
      store.sendMail(u.email, "Your password was reset",
            "Log in with the temporary password " + password + " and change it in your profile.");
      return res(1);
   }

   /** Old and new passwords come in plain text here. */
   private JSONObject changePassword(Req r) {
      if (r.me == null || r.s("NEW_PASSWORD").isEmpty()) {
         return res(FAIL);
      }
      if (!r.me.passwordMd5.equalsIgnoreCase(Store.md5(r.s("OLD_PASSWORD")))) {
         return res(-101);
      }
      r.me.passwordMd5 = Store.md5(r.s("NEW_PASSWORD"));
      return res(1);
   }

   // ---- profile

   private JSONObject profile(Req r) {
      Store.User u = store.users.get(r.i("TARGET_DRNO"));
      if (u == null) {
         return res(FAIL);
      }
      boolean self = u == r.me;
      long salons = store.salons.values().stream().filter(s -> s.members.contains(u.drno)).count();
      return obj("result", 1, "email", self ? u.email : "", "mobile_num", self ? u.mobile : "", "realname", u.realname,
            "country", u.country, "province", u.province, "city", u.city, "hospital", u.hospital, "post", u.post,
            "self_desc", u.selfDesc, "sex", u.gender, "department_id", u.departmentId, "avata_fid", u.avataFid,
            "avata_size", store.size(u.avataFid), "open_group_count", salons, "is_in_my_contact", 0,
            "common_private_session_count", 0, "anti_disturb_q", "");
   }

   private JSONObject setProfile(Req r) {
      if (r.me == null) {
         return res(FAIL);
      }
      setProfile(r.me, r, "SEX");
      return res(1);
   }

   private static void setProfile(Store.User u, Req r, String genderKey) {
      u.realname = r.s("REALNAME");
      u.country = r.s("COUNTRY");
      u.province = r.s("PROVINCE");
      u.city = r.s("CITY");
      u.hospital = r.s("HOSPITAL");
      u.departmentId = r.i("DEPARTMENT_ID");
      u.post = r.s("POST");
      u.gender = r.i(genderKey);
      u.selfDesc = r.s("SELF_DESC");
   }

   private JSONObject setAvata(Req r) {
      if (r.me == null || !store.files.containsKey(r.i("AVATA_FID"))) {
         return res(FAIL);
      }
      r.me.avataFid = r.i("AVATA_FID");
      return res(1);
   }

   // ---- salons and members

   private Store.Salon salon(Req r) {
      return store.salons.get(r.i("OPEN_GROUP_ID"));
   }

   private static boolean member(Store.Salon s, Store.User u) {
      return s != null && u != null && s.members.contains(u.drno);
   }

   private static boolean owner(Store.Salon s, Store.User u) {
      return s != null && u != null && s.creator == u.drno;
   }

   /** A logo fid must be a stored file; -1 removes the logo. */
   private boolean badLogo(int fid) {
      return fid > 0 && !store.files.containsKey(fid);
   }

   private JSONObject createSalon(Req r) {
      if (r.me == null || r.s("NAME").trim().isEmpty() || badLogo(r.i("LOGO_FID"))) {
         return res(FAIL);
      }
      Store.Salon s = store.addSalon(r.s("NAME"), r.s("DESC"), r.me.drno, Math.max(r.i("LOGO_FID"), 0));
      return obj("result", 1, "group_id", s.id);
   }

   private JSONObject updateLogo(Req r) {
      Store.Salon s = salon(r);
      if (!owner(s, r.me) || badLogo(r.i("LOGO_FID"))) {
         return res(FAIL);
      }
      s.logoFid = Math.max(r.i("LOGO_FID"), 0);
      return res(1);
   }

   private JSONObject updateDesc(Req r) {
      Store.Salon s = salon(r);
      if (!owner(s, r.me)) {
         return res(FAIL);
      }
      s.desc = r.s("DESC");
      return res(1);
   }

   private JSONObject salonProfile(Req r) {
      Store.Salon s = salon(r);
      if (s == null) {
         return res(FAIL);
      }
      Store.User c = store.users.get(s.creator);
      return obj("result", 1, "name", s.name, "desc", s.desc, "session_count", store.sessionsOf(s).size(),
            "member_flag", owner(s, r.me) ? 2 : member(s, r.me) ? 1 : 0, "member_count", s.members.size(),
            "creator_drno", c.drno, "creator_name", c.realname, "creator_avata_fid", c.avataFid,
            "creator_avata_size", store.size(c.avataFid), "logo_fid", s.logoFid, "logo_size", store.size(s.logoFid));
   }

   private JSONObject joinedSalons(Req r) {
      JSONArray list = new JSONArray();
      Store.User u = store.users.get(r.i("TARGET_DRNO"));
      for (Store.Salon s : store.salons.values()) {
         if (u == null || !s.members.contains(u.drno)) {
            continue;
         }
         Store.User c = store.users.get(s.creator);
         int seen = s.seen.getOrDefault(u.drno, 0);
         long newSessions = store.sessionsOf(s).stream().filter(x -> x.createdAt > seen).count();
         list.put(obj("id", "" + s.id, "name", s.name, "desc", s.desc, "creator_drno", "" + c.drno,
               "group_creator_name", c.realname, "creator_avata_fid", c.avataFid,
               "creator_avata_size", store.size(c.avataFid), "logo_fid", s.logoFid, "logo_size", store.size(s.logoFid),
               "new_flag", s.changes > seen ? 1 : 0, "new_session_count", newSessions, "visit_count", s.visits));
      }
      return obj("result", 1, "group_list", list);
   }

   private JSONObject join(Req r) {
      Store.Salon s = salon(r);
      if (s == null || r.me == null) {
         return res(FAIL);
      }
      if (s.members.add(r.me.drno)) {
         s.seen.put(r.me.drno, s.changes);
      }
      store.recommendations.removeIf(x -> x.salon == s.id && x.to == r.me.drno);
      return res(1);
   }

   /** The creator stays. */
   private JSONObject quit(Req r) {
      Store.Salon s = salon(r);
      if (s == null || r.me == null || owner(s, r.me)) {
         return res(FAIL);
      }
      s.members.remove(r.me.drno);
      s.seen.remove(r.me.drno);
      return res(1);
   }

   private JSONObject members(Req r) {
      Store.Salon s = salon(r);
      if (s == null) {
         return res(FAIL);
      }
      JSONArray list = new JSONArray();
      for (int drno : s.members) {
         Store.User u = store.users.get(drno);
         list.put(obj("drno", drno, "name", u.realname, "department_id", u.departmentId, "hospital", u.hospital,
               "avata_fid", u.avataFid, "avata_size", store.size(u.avataFid), "role", drno == s.creator ? 1 : 0));
      }
      return obj("result", 1, "member_list", list);
   }

   // ---- recommendations

   /** A visitor gets every salon, most visited first, from the assistant; a user gets what was recommended to him. */
   private JSONObject recommendations(Req r) {
      JSONArray list = new JSONArray();
      if (r.me == null) {
         List<Store.Salon> salons = new ArrayList<>(store.salons.values());
         salons.sort(Comparator.comparingInt((Store.Salon s) -> s.visits).reversed());
         for (Store.Salon s : salons) {
            list.put(recommendation(s, Store.ASSISTANT));
         }
      } else {
         Set<Integer> listed = new HashSet<>();
         for (int i = store.recommendations.size() - 1; i >= 0; i--) {
            Store.Recommendation x = store.recommendations.get(i);
            Store.Salon s = store.salons.get(x.salon);
            if (x.to == r.me.drno && s != null && !s.members.contains(x.to) && listed.add(x.salon)) {
               list.put(recommendation(s, x.from));
            }
         }
      }
      return obj("result", 1, "recommend_list", list);
   }

   private JSONObject recommendation(Store.Salon s, int from) {
      Store.User c = store.users.get(s.creator), f = store.users.get(from);
      return obj("group_id", "" + s.id, "group_name", s.name, "group_desc", s.desc, "group_creator_drno", c.drno,
            "group_creator_name", c.realname, "recommender_name", f.realname, "recommender_drno", "" + f.drno,
            "visit_count", s.visits, "recommender_avata_fid", f.avataFid, "recommender_avata_size", store.size(f.avataFid),
            "logo_fid", s.logoFid, "logo_size", store.size(s.logoFid), "group_creator_avata_fid", c.avataFid,
            "group_creator_avata_size", store.size(c.avataFid));
   }

   private JSONObject recommend(Req r) {
      Store.Salon s = salon(r);
      JSONArray drnos = array(r.s("RECOMMENDEE_DRNO_LIST"));
      if (!member(s, r.me) || drnos == null) {
         return res(FAIL);
      }
      JSONArray already = new JSONArray();
      for (int i = 0; i < drnos.length(); i++) {
         int drno = drnos.optInt(i, -1);
         if (s.members.contains(drno)) {
            already.put(drno);
         } else if (store.users.containsKey(drno) && drno != Store.ASSISTANT) {
            Store.Recommendation x = new Store.Recommendation();
            x.salon = s.id;
            x.from = r.me.drno;
            x.to = drno;
            store.recommendations.add(x);
            server.push(Collections.singleton(drno), RECOMMENDED, "OPEN_GROUP_ID", s.id);
         }
      }
      return obj("result", 1, "already_in_open_group_list", already);
   }

   private JSONObject refuse(Req r) {
      Store.Salon s = salon(r);
      if (s == null || r.me == null) {
         return res(FAIL);
      }
      store.recommendations.removeIf(x -> x.salon == s.id && x.to == r.me.drno);
      return res(1);
   }

   private JSONObject registeredMobiles(Req r) {
      JSONArray mobiles = array(r.s("MOBILE_NUM_LIST"));
      if (mobiles == null) {
         return res(FAIL);
      }
      JSONArray list = new JSONArray();
      for (int i = 0; i < mobiles.length(); i++) {
         String mobile = mobiles.optString(i);
         Store.User u = mobile.contains("@") ? null : store.findUser(mobile);
         if (u != null) {
            list.put(obj("drno", u.drno, "mobile_num", mobile));
         }
      }
      return obj("result", 1, "registered_list", list);
   }

   // ---- bulletins (the salon creator writes them)

   private JSONObject bulletins(Req r) {
      Store.Salon s = salon(r);
      if (s == null) {
         return res(FAIL);
      }
      List<Store.Bulletin> sorted = new ArrayList<>(s.bulletins);
      sorted.sort(Comparator.comparingLong((Store.Bulletin b) -> b.updated).reversed());
      JSONArray list = new JSONArray();
      for (Store.Bulletin b : sorted) {
         list.put(obj("bid", b.bid, "drno", b.drno, "bulletin_board_title", b.title, "bulletin_board_content", b.content,
               "create_time", b.created, "update_time", b.updated));
      }
      return obj("result", 1, "bulletin_board_list", list);
   }

   private JSONObject addBulletin(Req r) {
      Store.Salon s = salon(r);
      if (!owner(s, r.me)) {
         return res(FAIL);
      }
      store.addBulletin(s, r.me.drno, r.s("BULLETIN_BOARD_TITLE"), r.s("BULLETIN_BOARD_CONTENT"));
      return obj("result", 1, "version_num", store.bulletinVersion(s));
   }

   private Store.Bulletin bulletin(Store.Salon s, int bid) {
      return s.bulletins.stream().filter(b -> b.bid == bid).findFirst().orElse(null);
   }

   private JSONObject updateBulletin(Req r) {
      Store.Salon s = salon(r);
      Store.Bulletin b = s == null ? null : bulletin(s, r.i("BOARD_ID"));
      if (!owner(s, r.me) || b == null) {
         return res(FAIL);
      }
      b.title = r.s("BULLETIN_BOARD_TITLE");
      b.content = r.s("BULLETIN_BOARD_CONTENT");
      b.updated = store.stamp(s);
      return obj("result", 1, "version_num", store.bulletinVersion(s));
   }

   private JSONObject deleteBulletin(Req r) {
      Store.Salon s = salon(r);
      Store.Bulletin b = s == null ? null : bulletin(s, r.i("BOARD_ID"));
      if (!owner(s, r.me) || b == null) {
         return res(FAIL);
      }
      s.bulletins.remove(b);
      return obj("result", 1, "version_num", store.bulletinVersion(s));
   }

   // ---- tags (the salon creator manages them; only he may use a locked one)

   private static Store.Tag tag(Store.Salon s, int id) {
      return s == null ? null : s.tags.stream().filter(t -> t.id == id).findFirst().orElse(null);
   }

   private JSONObject tags(Req r) {
      Store.Salon s = salon(r);
      if (s == null) {
         return res(FAIL);
      }
      JSONArray list = new JSONArray();
      for (Store.Tag t : s.tags) {
         long count = store.sessionsOf(s).stream().filter(x -> x.tag == t.id).count();
         list.put(obj("tag_id", t.id, "tag_text", t.text, "session_count", count, "status", t.locked ? "1" : "0"));
      }
      return obj("result", 1, "tag_list", list);
   }

   private JSONObject createTag(Req r) {
      Store.Salon s = salon(r);
      String text = r.s("TAG_TEXT").trim();
      if (!owner(s, r.me) || text.isEmpty()) {
         return res(FAIL);
      }
      if (s.tags.stream().anyMatch(t -> t.text.equalsIgnoreCase(text))) {
         return res(-230);
      }
      return obj("result", 1, "tag_id", store.addTag(s, text).id);
   }

   private JSONObject deleteTag(Req r) {
      Store.Salon s = salon(r);
      Store.Tag t = tag(s, r.i("TAG_ID"));
      if (!owner(s, r.me) || t == null) {
         return res(FAIL);
      }
      s.tags.remove(t);
      store.sessionsOf(s).stream().filter(x -> x.tag == t.id).forEach(x -> x.tag = -1);
      server.push(s.members, LIST_CHANGED, "OPEN_GROUP_ID", s.id);
      return res(1);
   }

   private JSONObject lockTag(Req r, boolean locked) {
      Store.Salon s = salon(r);
      Store.Tag t = tag(s, r.i("TAG_ID"));
      if (!owner(s, r.me) || t == null) {
         return res(FAIL);
      }
      t.locked = locked;
      return res(1);
   }

   /** Moves a session to tag newTag (-1: unclassified); the salon creator or the session's creator may. */
   private JSONObject tagSession(Req r, int newTag) {
      Store.Salon s = salon(r);
      Store.Session x = store.sessions.get(r.i("SID"));
      if (x == null || s == null || x.salon != s.id || r.me == null || !owner(s, r.me) && x.creator != r.me.drno
            || newTag > 0 && tag(s, newTag) == null) {
         return res(FAIL);
      }
      Store.Tag from = tag(s, x.tag), to = tag(s, newTag);
      if (!owner(s, r.me) && (from != null && from.locked || to != null && to.locked)) {
         return res(-240);
      }
      x.tag = to == null ? -1 : to.id;
      server.push(s.members, LIST_CHANGED, "OPEN_GROUP_ID", s.id);
      return res(1);
   }

   // ---- sessions and threads

   private JSONObject sessions(Req r) {
      Store.Salon s = salon(r);
      if (s == null) {
         return res(FAIL);
      }
      s.visits++;
      if (member(s, r.me)) {
         s.seen.put(r.me.drno, s.changes);
      }
      List<Store.Session> sorted = store.sessionsOf(s);
      sorted.sort(Comparator.comparingLong((Store.Session x) -> x.updated).thenComparingInt(x -> x.sid).reversed());
      JSONArray list = new JSONArray();
      for (Store.Session x : sorted) {
         list.put(sessionItem(s, x, r.me));
      }
      String board = s.bulletins.isEmpty() ? "" : s.bulletins.get(s.bulletins.size() - 1).title;
      return obj("result", 1, "bulletin_board", board, "bulletin_board_version_num", store.bulletinVersion(s),
            "session_list", list);
   }

   private JSONObject sessionItem(Store.Salon s, Store.Session x, Store.User me) {
      Store.User c = store.users.get(x.creator);
      Store.Tag t = tag(s, x.tag);
      JSONArray tags = new JSONArray();
      if (t != null) {
         tags.put(obj("tag_id", t.id, "tag_text", t.text));
      }
      JSONObject last = new JSONObject();
      int lastTid = 0;
      if (!x.threads.isEmpty()) {
         Store.SessionThread th = x.threads.get(x.threads.size() - 1);
         Store.User a = store.users.get(th.creator);
         last = obj("creator_drno", "" + a.drno, "creator_name", a.realname, "type", th.type);
         if (th.type.equals("TEXT")) {
            put(last, "txt_msg", th.content.optString("msg"));
         }
         lastTid = th.tid;
      }
      return obj("sid", "" + x.sid, "type", x.type, "title", x.title, "preview_fid", x.previewFid,
            "preview_size", store.size(x.previewFid), "creator_avata_fid", c.avataFid,
            "creator_avata_size", store.size(c.avataFid), "creator_drno", "" + c.drno, "creator_name", c.realname,
            "new_flag", me != null && lastTid > x.readTid.getOrDefault(me.drno, 0) ? 1 : 0,
            "thread_count", x.threads.size(), "ppt_metadata_fid", x.pptMetadataFid,
            "flag_self_ever_thumbs_up", me != null && x.likes.contains(me.drno) ? 1 : 0,
            "thumbs_up_count", x.likes.size(), "ppt_recording_duration", x.recordingDuration, "tag_list", tags,
            "last_thread", last, "last_update_time", Store.time(x.updated));
   }

   private JSONObject sessionInfo(Req r) {
      Store.Session x = store.sessions.get(r.i("SID"));
      if (x == null) {
         return res(FAIL);
      }
      return obj("result", 1, "info", obj("title", x.title, "ppt_metadata_fid", x.pptMetadataFid));
   }

   /** Threads after LTID: result 1 with them, or 2 when there is nothing new. */
   private JSONObject content(Req r) {
      Store.Session x = store.sessions.get(r.i("SID"));
      if (x == null) {
         return res(NOT_EXIST);
      }
      int ltid = Math.max(r.i("LTID"), 0);
      JSONArray list = new JSONArray();
      for (Store.SessionThread t : x.threads) {
         if (t.tid > ltid) {
            Store.User u = store.users.get(t.creator);
            list.put(obj("tid", t.tid, "type", t.type, "content", t.content, "create_time", Store.time(t.time),
                  "creator_drno", "" + u.drno, "creator_name", u.realname, "creator_avata_fid", u.avataFid,
                  "creator_avata_size", store.size(u.avataFid)));
            ltid = t.tid;
         }
      }
      if (r.me != null) {
         x.readTid.merge(r.me.drno, ltid, Math::max);
      }
      return list.length() == 0 ? obj("result", 2, "ltid", ltid) : obj("result", 1, "thread_list", list, "ltid", ltid);
   }

   /** Tells the salon's members about a new thread of session x. */
   private void added(Store.Session x) {
      Store.Salon s = store.salons.get(x.salon);
      server.push(s.members, NEW_THREAD, "SID", x.sid);
      server.push(s.members, LIST_CHANGED, "OPEN_GROUP_ID", s.id);
   }

   private JSONObject createImageSession(Req r) {
      Store.Salon s = salon(r);
      Store.Tag t = tag(s, r.i("TAG_ID"));
      List<Integer> fids = new ArrayList<>();
      for (String fid : r.s("FID").split("-")) {
         fids.add(parse(fid, -1));
      }
      if (!member(s, r.me) || r.i("TAG_ID") > 0 && t == null || !store.files.containsKey(r.i("PREVIEW_FID"))
            || !store.files.keySet().containsAll(fids)) {
         return res(FAIL);
      }
      if (t != null && t.locked && !owner(s, r.me)) {
         return res(-240);
      }
      Store.Session x = store.addSession(s, r.me.drno, r.s("TITLE"), 1, r.i("PREVIEW_FID"));
      x.tag = t == null ? -1 : t.id;
      store.addThread(x, r.me.drno, "STILL_IMAGE", store.imageContent(fids, r.i("PREVIEW_FID")));
      server.push(s.members, LIST_CHANGED, "OPEN_GROUP_ID", s.id);
      return obj("result", 1, "sid", x.sid);
   }

   /** The salon creator or the session's creator may; viewers of the session then get -404. */
   private JSONObject deleteSession(Req r) {
      Store.Session x = store.sessions.get(r.i("SID"));
      Store.Salon s = x == null ? null : store.salons.get(x.salon);
      if (x == null || r.me == null || !owner(s, r.me) && x.creator != r.me.drno) {
         return res(FAIL);
      }
      store.sessions.remove(x.sid);
      s.changes++;
      added(x);
      return res(1);
   }

   private static boolean showsFile(Store.SessionThread t, int fid) {
      JSONArray list = t == null ? null : t.content.optJSONArray("file_list");
      for (int i = 0; list != null && i < list.length(); i++) {
         if (list.optJSONObject(i).optInt("fid") == fid) {
            return true;
         }
      }
      return false;
   }

   private JSONObject createMarker(Req r) {
      Store.Session x = store.sessions.get(r.i("SID"));
      if (x == null) {
         return res(NOT_EXIST);
      }
      Store.SessionThread image = x.thread(r.i("RTID"));
      if (!member(store.salons.get(x.salon), r.me) || !showsFile(image, r.i("FID"))) {
         return res(FAIL);
      }
      store.addThread(x, r.me.drno, "MARKER", obj("mid", store.next("mid", 1), "rtid", image.tid, "fid", r.i("FID"),
            "frame", Math.max(r.i("FRAME"), 0), "x", r.i("X"), "y", r.i("Y"), "desc", r.s("DESC")));
      added(x);
      return res(1);
   }

   /** Adds a DEL thread naming the marker's thread; its creator or the salon creator may. */
   private JSONObject deleteMarker(Req r) {
      Store.Session x = store.sessions.get(r.i("SID"));
      if (x == null) {
         return res(NOT_EXIST);
      }
      Store.SessionThread marker = null;
      for (Store.SessionThread t : x.threads) {
         if (t.type.equals("MARKER") && t.content.optInt("mid") == r.i("MID")) {
            marker = t;
         } else if (t.type.equals("DEL") && marker != null && t.content.optInt("deleted_tid") == marker.tid) {
            marker = null;
         }
      }
      if (marker == null || r.me == null || marker.creator != r.me.drno && !owner(store.salons.get(x.salon), r.me)) {
         return res(FAIL);
      }
      store.addThread(x, r.me.drno, "DEL", obj("deleted_tid", marker.tid));
      added(x);
      return res(1);
   }

   /** The image thread's creator sets a file's remark. */
   private JSONObject remark(Req r) {
      Store.Session x = store.sessions.get(r.i("SID"));
      Store.SessionThread image = x == null ? null : x.thread(r.i("TID"));
      if (!showsFile(image, r.i("FID")) || r.me == null || image.creator != r.me.drno) {
         return res(FAIL);
      }
      store.addThread(x, r.me.drno, "UPDATE_REMARK", obj("to_tid", image.tid, "fid", r.i("FID"), "remark", r.s("REMARK")));
      added(x);
      return res(1);
   }

   private JSONObject like(Req r, boolean like) {
      Store.Session x = store.sessions.get(r.i("SID"));
      Store.Salon s = x == null ? null : store.salons.get(x.salon);
      if (x == null || r.me == null || like && !member(s, r.me)) {
         return res(FAIL);
      }
      if (like ? x.likes.add(r.me.drno) : x.likes.remove(r.me.drno)) {
         server.push(s.members, LIST_CHANGED, "OPEN_GROUP_ID", s.id);
      }
      return res(1);
   }

   /** The text is kept as HTML: only the client's <br> line breaks stay markup. */
   private JSONObject text(Req r) {
      Store.Session x = store.sessions.get(r.i("SID"));
      if (x == null) {
         return res(NOT_EXIST);
      }
      if (!member(store.salons.get(x.salon), r.me) || r.s("TEXT").isEmpty()) {
         return res(FAIL);
      }
      String msg = r.s("TEXT").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("&lt;br&gt;", "<br>");
      store.addThread(x, r.me.drno, "TEXT", obj("msg", msg));
      added(x);
      return res(1);
   }

   private JSONObject uploadImage(Req r) {
      Store.Session x = store.sessions.get(r.i("SID"));
      if (x == null || !member(store.salons.get(x.salon), r.me) || !store.files.containsKey(r.i("FID"))
            || !store.files.containsKey(r.i("PREVIEW_FID"))) {
         return res(FAIL);
      }
      Store.SessionThread t = store.addThread(x, r.me.drno, "STILL_IMAGE",
            store.imageContent(Collections.singletonList(r.i("FID")), r.i("PREVIEW_FID")));
      added(x);
      return obj("result", 1, "tid", t.tid);
   }

   // ---- files and converted media

   /** fid_list[0].fid is the stored file with that checksum and size, 0 when there is none. */
   private JSONObject fileExists(Req r) {
      Store.StoredFile f = store.findFile(r.s("DIGEST"), r.i("OSIZE"));
      return obj("result", 1, "fid_list", new JSONArray().put(obj("fid", f == null ? 0 : f.fid)));
   }

   private JSONObject upload(Req r) {
      if (r.upload == null || r.p.containsKey("OSIZE") && r.i("OSIZE") != r.upload.length
            || !r.s("DIGEST").isEmpty() && !r.s("DIGEST").equalsIgnoreCase(Store.md5(r.upload))) {
         return res(FAIL);
      }
      Store.StoredFile f = store.addFile(r.upload, r.uploadName);
      f.clientLog |= r.s("CONTENT_TYPE").equals("CLIENT_LOG");
      return obj("result", 1, "fid", f.fid);
   }

   /** Attributes of a DICOM study's video (from the seed); other videos have none. */
   private JSONObject dicomAttributes(Req r) {
      Store.StoredFile f = store.files.get(r.i("FID"));
      if (f == null) {
         return res(FAIL);
      }
      JSONObject answer = res(1);
      if (f.dicom != null) {
         f.dicom.keys().forEachRemaining(key -> put(answer, key, f.dicom.opt(key)));
      }
      return answer;
   }

   /** The AAC rendition of a record's sound (from the seed); a sound without one is its own. */
   private JSONObject aac(Req r) {
      Store.StoredFile f = store.files.get(r.i("OPUS_FID"));
      if (f == null) {
         return res(FAIL);
      }
      int aac = f.aacFid > 0 ? f.aacFid : f.fid;
      return obj("result", 1, "aac_fid", aac, "aac_size", store.size(aac));
   }

   /** JPEG pages of converted slides; -700 while a stored file has no conversion. */
   private JSONObject convertedPpt(Req r) {
      Store.Ppt p = store.ppts.get(r.i("PPT_SRC_FID"));
      if (p == null) {
         return res(store.files.containsKey(r.i("PPT_SRC_FID")) ? -700 : FAIL);
      }
      JSONArray pages = new JSONArray(), mapping = new JSONArray();
      for (int i = 0; i < p.pages.size(); i++) {
         pages.put(obj("fid", p.pages.get(i), "size", store.size(p.pages.get(i))));
         mapping.put(new JSONArray().put(i));
      }
      return obj("result", 1, "jpg_list", new JSONArray().put(obj("width", p.width, "height", p.height,
            "default_size_flag", 1, "jpg_file_list", pages, "page_mapping", mapping)));
   }

   // ---- feedback and crash logs

   private JSONObject feedback(Req r) {
      store.feedback.add(obj("drno", r.me == null ? -1 : r.me.drno, "msg", r.s("MSG")));
      StubServer.log("feedback: " + r.s("MSG"));
      return res(1);
   }

   private JSONObject crashLog(Req r) {
      Store.StoredFile f = store.files.get(r.i("FID"));
      if (f == null) {
         return res(FAIL);
      }
      store.crashLogs.add(obj("drno", r.me == null ? -1 : r.me.drno, "fid", f.fid, "platform", r.s("CLIENT_PLATFORM"),
            "msg", r.s("MSG")));
      StubServer.log("crash log " + f.fid + " (" + f.data.length + " bytes): " + r.s("MSG"));
      return res(1);
   }

   // ---- JSON helpers

   static JSONObject res(int result) {
      return obj("result", result);
   }

   static JSONObject obj(Object... keysAndValues) {
      JSONObject o = new JSONObject();
      for (int i = 0; i < keysAndValues.length; i += 2) {
         put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
      }
      return o;
   }

   static void put(JSONObject o, String key, Object value) {
      try {
         o.put(key, value);
      } catch (JSONException e) {
         throw new IllegalArgumentException(e);
      }
   }

   private static JSONArray array(String text) {
      try {
         return new JSONArray(text);
      } catch (JSONException e) {
         return null;
      }
   }

   static int parse(String s, int fallback) {
      try {
         return Integer.parseInt(s.trim());
      } catch (NumberFormatException e) {
         return fallback;
      }
   }
}
