/*
 * Stand-in for the app's backend (part of the stub server): one parsed request.
 * Reads the query string, application/x-www-form-urlencoded bodies (loopj RequestParams) and
 * multipart/form-data bodies (util.UploadUtil, loopj file params), all as UTF-8.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Req {
	/** One endpoint: returns the payload put beside the success flags (null for none). */
	interface Endpoint {
		Map<String, Object> call(Req r);
	}

	/** Thrown by an endpoint to answer {"success":false,"result":reason}. */
	static final class Fail extends RuntimeException {
		Fail(String reason) {
			super(reason);
		}
	}

	/** An uploaded file part. */
	static final class Upload {
		final String fileName;
		final byte[] bytes;

		Upload(String fileName, byte[] bytes) {
			this.fileName = fileName;
			this.bytes = bytes;
		}
	}

	final Map<String, String> params = new HashMap<>();
	final Map<String, Upload> files = new HashMap<>();

	static Req from(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.form(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		type = type == null ? "" : type;
		if (type.toLowerCase().startsWith("multipart/")) {
			r.multipart(body, type);
		} else if (body.length > 0) {
			r.form(new String(body, StandardCharsets.UTF_8));
		}
		return r;
	}

	private void form(String text) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private void multipart(byte[] body, String type) {
		String boundary = null;
		for (String part : type.split(";")) {
			part = part.trim();
			if (part.toLowerCase().startsWith("boundary=")) {
				boundary = part.substring(9).replace("\"", "");
			}
		}
		if (boundary == null) {
			return;
		}
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break; // closing delimiter
			}
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(body, crlf2, start);
			if (headEnd < 0 || headEnd > next) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int from = headEnd + 4;
			int to = next;
			if (to - 2 >= from && body[to - 2] == '\r' && body[to - 1] == '\n') {
				to -= 2;
			}
			byte[] content = Arrays.copyOfRange(body, from, Math.max(from, to));
			String name = attr(head, "name");
			String fileName = attr(head, "filename");
			if (name != null) {
				if (fileName != null) {
					files.put(name, new Upload(fileName, content));
				} else {
					params.put(name, new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static String attr(String head, String key) {
		for (String line : head.split("\r\n")) {
			if (!line.toLowerCase().startsWith("content-disposition")) {
				continue;
			}
			for (String piece : line.split(";")) {
				piece = piece.trim();
				if (piece.startsWith(key + "=")) {
					String v = piece.substring(key.length() + 1);
					return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
				}
			}
		}
		return null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** The trimmed value, or null when absent, empty or the text "null" (what the app sends for unset values). */
	String value(String key) {
		String v = params.get(key);
		if (v == null || v.trim().isEmpty() || "null".equals(v.trim())) {
			return null;
		}
		return v.trim();
	}

	/** The raw value as sent (null only when absent). */
	String raw(String key) {
		return params.get(key);
	}

	boolean has(String key) {
		return params.containsKey(key);
	}

	int intValue(String key, int def) {
		try {
			return Integer.parseInt(value(key));
		} catch (RuntimeException e) {
			return def;
		}
	}

	/** Id parameter, or -1 when absent or not a number. */
	int id(String key) {
		return intValue(key, -1);
	}

	/** The page of the list that startIndex and pageSize (default 0 and 10) ask for. */
	<T> List<T> page(List<T> all) {
		int start = Math.max(0, intValue("startIndex", 0));
		int size = Math.max(0, intValue("pageSize", 10));
		if (start >= all.size() || size == 0) {
			return new ArrayList<>();
		}
		return new ArrayList<>(all.subList(start, Math.min(all.size(), start + size)));
	}
}
