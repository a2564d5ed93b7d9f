// Stand-in for the maker's content server and CDS (content distribution server): a small HTTP
// server on loopback that serves the sample libraries of stubs/content and answers the CDS and
// add-device calls of the app. Every checksum, size, list and answer comes from its data files.
package stubs.contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Routes (query strings are ignored):
 * <ul>
 * <li>GET|HEAD /&lt;path&gt;: the file of the content folder, with Content-Length. XML files come with
 * their placeholders filled: #BASE# = this server's base URL, #MD5:p# and #SIZE:p# = MD5 (hex) and
 * length of what /&lt;folder of the XML&gt;/p serves. /&lt;p&gt;.zip, when no such file exists, is
 * built from the folder p.zip/ or p/ (sorted entries, fixed dates, so its MD5 stays the same); a
 * folder whose name ends in .zip inside it becomes a zip entry too. Files under cds/ are not served.</li>
 * <li>GET /cds/coicds-check-availability/&lt;libraryId&gt;: APPLICATION_BLOCKED with the message of
 * cds/blocked.txt when it lists the id, else OK.</li>
 * <li>POST /cds/coicds-valid-application-publications/&lt;libraryId&gt; (form username, password; none
 * = the user "default" of cds/users.txt): the user's publicationIds, or INVALID_USER.</li>
 * <li>POST /cds/coicds-retrieve-library-info/&lt;libraryId&gt;: the library XML with that libraryId,
 * keeping only the user's catalogs.</li>
 * <li>POST /cds/coicds-resolve-application/&lt;token&gt;: the library whose libraryId is the token.</li>
 * <li>POST any path with "add-device": OK when the form has PORT (a number), IP, NAME, DEVICETYPE and
 * DEVICEID.</li>
 * </ul>
 */
public final class ContentServer {

	private static final Pattern PLACEHOLDER = Pattern.compile("#(MD5|SIZE):([^#<>\"\\s]+)#|#BASE#");
	private static final Pattern LIBRARY_ID = Pattern.compile("<libraryId>\\s*([^<]*?)\\s*</libraryId>");
	private static final LocalDateTime ZIP_TIME = LocalDateTime.of(2015, 1, 1, 0, 0);
	private static final String XML = "text/xml; charset=utf-8";
	private static final String[] DEVICE_FIELDS = { "PORT", "IP", "NAME", "DEVICETYPE", "DEVICEID" };

	private static HttpServer server;
	private static ExecutorService executor;
	private static volatile Path root;
	private static volatile String baseUrl;
	private static volatile boolean verbose;

	private ContentServer() {
	}

	/**
	 * Start command: {@code java stubs/server/stubs/contentserver/ContentServer.java [port=8089] [contentDir=stubs/content]}.
	 */
	public static void main(String[] args) throws IOException {
		verbose = true;
		String url = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089, new File(args.length > 1 ? args[1] : "stubs/content"));
		System.out.println("Content server at " + url + ", CDS at " + url + "/cds, library at " + url + "/library/library.xml");
	}

	/**
	 * Serves stubs/content (relative to the working folder) on 127.0.0.1:port (0 = a free port).
	 */
	public static String start(int port) throws IOException {
		return start(port, new File("stubs/content"));
	}

	/**
	 * Serves contentDir on 127.0.0.1:port (0 = a free port), after stopping a running server.
	 * Returns the base URL, e.g. http://127.0.0.1:8089.
	 */
	public static synchronized String start(int port, File contentDir) throws IOException {
		stop();
		if (!contentDir.isDirectory()) {
			throw new FileNotFoundException("No content folder: " + contentDir.getAbsolutePath());
		}
		root = contentDir.getCanonicalFile().toPath();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "content-server");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		server.createContext("/", ContentServer::handle);
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		return baseUrl;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Reply reply;
		try {
			if (path.startsWith("/cds/")) {
				reply = cds(path.substring("/cds/".length()), form(exchange));
			} else if (path.contains("add-device")) {
				reply = addDevice(form(exchange));
			} else if (method.equals("GET") || method.equals("HEAD")) {
				byte[] body = serve(path.substring(1), 0);
				reply = body == null ? text(404, "Not found: " + path) : new Reply(200, type(path), body);
			} else {
				reply = text(405, "Only GET and HEAD here: " + path);
			}
		} catch (Exception e) {
			reply = text(500, e.toString());
		}
		if (verbose) {
			System.err.println(method + " " + exchange.getRequestURI() + " -> " + reply.status);
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		if (method.equals("HEAD")) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(reply.body.length));
			exchange.sendResponseHeaders(reply.status, -1);
		} else {
			exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
			exchange.getResponseBody().write(reply.body);
		}
		exchange.close();
	}

	// Files ------------------------------------------------------------------------------------

	/**
	 * What GET /rel answers, or null when there is nothing there. depth guards placeholders that
	 * refer to each other.
	 */
	private static byte[] serve(String rel, int depth) throws IOException {
		if (depth > 8) {
			throw new IOException("Placeholders refer to each other around " + rel);
		}
		rel = Paths.get(rel).normalize().toString();
		Path file = resolve(rel);
		if (file == null) {
			return null;
		}
		if (Files.isRegularFile(file)) {
			return rel.endsWith(".xml") ? fill(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), rel, depth) : Files.readAllBytes(file);
		}
		if (rel.endsWith(".zip")) {
			String folder = Files.isDirectory(file) ? rel : rel.substring(0, rel.length() - ".zip".length());
			Path folderPath = resolve(folder);
			if (folderPath != null && Files.isDirectory(folderPath)) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try (ZipOutputStream zip = new ZipOutputStream(out)) {
					addToZip(zip, folder, "", depth);
				}
				return out.toByteArray();
			}
		}
		return null;
	}

	/**
	 * The file for a path of the content folder; null outside it or inside cds/.
	 */
	private static Path resolve(String rel) {
		Path file = root.resolve(rel).normalize();
		return file.startsWith(root) && !file.startsWith(root.resolve("cds")) ? file : null;
	}

	private static void addToZip(ZipOutputStream zip, String folder, String prefix, int depth) throws IOException {
		String[] names = resolve(folder).toFile().list();
		Arrays.sort(names);
		for (String name : names) {
			if (name.startsWith(".")) {
				continue;
			}
			String rel = folder + "/" + name;
			if (Files.isDirectory(resolve(rel)) && !name.endsWith(".zip")) {
				addToZip(zip, rel, prefix + name + "/", depth);
				continue;
			}
			ZipEntry entry = new ZipEntry(prefix + name);
			entry.setTimeLocal(ZIP_TIME);
			zip.putNextEntry(entry);
			zip.write(serve(rel, depth + 1));
			zip.closeEntry();
		}
	}

	private static byte[] fill(String text, String rel, int depth) throws IOException {
		String folder = rel.contains("/") ? rel.substring(0, rel.lastIndexOf('/') + 1) : "";
		Matcher matcher = PLACEHOLDER.matcher(text);
		StringBuilder out = new StringBuilder();
		while (matcher.find()) {
			String value = baseUrl;
			if (matcher.group(1) != null) {
				byte[] target = serve(folder + matcher.group(2), depth + 1);
				if (target == null) {
					throw new FileNotFoundException(rel + " names a file that is not there: " + matcher.group(2));
				}
				value = matcher.group(1).equals("MD5") ? md5(target) : String.valueOf(target.length);
			}
			matcher.appendReplacement(out, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(out);
		return out.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String md5(byte[] data) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String type(String path) {
		String extension = path.substring(path.lastIndexOf('.') + 1);
		switch (extension) {
		case "xml":
			return XML;
		case "html":
			return "text/html; charset=utf-8";
		case "txt":
			return "text/plain; charset=utf-8";
		case "png":
			return "image/png";
		case "zip":
		case "pdf":
			return "application/" + extension;
		case "mp4":
			return "video/mp4";
		case "wav":
			return "audio/wav";
		default:
			return "application/octet-stream";
		}
	}

	// CDS and add-device -------------------------------------------------------------------------

	private static Reply cds(String call, Map<String, String> form) throws Exception {
		int slash = call.indexOf('/');
		String service = slash < 0 ? call : call.substring(0, slash);
		String id = slash < 0 ? "" : call.substring(slash + 1);
		String[] user = user(form);
		switch (service) {
		case "coicds-check-availability":
			for (String[] blocked : lines("blocked.txt", 2)) {
				if (blocked[0].equals(id)) {
					return result("APPLICATION_BLOCKED", blocked.length > 1 ? blocked[1] : null, "");
				}
			}
			return result("OK", null, "");
		case "coicds-valid-application-publications":
			if (user == null) {
				return result("INVALID_USER", "Wrong user or password", "");
			}
			StringBuilder ids = new StringBuilder();
			for (String publicationId : user[2].split(",")) {
				ids.append(element("publicationId", publicationId));
			}
			return result("OK", null, ids.toString());
		case "coicds-retrieve-library-info":
			if (user == null) {
				return result("INVALID_USER", "Wrong user or password", "");
			}
			String library = findLibrary(id);
			if (library == null) {
				return result("UNKNOWN_LIBRARY", "No library " + id, "");
			}
			return new Reply(200, XML, keepCatalogs(serve(library, 0), Arrays.asList(user[2].split(","))));
		case "coicds-resolve-application":
			if (form.containsKey("username") && user == null) {
				return result("INVALID_USER", "Wrong user or password", "");
			}
			String shared = findLibrary(id);
			if (shared == null) {
				return result("INVALID_TOKEN", "Unknown share token", "");
			}
			return result("OK", null, element("applicationId", id) + element("applicationManagerUrl", baseUrl + "/" + shared) + element("cdsConfigUrl", baseUrl + "/cds"));
		default:
			return text(404, "Unknown CDS call: " + service);
		}
	}

	/**
	 * The line of cds/users.txt (name, password, publication ids) that fits the form's credentials;
	 * without a username, the user "default" (password not checked).
	 */
	private static String[] user(Map<String, String> form) throws IOException {
		String name = form.getOrDefault("username", "default");
		for (String[] user : lines("users.txt", 3)) {
			if (user.length == 3 && user[0].equals(name) && (!form.containsKey("username") || user[1].equals(form.get("password")))) {
				return user;
			}
		}
		return null;
	}

	/**
	 * The lines of a file of cds/, without blanks and # comments, split on spaces into at most
	 * limit fields.
	 */
	private static List<String[]> lines(String name, int limit) throws IOException {
		List<String[]> result = new ArrayList<String[]>();
		Path file = root.resolve("cds").resolve(name);
		if (Files.isRegularFile(file)) {
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
				if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
					result.add(line.trim().split("\\s+", limit));
				}
			}
		}
		return result;
	}

	/**
	 * The path of the XML file with that libraryId, or null.
	 */
	private static String findLibrary(String libraryId) throws IOException {
		try (Stream<Path> files = Files.walk(root)) {
			for (Path file : files.filter(f -> f.toString().endsWith(".xml") && resolve(root.relativize(f).toString()) != null).sorted().collect(Collectors.toList())) {
				Matcher matcher = LIBRARY_ID.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
				if (matcher.find() && matcher.group(1).equals(libraryId)) {
					return root.relativize(file).toString();
				}
			}
		}
		return null;
	}

	/**
	 * The library XML without the catalogs (at any level) whose catalogId is not in ids; go-up
	 * entries stay.
	 */
	private static byte[] keepCatalogs(byte[] libraryXml, List<String> ids) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(libraryXml));
		NodeList catalogs = document.getElementsByTagName("catalog");
		List<Element> removed = new ArrayList<Element>();
		for (int i = 0; i < catalogs.getLength(); i++) {
			Element catalog = (Element) catalogs.item(i);
			if (!ids.contains(childText(catalog, "catalogId")) && !"GO_UP_FOLDER".equals(childText(catalog, "catalogType"))) {
				removed.add(catalog);
			}
		}
		for (Element catalog : removed) {
			catalog.getParentNode().removeChild(catalog);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
		return out.toByteArray();
	}

	private static String childText(Element element, String name) {
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeName().equals(name)) {
				return child.getTextContent().trim();
			}
		}
		return null;
	}

	private static Reply addDevice(Map<String, String> form) {
		for (String field : DEVICE_FIELDS) {
			if (!form.containsKey(field)) {
				return result("ERROR", "Missing field " + field, "");
			}
		}
		if (!form.get("PORT").matches("\\d+")) {
			return result("ERROR", "PORT is not a number", "");
		}
		return result("OK", null, "");
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			if (!pair.isEmpty()) {
				int equals = pair.indexOf('=');
				String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
				form.put(name, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return form;
	}

	// Replies ----------------------------------------------------------------------------------

	private static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private static Reply text(int status, String message) {
		return new Reply(status, "text/plain; charset=utf-8", (message + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * {@code <result code="…" message="…">children</result>}, the form the app's CDS and add-device
	 * parsers read.
	 */
	private static Reply result(String code, String message, String children) {
		String attributes = "code=\"" + escape(code) + "\"" + (message == null ? "" : " message=\"" + escape(message) + "\"");
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result " + attributes + (children.isEmpty() ? "/>" : ">" + children + "</result>");
		return new Reply(200, XML, xml.getBytes(StandardCharsets.UTF_8));
	}

	private static String element(String name, String value) {
		return "<" + name + ">" + escape(value.trim()) + "</" + name + ">";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
