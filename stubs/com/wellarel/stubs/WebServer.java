// Stand-in for the vendor's web server, which cannot be had here: a small HTTP server on loopback that
// serves everything the program fetches from its data folder. Its licence paths (every page
// LicenseManager calls) refuse every request the way a licence server that says no answers ("ERROR",
// a tab and the message), so activation, trial and reactivation fail. The data folder holds:
//   fastshare/files.txt          the shared files, one "id, uid, added millis, description" line each
//   fastshare/<uid>/<n>          the n-th upload (a DataTree of changes) of that file
//   accountfiles/<SPORT>/<TYPE>/<file>   the account files (TYPE as in AccountFile.AccountFileType)
//   FSstats/stats-<league>.h2.db the stats databases (served zipped as FSstats/stats-<league>.zip)
//   anything else (campaign.xml, FSimages/..., howtovideos/..., updates/...) is served as it is.
package com.wellarel.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class WebServer {

	private static final String REFUSAL = "ERROR\tThis server does not issue licenses.";

	/** the folder the served files live in */
	private final File data;
	private final HttpServer server;

	/**
	 * Starts serving on 127.0.0.1. Requests are handled one at a time.
	 * @param port the port, 0 for any free one
	 */
	public WebServer(int port, File data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		for (Map.Entry<String, HttpHandler> e : handlers().entrySet())
			server.createContext("/" + e.getKey(), e.getValue());
		server.start();
	}

	/** path (without the leading '/') -> handler; "" serves the files of the data folder */
	private Map<String, HttpHandler> handlers() {
		Map<String, HttpHandler> m = new LinkedHashMap<String, HttpHandler>();
		for (String path : new String[] { "register.jsp", "deRegister.jsp", "testConnection.jsp", "postTrialNotification.jsp", "portal/login.jsp" })
			m.put(path, ex -> reply(ex, REFUSAL));
		m.put("queryFastShareFiles.jsp", ex -> reply(ex, String.join("\n", fastShareFiles())));
		m.put("getFastShareFile.jsp", ex -> reply(ex, fastShareFile(query(ex).get("fileuid"))));
		m.put("postFastShareChanges.jsp", this::postFastShareChanges);
		m.put("getFastShareLatestVersion", this::fastShareLatestVersion);
		m.put("queryAccountFiles.jsp", this::queryAccountFiles);
		m.put("getAccountFileLatestVersion", this::accountFileLatestVersion);
		m.put("getLatestCompetition.jsp", this::latestCompetition);
		m.put("FSstats/", this::statsZip);
		m.put("", ex -> {
			File f = new File(data, ex.getRequestURI().getPath());
			if (f.isFile() && f.getCanonicalPath().startsWith(data.getCanonicalPath() + File.separator))
				send(ex, Files.readAllBytes(f.toPath()));
			else
				notFound(ex);
		});
		return m;
	}

	// FastShare...................................................................

	private List<String> fastShareFiles() throws IOException {
		File list = new File(data, "fastshare/files.txt");
		return list.isFile() ? Files.readAllLines(list.toPath(), StandardCharsets.UTF_8) : List.of();
	}

	/** the file's line of the list, or "NULL" when no file has the uid */
	private String fastShareFile(String uid) throws IOException {
		for (String line : fastShareFiles())
			if (line.split("\t")[1].equals(uid))
				return line;
		return "NULL";
	}

	/** Keeps the upload as the file's next version; a file not listed yet is added to the list. */
	private void postFastShareChanges(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		byte[] body = ex.getRequestBody().readAllBytes();
		if (body.length != Integer.parseInt(q.get("size"))) {
			reply(ex, "TRUNCATED");
			return;
		}
		String uid = q.get("fileuid");
		if (fastShareFile(uid).equals("NULL")) {
			File list = new File(data, "fastshare/files.txt");
			list.getParentFile().mkdirs();
			String line = (fastShareFiles().size() + 1) + "\t" + uid + "\t" + System.currentTimeMillis() + "\t" + q.get("description") + "\n";
			Files.write(list.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		File dir = new File(data, "fastshare/" + uid);
		dir.mkdirs();
		Files.write(new File(dir, String.valueOf(dir.list().length + 1)).toPath(), body);
		reply(ex, "OK");
	}

	/**
	 * All versions of the file merged in upload order, an entry's newer timestamp winning, sent as
	 * the uncompressed and the compressed size (little-endian) and the zlib data.
	 */
	private void fastShareLatestVersion(HttpExchange ex) throws IOException {
		File dir = new File(data, "fastshare/" + query(ex).get("fileuid"));
		if (!dir.isDirectory()) {
			notFound(ex);
			return;
		}
		Map<String, Object> tree = new LinkedHashMap<String, Object>();
		for (int n = 1; new File(dir, String.valueOf(n)).isFile(); n++) {
			ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(dir, String.valueOf(n)).toPath()));
			string(b);
			merge(tree, entries(b));
		}
		ByteArrayOutputStream plain = new ByteArrayOutputStream(), zipped = new ByteArrayOutputStream();
		write(new DataOutputStream(plain), "", tree);
		try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
			plain.writeTo(z);
		}
		ByteBuffer reply = ByteBuffer.allocate(8 + zipped.size()).order(ByteOrder.LITTLE_ENDIAN);
		send(ex, reply.putInt(plain.size()).putInt(zipped.size()).put(zipped.toByteArray()).array());
	}

	// The DataTree format (DataTree.write, Item.write): a tree is its name, its entry count and the
	// entries; an entry is its type byte (-1 for a subtree, then the subtree) or an item: type, name,
	// timestamp, archive flag, a has-data flag and the data. Items are kept as their bytes.

	/** the entries of a tree whose name has been read: subtrees as maps, items as their bytes */
	private static Map<String, Object> entries(ByteBuffer b) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int n = b.getInt(); n > 0; n--) {
			int start = b.position();
			byte type = b.get();
			String name = string(b);
			if (type == -1) {
				m.put(name, entries(b));
				continue;
			}
			b.getLong();
			b.get();
			if (b.get() != 0) {
				switch (type) {
				case 2: b.get(); break;
				case 3: b.getInt(); break;
				case 4: b.getLong(); break;
				case 13: for (int i = b.getInt(); i > 0; i--) string(b); break;
				case 14: for (int i = b.getInt(); i > 0; i--) if (b.get() != 0) b.getInt(); break;
				default: string(b); // strings, byte arrays and serialized objects: a length and the bytes
				}
			}
			byte[] item = new byte[b.position() - start];
			b.get(start, item);
			m.put(name, item);
		}
		return m;
	}

	private static String string(ByteBuffer b) {
		int length = b.getInt();
		if (length < 0)
			return null;
		byte[] s = new byte[length];
		b.get(s);
		return new String(s, StandardCharsets.UTF_8);
	}

	/** the item's timestamp, which follows its type byte and name */
	private static long time(byte[] item) {
		ByteBuffer b = ByteBuffer.wrap(item);
		return b.getLong(5 + Math.max(0, b.getInt(1)));
	}

	@SuppressWarnings("unchecked")
	private static void merge(Map<String, Object> into, Map<String, Object> from) {
		for (Map.Entry<String, Object> e : from.entrySet()) {
			Object old = into.get(e.getKey()), now = e.getValue();
			if (old instanceof Map && now instanceof Map)
				merge((Map<String, Object>) old, (Map<String, Object>) now);
			else if (!(old instanceof byte[] && now instanceof byte[] && time((byte[]) old) > time((byte[]) now)))
				into.put(e.getKey(), now);
		}
	}

	@SuppressWarnings("unchecked")
	private static void write(DataOutputStream out, String name, Map<String, Object> tree) throws IOException {
		byte[] s = name.getBytes(StandardCharsets.UTF_8);
		out.writeInt(s.length);
		out.write(s);
		out.writeInt(tree.size());
		for (Map.Entry<String, Object> e : tree.entrySet()) {
			if (e.getValue() instanceof Map) {
				out.writeByte(-1);
				write(out, e.getKey(), (Map<String, Object>) e.getValue());
			} else
				out.write((byte[]) e.getValue());
		}
	}

	// Account files...............................................................

	/**
	 * One line per file of accountfiles/&lt;sport&gt;/&lt;fileType&gt;, as AccountFile.toString writes
	 * it, for any account (a licensed program sends its account's id); the file's modification time
	 * is its creation date and version.
	 */
	private void queryAccountFiles(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		if (q.get("salesForceId").isEmpty()) {
			reply(ex, "ERROR\tNo account");
			return;
		}
		StringBuilder lines = new StringBuilder();
		File[] files = new File(data, "accountfiles/" + q.get("sport") + "/" + q.get("fileType")).listFiles();
		for (File f : files == null ? new File[0] : files) {
			String date = new Date(f.lastModified()).toString();
			lines.append(String.join("\t", q.get("salesForceId"), "0", String.valueOf(accountFileId(f)), f.getName(), q.get("fileType"), date,
					f.getName(), f.getName(), "true", q.get("sport"), String.valueOf(f.lastModified()), date,
					Files.getOwner(f.toPath()).getName(), "")).append('\n');
		}
		reply(ex, lines.toString());
	}

	private int accountFileId(File f) {
		return (f.getParentFile().getParentFile().getName() + "/" + f.getParentFile().getName() + "/" + f.getName()).hashCode() & 0x7fffffff;
	}

	/** the file's length (little-endian) and bytes */
	private void accountFileLatestVersion(HttpExchange ex) throws IOException {
		String id = query(ex).get("accountFileId");
		File[] sports = new File(data, "accountfiles").listFiles();
		for (File sport : sports == null ? new File[0] : sports)
			for (File type : sport.listFiles())
				for (File f : type.listFiles())
					if (String.valueOf(accountFileId(f)).equals(id)) {
						byte[] bytes = Files.readAllBytes(f.toPath());
						send(ex, ByteBuffer.allocate(4 + bytes.length).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length).put(bytes).array());
						return;
					}
		notFound(ex);
	}

	// Stats.......................................................................

	/** the league's newest published game of the team, from its stats database (compId 0 when none) */
	private void latestCompetition(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		File db = new File(data, "FSstats/stats-" + q.get("league") + ".h2.db");
		if (!db.isFile()) {
			reply(ex, "ERROR\tNo stats database for " + q.get("league"));
			return;
		}
		String path = db.getAbsolutePath();
		try (Connection c = DriverManager.getConnection("jdbc:h2:" + path.substring(0, path.length() - ".h2.db".length())
				+ ";ACCESS_MODE_DATA=r;IFEXISTS=TRUE", "sa", "");
				PreparedStatement s = c.prepareStatement("SELECT Competition.Id, AwayTeam.DisplayName, HomeTeam.DisplayName, Start from Competition "
						+ "inner join Team HomeTeam on Competition.HomeTeamId = HomeTeam.Id "
						+ "inner join Team AwayTeam on Competition.AwayTeamId = AwayTeam.Id "
						+ "where Published = 1 and (HomeTeam.Name = ? or AwayTeam.Name = ?) order by Competition.Id desc limit 1")) {
			s.setString(1, q.get("team"));
			s.setString(2, q.get("team"));
			ResultSet rs = s.executeQuery();
			boolean found = rs.next();
			String desc = found ? rs.getString(2) + " at " + rs.getString(3) + ", " + rs.getDate(4) : "";
			reply(ex, "<latest>\n<competition compId=\"" + (found ? rs.getInt(1) : 0) + "\" gameDesc=\""
					+ desc.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"/>\n</latest>");
		} catch (SQLException e) {
			reply(ex, "ERROR\t" + e.getMessage());
		}
	}

	/** FSstats/stats-&lt;league&gt;.zip: the league's database packed on request */
	private void statsZip(HttpExchange ex) throws IOException {
		String name = new File(ex.getRequestURI().getPath()).getName();
		File db = new File(data, "FSstats/" + name.replaceFirst("\\.zip$", ".h2.db"));
		if (!name.endsWith(".zip") || !db.isFile()) {
			notFound(ex);
			return;
		}
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			z.putNextEntry(new ZipEntry(db.getName()));
			Files.copy(db.toPath(), z);
		}
		send(ex, zip.toByteArray());
	}

	// HTTP........................................................................

	/** the query's parameters, decoded */
	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	private static void reply(HttpExchange ex, String text) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		send(ex, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, byte[] body) throws IOException {
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void notFound(HttpExchange ex) throws IOException {
		ex.sendResponseHeaders(404, -1);
		ex.close();
	}

	/** the URL served, ending with '/' (what the program's server= argument takes) */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** args: port (0 = any free one), data folder */
	public static void main(String[] args) throws IOException {
		WebServer s = new WebServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "."));
		System.out.println(s.getUrl());
	}
}
