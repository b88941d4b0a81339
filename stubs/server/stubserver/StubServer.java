/*
 * Stand-in for the app's backend, which can't be had: a small HTTP server on 127.0.0.1 that does
 * the backend's work on in-memory data (see Store) and answers every call under
 * "/ixnonex/" + the path that systemConstant.properties gives each URL_* key, with
 * {"success":true,"result":"success", ...payload} or {"success":false,"result":"<reason>"}.
 * It also stores uploaded files and serves them by GET at the relative path the upload returns,
 * serves the article page (URL_ARTICLEID?id=N) and the APK file (URL_DOWNAPK).
 * The newest version and the APK are given by whoever starts it (setVersion, setApk).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
	private static final String BASE = "/ixnonex/";
	private static final String PROPERTIES = "com/ixnonex/android/util/systemConstant.properties";

	private final Store store = new Store();
	private final Map<String, Req.Endpoint> routes = new HashMap<>();
	private final HttpServer http;
	private final ExecutorService pool;
	private String articlePage = "article/articleView.html";
	private String apkPath = "downapk";

	private StubServer(int port) throws IOException {
		Map<String, Req.Endpoint> byKey = new HashMap<>();
		AccountApi.register(byKey, store);
		ArticleApi.register(byKey, store);
		SocialApi.register(byKey, store);
		MessageApi.register(byKey, store);
		byKey.put("URL_UPLOAD_IMAGE", this::upload);
		// Each key answers at its default path (key without "URL_", lower-cased) and at the
		// path the app's properties file gives it.
		for (Map.Entry<String, Req.Endpoint> e : byKey.entrySet()) {
			routes.put(e.getKey().substring(4).toLowerCase(), e.getValue());
		}
		Properties p = properties();
		for (String key : p.stringPropertyNames()) {
			String path = p.getProperty(key).trim();
			if ("URL_ARTICLEID".equals(key)) {
				articlePage = path;
			} else if ("URL_DOWNAPK".equals(key)) {
				apkPath = path;
			} else if (byKey.containsKey(key)) {
				routes.put(path, byKey.get(key));
			}
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts the server on 127.0.0.1; port 0 picks a free port. */
	public static StubServer start(int port) {
		try {
			return new StubServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** The newest version that URL_SELVERSION reports. */
	public void setVersion(String version) {
		store.version = version;
	}

	/** The file that URL_DOWNAPK serves. */
	public void setApk(byte[] bytes) {
		store.apk = bytes;
	}

	/** The feedback URL_INSERTACTIVE has stored, oldest first. */
	public List<Map<String, Object>> feedback() {
		synchronized (store) {
			return List.copyOf(store.feedback);
		}
	}

	private static Properties properties() throws IOException {
		Properties p = new Properties();
		InputStream in = StubServer.class.getClassLoader().getResourceAsStream(PROPERTIES);
		if (in == null) {
			Path file = Path.of("src/main/resources", PROPERTIES);
			in = Files.exists(file) ? Files.newInputStream(file) : null;
		}
		if (in != null) {
			try (InputStream i = in) {
				p.load(i);
			}
		}
		return p;
	}

	// ---------------------------------------------------------------- routing and replies

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
			if (!path.startsWith(BASE)) {
				send(ex, 404, "application/json;charset=UTF-8", fail("接口不存在"));
				return;
			}
			String rel = path.substring(BASE.length());
			Req r = Req.from(ex);
			byte[] file = store.files.get(rel);
			if (file != null) {
				send(ex, 200, contentType(rel), file);
			} else if (rel.equals(apkPath)) {
				byte[] apk = store.apk;
				if (apk == null) {
					send(ex, 404, "text/plain;charset=UTF-8", "资源不存在".getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, "application/vnd.android.package-archive", apk);
				}
			} else if (rel.equals(articlePage)) {
				String html;
				synchronized (store) {
					html = articleHtml(r.id("id"));
				}
				send(ex, html == null ? 404 : 200, "text/html;charset=UTF-8",
						(html == null ? "<html><body>文章不存在</body></html>" : html).getBytes(StandardCharsets.UTF_8));
			} else if (routes.containsKey(rel)) {
				byte[] reply;
				try {
					Map<String, Object> payload;
					synchronized (store) {
						payload = routes.get(rel).call(r);
					}
					Map<String, Object> m = Store.obj("success", true, "result", "success");
					if (payload != null) {
						m.putAll(payload);
					}
					reply = json(m).getBytes(StandardCharsets.UTF_8);
				} catch (Req.Fail f) {
					reply = fail(f.getMessage());
				}
				send(ex, 200, "application/json;charset=UTF-8", reply);
			} else {
				send(ex, 404, "application/json;charset=UTF-8", fail("接口不存在"));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "application/json;charset=UTF-8", fail("服务器内部错误"));
		}
	}

	private static byte[] fail(String reason) {
		return json(Store.obj("success", false, "result", reason)).getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String contentType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".png")) {
			return "image/png";
		} else if (n.endsWith(".gif")) {
			return "image/gif";
		} else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		return "application/octet-stream";
	}

	/**
	 * JSON text of maps, lists, strings, numbers, booleans and null. "Error" inside a string is
	 * written as "\u0045rror": the app's handler treats any body containing "Error" as a
	 * session failure.
	 */
	static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		write(sb, o);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object o) {
		if (o == null) {
			sb.append("null");
		} else if (o instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				write(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (o instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object e : (List<?>) o) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				write(sb, e);
			}
			sb.append(']');
		} else if (o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else {
			StringBuilder s = new StringBuilder("\"");
			for (char c : o.toString().toCharArray()) {
				if (c == '"' || c == '\\') {
					s.append('\\').append(c);
				} else if (c == '\n') {
					s.append("\\n");
				} else if (c == '\r') {
					s.append("\\r");
				} else if (c == '\t') {
					s.append("\\t");
				} else if (c < 0x20) {
					s.append(String.format("\\u%04x", (int) c));
				} else {
					s.append(c);
				}
			}
			sb.append(s.append('"').toString().replace("Error", "\\u0045rror"));
		}
	}

	// ---------------------------------------------------------------- files

	/**
	 * URL_UPLOAD_IMAGE: the multipart "file" part (any file part) with floderName, type, actualUrl,
	 * index, doctorId, articleId. Type "0" with a doctorId makes the file that doctor's avatar.
	 */
	private Map<String, Object> upload(Req r) {
		Req.Upload up = r.files.get("file");
		if (up == null && !r.files.isEmpty()) {
			up = r.files.values().iterator().next();
		}
		if (up == null || up.bytes.length == 0) {
			throw new Req.Fail("未收到上传的文件");
		}
		String folder = r.value("floderName") == null ? null : r.value("floderName").replaceAll("[^A-Za-z0-9_-]", "");
		if (folder == null || folder.isEmpty()) {
			folder = "0".equals(r.value("type")) ? "head" : "img";
		}
		String name = up.fileName == null ? "" : up.fileName;
		String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')).replaceAll("[^A-Za-z0-9.]", "") : ".jpg";
		String rel = "upload/" + folder + "/" + store.nextId("file") + ext;
		store.files.put(rel, up.bytes);
		if ("0".equals(r.value("type")) && store.doctor(r.id("doctorId")) != null) {
			store.doctor(r.id("doctorId")).fields.put("dtrHeadProtiait", rel);
		}
		return Store.obj("imgUrl", rel, "relativeUrl", rel, "actualUrl", r.raw("actualUrl") == null ? "" : r.raw("actualUrl"),
				"index", r.raw("index") == null ? "" : r.raw("index"));
	}

	/** The article page: its body as simple HTML, the pictures' local paths turned into img tags. */
	private String articleHtml(int id) {
		Store.Article a = store.articles.get(id);
		if (a == null) {
			return null;
		}
		String body = a.content == null ? "" : a.content;
		for (String[] p : a.pictures) {
			if (p[0] != null && !p[0].isEmpty()) {
				body = body.replace(p[0], "<br/><img src=\"" + BASE + p[1] + "\" style=\"max-width:100%\"/><br/>");
			}
		}
		body = body.replace("【p,t】", "").replace("\n", "<br/>");
		String title = a.title == null ? "" : a.title.replace("&", "&amp;").replace("<", "&lt;");
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/>"
				+ "<meta name=\"viewport\" content=\"width=device-width\"/><title>" + title + "</title></head><body>"
				+ body + "</body></html>";
	}
}
