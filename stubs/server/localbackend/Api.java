// Stands in for the REST API of Jott Messenger's backend (api.messenger.example, api.chatapp.example,
// api.chatservice.example: /v1/<area>/<op>, JSON or multipart bodies carrying userId + token), for ip-api.com (/json)
// and for the sticker packs' zips and images on media.example and stickers.example (/z/<packId>.zip, /s/<id>.png).
package localbackend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import localbackend.LocalBackend.Group;
import localbackend.LocalBackend.Pending;
import localbackend.LocalBackend.School;
import localbackend.LocalBackend.User;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Serves every path of the local backend from one instance. Requests that change state run under
 * the lock on b, and broker work that route methods queue in afterwards runs after that lock is
 * released. A failed call throws Err, which handle turns into an HTTP error reply.
 */
class Api implements HttpHandler {

	/**
	 * Carries the HTTP status for the reply; handle sends {"error":{"code","message"},"message"}
	 * with it, such as 421 for a bad request or 401 for a stale token.
	 */
	static class Err extends RuntimeException {
		final int code;

		Err(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/**
	 * Sent to clients as mqttServiceTimeout in both the login/session reply and the user/onResume
	 * reply.
	 */
	private static final int MQTT_TIMEOUT = 86400;
	/**
	 * An already finished future, passed to groupMessage when a publish needs to wait for nothing.
	 */
	private static final CompletableFuture<Void> NOW = CompletableFuture.completedFuture(null);
	private final LocalBackend b;
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	/**
	 * Broker work that routing queues while it holds b's lock. It is shared by all requests on
	 * this instance and is drained only by runAfterwards.
	 */
	private final List<Runnable> afterwards = new ArrayList<>();

	Api(LocalBackend b) {
		this.b = b;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/json")) {
				// A fixed "fail" reply for IP geolocation lookups, so the client never gets a
				// location.
				send(ex, 200, "application/json", "{\"status\":\"fail\",\"message\":\"private range\",\"query\":\"127.0.0.1\"}".getBytes(StandardCharsets.UTF_8));
				return;
			}
			JsonObject in = new JsonObject();
			Map<String, byte[]> files = new HashMap<>();
			String query = ex.getRequestURI().getRawQuery();
			// For example, "a=1&b" gives a="1" and b="". Only the first '=' splits a pair, so a
			// value may itself contain '='.
			if (query != null) for (String kv : query.split("&")) {
				String[] p = kv.split("=", 2);
				in.addProperty(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			// A missing header becomes the text "null", which is not multipart and falls to the
			// JSON branch.
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (type.startsWith("multipart/form-data")) {
				// For example, "multipart/form-data; boundary=\"XYZ\"" gives XYZ: the +9 skips
				// "boundary=", and the quotes are then removed.
				multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), in, files);
			} else if (body.length > 0) {
				// The body must be a JSON object; anything else throws and ends in the 500 branch.
				for (Map.Entry<String, JsonElement> e : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().entrySet())
					in.add(e.getKey(), e.getValue());
			}
			if (path.startsWith("/z/")) {
				// For example, /z/pack1.zip gives the pack id "pack1".
				byte[] zip = b.stickerZip(path.substring(3).replace(".zip", ""));
				if (zip == null) throw new Err(404, "Not found");
				send(ex, 200, "application/zip", zip);
				return;
			}
			if (path.startsWith("/s/")) {
				byte[] png = b.stickerPng(path.substring(3).replace(".png", ""));
				if (png == null) throw new Err(404, "Not found");
				send(ex, 200, "image/png", png);
				return;
			}
			if (path.startsWith("/m/") || path.equals("/v1/chat/image") || path.equals("/v1/chat/video") || path.equals("/v1/profile/media")) {
				// For the /v1 media calls, only the last path segment of "id" is kept. For
				// example, ".../m/abc.jpg" gives "abc.jpg"; a missing id gives "null" and so 404.
				String name = path.startsWith("/m/") ? path.substring(3) : String.valueOf(str(in, "id")).replaceAll(".*/", "");
				byte[] data = b.media.get(name);
				if (data == null) throw new Err(404, "Not found");
				// A name with no recorded type is sent as application/octet-stream by send.
				send(ex, 200, b.mediaTypes.get(name), data);
				return;
			}
			// The configured offline user gets the connection closed without any reply. Because
			// this check comes after the media paths, media is still served to that user.
			if (String.valueOf(str(in, "userId")).equals(b.offline)) {
				ex.close();
				return;
			}
			if (!path.startsWith("/v1/")) throw new Err(404, "Not found");
			// Maintenance wins over the version check. The 426 is only possible when the client
			// sends "v".
			if (b.maintenance) throw new Err(503, "Jott is down for maintenance");
			if (b.minimumVersion != null && in.has("v") && versionBelow(str(in, "v"), b.minimumVersion)) throw new Err(426, "Please update Jott");
			String op = path.substring(4);
			JsonObject out;
			synchronized (b) {
				// Any uploaded file routes through upload, and only one file part is used. With
				// several file parts, which one is taken depends on HashMap order.
				out = files.isEmpty() ? route(op, in) : upload(op, in, files.values().iterator().next());
			}
			// Queued broker work runs after the lock is released but before the reply is written.
			runAfterwards();
			send(ex, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Err e) {
			// Work queued before the Err was thrown still runs, for example a publish from an
			// earlier step in the same call.
			runAfterwards();
			JsonObject o = obj("error", obj("code", e.code, "message", e.getMessage()), "message", e.getMessage());
			send(ex, e.code, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Runs one JSON call in-process, as if it came over HTTP. */
	JsonObject call(String op, JsonObject in) {
		try {
			synchronized (b) {
				return route(op, in);
			}
		} finally {
			runAfterwards();
		}
	}

	/**
	 * Copies and clears the queue under the lock, then runs the tasks outside it. This way a task
	 * that needs b's lock itself, or is slow, does not stall other requests.
	 */
	private void runAfterwards() {
		List<Runnable> todo;
		synchronized (b) {
			todo = new ArrayList<>(afterwards);
			afterwards.clear();
		}
		for (Runnable r : todo) r.run();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		// For HttpServer, -1 means no body, while 0 would mean a chunked body of unknown length.
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}

	/**
	 * Parts lie between "--boundary" markers. The +2 skips the CRLF after a marker, and next - 2
	 * drops the CRLF before the following one. The closing "--boundary--" has no marker after it,
	 * so the loop ends there. Parts with filename= go to files; all others become string
	 * properties of in.
	 */
	private static void multipart(byte[] body, String boundary, JsonObject in, Map<String, byte[]> files) {
		// ISO-8859-1 maps each char to one byte, so the marker matches the raw body bytes.
		byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, sep, 0);
		while (at >= 0) {
			int start = at + sep.length + 2;
			int next = indexOf(body, sep, start);
			if (next < 0) break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
			String name = head.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
			if (head.contains("filename=")) files.put(name, data);
			else in.addProperty(name, new String(data, StandardCharsets.UTF_8));
			at = next;
		}
	}

	/**
	 * Plain byte search. It returns -1 when b is absent or longer than the rest of a.
	 */
	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}

	/**
	 * Compares numerically, part by part, with missing parts counted as 0. So "1.2" against
	 * "1.2.0" is not below, and "1.10" against "1.9" compares 10 with 9 and is not below. A
	 * non-numeric part throws, which gives a 500 reply.
	 */
	private static boolean versionBelow(String v, String min) {
		String[] a = v.split("\\."), m = min.split("\\.");
		for (int i = 0; i < Math.max(a.length, m.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < m.length ? Integer.parseInt(m[i]) : 0;
			if (x != y) return x < y;
		}
		return false;
	}

	/**
	 * Gives null for a missing key or a JSON null. A primitive comes back as its text (5 gives
	 * "5"); an object or array comes back as its JSON text.
	 */
	private static String str(JsonObject in, String key) {
		JsonElement e = in.get(key);
		return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	/**
	 * Accepts a real JSON array, or a string holding array text such as "[\"a\",\"b\"]" from a
	 * form field. Any other value gives an empty list.
	 */
	private static List<String> ids(JsonObject in, String key) {
		List<String> ids = new ArrayList<>();
		JsonElement e = in.get(key);
		if (e != null && e.isJsonPrimitive()) e = JsonParser.parseString(e.getAsString());
		if (e != null && e.isJsonArray()) for (JsonElement id : e.getAsJsonArray()) ids.add(id.getAsString());
		return ids;
	}

	/** A JSON object from key, value, key, value... (values are never null) */
	private JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2)
			o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : gson.toJsonTree(kv[i + 1]));
		return o;
	}

	private JsonObject status(String status) {
		return obj("status", status);
	}

	/**
	 * 421 means the userId is unknown. 401 means the token is not mapped to this user, including
	 * when the token is missing.
	 */
	private User me(JsonObject in) {
		User u = b.users.get(str(in, "userId"));
		if (u == null) throw new Err(421, "Please log in first");
		if (!u.userId.equals(b.tokens.get(String.valueOf(str(in, "token"))))) throw new Err(401, "Your session has expired");
		return u;
	}

	/**
	 * A deactivated user is reported exactly like a missing one.
	 */
	private User other(String userId) {
		User u = b.users.get(userId);
		if (u == null || u.deactivated) throw new Err(421, "User not found");
		return u;
	}

	/**
	 * Matches a username without regard to case, or the stored email against key(contact). It also
	 * matches phones by suffix in either direction when the key has at least 7 characters. For
	 * example, a key of 5551234 matches a stored 15555551234. The first match in users order wins.
	 */
	private User find(String contact) {
		String k = LocalBackend.key(contact);
		for (User u : b.users.values())
			if (u.username.equalsIgnoreCase(contact.trim()) || k.equals(u.email)
					|| (k.length() >= 7 && u.phone != null && (u.phone.endsWith(k) || k.endsWith(u.phone)))) return u;
		return null;
	}

	/**
	 * Does not look at g.status; callers that need it check for a deleted group themselves.
	 */
	private Group group(JsonObject in, User me) {
		Group g = b.groups.get(str(in, "groupId"));
		if (g == null) throw new Err(421, "Group not found");
		if (!g.members.containsKey(me.userId)) throw new Err(421, "You are not a member of this group");
		return g;
	}

	/**
	 * Relation flags are only added when viewing someone else.
	 */
	private JsonObject view(User u, User viewer) {
		JsonObject o = gson.toJsonTree(u).getAsJsonObject();
		if (viewer != u) {
			o.addProperty("isUserContact", viewer.contacts.contains(u.userId));
			o.addProperty("blocked", viewer.blocked.contains(u.userId));
			o.addProperty("blockedBy", u.blocked.contains(viewer.userId));
		}
		return o;
	}

	/**
	 * A member's value is 0 when unmuted, 1 when muted with no end, or an end time in
	 * milliseconds. A time that has passed reads as 0, so now+60000 counts as muted for one minute
	 * and then as 0.
	 */
	private static long mute(Group g, String userId) {
		Long m = g.members.get(userId);
		return m == null || (m > 1 && m < System.currentTimeMillis()) ? 0 : m;
	}

	private JsonObject view(Group g, User viewer) {
		JsonObject o = gson.toJsonTree(g).getAsJsonObject();
		JsonArray users = new JsonArray();
		for (String id : g.members.keySet()) {
			JsonObject u = view(b.users.get(id), viewer);
			// Other members' mute is reduced to 0 or 1; only the viewer's own value below keeps
			// the end time.
			u.addProperty("mute", mute(g, id) == 0 ? 0 : 1);
			u.addProperty("addedByYou", viewer.userId.equals(g.addedBy.get(id)));
			u.addProperty("active", 1);
			users.add(u);
		}
		o.add("users", users);
		o.addProperty("userCount", g.members.size());
		o.addProperty("mute", mute(g, viewer.userId));
		return o;
	}

	/**
	 * Recounts active members on every call and writes the counts into the School itself before it
	 * is serialized. confirmed is summed as 0 or 1 per user.
	 */
	private JsonObject view(School s) {
		s.userCount = 0;
		s.confirmedUserCount = 0;
		for (User u : b.users.values())
			if (s.schoolId.equals(u.schoolId) && !u.deactivated) {
				s.userCount++;
				s.confirmedUserCount += u.confirmed;
			}
		return gson.toJsonTree(s).getAsJsonObject();
	}

	private School school(String schoolId) {
		for (School s : b.schools) if (s.schoolId.equals(schoolId)) return s;
		return null;
	}

	private JsonArray schoolsOf(User u) {
		JsonArray a = new JsonArray();
		School s = school(u.schoolId);
		if (s != null) a.add(view(s));
		return a;
	}

	/**
	 * The ids of the users who have confirmed u.
	 */
	private List<String> confirmedBy(User u) {
		List<String> l = new ArrayList<>();
		for (User o : b.users.values()) if (o.confirmedUsers.contains(u.userId)) l.add(o.userId);
		return l;
	}

	private List<String> blockedBy(User u) {
		List<String> l = new ArrayList<>();
		for (User o : b.users.values()) if (o.blocked.contains(u.userId)) l.add(o.userId);
		return l;
	}

	/** The topics a user's MQTT session is subscribed to. */
	Set<String> topics(String userId) {
		synchronized (b) {
			Set<String> t = new LinkedHashSet<>(Arrays.asList("chat/+/" + userId, "profile/" + userId));
			for (Group g : b.groups.values()) if (g.members.containsKey(userId) && g.status.isEmpty()) t.add("group/" + g.groupId);
			return t;
		}
	}

	/**
	 * Each login mints a new token. Earlier tokens stay in b.tokens, so older sessions keep
	 * working. The reply bundles everything the client loads at start, with groups limited to live
	 * ones.
	 */
	private JsonObject session(User u) {
		u.token = b.newId(32);
		b.tokens.put(u.token, u.userId);
		JsonArray groups = new JsonArray(), contacts = new JsonArray();
		for (Group g : b.groups.values()) if (g.members.containsKey(u.userId) && g.status.isEmpty()) groups.add(view(g, u));
		for (String id : u.contacts) contacts.add(view(b.users.get(id), u));
		return obj("status", "ok", "user", view(u, u), "token", obj("value", u.token, "expires", 0), "mqttServiceTimeout", MQTT_TIMEOUT,
				"groups", groups, "contacts", contacts, "blocklist", u.blocked, "blockedByList", blockedBy(u), "confirmedList", u.confirmedUsers,
				"confirmedByList", confirmedBy(u), "hiddenList", new JsonArray(), "profiles", new JsonArray(), "schools", schoolsOf(u),
				"nearbySchools", new JsonArray(), "profileManifest", manifest(), "lastSuggestTime", "", "igIsLinked", false);
	}

	/** Publishes a group system message (as model/mqtt AbstractGroupMessage) to group/<groupId> once after is done, then runs then. */
	private void groupMessage(Group g, int type, User from, String text, JsonObject m, CompletableFuture<Void> after, Runnable then) {
		long now = System.currentTimeMillis();
		m.addProperty("t", type);
		if (!m.has("u")) m.addProperty("u", UUID.randomUUID().toString());
		m.addProperty("w", now / 1000.0);
		m.addProperty("g", g.groupId);
		m.addProperty("m", text);
		m.addProperty("n", from.name.split(" ")[0]);
		m.addProperty("i", String.valueOf(now));
		m.addProperty("f", from.userId);
		// The publish waits for after, for example member subscriptions, so subscribers receive
		// it. then runs only once the publish completes.
		after.thenCompose(v -> b.broker.publish("group/" + g.groupId, m.toString())).thenRun(then == null ? () -> { } : then);
	}

	/**
	 * Completes when every subscription has; with no ids it is already complete.
	 */
	private CompletableFuture<Void> subscribe(Iterable<String> userIds, String topic, boolean add) {
		List<CompletableFuture<Void>> fs = new ArrayList<>();
		for (String id : userIds) fs.add(b.broker.subscribe(id, topic, add));
		return CompletableFuture.allOf(fs.toArray(new CompletableFuture[0]));
	}

	/**
	 * ["Ann Lee","Bob","Cy"] gives "Ann, Bob and Cy"; two users give "Ann and Bob"; one gives
	 * "Ann".
	 */
	private static String names(List<User> users) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < users.size(); i++)
			sb.append(i == 0 ? "" : i == users.size() - 1 ? " and " : ", ").append(users.get(i).name.split(" ")[0]);
		return sb.toString();
	}

	/**
	 * schoolId "0" means no school, so such users never get "From your school".
	 */
	private JsonObject suggestions(User u, List<User> found) {
		JsonArray a = new JsonArray();
		for (User s : found)
			a.add(obj("userId", s.userId, "name", s.name, "profile", s.profile, "schoolId", s.schoolId, "confirmed", s.confirmed,
					"text", !"0".equals(u.schoolId) && u.schoolId.equals(s.schoolId) ? "From your school" : "In your contacts"));
		return obj("status", "ok", "suggestions", a, "total", a.size(), "lastSuggestTime", String.valueOf(System.currentTimeMillis()));
	}

	/** The phone numbers and e-mails of one device contact. */
	private static List<String> values(JsonObject contact) {
		List<String> values = ids(contact, "emails");
		JsonElement phones = contact.get("phones");
		if (phones != null && phones.isJsonArray()) for (JsonElement p : phones.getAsJsonArray()) values.add(str(p.getAsJsonObject(), "number"));
		return values;
	}

	/**
	 * Resolves each device-contact value through find and compares the user it finds, so a phone
	 * suffix match counts too.
	 */
	private boolean inDeviceContacts(User owner, User u) {
		for (JsonObject c : owner.deviceContacts.values())
			for (String v : values(c)) if (!empty(v) && find(v) == u) return true;
		return false;
	}

	/**
	 * Leaves out oneself, deactivated users, existing contacts, ignored users and blocks in either
	 * direction. With contactsOnly, as at sign-up, only device-contact matches are kept; otherwise
	 * same-school users are kept too.
	 */
	private List<User> suggestable(User u, boolean contactsOnly) {
		List<User> l = new ArrayList<>();
		for (User s : b.users.values()) {
			if (s == u || s.deactivated || u.contacts.contains(s.userId) || u.ignored.contains(s.userId) || u.blocked.contains(s.userId)
					|| s.blocked.contains(u.userId)) continue;
			boolean school = !"0".equals(u.schoolId) && u.schoolId.equals(s.schoolId);
			if ((school && !contactsOnly) || inDeviceContacts(u, s)) l.add(s);
		}
		return l;
	}

	private JsonObject upload(String op, JsonObject in, byte[] file) {
		// Authentication comes first, so a bad token fails before anything is stored.
		User me = me(in);
		// ISO media files carry "ftyp" at bytes 4 to 7; a file of 8 bytes or fewer never counts as
		// mp4.
		boolean mp4 = file.length > 8 && new String(file, 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp");
		// Only video uploads and mp4-looking profile media get .mp4. Everything else, chat images
		// included, is stored as .jpg.
		String ext = op.equals("chat/videoUpload") || (op.equals("profile/mediaUpload") && mp4) ? ".mp4" : ".jpg";
		String name = UUID.randomUUID() + ext;
		String url = b.mediaUrl(name);
		JsonObject o = null;
		switch (op) {
			case "group/create":
				// A group created with a cover runs the normal creation first, then reads the new
				// groupId back from its reply.
				o = route(op, in);
				b.groups.get(o.getAsJsonObject("group").get("groupId").getAsString()).cover = url;
				o.getAsJsonObject("group").addProperty("cover", url);
				break;
			case "user/profileUpload":
				me.profile = url;
				if (empty(me.cover)) me.cover = url;
				break;
			case "user/coverUpload":
				me.cover = url;
				break;
			case "group/coverUpload":
				Group g = group(in, me);
				g.cover = url;
				String guid = UUID.randomUUID().toString();
				// initial=true sets the cover of a group just made without announcing it.
				if (!"true".equals(str(in, "initial")))
					groupMessage(g, 25, me, "changed the group photo", obj("u", guid, "guid", guid, "cover", url, "l", url), NOW, null);
				o = obj("chat", url, "cover", url, "guid", guid);
				break;
			case "chat/imageUpload":
			case "chat/videoUpload":
				break;
			case "profile/mediaUpload":
				o = story(me, name, ext.equals(".mp4"));
				break;
			// An unknown op throws before the file is stored.
			default:
				throw new Err(404, "Unknown call " + op);
		}
		// The bytes are kept only after the switch succeeds, under the random name that is also in
		// the returned URL.
		b.media.put(name, file);
		b.mediaTypes.put(name, ext.equals(".mp4") ? "video/mp4" : "image/jpeg");
		return o != null ? o : obj("filename", url);
	}

	/** A new story of the user's for a day; the users who have them as a contact get it as the "profile media" control message. */
	private JsonObject story(User me, String id, boolean video) {
		LocalBackend.Story s = new LocalBackend.Story();
		s.id = id;
		s.ownerId = me.userId;
		s.contentType = video ? "video" : "image";
		s.created = System.currentTimeMillis() / 1000;
		s.expires = s.created + 24 * 3600;
		b.stories.put(id, s);
		JsonObject media = obj("id", s.id, "t", s.t, "o", 0, "ex", s.expires, "ct", video ? "v" : "i", "cr", s.created, "permanent", s.permanent);
		JsonArray list = new JsonArray();
		list.add(media);
		String m = obj("t", -1, "x", "profile media", "uid", me.userId, "f", me.userId, "media", list).toString();
		for (User u : b.users.values())
			if (u.contacts.contains(me.userId) && !u.deactivated) afterwards.add(() -> b.broker.publish("chat/" + u.groupId + "/" + u.userId, m));
		return obj("id", s.id, "expires", s.expires, "permanent", s.permanent);
	}

	/** A story event another user's app published on profile/<owner>: 1 viewed, 2 hearted, 3 heart taken back, 4 screenshotted. */
	void storyEvent(String ownerId, String json) {
		JsonObject e = JsonParser.parseString(json).getAsJsonObject();
		synchronized (b) {
			LocalBackend.Story s = b.stories.get(str(e, "id"));
			String from = str(e, "f");
			if (s == null || !s.ownerId.equals(ownerId) || from == null) return;
			int type = e.get("t").getAsInt();
			if (type == 1) s.views.add(from);
			else if (type == 2) s.hearts.add(from);
			else if (type == 3) s.hearts.remove(from);
			else if (type == 4) s.screenshots.add(from);
		}
	}

	private JsonArray manifest() {
		JsonArray a = new JsonArray();
		// Each manifest row is read by position: id, name, prompt, order and text limit.
		for (String[] item : b.profileManifest)
			a.add(obj("id", item[0], "socialItemName", item[1], "promptText", item[2], "orderIndex", item[3], "textLimit", item[4], "isDefault", "1"));
		return a;
	}

	/**
	 * Handles the calls that need no session. Every other op goes to group or authed, and both
	 * call me(in) first, so an unknown op gets 421 or 401 before 404.
	 */
	private JsonObject route(String op, JsonObject in) {
		User u;
		switch (op) {
			case "user/homepage":
				return obj("page", 1);
			case "server/checkStatus":
				return status("ok");
			case "user/ensure":
				for (String f : new String[] {"email", "phone"})
					if (!empty(str(in, f)) && find(str(in, f)) != null) throw new Err(421, "An account with these details already exists");
			// user/ensure falls through to here when there is no conflict, so it replies with the
			// country list.
			case "network/countries":
				return obj("status", "ok", "countries", Arrays.asList(obj("countryCode", "US", "name", "United States")));
			case "user/phoneCheck":
			case "user/emailCheck": {
				boolean phone = op.equals("user/phoneCheck");
				String value = str(in, phone ? "phone" : "email");
				if (empty(value) || (phone ? LocalBackend.key(value).length() < 6 : !value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")))
					throw new Err(421, phone ? "Please enter a valid phone number" : "Please enter a valid e-mail address");
				if (find(value) != null) throw new Err(421, (phone ? "This phone number" : "This e-mail address") + " is already registered");
				// Repeat checks of the same value reuse the pending userId and kh and only issue a
				// new PIN.
				Pending p = b.pending.get(LocalBackend.key(value));
				if (p == null) {
					p = new Pending();
					p.key = LocalBackend.key(value);
					p.userId = b.newId(12);
					p.kh = b.newId(24);
					b.pending.put(p.key, p);
				}
				// Always four digits with zero padding: 42 gives "0042".
				p.pin = String.format("%04d", b.random.nextInt(10000));
				if (phone) p.phone = p.key;
				else p.email = p.key;
				return status("ok");
			}
			case "user/validatePin": {
				Pending p = b.pending.get(LocalBackend.key(String.valueOf(str(in, "key"))));
				if (p == null || !p.pin.equals(str(in, "pin"))) throw new Err(421, "The verification code is not correct");
				// kh is the credential that user/create and user/addDeviceContacts accept until
				// the account exists.
				return obj("status", "ok", "userId", p.userId, "kh", p.kh, "networks", new JsonArray());
			}
			// A registered user needs a valid session. A user still signing up passes userId plus
			// kh as token, and their contacts wait in pendingContacts until user/create adopts
			// them.
			case "user/addDeviceContacts": {
				User me = b.users.get(str(in, "userId"));
				if (me != null) {
					me = me(in);
				} else {
					// There is no break, so if several pending records match, the last one wins.
					for (Pending p : b.pending.values())
						if (p.userId.equals(str(in, "userId")) && p.kh.equals(str(in, "token"))) {
							me = new User();
							me.userId = p.userId;
							me.deviceContacts.putAll(b.pendingContacts.getOrDefault(p.userId, new HashMap<>()));
						}
					if (me == null) throw new Err(421, "Please verify your phone number or e-mail first");
				}
				JsonElement list = in.get("deviceContacts");
				if (list != null && list.isJsonArray())
					for (JsonElement c : list.getAsJsonArray()) me.deviceContacts.put(str(c.getAsJsonObject(), "recordId"), c.getAsJsonObject());
				if (!b.users.containsKey(me.userId)) b.pendingContacts.put(me.userId, me.deviceContacts);
				return suggestions(me, suggestable(me, true));
			}
			case "user/usernameCheck":
				if (empty(str(in, "username"))) throw new Err(421, "Please choose a username");
				if (b.userByUsername(str(in, "username").trim()) != null) throw new Err(421, "This username is already taken");
				return status("ok");
			// The pending record is found by kh. The chosen name becomes both username and display
			// name, and an unknown schoolId is ignored rather than rejected.
			case "user/create": {
				Pending p = null;
				for (Pending q : b.pending.values()) if (q.kh.equals(str(in, "kh"))) p = q;
				if (p == null) throw new Err(421, "Please verify your phone number or e-mail first");
				String name = String.valueOf(str(in, "name")).trim();
				if (empty(str(in, "name"))) throw new Err(421, "Please choose a username");
				if (b.userByUsername(name) != null) throw new Err(421, "This username is already taken");
				if (empty(str(in, "password"))) throw new Err(421, "Please choose a password");
				u = new User();
				u.userId = p.userId;
				u.groupId = p.userId;
				u.username = name;
				u.name = name;
				u.password = str(in, "password");
				u.phone = p.phone;
				u.email = p.email;
				if (!empty(str(in, "birthday"))) u.birthday = str(in, "birthday");
				if (!empty(str(in, "status"))) u.status = str(in, "status");
				if (school(str(in, "schoolId")) != null) u.schoolId = str(in, "schoolId");
				// Adopts contacts uploaded during sign-up and clears the parked copy.
				if (b.pendingContacts.containsKey(u.userId)) u.deviceContacts.putAll(b.pendingContacts.remove(u.userId));
				b.pending.remove(p.key);
				b.users.put(u.userId, u);
				JsonObject o = session(u);
				// Copied into locals so the queued task uses the values from creation time.
				String uid = u.userId, token = u.token;
				afterwards.add(() -> b.broker.createSession(uid, token));
				return o;
			}
			case "user/login":
				// The "username" field may also be an e-mail or phone, since find matches all
				// three.
				u = find(String.valueOf(str(in, "username")));
				if (u == null || !u.password.equals(str(in, "password"))) throw new Err(421, "The username or password is not correct");
				// Deactivation is only revealed after the password matches.
				if (u.deactivated) throw new Err(421, "This account has been deactivated");
				return session(u);
			case "user/logout":
				// Drops the token only if it belongs to the given userId; the reply is ok either
				// way.
				if (String.valueOf(str(in, "userId")).equals(b.tokens.get(String.valueOf(str(in, "token"))))) b.tokens.remove(str(in, "token"));
				return status("ok");
			case "user/recoverPassword":
				// Recorded before the lookup, so failed lookups are recorded too.
				b.record("recoverPassword", in);
				if (empty(str(in, "contact")) || find(str(in, "contact")) == null) throw new Err(421, "No account was found for this phone number or e-mail");
				return status("ok");
			case "user/feedback":
				b.record("feedback", in);
				return status("ok");
			case "network/regions":
			case "network/lookup":
			case "network/name":
				return network(op, in);
		}
		return op.startsWith("group/") ? group(op, in, me(in)) : authed(op, in, me(in));
	}

	private JsonObject authed(String op, JsonObject in, User me) {
		User u;
		switch (op) {
			case "user/onResume":
				// Echoes the caller's token back with no expiry.
				return obj("token", obj("value", str(in, "token"), "expires", 0), "mqttServiceTimeout", MQTT_TIMEOUT, "lastSuggestTime", "",
						"confirmed", me.confirmed, "ac", 0, "locked", 0, "th", 0, "schoolId", me.schoolId);
			case "user/contact":
				return obj("contact", view(other(str(in, "contactId")), me));
			case "user/contacts": {
				JsonArray a = new JsonArray();
				// Deactivated contacts stay in the set but are left out of the reply.
				for (String id : me.contacts) if (!b.users.get(id).deactivated) a.add(view(b.users.get(id), me));
				return obj("contacts", a);
			}
			case "user/byUsername":
				u = b.userByUsername(String.valueOf(str(in, "username")).trim());
				return u == null || u.deactivated ? status("ok") : obj("user", view(u, me));
			case "user/addContact":
				u = other(str(in, "contactUserId"));
				// Adding is one-way and adding oneself is ignored. A Set makes a repeat add
				// harmless, assuming contacts is a Set.
				if (u != me) me.contacts.add(u.userId);
				return status("ok");
			case "user/removeContact":
				me.contacts.remove(str(in, "contactUserId"));
				return status("ok");
			case "user/block":
				me.blocked.add(other(str(in, "toBlockUserId")).userId);
				return status("ok");
			case "user/unblock":
				me.blocked.remove(str(in, "blockedUserId"));
				return status("ok");
			case "user/confirm":
				u = other(str(in, "confirmUserId"));
				me.confirmedUsers.add(u.userId);
				// Once confirmed by anyone, a user stays confirmed; nothing here resets the flag.
				u.confirmed = 1;
				return status("ok");
			case "user/checkConfirmed":
				return obj("confirmed", me.confirmed, "confirmedList", me.confirmedUsers, "confirmedByList", confirmedBy(me));
			case "user/update": {
				// All checks run before any field changes, so a failed check leaves the profile as
				// it was.
				String username = str(in, "username"), password = str(in, "password"), schoolId = str(in, "schoolId");
				// A change of case only does not count as a rename, so the stored username keeps
				// its old case.
				boolean rename = !empty(username) && !username.trim().equalsIgnoreCase(me.username);
				boolean move = !empty(schoolId) && !schoolId.equals(me.schoolId);
				if (rename && b.userByUsername(username.trim()) != null) throw new Err(421, "This username is already taken");
				if (!empty(password) && !me.password.equals(str(in, "oldPassword"))) throw new Err(421, "The current password is not correct");
				if (move && !"0".equals(schoolId) && school(schoolId) == null) throw new Err(421, "School not found");
				if (rename) me.username = username.trim();
				if (!empty(password)) me.password = password;
				if (!empty(str(in, "name"))) me.name = str(in, "name").trim();
				// Only a null test here, so an empty status clears it.
				if (str(in, "status") != null) me.status = str(in, "status");
				if (!empty(str(in, "birthday"))) me.birthday = str(in, "birthday");
				if (!empty(str(in, "gender"))) me.gender = str(in, "gender");
				if (move) {
					// previousSchoolId records only a real school, never "0", for
					// user/rejoinSchool.
					if (!"0".equals(me.schoolId)) me.previousSchoolId = me.schoolId;
					me.schoolId = schoolId;
				}
				return obj("status", "updated", "user", view(me, me), "schools", schoolsOf(me));
			}
			case "user/deactivate":
				me.deactivated = true;
				// removeIf on the values view deletes every token entry of this user from the map.
				b.tokens.values().removeIf(me.userId::equals);
				return status("adios");
			case "user/report":
			case "user/invites":
			case "chat/tracking":
				// Records under the part after the slash, for example "report" or "tracking".
				b.record(op.substring(op.indexOf('/') + 1), in);
				return status("ok");
			case "user/schools":
				return obj("schools", schoolsOf(me));
			case "user/leaveSchool":
				if ("0".equals(me.schoolId)) throw new Err(421, "You are not in a school");
				me.previousSchoolId = me.schoolId;
				me.schoolId = "0";
				return status("ok");
			case "user/rejoinSchool":
				if (me.previousSchoolId == null) throw new Err(421, "There is no school to rejoin");
				me.schoolId = me.previousSchoolId;
				return obj("status", "ok", "confirmed", me.confirmed, "schools", schoolsOf(me));
			// A delta sync. The client sends the ids it knows and gets back the school members it
			// lacks, plus the known ids that are gone, deactivated or moved.
			case "network/directory": {
				School s = school(str(in, "schoolId"));
				if (s == null) throw new Err(421, "School not found");
				List<String> known = ids(in, "userIds");
				JsonArray added = new JsonArray(), removed = new JsonArray();
				for (User m : b.users.values())
					if (m != me && !m.deactivated && s.schoolId.equals(m.schoolId) && !known.contains(m.userId)) added.add(view(m, me));
				for (String id : known) {
					User m = b.users.get(id);
					if (m == null || m.deactivated || !s.schoolId.equals(m.schoolId)) removed.add(id);
				}
				// view(s) recounts, so the count matches the current users.
				int count = view(s).get("userCount").getAsInt();
				return obj("newUsers", added, "removeUserIds", removed, "lockManifest", obj("userCount", count), "userCount", count);
			}
			case "network/candidates": {
				JsonArray pre = new JsonArray();
				for (User m : b.users.values())
					if (m != me && !m.deactivated && m.schoolId.equals(str(in, "networkId"))) pre.add(obj("userId", m.userId, "name", m.name, "profile", m.profile));
				return obj("pre", pre, "dcs", new JsonArray(), "candidates", new JsonArray());
			}
			case "network/votes":
				b.record("votes", in);
				return status("ok");
			case "network/profiles":
				return obj("profiles", new JsonArray());
			case "profile/manifest":
				return obj("profileManifest", manifest());
			case "profile/mediaDetails": {
				LocalBackend.Story s = b.stories.get(str(in, "id"));
				if (s == null) throw new Err(421, "This story is gone");
				// One entry per user across views, hearts and screenshots, in that order of first
				// appearance.
				Set<String> all = new LinkedHashSet<>(s.views);
				all.addAll(s.hearts);
				all.addAll(s.screenshots);
				JsonArray users = new JsonArray();
				for (String id : all) users.add(obj("userId", id, "name", b.users.get(id).name, "profile", b.users.get(id).profile));
				return obj("views", s.views, "hearts", s.hearts, "screenshots", s.screenshots, "users", users);
			}
			case "profile/mediaDelete": {
				LocalBackend.Story s = b.stories.get(str(in, "id"));
				if (s == null || !s.ownerId.equals(me.userId)) throw new Err(421, "This story is gone");
				b.stories.remove(s.id);
				// The story id is its media name, so the stored bytes are dropped with it.
				b.media.remove(s.id);
				return status("ok");
			}
			case "suggest/users":
				return suggestions(me, suggestable(me, false));
			case "suggest/ignore":
				me.ignored.add(String.valueOf(str(in, "ignoreUserId")));
				return status("ok");
			case "suggest/inviteIgnore":
				me.ignoredInvites.add(String.valueOf(str(in, "ignoreValue")));
				return status("ok");
			// Lists device-contact values that belong to no user, are not ignored and are not
			// repeated. count is the number of device contacts, across all users, that hold the
			// value; one user with two such entries adds 2.
			case "suggest/invites": {
				Map<String, JsonObject> found = new LinkedHashMap<>();
				for (JsonObject c : me.deviceContacts.values())
					for (String v : values(c)) {
						if (empty(v) || me.ignoredInvites.contains(v) || find(v) != null || found.containsKey(v)) continue;
						int count = 0;
						for (User o : b.users.values())
							for (JsonObject c2 : o.deviceContacts.values()) if (values(c2).contains(v)) count++;
						found.put(v, obj("type", v.contains("@") ? "email" : "phone", "value", v, "count", count));
					}
				return obj("suggestions", found.values(), "lastSuggestedTime", System.currentTimeMillis());
			}
			case "chat/stickerPacks":
				// Sticker zips are served from this backend's own /z/ path.
				return obj("base", "http://" + b.host() + "/z/", "packs", b.stickerPacks);
			case "chat/imageDelete":
			case "chat/videoDelete": {
				String name = String.valueOf(str(in, "filename")).replaceAll(".*/", "");
				if (b.media.remove(name) == null) throw new Err(421, "File not found");
				b.mediaTypes.remove(name);
				return status("ok");
			}
		}
		throw new Err(404, "Unknown call " + op);
	}

	private JsonObject network(String op, JsonObject in) {
		switch (op) {
			case "network/regions": {
				// Only these three regions can appear. Each is listed once if any school in the
				// requested country is in it.
				String[][] names = {{"CA", "California"}, {"NY", "New York"}, {"TX", "Texas"}};
				JsonArray a = new JsonArray();
				for (String[] n : names)
					for (School s : b.schools)
						if (s.state.equals(n[0]) && s.country.equalsIgnoreCase(String.valueOf(str(in, "countryCode")))) {
							a.add(obj("code", n[0], "name", n[1], "countryCode", s.country));
							break;
						}
				return obj("info", a, "text", "");
			}
			case "network/lookup": {
				// A school passes the level filter when no levels are asked for, or when any of
				// its comma-separated levels is asked for. With coordinates, the filter is within
				// 50 and the results are sorted nearest first. Without them, the filter is a name
				// or nickname substring match plus an optional state; a missing name searches for
				// "null".
				List<String> levels = ids(in, "levels");
				boolean nearby = in.has("latitude") && in.has("longitude");
				double lat = nearby ? in.get("latitude").getAsDouble() : 0, lon = nearby ? in.get("longitude").getAsDouble() : 0;
				List<School> found = new ArrayList<>();
				for (School s : b.schools) {
					boolean level = levels.isEmpty();
					for (String l : s.levels.split(",")) level |= levels.contains(l);
					if (level && (nearby ? km(s, lat, lon) <= 50 : (s.name + " " + s.nickname).toLowerCase().contains(String.valueOf(str(in, "name")).trim().toLowerCase())
							&& (empty(str(in, "state")) || s.state.equalsIgnoreCase(str(in, "state"))))) found.add(s);
				}
				if (nearby) found.sort((x, y) -> Double.compare(km(x, lat, lon), km(y, lat, lon)));
				JsonArray a = new JsonArray();
				for (School s : found) a.add(view(s));
				return obj("networks", a);
			}
			default: {
				School s = school(str(in, "schoolId"));
				if (s == null) throw new Err(421, "School not found");
				return obj("name", s.name);
			}
		}
	}

	/**
	 * Haversine: atan2 gives half the central angle, so the product is the distance on a sphere of
	 * diameter 12742. Points one degree of latitude apart come to about 111.2.
	 */
	private static double km(School s, double lat, double lon) {
		double dLat = Math.toRadians(s.lat - lat), dLon = Math.toRadians(s.lon - lon);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(s.lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 12742 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * create, group and reAddUser come first because they must work for non-members or read a
	 * group's status. Every other op requires membership and a live group.
	 */
	private JsonObject group(String op, JsonObject in, User me) {
		Group g;
		switch (op) {
			case "group/create": {
				g = new Group();
				g.groupId = b.newId(12);
				g.relayId = g.groupId;
				g.ownerUserId = me.userId;
				if (!empty(str(in, "name"))) g.name = str(in, "name").trim();
				// A member's value is their mute state; 0 means not muted. The creator has no
				// addedBy entry.
				g.members.put(me.userId, 0L);
				List<User> added = new ArrayList<>();
				for (String id : ids(in, "userIds")) {
					User u = b.users.get(id);
					// Skips unknown or deactivated ids, duplicates, and users who blocked the
					// creator.
					if (u != null && !u.deactivated && !g.members.containsKey(id) && !u.blocked.contains(me.userId)) {
						g.members.put(id, 0L);
						g.addedBy.put(id, me.userId);
						added.add(u);
					}
				}
				b.groups.put(g.groupId, g);
				String first = me.name.split(" ")[0];
				String text = (g.name.isEmpty() ? first + " created a new group" : first + " created the group \"" + g.name + "\"")
						+ (added.isEmpty() ? "" : " with " + names(added));
				// The creation message waits until every member is subscribed, so all of them
				// receive it.
				groupMessage(g, 10, me, text, new JsonObject(), subscribe(g.members.keySet(), "group/" + g.groupId, true), null);
				return obj("group", view(g, me));
			}
			case "group/group":
				g = b.groups.get(str(in, "groupId"));
				if (g == null) throw new Err(421, "Group not found");
				// 430 tells the client this group was deleted, as opposed to missing.
				if (!g.status.isEmpty()) throw new Err(430, "This group was deleted");
				return view(g, me);
			case "group/reAddUser":
				g = b.groups.get(str(in, "groupId"));
				if (g == null || !g.status.isEmpty()) throw new Err(421, "Group not found");
				// Users who left on their own are in former and may rejoin. Users an owner removed
				// are not in former, so they cannot.
				if (!g.former.contains(me.userId) && !g.members.containsKey(me.userId)) throw new Err(421, "You are not a member of this group");
				g.former.remove(me.userId);
				g.members.putIfAbsent(me.userId, 0L);
				subscribe(Arrays.asList(me.userId), "group/" + g.groupId, true);
				return status("ok");
		}
		g = group(in, me);
		if (!g.status.isEmpty()) throw new Err(430, "This group was deleted");
		String topic = "group/" + g.groupId;
		switch (op) {
			case "group/addUsers": {
				JsonArray added = new JsonArray();
				List<User> users = new ArrayList<>();
				List<String> ids = new ArrayList<>();
				for (String id : ids(in, "userIds")) {
					User u = b.users.get(id);
					// Existing members and unknown or deactivated ids are skipped silently, so
					// adding nobody still replies "added".
					if (u == null || u.deactivated || g.members.containsKey(id)) continue;
					g.members.put(id, 0L);
					g.addedBy.put(id, me.userId);
					g.former.remove(id);
					users.add(u);
					ids.add(id);
					added.add(obj("userId", id, "name", u.name, "profile", u.profile, "active", 1, "mute", 0, "addedByYou", true));
				}
				if (!users.isEmpty())
					groupMessage(g, 22, me, "added " + names(users), obj("p_id", ids.get(0), "uid", ids.get(0)), subscribe(ids, topic, true), null);
				return obj("status", "added", "added", added);
			}
			case "group/removeUser": {
				String id = String.valueOf(str(in, "toRemoveUserId"));
				if (!g.members.containsKey(id)) throw new Err(421, "This user is not in the group");
				boolean leave = id.equals(me.userId);
				// Anyone may leave, but only the owner may remove others.
				if (!leave && !me.userId.equals(g.ownerUserId)) throw new Err(421, "Only the group owner can remove members");
				// The removed user is unsubscribed only after the message is published, so they
				// still receive it.
				groupMessage(g, leave ? 12 : 23, me, leave ? "left the group" : "removed " + b.users.get(id).name,
						leave ? new JsonObject() : obj("removeeId", id), NOW, () -> b.broker.subscribe(id, topic, false));
				g.members.remove(id);
				// Only users who left themselves go into former, which is what group/reAddUser
				// checks.
				if (leave) g.former.add(id);
				// If the owner leaves, the first remaining key of members becomes owner. An
				// emptied group keeps the old owner id.
				if (id.equals(g.ownerUserId) && !g.members.isEmpty()) g.ownerUserId = g.members.keySet().iterator().next();
				return status("removed");
			}
			case "group/update": {
				String name = str(in, "name"), owner = str(in, "ownerUserId");
				// Only the owner may hand ownership on, and only to a current member.
				if (!empty(owner) && !owner.equals(g.ownerUserId)) {
					if (!me.userId.equals(g.ownerUserId)) throw new Err(421, "Only the group owner can choose a new owner");
					if (!g.members.containsKey(owner)) throw new Err(421, "This user is not in the group");
					g.ownerUserId = owner;
					groupMessage(g, 27, me, "Made " + b.users.get(owner).name + " the new owner of the group", obj("uid", owner), NOW, null);
				}
				// A name equal to the current one after trimming sends no message; an empty name
				// clears it.
				if (name != null && !name.trim().equals(g.name)) {
					g.name = name.trim();
					groupMessage(g, 26, me, "changed the group name to \"" + g.name + "\"", obj("gname", g.name), NOW, null);
				}
				return obj("status", "updated", "group", obj("groupId", g.groupId, "name", g.name, "cover", g.cover, "ownerUserId", g.ownerUserId, "relayId", g.relayId));
			}
			case "group/disband": {
				if (!me.userId.equals(g.ownerUserId)) throw new Err(421, "Only the group owner can disband the group");
				g.status = "disbanded";
				// The member ids are copied now because unsubscribing happens only after the
				// publish completes.
				Set<String> members = new LinkedHashSet<>(g.members.keySet());
				groupMessage(g, 24, me, "disbanded the group", new JsonObject(), NOW, () -> subscribe(members, topic, false));
				return status("disbanded");
			}
			case "group/muteUser": {
				JsonElement t = in.get("muteTime");
				// muteTime is in minutes: 30 gives now + 1,800,000 ms. With no muteTime the value
				// is 1, muted with no end.
				g.members.put(me.userId, t == null ? 1L : System.currentTimeMillis() + t.getAsLong() * 60000);
				return status("ok");
			}
			case "group/unMuteUser":
				g.members.put(me.userId, 0L);
				return status("ok");
			case "group/block":
				// Changes only this user's blockedGroups; membership and subscription stay as they
				// are.
				me.blockedGroups.add(g.groupId);
				return status("ok");
			case "group/unblock":
				me.blockedGroups.remove(g.groupId);
				return status("ok");
			case "group/report":
				b.record("groupReport", in);
				return status("ok");
		}
		throw new Err(404, "Unknown call " + op);
	}
}
