package com.zendanor.denonclub.harness;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside servers the app talks to:
 * <ul>
 * <li>the TuneIn OPML directory API at http(s)://opml.radiotime.com (Browse, Search, Tune, Describe,
 * Options, Preset, Config, songlookup and Account calls),</li>
 * <li>the radio stations themselves: their logos (PNG), their playlists (PLS, M3U) and their
 * streams (MP3 with ICY metadata),</li>
 * <li>the lyrics lookup service at http://lyrics.wikia.com/api.php, and the lyrics pages it names
 * (http://lyrics.wikia.com/Artist:Song).</li>
 * </ul>
 * Every reply is computed from a small data file (stubs/data/radio.json) of categories, stations,
 * accounts and lyrics; presets are kept in memory per device serial. It listens on 127.0.0.1
 * port 80 (http) and 443 (https, with the certificate of the keystore given); the test JVM maps
 * the real host names to 127.0.0.1 with -Djdk.net.hosts.file=stubs/hosts. Stream and playlist
 * URLs it hands out name 127.0.0.1, because the native decoder resolves names through the OS.
 */
public final class DirectoryServer {

	/**
	 * Robolectric loads this class once per sandbox class loader, so "once per JVM" is kept in the
	 * system properties (one table for the whole JVM): {requests (List of String), stopper (Runnable)}.
	 */
	private static final String SHARED = "com.zendanor.denonclub.harness.DirectoryServer";

	private static final String HOST = "opml.radiotime.com";
	private static final String STREAM_HOST = "127.0.0.1";
	private static final int METAINT = 16000;
	private static final int BURST_SECONDS = 3;

	private DirectoryServer() {}

	/**
	 * Starts the server on 127.0.0.1:80 (http) and 127.0.0.1:443 (https). Further calls in the
	 * same JVM do nothing.
	 */
	public static void start(File dataFile, File mp3File, File keystore, String keystorePassword) {
		synchronized (System.getProperties()) {
			if (System.getProperties().get(SHARED) != null) {
				return;
			}
			try {
				final Server server = new Server(dataFile, mp3File);
				ServerSocket plain = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
				ServerSocket tls;
				try {
					KeyStore ks = KeyStore.getInstance("JKS");
					char[] pw = keystorePassword.toCharArray();
					InputStream in = new FileInputStream(keystore);
					try {
						ks.load(in, pw);
					} finally {
						in.close();
					}
					KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					kmf.init(ks, pw);
					SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
					ssl.init(kmf.getKeyManagers(), null, null);
					tls = ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
				} catch (Exception e) {
					plain.close();
					throw e;
				}
				server.listen(plain, "http");
				server.listen(tls, "https");
				Runnable stopper = new Runnable() {
					public void run() {
						server.close();
					}
				};
				System.getProperties().put(SHARED, new Object[] { server.requests, stopper });
			} catch (Exception e) {
				throw new IllegalStateException("DirectoryServer could not start", e);
			}
		}
	}

	/** Stops the server, whichever class loader started it. */
	public static void stop() {
		synchronized (System.getProperties()) {
			Object[] shared = (Object[]) System.getProperties().remove(SHARED);
			if (shared != null) {
				((Runnable) shared[1]).run();
			}
		}
	}

	/**
	 * The requests received so far, oldest first, each as "METHOD scheme://host/path?query"
	 * (the query as sent, still encoded).
	 */
	@SuppressWarnings("unchecked")
	public static List<String> requests() {
		Object[] shared = (Object[]) System.getProperties().get(SHARED);
		if (shared == null) {
			return new ArrayList<String>();
		}
		List<String> list = (List<String>) shared[0];
		synchronized (list) {
			return new ArrayList<String>(list);
		}
	}

	// ---------------------------------------------------------------------------------------------

	private static final class Request {
		String method;
		String host;
		String path;
		String query;
		final Map<String, String> params = new HashMap<String, String>();
		final Map<String, String> headers = new HashMap<String, String>();

		String param(String name) {
			return params.get(name);
		}
	}

	private static final class Reply {
		int code;
		String type;
		byte[] body;
		final Map<String, String> headers = new LinkedHashMap<String, String>();
		String streamId; // set: the body is the endless stream of this station

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	private static final class Server {
		final Map<String, Object> data;
		final Map<String, Map<String, Object>> stations = new LinkedHashMap<String, Map<String, Object>>();
		final Map<String, Map<String, Object>> categories = new LinkedHashMap<String, Map<String, Object>>();
		final Map<String, String> labels;
		final Map<String, List<String>> presets = new HashMap<String, List<String>>();
		final Map<String, byte[]> images = new HashMap<String, byte[]>();
		final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
		final List<ServerSocket> sockets = new ArrayList<ServerSocket>();
		final List<Thread> acceptors = new ArrayList<Thread>();
		final byte[] audio; // the MP3 frames, without tags, looped for every stream
		final int byteRate;
		volatile boolean running = true;

		@SuppressWarnings("unchecked")
		Server(File dataFile, File mp3File) throws IOException {
			data = (Map<String, Object>) new JsonReader(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).value();
			for (Object o : (List<Object>) data.get("categories")) {
				Map<String, Object> c = (Map<String, Object>) o;
				categories.put(str(c, "id"), c);
			}
			for (Object o : (List<Object>) data.get("stations")) {
				Map<String, Object> s = (Map<String, Object>) o;
				stations.put(str(s, "id"), s);
			}
			labels = new HashMap<String, String>();
			for (Map.Entry<String, Object> e : ((Map<String, Object>) data.get("labels")).entrySet()) {
				labels.put(e.getKey(), String.valueOf(e.getValue()));
			}
			byte[] mp3 = Files.readAllBytes(mp3File.toPath());
			int[] frames = mp3Frames(mp3);
			audio = new byte[frames[1] - frames[0]];
			System.arraycopy(mp3, frames[0], audio, 0, audio.length);
			byteRate = frames[2];
		}

		void listen(final ServerSocket socket, final String scheme) {
			sockets.add(socket);
			acceptors.add(daemon("DirectoryServer-" + scheme, new Runnable() {
				public void run() {
					while (running) {
						final Socket client;
						try {
							client = socket.accept();
						} catch (IOException e) {
							return; // closed by stop()
						}
						daemon("DirectoryServer-" + scheme + "-conn", new Runnable() {
							public void run() {
								serve(client, scheme);
							}
						});
					}
				}
			}));
		}

		void close() {
			running = false;
			for (ServerSocket s : sockets) {
				try {
					s.close();
				} catch (IOException e) {
				}
			}
			// the port is free only once the thread blocked in accept() has left it
			for (Thread t : acceptors) {
				try {
					t.join(2000);
				} catch (InterruptedException e) {
				}
			}
		}

		// ---- HTTP ----------------------------------------------------------------------------

		void serve(Socket socket, String scheme) {
			try {
				socket.setSoTimeout(30000);
				InputStream in = new BufferedInputStream(socket.getInputStream());
				OutputStream out = socket.getOutputStream();
				Request req = readRequest(in, scheme);
				if (req == null) {
					return;
				}
				requests.add(req.method + " " + scheme + "://" + req.host + req.path + (req.query == null ? "" : "?" + req.query));
				Reply reply;
				try {
					reply = dispatch(req);
				} catch (RuntimeException e) {
					e.printStackTrace();
					reply = new Reply(500, "text/plain", bytes(String.valueOf(e)));
				}
				boolean head = req.method.equals("HEAD");
				if (reply.streamId != null) {
					stream(out, req, reply.streamId, head);
				} else {
					StringBuilder h = new StringBuilder();
					h.append("HTTP/1.0 ").append(reply.code).append(' ').append(reason(reply.code)).append("\r\n");
					h.append("Content-Type: ").append(reply.type).append("\r\n");
					h.append("Content-Length: ").append(reply.body.length).append("\r\n");
					for (Map.Entry<String, String> e : reply.headers.entrySet()) {
						h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
					}
					h.append("Connection: close\r\n\r\n");
					out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
					if (!head) {
						out.write(reply.body);
					}
					out.flush();
				}
			} catch (IOException e) {
				// the client went away, or the TLS handshake failed: nothing to answer
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		Request readRequest(InputStream in, String scheme) throws IOException {
			String line = readLine(in);
			if (line == null || line.trim().length() == 0) {
				return null;
			}
			String[] parts = line.trim().split(" ");
			if (parts.length < 2) {
				return null;
			}
			Request req = new Request();
			req.method = parts[0].toUpperCase(Locale.US);
			String target = parts[1];
			int q = target.indexOf('?');
			req.path = q < 0 ? target : target.substring(0, q);
			req.query = q < 0 ? null : target.substring(q + 1);
			while ((line = readLine(in)) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					req.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
				}
			}
			// the body (the account POSTs send an empty form) is read and dropped
			String length = req.headers.get("content-length");
			// Only a Content-Length body is skipped, and a chunked request body is left unread,
			// though an HTTP/1.1 server has to read it.
			if (length != null) {
				long n = Long.parseLong(length.trim());
				while (n > 0) {
					long skipped = in.skip(n);
					if (skipped <= 0) {
						if (in.read() < 0) {
							break;
						}
						skipped = 1;
					}
					n -= skipped;
				}
			}
			req.host = req.headers.containsKey("host") ? req.headers.get("host") : "127.0.0.1";
			if (req.query != null) {
				for (String pair : req.query.split("&")) {
					if (pair.length() == 0) {
						continue;
					}
					int eq = pair.indexOf('=');
					String name = decode(eq < 0 ? pair : pair.substring(0, eq));
					String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
					if (!req.params.containsKey(name)) {
						req.params.put(name, value);
					}
				}
			}
			return req;
		}

		Reply dispatch(Request req) {
			String path = req.path.toLowerCase(Locale.US);
			if (path.equals("/browse.ashx")) return browse(req);
			if (path.equals("/search.ashx")) return search(req);
			if (path.equals("/tune.ashx")) return tune(req);
			if (path.equals("/describe.ashx")) return describe(req);
			if (path.equals("/options.ashx")) return options(req);
			if (path.equals("/preset.ashx")) return preset(req);
			if (path.equals("/config.ashx")) return config(req);
			if (path.equals("/songlookup.ashx")) return songlookup(req);
			if (path.equals("/account.ashx")) return account(req);
			if (path.equals("/api.php")) return lyrics(req);
			if (path.startsWith("/img/")) return stationImage(req.path.substring(5));
			if (path.startsWith("/art/")) return artImage(req.path.substring(5));
			if (path.startsWith("/playlist/")) return playlist(req.path.substring(10));
			if (path.startsWith("/stream/")) {
				String id = firstPart(req.path.substring(8));
				Map<String, Object> s = stations.get(id);
				if (s == null || "broken".equals(str(s, "stream"))) {
					return notFound();
				}
				Reply r = new Reply(200, "audio/mpeg", null);
				r.streamId = id;
				return r;
			}
			if (path.indexOf(':') > 0) return lyricsPage(req.path.substring(1));
			return notFound();
		}

		// ---- directory (JSON) ----------------------------------------------------------------

		/** Browse.ashx: the root categories, one category (id=), or this serial's presets (c=presets). */
		Reply browse(Request req) {
			List<Object> body = new ArrayList<Object>();
			String c = req.param("c");
			String id = req.param("id");
			if ("presets".equals(c)) {
				for (String sid : presetsOf(req.param("serial"))) {
					if (stations.containsKey(sid)) {
						body.add(stationRow(stations.get(sid), req));
					}
				}
				return json("200", labels.get("presets"), body);
			}
			if (c == null && id == null) {
				for (Map<String, Object> cat : categories.values()) {
					if (cat.get("parent") == null) {
						body.add(categoryRow(cat, req));
					}
				}
				body.add(obj("element", "outline", "type", "link", "text", labels.get("presets"),
						"URL", "http://" + HOST + "/Browse.ashx?c=presets" + carry(req), "key", "presets"));
				return json("200", null, body);
			}
			Map<String, Object> cat = id == null ? null : categories.get(id);
			if (cat == null) {
				return json(400, "400", body);
			}
			List<Object> rows = new ArrayList<Object>();
			for (Map<String, Object> s : stations.values()) {
				if (id.equals(str(s, "category"))) {
					rows.add(stationRow(s, req));
				}
			}
			if (!rows.isEmpty()) {
				body.add(obj("element", "outline", "text", labels.get("stations"), "key", "stations", "children", rows));
			}
			List<Object> links = new ArrayList<Object>();
			for (Map<String, Object> sub : categories.values()) {
				if (id.equals(sub.get("parent"))) {
					links.add(categoryRow(sub, req));
				}
			}
			if (!links.isEmpty()) {
				body.add(obj("element", "outline", "text", labels.get("explore") + " " + str(cat, "name"), "key", "related", "children", links));
			}
			return json("200", str(cat, "name"), body);
		}

		/** Search.ashx: the stations, then the categories, whose names contain the query (an empty query is refused). */
		Reply search(Request req) {
			String query = req.param("query");
			List<Object> body = new ArrayList<Object>();
			if (query == null || query.trim().length() == 0) {
				return json(400, "400", body);
			}
			String q = query.trim().toLowerCase(Locale.US);
			for (Map<String, Object> s : stations.values()) {
				if (str(s, "name").toLowerCase(Locale.US).contains(q)) {
					body.add(stationRow(s, req));
				}
			}
			for (Map<String, Object> cat : categories.values()) {
				if (str(cat, "name").toLowerCase(Locale.US).contains(q)) {
					body.add(categoryRow(cat, req));
				}
			}
			return json("200", query, body);
		}

		/**
		 * Tune.ashx: where the station's stream is. The station's own kind decides, unless "via"
		 * (set by the Options "other streams" rows) names another: direct or pls or m3u.
		 */
		Reply tune(Request req) {
			Map<String, Object> s = stations.get(req.param("id"));
			List<Object> body = new ArrayList<Object>();
			if (s == null) {
				return json(400, "400", body);
			}
			String id = str(s, "id");
			String kind = req.param("via") != null ? req.param("via") : str(s, "stream");
			String url;
			boolean direct;
			if (kind.equals("pls") || kind.equals("m3u")) {
				url = "http://" + STREAM_HOST + "/playlist/" + id + "." + kind;
				direct = false;
			} else {
				url = "http://" + STREAM_HOST + "/stream/" + id;
				direct = true;
			}
			body.add(obj("element", "audio", "url", url, "reliability", "100", "bitrate", str(s, "bitrate"),
					"media_type", str(s, "formats"), "position", "0", "guide_id", id, "is_direct", String.valueOf(direct)));
			return json("200", null, body);
		}

		/** Describe.ashx: the station's details, and whether it is one of this serial's presets. */
		@SuppressWarnings("unchecked")
		Reply describe(Request req) {
			Map<String, Object> s = stations.get(req.param("id"));
			List<Object> body = new ArrayList<Object>();
			if (s == null) {
				return json(400, "400", body);
			}
			String id = str(s, "id");
			Map<String, Object> np = (Map<String, Object>) s.get("now_playing");
			body.add(obj("element", "station", "guide_id", id, "preset_id", id, "name", str(s, "name"),
					"slogan", str(s, "slogan"), "description", str(s, "description"), "genre_name", str(s, "genre"),
					"logo", imageUrl(id), "is_preset", String.valueOf(presetsOf(req.param("serial")).contains(id)),
					"is_available", String.valueOf(!"broken".equals(str(s, "stream"))),
					"has_schedule", String.valueOf(s.get("schedule") != null),
					"current_artist", str(np, "artist"), "current_song", str(np, "title")));
			return json("200", str(s, "name"), body);
		}

		/**
		 * Options.ashx: what is playing, the other stations of the station's category and a link to the
		 * directory's root, its schedule
		 * (start "YYYY-MM-DDTHH:MM:SSZ", duration in seconds; top-level rows, because the player
		 * reads start and duration only there) and its other streams.
		 */
		@SuppressWarnings("unchecked")
		Reply options(Request req) {
			Map<String, Object> s = stations.get(req.param("id"));
			List<Object> body = new ArrayList<Object>();
			if (s == null) {
				return json(400, "400", body);
			}
			String id = str(s, "id");
			Map<String, Object> np = (Map<String, Object>) s.get("now_playing");
			List<Object> now = new ArrayList<Object>();
			now.add(obj("element", "outline", "type", "text", "text", str(np, "artist") + " - " + str(np, "title"), "guide_id", id, "key", "nowplaying"));
			body.add(obj("element", "outline", "text", labels.get("nowplaying"), "key", "nowplaying", "children", now));

			List<Object> related = new ArrayList<Object>();
			for (Map<String, Object> other : stations.values()) {
				if (other != s && str(other, "category").equals(str(s, "category"))) {
					related.add(stationRow(other, req));
				}
			}
			// a way back into the directory: its root page (categories and My Presets)
			related.add(obj("element", "outline", "type", "link", "text", labels.get("browse"),
					"URL", "http://" + HOST + "/Browse.ashx?" + carry(req), "key", "browse"));
			body.add(obj("element", "outline", "text", labels.get("related"), "key", "related", "children", related));

			List<Object> schedule = (List<Object>) s.get("schedule");
			if (schedule != null) {
				body.add(obj("element", "outline", "text", labels.get("schedule"), "key", "schedule"));
				for (Object o : schedule) {
					Map<String, Object> p = (Map<String, Object>) o;
					body.add(obj("element", "outline", "type", "text", "text", str(p, "title"),
							"start", str(p, "start"), "duration", ((Number) p.get("duration")).intValue()));
				}
			}

			if (!"broken".equals(str(s, "stream"))) {
				List<Object> streams = new ArrayList<Object>();
				for (String kind : new String[] { "direct", "pls", "m3u" }) {
					if (!kind.equals(str(s, "stream"))) {
						streams.add(obj("element", "outline", "type", "audio",
								"text", str(s, "formats").toUpperCase(Locale.US) + " " + str(s, "bitrate") + "k " + kind.toUpperCase(Locale.US),
								"URL", "http://" + HOST + "/Tune.ashx?id=" + id + "&via=" + kind + carry(req),
								"bitrate", str(s, "bitrate"), "key", "streams"));
					}
				}
				body.add(obj("element", "outline", "text", labels.get("streams"), "key", "streams", "children", streams));
			}
			return json("200", str(s, "name"), body);
		}

		/** Preset.ashx: c=add / c=remove of a station id in this serial's presets. */
		Reply preset(Request req) {
			String c = req.param("c");
			String id = req.param("id");
			List<Object> body = new ArrayList<Object>();
			if (id == null || !stations.containsKey(id) || !("add".equals(c) || "remove".equals(c))) {
				return json(400, "400", body);
			}
			List<String> list = presetsOf(req.param("serial"));
			synchronized (list) {
				if (c.equals("add") && !list.contains(id)) {
					list.add(id);
				}
				if (c.equals("remove")) {
					list.remove(id);
				}
			}
			return json("200", null, body);
		}

		/** Config.ashx?c=api: the albumart.* keys. */
		@SuppressWarnings("unchecked")
		Reply config(Request req) {
			List<Object> body = new ArrayList<Object>();
			body.add(new LinkedHashMap<String, Object>((Map<String, Object>) data.get("config")));
			return json("200", null, body);
		}

		/** songlookup.ashx: the art keys of the now-playing song with this artist and title. */
		@SuppressWarnings("unchecked")
		Reply songlookup(Request req) {
			String artist = req.param("artist");
			String title = req.param("title");
			List<Object> body = new ArrayList<Object>();
			for (Map<String, Object> s : stations.values()) {
				Map<String, Object> np = (Map<String, Object>) s.get("now_playing");
				if (artist != null && title != null && str(np, "artist").equalsIgnoreCase(artist.trim())
						&& str(np, "title").equalsIgnoreCase(title.trim())) {
					Map<String, Object> row = obj("element", "outline", "text", str(np, "artist") + " - " + str(np, "title"),
							"artist", str(np, "artist"), "title", str(np, "title"));
					if (np.get("album_art") != null) {
						row.put("album_art", str(np, "album_art"));
					}
					if (np.get("artist_art") != null) {
						row.put("artist_art", str(np, "artist_art"));
					}
					body.add(row);
					break;
				}
			}
			return json("200", null, body);
		}

		// ---- account (XML) -------------------------------------------------------------------

		/**
		 * Account.ashx: c=join answers &lt;status&gt;200 for a known username and password and
		 * &lt;status&gt;403 otherwise, both with HTTP 200 (the app reads the status element only
		 * after an HTTP 200); c=drop answers 200.
		 */
		@SuppressWarnings("unchecked")
		Reply account(Request req) {
			String c = req.param("c");
			String status;
			if ("join".equals(c)) {
				status = "403";
				for (Object o : (List<Object>) data.get("accounts")) {
					Map<String, Object> a = (Map<String, Object>) o;
					if (str(a, "username").equals(req.param("username")) && str(a, "password").equals(req.param("password"))) {
						status = "200";
					}
				}
			} else if ("drop".equals(c)) {
				status = "200";
			} else {
				status = "400";
			}
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<opml version=\"1\"><head><status>" + status
					+ "</status></head><body></body></opml>\n";
			return new Reply(status.equals("400") ? 400 : 200, "text/xml; charset=utf-8", bytes(xml));
		}

		// ---- lyrics (XML) --------------------------------------------------------------------

		/** api.php?func=getSong&artist=&song=&fmt=xml: the page URL when the data has lyrics for the song. */
		@SuppressWarnings("unchecked")
		Reply lyrics(Request req) {
			String artist = req.param("artist") == null ? "" : req.param("artist").trim();
			String song = req.param("song") == null ? "" : req.param("song").trim();
			Map<String, Object> found = null;
			for (Object o : (List<Object>) data.get("lyrics")) {
				Map<String, Object> l = (Map<String, Object>) o;
				if (str(l, "artist").equalsIgnoreCase(artist) && str(l, "song").equalsIgnoreCase(song)) {
					found = l;
				}
			}
			String a = found == null ? artist : str(found, "artist");
			String s = found == null ? song : str(found, "song");
			String page = "http://lyrics.wikia.com/" + pageName(a) + ":" + pageName(s);
			String text;
			String url;
			if (found != null) {
				StringBuilder lines = new StringBuilder();
				for (Object line : (List<Object>) found.get("lines")) {
					lines.append(line).append('\n');
				}
				text = lines.append("[...]").toString();
				url = page;
			} else {
				text = "Not found";
				url = "http://lyrics.wikia.com/index.php?title=" + pageName(a) + ":" + pageName(s) + "&action=edit";
			}
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<LyricsResult><artist>" + xml(a) + "</artist><song>" + xml(s)
					+ "</song><lyrics>" + xml(text) + "</lyrics><url>" + xml(url) + "</url></LyricsResult>\n";
			return new Reply(200, "text/xml; charset=utf-8", bytes(xml));
		}

		/** The page api.php names for a song the data has lyrics for: Artist:Song, with its lines. */
		@SuppressWarnings("unchecked")
		Reply lyricsPage(String name) {
			for (Object o : (List<Object>) data.get("lyrics")) {
				Map<String, Object> l = (Map<String, Object>) o;
				if (name.equals(pageName(str(l, "artist")) + ":" + pageName(str(l, "song")))) {
					StringBuilder html = new StringBuilder("<html><head><title>" + xml(str(l, "artist") + ":" + str(l, "song"))
							+ "</title></head><body><div class=\"lyricbox\">");
					for (Object line : (List<Object>) l.get("lines")) {
						html.append(xml(String.valueOf(line))).append("<br />");
					}
					return new Reply(200, "text/html; charset=utf-8", bytes(html.append("</div></body></html>\n").toString()));
				}
			}
			return notFound();
		}

		// ---- station logos, cover art, playlists, streams ------------------------------------

		Reply stationImage(String name) {
			String id = name.endsWith(".png") ? name.substring(0, name.length() - 4) : name;
			Map<String, Object> s = stations.get(id);
			if (s == null) {
				return notFound();
			}
			return new Reply(200, "image/png", png("img/" + id, str(s, "color"), 75));
		}

		/** /art/key+extension, the cover URL the app builds from Config and songlookup. */
		@SuppressWarnings("unchecked")
		Reply artImage(String name) {
			Map<String, Object> art = (Map<String, Object>) data.get("art");
			Map<String, Object> config = (Map<String, Object>) data.get("config");
			for (Map.Entry<String, Object> e : art.entrySet()) {
				if (name.startsWith(e.getKey())) {
					String ext = name.substring(e.getKey().length());
					for (Map.Entry<String, Object> c : config.entrySet()) {
						if (c.getKey().startsWith("albumart.extension.") && ext.equals(c.getValue())) {
							return new Reply(200, "image/png", png("art/" + e.getKey(), String.valueOf(e.getValue()), 150));
						}
					}
				}
			}
			return notFound();
		}

		Reply playlist(String name) {
			int dot = name.lastIndexOf('.');
			String id = dot < 0 ? name : name.substring(0, dot);
			String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
			Map<String, Object> s = stations.get(id);
			if (s == null) {
				return notFound();
			}
			String stream = "http://" + STREAM_HOST + "/stream/" + id;
			if (ext.equals("pls")) {
				String pls = "[playlist]\nNumberOfEntries=1\nFile1=" + stream + "\nTitle1=" + str(s, "name") + "\nLength1=-1\nVersion=2\n";
				return new Reply(200, "audio/x-scpls", bytes(pls));
			}
			if (ext.equals("m3u")) {
				String m3u = "#EXTM3U\n#EXTINF:-1," + str(s, "name") + "\n" + stream + "\n";
				return new Reply(200, "audio/x-mpegurl", bytes(m3u));
			}
			return notFound();
		}

		/**
		 * The station's stream: the MP3 frames looped until the client goes away, a few seconds at
		 * once and then at the audio's own rate. With "Icy-MetaData: 1" a metadata block
		 * StreamTitle='Artist - Title'; follows every METAINT bytes.
		 */
		@SuppressWarnings("unchecked")
		void stream(OutputStream out, Request req, String id, boolean head) throws IOException {
			Map<String, Object> s = stations.get(id);
			boolean icy = "1".equals(req.headers.get("icy-metadata"));
			StringBuilder h = new StringBuilder("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n");
			h.append("icy-name: ").append(str(s, "name")).append("\r\n");
			h.append("icy-br: ").append(str(s, "bitrate")).append("\r\n");
			if (icy) {
				h.append("icy-metaint: ").append(METAINT).append("\r\n");
			}
			h.append("Cache-Control: no-cache\r\nConnection: close\r\n\r\n");
			out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			if (head) {
				return;
			}
			Map<String, Object> np = (Map<String, Object>) s.get("now_playing");
			// The block is built once per connection, so the StreamTitle never changes during a
			// stream, unlike a live station's, which follows the songs it plays.
			byte[] meta = icyBlock(str(np, "artist") + " - " + str(np, "title"));
			byte[] chunk = new byte[METAINT];
			int pos = 0;
			long sent = 0;
			long started = System.currentTimeMillis();
			while (running) {
				for (int i = 0; i < chunk.length; i++) {
					chunk[i] = audio[pos];
					pos = (pos + 1) % audio.length;
				}
				out.write(chunk);
				if (icy) {
					out.write(meta);
				}
				out.flush();
				sent += chunk.length;
				long ahead = sent * 1000 / byteRate - BURST_SECONDS * 1000L - (System.currentTimeMillis() - started);
				if (ahead > 0) {
					try {
						Thread.sleep(ahead);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}

		// ---- reply pieces --------------------------------------------------------------------

		/** An audio row as Browse, Search, presets and Options list stations. */
		@SuppressWarnings("unchecked")
		Map<String, Object> stationRow(Map<String, Object> s, Request req) {
			String id = str(s, "id");
			Map<String, Object> np = (Map<String, Object>) s.get("now_playing");
			return obj("element", "outline", "type", "audio", "text", str(s, "name"),
					"URL", "http://" + HOST + "/Tune.ashx?id=" + id + carry(req),
					"bitrate", str(s, "bitrate"), "reliability", "100", "guide_id", id, "subtext", str(s, "subtext"),
					"genre_id", str(s, "category"), "formats", str(s, "formats"), "item", "station", "image", imageUrl(id),
					"current_track", str(np, "artist") + " - " + str(np, "title"), "now_playing_id", id, "preset_id", id,
					"is_preset", String.valueOf(presetsOf(req.param("serial")).contains(id)));
		}

		Map<String, Object> categoryRow(Map<String, Object> cat, Request req) {
			Map<String, Object> row = obj("element", "outline", "type", "link", "text", str(cat, "name"),
					"URL", "http://" + HOST + "/Browse.ashx?id=" + str(cat, "id") + carry(req), "guide_id", str(cat, "id"));
			if (cat.get("key") != null) {
				row.put("key", str(cat, "key"));
			}
			return row;
		}

		/** The parameters the next request needs again (the app only appends &render=json to a row URL). */
		String carry(Request req) {
			StringBuilder b = new StringBuilder();
			for (String name : new String[] { "formats", "partnerID", "serial", "locale" }) {
				if (req.param(name) != null) {
					b.append('&').append(name).append('=').append(encode(req.param(name)));
				}
			}
			return b.toString();
		}

		String imageUrl(String id) {
			return "http://" + HOST + "/img/" + id + ".png";
		}

		List<String> presetsOf(String serial) {
			String key = serial == null ? "" : serial;
			synchronized (presets) {
				List<String> list = presets.get(key);
				if (list == null) {
					list = Collections.synchronizedList(new ArrayList<String>());
					presets.put(key, list);
				}
				return list;
			}
		}

		Reply json(String status, String title, List<Object> body) {
			return json(200, status, title, body);
		}

		Reply json(int code, String status, List<Object> body) {
			return json(code, status, null, body);
		}

		Reply json(int code, String status, String title, List<Object> body) {
			Map<String, Object> head = obj("status", status);
			if (title != null) {
				head.put("title", title);
			}
			StringBuilder b = new StringBuilder();
			writeJson(obj("head", head, "body", body), b);
			return new Reply(code, "application/json; charset=utf-8", bytes(b.toString()));
		}

		byte[] png(String key, String color, int size) {
			synchronized (images) {
				byte[] png = images.get(key);
				if (png == null) {
					BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
					int rgb = Integer.parseInt(color.substring(1), 16);
					for (int y = 0; y < size; y++) {
						for (int x = 0; x < size; x++) {
							img.setRGB(x, y, rgb);
						}
					}
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					try {
						ImageIO.write(img, "png", b);
					} catch (IOException e) {
						throw new IllegalStateException(e);
					}
					png = b.toByteArray();
					images.put(key, png);
				}
				return png;
			}
		}

		static Reply notFound() {
			return new Reply(404, "text/plain", bytes("Not Found\n"));
		}
	}

	// ---- helpers ------------------------------------------------------------------------------

	private static Thread daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** An ordered JSON object from name, value pairs. */
	private static Map<String, Object> obj(Object... pairs) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			m.put((String) pairs[i], pairs[i + 1]);
		}
		return m;
	}

	/** A data value as text; whole numbers without a fraction. */
	private static String str(Map<String, Object> m, String key) {
		Object v = m == null ? null : m.get(key);
		if (v == null) {
			return null;
		}
		if (v instanceof Double && ((Double) v) == Math.rint((Double) v)) {
			return String.valueOf(((Double) v).longValue());
		}
		return String.valueOf(v);
	}

	private static String firstPart(String s) {
		int end = s.length();
		for (char c : new char[] { '/', '&', ';' }) {
			int i = s.indexOf(c);
			if (i >= 0 && i < end) {
				end = i;
			}
		}
		return s.substring(0, end);
	}

	private static String pageName(String s) {
		return encode(s.replace(' ', '_')).replace("%3A", ":");
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException e) {
			return s;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		if (c == -1 && line.size() == 0) {
			return null;
		}
		return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	private static String reason(int code) {
		switch (code) {
		case 200: return "OK";
		case 400: return "Bad Request";
		case 404: return "Not Found";
		default: return "Internal Server Error";
		}
	}

	private static String xml(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	/** The ICY metadata block: a length byte (in 16-byte units), then the text padded with NULs. */
	private static byte[] icyBlock(String streamTitle) {
		byte[] text = ("StreamTitle='" + streamTitle + "';").getBytes(StandardCharsets.UTF_8);
		int units = (text.length + 15) / 16;
		byte[] block = new byte[1 + units * 16];
		block[0] = (byte) units;
		System.arraycopy(text, 0, block, 1, text.length);
		return block;
	}

	/**
	 * {start, end, bytes per second} of the MP3's audio frames: without an ID3v2 tag in front,
	 * an ID3v1 tag behind, or the Xing/Info frame an encoder puts first (it would describe a
	 * 5-second file in the middle of an endless stream).
	 */
	private static int[] mp3Frames(byte[] mp3) {
		int start = 0;
		int end = mp3.length;
		if (end > 10 && mp3[0] == 'I' && mp3[1] == 'D' && mp3[2] == '3') {
			int size = ((mp3[6] & 0x7f) << 21) | ((mp3[7] & 0x7f) << 14) | ((mp3[8] & 0x7f) << 7) | (mp3[9] & 0x7f);
			start = 10 + size + ((mp3[5] & 0x10) != 0 ? 10 : 0);
		}
		if (end - 128 > start && mp3[end - 128] == 'T' && mp3[end - 127] == 'A' && mp3[end - 126] == 'G') {
			end -= 128;
		}
		while (start + 4 < end && !((mp3[start] & 0xff) == 0xff && (mp3[start + 1] & 0xe0) == 0xe0)) {
			start++;
		}
		int byteRate = 16000;
		if (start + 4 < end) {
			int b1 = mp3[start + 1] & 0xff;
			int b2 = mp3[start + 2] & 0xff;
			int version = (b1 >> 3) & 3; // 3 = MPEG 1, 2 = MPEG 2, 0 = MPEG 2.5
			int[] kbps = version == 3
					? new int[] { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0 }
					: new int[] { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0 };
			int[] rates = { 44100, 48000, 32000, 0 };
			int bitrate = kbps[(b2 >> 4) & 15] * 1000;
			int rate = rates[(b2 >> 2) & 3] / (version == 3 ? 1 : version == 2 ? 2 : 4);
			if (bitrate > 0 && rate > 0) {
				byteRate = bitrate / 8;
				int length = (version == 3 ? 144 : 72) * bitrate / rate + ((b2 >> 1) & 1);
				String first = new String(mp3, start, Math.min(length, end - start), StandardCharsets.ISO_8859_1);
				if ((first.contains("Xing") || first.contains("Info")) && start + length < end) {
					start += length;
				}
			}
		}
		return new int[] { start, end, byteRate };
	}

	private static void writeJson(Object v, StringBuilder b) {
		if (v == null) {
			b.append("null");
		} else if (v instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first) {
					b.append(',');
				}
				first = false;
				writeJson(String.valueOf(e.getKey()), b);
				b.append(':');
				writeJson(e.getValue(), b);
			}
			b.append('}');
		} else if (v instanceof List) {
			b.append('[');
			boolean first = true;
			for (Object o : (List<?>) v) {
				if (!first) {
					b.append(',');
				}
				first = false;
				writeJson(o, b);
			}
			b.append(']');
		} else if (v instanceof Number || v instanceof Boolean) {
			b.append(v);
		} else {
			String s = v.toString();
			b.append('"');
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '"' || c == '\\') {
					b.append('\\').append(c);
				} else if (c < 0x20 || c > 0x7e) {
					b.append(String.format("\\u%04x", (int) c));
				} else {
					b.append(c);
				}
			}
			b.append('"');
		}
	}

	/** Reads JSON text into Map (ordered), List, String, Double, Boolean and null. */
	private static final class JsonReader {
		private final String s;
		private int i;

		JsonReader(String s) {
			this.s = s;
		}

		Object value() {
			space();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				i++;
				space();
				if (s.charAt(i) == '}') {
					i++;
					return m;
				}
				while (true) {
					space();
					String key = string();
					space();
					expect(':');
					m.put(key, value());
					space();
					if (s.charAt(i++) == '}') {
						return m;
					}
				}
			}
			if (c == '[') {
				List<Object> l = new ArrayList<Object>();
				i++;
				space();
				if (s.charAt(i) == ']') {
					i++;
					return l;
				}
				while (true) {
					l.add(value());
					space();
					if (s.charAt(i++) == ']') {
						return l;
					}
				}
			}
			if (c == '"') {
				return string();
			}
			if (s.startsWith("true", i)) {
				i += 4;
				return Boolean.TRUE;
			}
			if (s.startsWith("false", i)) {
				i += 5;
				return Boolean.FALSE;
			}
			if (s.startsWith("null", i)) {
				i += 4;
				return null;
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			if (start == i) {
				throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + i);
			}
			return Double.valueOf(s.substring(start, i));
		}

		private String string() {
			expect('"');
			StringBuilder b = new StringBuilder();
			while (true) {
				char c = s.charAt(i++);
				if (c == '"') {
					return b.toString();
				}
				if (c == '\\') {
					char e = s.charAt(i++);
					switch (e) {
					case 'n': b.append('\n'); break;
					case 't': b.append('\t'); break;
					case 'r': b.append('\r'); break;
					case 'b': b.append('\b'); break;
					case 'f': b.append('\f'); break;
					case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
					default: b.append(e);
					}
				} else {
					b.append(c);
				}
			}
		}

		private void expect(char c) {
			if (s.charAt(i) != c) {
				throw new IllegalArgumentException("JSON: expected '" + c + "' at " + i);
			}
			i++;
		}

		private void space() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}
	}
}
