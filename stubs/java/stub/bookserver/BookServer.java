/*
 * Stand-in for the book server (which cannot be had here), for runs and tests on 127.0.0.1. It
 * works from a catalogue folder of its own (stubs/bookserver/catalogue/catalogue.properties, whose
 * comments describe it); book folders are packed with stub.book.BookPacker at start, and their
 * sizes and MD5 checksums are taken from the packed files.
 *
 * Book service, plain http at baseUrl() (setting "mbook.bookserver", read by WebService and
 * DownloadableBook):
 *   POST /                      JSON-RPC 2.0: getBooks {code: 38 chars}, registerBook
 *                               {allParams: {code: 44 chars, ...}}, checkBooksUpdate {books: [...]};
 *                               errors come as {"error": {"message": ...}}
 *   GET  /thumbnails/<file>     a product's thumbnail
 *   GET  /getBookContent/<code> the book for a download code registerBook gave; Range: bytes=N-
 *                               answers 206 with the rest; a test may set cutNextTransferAt to
 *                               break the next one off, redirectNextTransfer to answer the next one
 *                               with a 307 to the same address, or ignoreNextRange to send it whole
 * Classic shelf, https at updatesUrl() (setting "mbook.updates", read by BookShelfActivity; its
 * Downloader only speaks https), behind basic auth with the catalogue's user and password:
 *   GET  /books/remote_books.bin the list: remote_books.xml (remote_book elements) and thumbnails
 *   GET  /books/<id>.bin         a book of that list
 *
 * Access codes are purchases: no code counts as paid until markPaid is called, which only tests
 * do; an unpaid code is answered with an error. start() sets both settings to this server and
 * makes https in this JVM trust the server's own certificate (made with the JDK's keytool). The
 * app reads the settings once, so a later start in the same JVM binds the ports they name.
 * Manual run: java stub.bookserver.BookServer [port [updatesPort [catalogueDir]]]
 */
package stub.bookserver;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import stub.book.BookPacker;

public class BookServer {

	public static final String BOOKSERVER_SETTING = "mbook.bookserver";
	public static final String UPDATES_SETTING = "mbook.updates";

	// where the access code, the publisher (application) code, the device id and the product code
	// stand in the values ProductionBookShelfActivity.generate38 and generate44 build
	private static final String LAYOUT_38 = "IAIIIAAAWWIAIIIAAAWWIAIIIAAAWWIAIIIAAA";
	private static final String LAYOUT_44 = "IAIIIAAAPPWWIAIIIAAAPPWWIAIIIAAAPPWWIAIIIAAA";
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	private static final String REMOTE_BOOKS_BIN = "remote_books.bin";
	private static final String REMOTE_BOOKS_XML = "remote_books.xml";

	private static SSLContext serverContext;
	private static SSLContext clientContext;

	private static class Product {
		String code, title, description, thumbnail, version, dateTo, availableFrom;
		String packageId, formatVersion;
		File bookFile;
		String checksum;
	}

	private final File catalogueDir;
	private final Map<String, Product> products = new LinkedHashMap<String, Product>();
	private final Map<String, List<String>> codes = new HashMap<String, List<String>>();
	private final Set<String> paid = ConcurrentHashMap.newKeySet();
	private final Map<String, Product> downloads = new ConcurrentHashMap<String, Product>();
	private final Map<String, File> classicFiles = new HashMap<String, File>();
	private String publisher, user, password;
	private File tempDir;
	private HttpServer server;
	private HttpsServer updates;
	private ExecutorService executor;
	private volatile boolean challenged;
	/** Test hook: the next book transfer breaks off after this many bytes (0: none). */
	public volatile long cutNextTransferAt;
	/** Test hooks for the next book request: a redirect to the same address; its Range ignored. */
	public volatile boolean redirectNextTransfer, ignoreNextRange;
	/** The Range header of the latest book request that was answered with the book (null: none). */
	public volatile String lastRange;

	private BookServer(File catalogueDir) {
		this.catalogueDir = catalogueDir;
	}

	/** Starts on the ports the settings already name on 127.0.0.1, else on free ports. */
	public static BookServer start(File catalogueDir) throws IOException {
		return start(catalogueDir, portOf(BOOKSERVER_SETTING), portOf(UPDATES_SETTING));
	}

	public static BookServer start(File catalogueDir, int port, int updatesPort) throws IOException {
		BookServer s = new BookServer(catalogueDir);
		try {
			s.open(port, updatesPort);
		} catch (Exception e) {
			s.stop();
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		}
		System.setProperty(BOOKSERVER_SETTING, s.baseUrl());
		System.setProperty(UPDATES_SETTING, s.updatesUrl());
		HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
		return s;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public String updatesUrl() {
		return "https://127.0.0.1:" + updates.getAddress().getPort() + "/books";
	}

	/** The purchase of an access code; only tests call it. */
	public void markPaid(String accessCode) {
		paid.add(accessCode.toUpperCase().replaceAll("[^0-9A-Z]", ""));
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
		if (updates != null) {
			updates.stop(0);
		}
		if (executor != null) {
			executor.shutdownNow();
		}
		if (tempDir != null) {
			delete(tempDir);
		}
	}

	public static void main(String[] args) throws Exception {
		BookServer s = start(new File(args.length > 2 ? args[2] : "stubs/bookserver/catalogue"),
				args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println(BOOKSERVER_SETTING + "=" + s.baseUrl());
		System.out.println(UPDATES_SETTING + "=" + s.updatesUrl());
	}

	private static int portOf(String setting) {
		try {
			URL url = new URL(System.getProperty(setting, ""));
			return "127.0.0.1".equals(url.getHost()) ? Math.max(0, url.getPort()) : 0;
		} catch (IOException e) {
			return 0;
		}
	}

	private void open(int port, int updatesPort) throws Exception {
		makeCertificate();
		executor = Executors.newCachedThreadPool();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(executor);
		server.createContext("/", guard(this::rpc));
		server.createContext("/thumbnails/", guard(this::thumbnail));
		server.createContext("/getBookContent/", guard(this::bookContent));
		updates = HttpsServer.create(new InetSocketAddress("127.0.0.1", updatesPort), 0);
		updates.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		updates.setExecutor(executor);
		updates.createContext("/books/", guard(this::classic)).setAuthenticator(new BasicAuthenticator("books " + UUID.randomUUID().toString().substring(0, 8)) {
			@Override
			public Result authenticate(HttpExchange ex) {
				// The JDK's HttpURLConnection keeps Basic credentials per host, port, path and realm
				// for the whole JVM and sends them unasked; a server started on the same port has a
				// realm of its own and asks once first, so it sees the credentials its client gives.
				if (!challenged) {
					challenged = true;
					ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + getRealm() + "\"");
					return new Authenticator.Retry(401);
				}
				return super.authenticate(ex);
			}

			@Override
			public boolean checkCredentials(String u, String p) {
				return user.equals(u) && password.equals(p);
			}
		});
		tempDir = Files.createTempDirectory("bookserver").toFile();
		loadCatalogue();
		buildClassicShelf();
		server.start();
		updates.start();
	}

	private void loadCatalogue() throws Exception {
		Properties c = new Properties();
		try (InputStream in = new FileInputStream(new File(catalogueDir, "catalogue.properties"))) {
			c.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		publisher = need(c, "publisher");
		user = need(c, "classic.user");
		password = need(c, "classic.password");
		Map<File, File> packed = new HashMap<File, File>();
		for (String code : need(c, "products").split("\\s+")) {
			if (!code.matches("[0-9A-Z]{6}")) {
				throw new IOException("A product code is 6 characters of 0-9A-Z: " + code);
			}
			String key = "product." + code + ".";
			Product p = new Product();
			p.code = code;
			p.title = need(c, key + "title");
			p.description = need(c, key + "description");
			p.thumbnail = need(c, key + "thumbnail");
			p.version = need(c, key + "version");
			p.dateTo = need(c, key + "dateTo");
			p.availableFrom = c.getProperty(key + "availableFrom");
			File folder = new File(catalogueDir, need(c, key + "book")).getCanonicalFile();
			p.bookFile = packed.get(folder);
			if (p.bookFile == null) {
				p.bookFile = new File(tempDir, code + ".bin");
				BookPacker.pack(folder, p.bookFile);
				packed.put(folder, p.bookFile);
			}
			p.checksum = md5(p.bookFile);
			Element manifest = Files.exists(new File(folder, "manifest.xml").toPath()) ? DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().parse(new File(folder, "manifest.xml")).getDocumentElement() : null;
			p.packageId = manifestValue(manifest, "packageId", code);
			p.formatVersion = manifestValue(manifest, "formatVersion", "1");
			products.put(code, p);
		}
		for (String name : c.stringPropertyNames()) {
			if (name.startsWith("code.")) {
				codes.put(name.substring(5), Arrays.asList(c.getProperty(name).trim().split("\\s+")));
			}
		}
	}

	/** The classic shelf's list holds the products out now, each under its book's packageId. */
	private void buildClassicShelf() throws Exception {
		File folder = new File(tempDir, "remote_books");
		folder.mkdirs();
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<remote_books>\n");
		for (Product p : products.values()) {
			if (notOutYet(p)) {
				continue;
			}
			String thumbnail = "remote_" + p.thumbnail;
			Files.copy(new File(catalogueDir, p.thumbnail).toPath(), new File(folder, thumbnail).toPath());
			classicFiles.put(p.packageId + ".bin", p.bookFile);
			xml.append("\t<remote_book");
			attribute(xml, "id", p.packageId);
			attribute(xml, "url", updatesUrl() + "/" + p.packageId + ".bin");
			attribute(xml, "title", p.title);
			attribute(xml, "version", p.version);
			attribute(xml, "checksum", p.checksum);
			attribute(xml, "formatVersion", p.formatVersion);
			attribute(xml, "description", p.description);
			attribute(xml, "thumbnailUrl", thumbnail);
			xml.append("/>\n");
		}
		xml.append("</remote_books>\n");
		Files.write(new File(folder, REMOTE_BOOKS_XML).toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
		File list = new File(tempDir, REMOTE_BOOKS_BIN);
		BookPacker.pack(folder, list);
		classicFiles.put(REMOTE_BOOKS_BIN, list);
	}

	/* JSON-RPC */

	private void rpc(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) {
			sendText(ex, 404, "Not found");
			return;
		}
		JSONObject answer = new JSONObject();
		try {
			answer.put("jsonrpc", "2.0");
			try {
				JSONObject request = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
				answer.put("id", request.opt("id"));
				String method = request.getString("method");
				JSONObject params = request.getJSONObject("params");
				JSONObject result;
				if ("getBooks".equals(method)) {
					result = getBooks(params.getString("code"));
				} else if ("registerBook".equals(method)) {
					result = registerBook(params.getJSONObject("allParams").getString("code"));
				} else if ("checkBooksUpdate".equals(method)) {
					result = checkBooksUpdate(params.getJSONArray("books"));
				} else {
					throw new IllegalArgumentException("Unknown method: " + method);
				}
				answer.put("result", result);
			} catch (JSONException e) {
				answer.put("error", new JSONObject().put("message", "Invalid request: " + e.getMessage()));
			} catch (IllegalArgumentException e) {
				answer.put("error", new JSONObject().put("message", e.getMessage()));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
	}

	private JSONObject getBooks(String code) throws JSONException {
		JSONArray books = new JSONArray();
		for (String productCode : paidProducts(decode(code, LAYOUT_38))) {
			Product p = products.get(productCode);
			books.put(new JSONObject().put("productCode", p.code).put("title", p.title)
					.put("imgSrc", baseUrl() + "thumbnails/" + p.thumbnail).put("description", p.description));
		}
		return new JSONObject().put("books", books);
	}

	private JSONObject registerBook(String code) throws JSONException {
		Map<Character, String> parts = decode(code, LAYOUT_44);
		Product p = products.get(parts.get('P'));
		if (p == null || !paidProducts(parts).contains(p.code)) {
			throw new IllegalArgumentException("The access code does not include the product " + parts.get('P') + ".");
		}
		if (notOutYet(p)) {
			return new JSONObject().put("availableFrom", p.availableFrom);
		}
		String downloadCode = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		downloads.put(downloadCode, p);
		long megabytes = (p.bookFile.length() + 1024 * 1024 - 1) / (1024 * 1024);
		return new JSONObject().put("bookDownloadCode", downloadCode).put("productCode", p.code).put("dateTo", p.dateTo)
				.put("bookContentSize", (int) megabytes).put("bookContentVersion", p.version).put("checksum", p.checksum);
	}

	private JSONObject checkBooksUpdate(JSONArray asked) throws JSONException {
		JSONArray books = new JSONArray();
		for (int i = 0; i < asked.length(); i++) {
			JSONObject b = asked.getJSONObject(i);
			Product p = products.get(b.getString("productCode"));
			if (p != null && publisher.equals(b.getString("publisherCode"))) {
				books.put(new JSONObject().put("productCode", p.code).put("bookContentVersion", p.version));
			}
		}
		return new JSONObject().put("books", books);
	}

	/** Splits a generated value into its parts: I device id, A access code, W publisher, P product. */
	private static Map<Character, String> decode(String value, String layout) {
		if (value.length() != layout.length()) {
			throw new IllegalArgumentException("Malformed code.");
		}
		Map<Character, StringBuilder> parts = new HashMap<Character, StringBuilder>();
		for (int i = 0; i < layout.length(); i++) {
			char part = layout.charAt(i);
			StringBuilder sb = parts.get(part);
			if (sb == null) {
				parts.put(part, sb = new StringBuilder());
			}
			sb.append(value.charAt(i));
		}
		Map<Character, String> result = new HashMap<Character, String>();
		for (Map.Entry<Character, StringBuilder> e : parts.entrySet()) {
			// the access code and the product code are laid out last character first
			boolean reversed = e.getKey() == 'A' || e.getKey() == 'P';
			result.put(e.getKey(), (reversed ? e.getValue().reverse() : e.getValue()).toString());
		}
		return result;
	}

	private List<String> paidProducts(Map<Character, String> parts) {
		if (!publisher.equals(parts.get('W'))) {
			throw new IllegalArgumentException("Unknown publisher " + parts.get('W') + ".");
		}
		String accessCode = parts.get('A');
		List<String> included = codes.get(accessCode);
		if (included == null) {
			throw new IllegalArgumentException("Unknown access code " + accessCode + ".");
		}
		if (!paid.contains(accessCode)) {
			throw new IllegalArgumentException("The access code " + accessCode + " has not been paid for.");
		}
		return included;
	}

	private static boolean notOutYet(Product p) {
		return p.availableFrom != null && LocalDate.parse(p.availableFrom).isAfter(LocalDate.now());
	}

	/* files */

	private void thumbnail(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/thumbnails/".length());
		for (Product p : products.values()) {
			if (p.thumbnail.equals(name)) {
				sendFile(ex, new File(catalogueDir, name), "image/png", 0, false);
				return;
			}
		}
		sendText(ex, 404, "No such thumbnail");
	}

	private void bookContent(HttpExchange ex) throws IOException {
		Product p = downloads.get(ex.getRequestURI().getPath().substring("/getBookContent/".length()));
		if (p == null) {
			sendText(ex, 404, "Unknown download code");
		} else if (redirectNextTransfer) {
			redirectNextTransfer = false;
			ex.getResponseHeaders().set("Location", baseUrl() + ex.getRequestURI().getPath().substring(1));
			ex.sendResponseHeaders(307, -1);
		} else {
			long cut = cutNextTransferAt;
			boolean whole = ignoreNextRange;
			cutNextTransferAt = 0;
			ignoreNextRange = false;
			lastRange = ex.getRequestHeaders().getFirst("Range");
			sendFile(ex, p.bookFile, "application/octet-stream", cut, whole);
		}
	}

	private void classic(HttpExchange ex) throws IOException {
		File file = classicFiles.get(ex.getRequestURI().getPath().substring("/books/".length()));
		if (file == null) {
			sendText(ex, 404, "Not found");
		} else {
			sendFile(ex, file, "application/octet-stream", 0, false);
		}
	}

	private static void sendFile(HttpExchange ex, File file, String type, long cut, boolean ignoreRange) throws IOException {
		long length = file.length();
		long start = 0;
		long end = length - 1;
		String range = ignoreRange ? null : ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range);
		boolean partial = m != null && m.matches();
		if (partial) {
			start = Long.parseLong(m.group(1));
			if (!m.group(2).isEmpty()) {
				end = Math.min(end, Long.parseLong(m.group(2)));
			}
			if (start > end) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		long count = end - start + 1;
		// a cut transfer goes chunked and its connection is dropped, so the client sees it break off
		ex.sendResponseHeaders(partial ? 206 : 200, cut > 0 ? 0 : count > 0 ? count : -1);
		count = cut > 0 ? Math.min(count, cut) : count;
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(start);
			OutputStream out = ex.getResponseBody();
			byte[] buffer = new byte[64 * 1024];
			while (count > 0) {
				int red = in.read(buffer, 0, (int) Math.min(buffer.length, count));
				if (red < 0) {
					break;
				}
				out.write(buffer, 0, red);
				count -= red;
			}
			if (cut > 0) {
				out.flush();
				ex.setStreams(null, new FilterOutputStream(out) {
					@Override
					public void close() throws IOException {
						throw new IOException("transfer cut");
					}
				});
			}
		}
	}

	private static void sendText(HttpExchange ex, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
	}

	private static HttpHandler guard(final HttpHandler handler) {
		return new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					handler.handle(ex);
				} catch (IOException | RuntimeException e) {
					e.printStackTrace();
				} finally {
					ex.close();
				}
			}
		};
	}

	/* helpers */

	private static String need(Properties c, String key) throws IOException {
		String value = c.getProperty(key);
		if (value == null || value.trim().isEmpty()) {
			throw new IOException("The catalogue has no " + key);
		}
		return value.trim();
	}

	private static String manifestValue(Element manifest, String name, String otherwise) {
		if (manifest != null && manifest.hasAttribute(name)) {
			return manifest.getAttribute(name);
		}
		return otherwise;
	}

	private static void attribute(StringBuilder xml, String name, String value) {
		xml.append(' ').append(name).append("=\"").append(value.replace("&", "&amp;").replace("<", "&lt;")
				.replace("\"", "&quot;")).append('"');
	}

	private static String md5(File file) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		try (InputStream in = new DigestInputStream(new FileInputStream(file), md)) {
			readAll(in);
		}
		return String.format("%032X", new BigInteger(1, md.digest()));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int red;
		while ((red = in.read(buffer)) != -1) {
			out.write(buffer, 0, red);
		}
		return out.toByteArray();
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		f.delete();
	}

	/** One key pair and certificate for 127.0.0.1 per JVM, made with the JDK's keytool. */
	private static synchronized void makeCertificate() throws Exception {
		if (serverContext != null) {
			return;
		}
		File store = File.createTempFile("bookserver", ".p12");
		store.delete();
		String pass = UUID.randomUUID().toString();
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-alias", "bookserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", pass, "-keypass", pass).redirectErrorStream(true).start();
		String output = new String(readAll(keytool.getInputStream()), StandardCharsets.UTF_8);
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed: " + output);
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, pass.toCharArray());
		}
		store.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass.toCharArray());
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("bookserver", keys.getCertificate("bookserver"));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext server = SSLContext.getInstance("TLS");
		server.init(kmf.getKeyManagers(), null, null);
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, tmf.getTrustManagers(), null);
		serverContext = server;
		clientContext = client;
	}
}
