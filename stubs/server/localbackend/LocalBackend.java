// Stands in for Jott Messenger's backend: the REST hosts api.messenger.example, api.chatapp.example and
// api.chatservice.example (served as http://127.0.0.1:P/v1/...), the geo-IP service ip-api.com (/json), the sticker-pack
// host media.example (/z/<packId>.zip, /s/<id>.png), the stickers' links on stickers.example (/s/<id>.png) and the MQTT
// broker broker.example (tcp://127.0.0.1:P+1).
// State lives in memory; started in-process by tests and the start run.
package localbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class LocalBackend {

	public static class User {
		public String userId, username, name, profile = "", cover = "", groupId, status = "", gender = "", birthday, schoolId = "0", pushToken = "";
		public int confirmed;
		public transient String password, phone, email, token, previousSchoolId;
		public transient boolean deactivated;
		public final transient Set<String> contacts = new LinkedHashSet<>(), blocked = new LinkedHashSet<>(), confirmedUsers = new LinkedHashSet<>(),
				ignored = new HashSet<>(), ignoredInvites = new HashSet<>(), blockedGroups = new HashSet<>();
		public final transient Map<String, JsonObject> deviceContacts = new LinkedHashMap<>();
	}

	public static class Group {
		public String groupId, name = "", ownerUserId, cover = "", relayId, status = "";
		/** member userId to mute (0 = not muted, 1 = until unmuted, else epoch ms when it ends) */
		public final transient Map<String, Long> members = new LinkedHashMap<>();
		public final transient Map<String, String> addedBy = new HashMap<>();
		public final transient Set<String> former = new HashSet<>();
	}

	public static class School {
		public String schoolId, name, nickname, city, state, levels, topic, profile = "";
		public int locked, active = 1, limit, userCount, confirmedUserCount;
		transient String country;
		transient double lat, lon;

		School(String id, String name, String nick, String city, String state, String levels, double lat, double lon) {
			schoolId = id; this.name = name; nickname = nick; this.city = city; this.state = state; this.levels = levels;
			topic = "school/" + id; country = "US"; this.lat = lat; this.lon = lon;
		}
	}

	/** A sticker pack as chat/stickerPacks lists it ("id" is its packId); its zip is built from stickers when the app fetches it. */
	public static class StickerPack {
		public String id, name, attribution, thumbnailId, details = "", price = "0";
		public int orderBy;
		public long updatedTime = System.currentTimeMillis();
		/** the sticker ids, in order */
		public final transient List<String> stickers = new ArrayList<>();

		StickerPack(String id, String name, int orderBy, String... stickers) {
			this.id = id; this.name = name; this.orderBy = orderBy; attribution = name + " by Jott"; thumbnailId = stickers[0];
			this.stickers.addAll(Arrays.asList(stickers));
		}
	}

	/** A story ("profile media"): who viewed, hearted or screenshotted it comes from the viewers' apps' messages on profile/<owner>. */
	public static class Story {
		public String id, contentType, t = "media";
		public long expires, created;
		public int permanent;
		public transient String ownerId;
		public final transient Set<String> views = new LinkedHashSet<>(), hearts = new LinkedHashSet<>(), screenshots = new LinkedHashSet<>();
	}

	static class Pending {
		String key, pin, userId, kh, phone, email;
	}

	public final Map<String, User> users = new LinkedHashMap<>();
	public final Map<String, Group> groups = new LinkedHashMap<>();
	public final List<School> schools = new ArrayList<>();
	public final List<StickerPack> stickerPacks = new ArrayList<>();
	/** stories by id */
	public final Map<String, Story> stories = new LinkedHashMap<>();
	/** The profile items the app lists and edits (its "profile manifest"): id, name, prompt, order, text limit. */
	final String[][] profileManifest = {{"9", "Name", "Add your name", "1", "40"}, {"4", "Birthday", "Add your birthday", "2", "10"},
			{"3", "School", "Add your school", "3", "60"}};
	/** Down for maintenance: every API call answers 503. */
	public volatile boolean maintenance;
	/** Apps older than this version ("v" in each call) are told to update (426). */
	public volatile String minimumVersion;
	/** The user whose device has lost the network: the API drops their calls unanswered, the broker their connection. */
	volatile String offline;
	/** everything recorded, by kind: "feedback", "report", "groupReport", "recoverPassword", "invites", "tracking", "votes" */
	final Map<String, List<JsonObject>> recorded = new HashMap<>();
	final Map<String, Pending> pending = new HashMap<>();
	final Map<String, Map<String, JsonObject>> pendingContacts = new HashMap<>();
	final Map<String, String> tokens = new ConcurrentHashMap<>();
	final Map<String, byte[]> media = new ConcurrentHashMap<>();
	final Map<String, String> mediaTypes = new ConcurrentHashMap<>();
	final SecureRandom random = new SecureRandom();
	final Api api = new Api(this);
	final Broker broker = new Broker(this);
	private HttpServer http;
	private int port;
	private Path dir;

	private LocalBackend() {
		schools.add(new School("1001", "Lincoln High School", "Lincoln High", "Palo Alto", "CA", "2", 37.4419, -122.1430));
		schools.add(new School("1002", "Jefferson Middle School", "Jefferson", "San Mateo", "CA", "1", 37.5630, -122.3255));
		schools.add(new School("1003", "Westlake College", "Westlake", "Berkeley", "CA", "3", 37.8715, -122.2730));
		schools.add(new School("1004", "Roosevelt High School", "Roosevelt", "Brooklyn", "NY", "2", 40.6782, -73.9442));
		schools.add(new School("1005", "Hudson Valley College", "Hudson", "Albany", "NY", "3", 42.6526, -73.7562));
		schools.add(new School("1006", "Lone Star High School", "Lone Star", "Austin", "TX", "1,2", 30.2672, -97.7431));
		stickerPacks.add(new StickerPack("faces", "Faces", 1, "smile", "wink", "laugh"));
		stickerPacks.add(new StickerPack("pets", "Pets", 2, "cat", "dog"));
		// the Jott team's account: the server's own messages to users (the Jott channel) come from it
		User jott = new User();
		jott.userId = jott.groupId = "1";
		jott.username = jott.name = "Jott";
		users.put(jott.userId, jott);
	}

	/** Starts REST on 127.0.0.1:P and MQTT on 127.0.0.1:P+1 and returns this backend. */
	public static LocalBackend start() throws Exception {
		LocalBackend b = new LocalBackend();
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		do {
			try (ServerSocket s = new ServerSocket(0, 50, lo)) {
				b.port = s.getLocalPort();
			}
		} while (!free(b.port + 1, lo));
		b.http = HttpServer.create(new InetSocketAddress(lo, b.port), 0);
		b.http.createContext("/", b.api);
		b.http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "localbackend-http");
			t.setDaemon(true);
			return t;
		}));
		b.http.start();
		b.dir = Files.createTempDirectory("localbackend");
		// the broker reads its config through the thread's class loader: use ours, not a test sandbox's
		Thread thread = Thread.currentThread();
		ClassLoader caller = thread.getContextClassLoader();
		thread.setContextClassLoader(LocalBackend.class.getClassLoader());
		try {
			b.broker.start(b.dir, b.port + 1);
		} finally {
			thread.setContextClassLoader(caller);
		}
		return b;
	}

	private static boolean free(int port, InetAddress lo) {
		try (ServerSocket s = new ServerSocket(port, 50, lo)) {
			return s.isBound();
		} catch (IOException e) {
			return false;
		}
	}

	public void stop() {
		if (http != null) http.stop(0);
		broker.stop();
		try (Stream<Path> files = Files.walk(dir)) {
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		} catch (IOException ignored) {
		}
	}

	/** Cuts this user's device off the network, or (null) lets it back on. */
	public void setOffline(User user) {
		offline = user == null ? null : user.userId;
		if (user != null) broker.drop(user.userId);
	}

	/** "127.0.0.1:P", the one app setting; MQTT is on port P+1. */
	public String host() {
		return "127.0.0.1:" + port;
	}

	public int mqttPort() {
		return port + 1;
	}

	/** The last PIN issued by user/phoneCheck or user/emailCheck for this phone number or e-mail (the SMS/e-mail). */
	public synchronized String pin(String phoneOrEmail) {
		Pending p = pending.get(key(phoneOrEmail));
		return p == null ? null : p.pin;
	}

	public synchronized User user(String userId) {
		return users.get(userId);
	}

	public synchronized User userByUsername(String username) {
		for (User u : users.values()) if (u.username.equalsIgnoreCase(username)) return u;
		return null;
	}

	public synchronized Group group(String groupId) {
		return groups.get(groupId);
	}

	public synchronized Story story(String id) {
		return stories.get(id);
	}

	public synchronized List<JsonObject> recorded(String kind) {
		return new ArrayList<>(recorded.getOrDefault(kind, new ArrayList<>()));
	}

	/** Signs a user up the way the app does (phone or e-mail check, PIN, create) and returns it; its token is in user.token. */
	public User addUser(String username, String password, String phoneOrEmail) {
		String field = phoneOrEmail.contains("@") ? "email" : "phone";
		JsonObject in = new JsonObject();
		in.addProperty(field, phoneOrEmail);
		api.call("user/" + field + "Check", in);
		in = new JsonObject();
		in.addProperty("key", phoneOrEmail);
		in.addProperty("pin", pin(phoneOrEmail));
		String kh = api.call("user/validatePin", in).get("kh").getAsString();
		in = new JsonObject();
		in.addProperty("name", username);
		in.addProperty("password", password);
		in.addProperty("kh", kh);
		return user(api.call("user/create", in).getAsJsonObject("user").get("userId").getAsString());
	}

	/** A sticker pack's zip, as the app downloads it: info.json (its stickers) and one PNG image per sticker. */
	synchronized byte[] stickerZip(String packId) throws IOException {
		for (StickerPack p : stickerPacks) {
			if (!p.id.equals(packId)) continue;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				JsonArray info = new JsonArray();
				for (int i = 0; i < p.stickers.size(); i++) {
					JsonObject sticker = new JsonObject();
					sticker.addProperty("stickerId", p.stickers.get(i));
					sticker.addProperty("packId", p.id);
					sticker.addProperty("orderBy", i);
					info.add(sticker);
					zip.putNextEntry(new ZipEntry(p.stickers.get(i) + ".png"));
					ImageIO.write(stickerImage(p.stickers.get(i)), "png", zip);
				}
				zip.putNextEntry(new ZipEntry("info.json"));
				zip.write(info.toString().getBytes(StandardCharsets.UTF_8));
			}
			return bytes.toByteArray();
		}
		return null;
	}

	/** A sticker's or pack thumbnail's PNG image, as the app shows it from its link (/s/<id>.png): the one its pack's zip holds. */
	synchronized byte[] stickerPng(String id) throws IOException {
		for (StickerPack p : stickerPacks) {
			if (!p.stickers.contains(id) && !id.equals(p.thumbnailId)) continue;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ImageIO.write(stickerImage(id), "png", bytes);
			return bytes.toByteArray();
		}
		return null;
	}

	private static BufferedImage stickerImage(String id) {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(id.hashCode() | 0xFF000000));
		g.fillOval(0, 0, 64, 64);
		g.dispose();
		return image;
	}

	/** Absolute URL under which an upload is served. */
	String mediaUrl(String name) {
		return "http://" + host() + "/m/" + name;
	}

	static String key(String phoneOrEmail) {
		return phoneOrEmail.contains("@") ? phoneOrEmail.trim().toLowerCase() : phoneOrEmail.replaceAll("[^0-9]", "");
	}

	String newId(int length) {
		String abc = "abcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) sb.append(abc.charAt(random.nextInt(abc.length())));
		return sb.toString();
	}

	void record(String kind, JsonObject in) {
		JsonObject o = in.deepCopy();
		o.remove("token");
		o.addProperty("time", System.currentTimeMillis());
		recorded.computeIfAbsent(kind, k -> new ArrayList<>()).add(o);
	}
}
