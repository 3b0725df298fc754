package stubs.smartweb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for smartweb-service, the update server (none can be had here), on loopback. It answers
 * the three calls of DirectUpdatePlugin from its data folder (stubs/smartweb-service/data by
 * default), read at each request, so a user can edit it between runs:
 * <ul>
 * <li>releases/&lt;version&gt;/: the files of each release of the web app (www/index.html, ...);
 * the newest one is offered to an app whose appVersion is older.</li>
 * <li>settings.properties: maintenance (true: 05), inactive (appUUIDs answered 04, comma
 * separated; an appUUID is the device's ANDROID_ID followed by the app id), storeUrl (set: a newer
 * release is a store update, 01 with URL), emergency (true: a newer release is an emergency
 * update, 01 with FileName), backup (whether the app backs its files up first).</li>
 * </ul>
 * CheckForUpdate answers &lt;update&gt; (02 with availability no when nothing is newer);
 * DownloadUpdate zips the release for a token it issued; UpdateDevice records the device's version.
 */
public class SmartwebService {

	public final File data;
	/** Each request as "Call?query -> answer", in order. */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	/** The version each device (appUUID) reported last. */
	public final Map<String, String> devices = new ConcurrentHashMap<>();
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private final HttpServer server;

	public SmartwebService(File data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/smartweb-service/", this::handle);
		server.start();
	}

	/** The value of the app's setting smartweb.server. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String call = exchange.getRequestURI().getPath().replace("/smartweb-service/", "");
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> q = parse(query);
		int status = 200;
		byte[] body;
		String answer;
		if (call.equals("CheckForUpdate")) {
			answer = checkForUpdate(q);
			body = answer.getBytes(StandardCharsets.UTF_8);
		} else if (call.equals("UpdateDevice")) {
			devices.put(String.valueOf(q.get("appUUID")), String.valueOf(q.get("appVersion")));
			answer = "<updateDevice><statusCode>01</statusCode></updateDevice>";
			body = answer.getBytes(StandardCharsets.UTF_8);
		} else if (call.equals("DownloadUpdate") && q.get("token") != null && tokens.containsKey(q.get("token"))) {
			String release = tokens.get(q.get("token"));
			body = zip(new File(data, "releases/" + release));
			answer = "release " + release + " (" + body.length + " bytes)";
		} else {
			status = 404;
			answer = "not found";
			body = answer.getBytes(StandardCharsets.UTF_8);
		}
		requests.add(call + "?" + query + " -> " + answer);
		System.out.println("smartweb-service: " + call + " -> " + answer);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String checkForUpdate(Map<String, String> q) throws IOException {
		Properties settings = new Properties();
		File file = new File(data, "settings.properties");
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				settings.load(in);
			}
		}
		if (Boolean.parseBoolean(settings.getProperty("maintenance"))) {
			return "<update><statusCode>05</statusCode><statusName>maintenance</statusName></update>";
		}
		if (Arrays.asList(settings.getProperty("inactive", "").split("\\s*,\\s*")).contains(q.get("appUUID"))) {
			return "<update><statusCode>04</statusCode><statusName>inactive</statusName></update>";
		}
		String newest = null;
		String[] releases = new File(data, "releases").list();
		for (String release : releases == null ? new String[0] : releases) {
			if (newest == null || newer(release, newest)) {
				newest = release;
			}
		}
		if (newest == null || q.get("appVersion") == null || !newer(newest, q.get("appVersion"))) {
			return "<update><statusCode>02</statusCode><availability>no</availability></update>";
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, newest);
		String storeUrl = settings.getProperty("storeUrl", "");
		boolean emergency = Boolean.parseBoolean(settings.getProperty("emergency"));
		String code = storeUrl.isEmpty() && !emergency ? "02" : "01";
		String where = !storeUrl.isEmpty() ? "<URL>" + storeUrl.replace("&", "&amp;") + "</URL>"
				: emergency ? "<FileName>" + newest + ".zip</FileName>" : "";
		return "<update><statusCode>" + code + "</statusCode><availability>yes</availability><version>"
				+ newest + "</version><token>" + token + "</token><backup>"
				+ settings.getProperty("backup", "false") + "</backup>" + where + "</update>";
	}

	/** True when version a is newer than b, compared number by number. */
	static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int m = i < x.length ? Integer.parseInt(x[i]) : 0, n = i < y.length ? Integer.parseInt(y[i]) : 0;
			if (m != n) {
				return m > n;
			}
		}
		return false;
	}

	/** The release's files, with an entry for each folder, as the app unpacks them. */
	private static byte[] zip(File release) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			add(zip, release, "");
		}
		return bytes.toByteArray();
	}

	private static void add(ZipOutputStream zip, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			String name = prefix + file.getName();
			zip.putNextEntry(new ZipEntry(file.isDirectory() ? name + "/" : name));
			if (file.isFile()) {
				zip.write(Files.readAllBytes(file.toPath()));
			}
			zip.closeEntry();
			if (file.isDirectory()) {
				add(zip, file, name + "/");
			}
		}
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> q = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}
}
