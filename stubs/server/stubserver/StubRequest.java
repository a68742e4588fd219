// Reads what the app sends the stand-in servers (query string, JSON body, url-encoded or multipart form) and writes their answers.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class StubRequest {

	private static final Pattern PART_NAME = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"");
	private static final Pattern PART_FILENAME = Pattern.compile("(?i)[;\\s]filename=\"");

	/** Every sent value by name, as text: query parameters and body fields alike. */
	final Map<String, String> fields = new HashMap<String, String>();
	/** The bytes of the multipart file part "photo", or null when none came. */
	byte[] photo;

	static StubRequest read(HttpExchange exchange) throws IOException {
		StubRequest request = new StubRequest();
		String raw_query = exchange.getRequestURI().getRawQuery();
		if (raw_query != null) {
			request.readForm(raw_query);
		}

		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (body.length == 0 || type == null) {
			return request;
		}
		String lower_type = type.toLowerCase(Locale.ROOT);
		if (lower_type.startsWith("application/json")) {
			try {
				JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
				Iterator<String> keys = json.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					Object value = json.get(key);
					if (value != JSONObject.NULL) {
						request.fields.put(key, String.valueOf(value));
					}
				}
			} catch (JSONException e) {
				throw new IOException("Body is not a JSON object: " + e.getMessage(), e);
			}
		} else if (lower_type.startsWith("application/x-www-form-urlencoded")) {
			request.readForm(new String(body, StandardCharsets.UTF_8));
		} else if (lower_type.startsWith("multipart/form-data")) {
			request.readMultipart(body, boundary(type));
		}
		return request;
	}

	static void send(HttpExchange exchange, int status, String content_type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", content_type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static void sendJson(HttpExchange exchange, int status, JSONObject answer) throws IOException {
		send(exchange, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void readForm(String form) {
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int equals = pair.indexOf('=');
			String key = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			fields.put(decode(key), decode(value));
		}
	}

	/** The app's Api.get leaves values unencoded, so a stray '%' is taken as it is. */
	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return text;
		}
	}

	private static String boundary(String content_type) {
		for (String parameter : content_type.split(";")) {
			String trimmed = parameter.trim();
			if (trimmed.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
				String boundary = trimmed.substring("boundary=".length());
				if (boundary.length() > 1 && boundary.startsWith("\"") && boundary.endsWith("\"")) {
					boundary = boundary.substring(1, boundary.length() - 1);
				}
				return boundary;
			}
		}
		throw new IllegalArgumentException("multipart/form-data without a boundary");
	}

	private void readMultipart(byte[] body, String boundary) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next_delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] header_end_mark = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

		int position = indexOf(body, delimiter, 0);
		while (position >= 0) {
			int part_start = position + delimiter.length;
			// "--" after a delimiter closes the body
			if (part_start + 1 < body.length && body[part_start] == '-' && body[part_start + 1] == '-') {
				break;
			}
			part_start += 2;
			int header_end = indexOf(body, header_end_mark, part_start);
			int part_end = indexOf(body, next_delimiter, part_start);
			if (header_end < 0 || part_end < 0 || header_end > part_end) {
				break;
			}
			String headers = new String(body, part_start, header_end - part_start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, header_end + header_end_mark.length, part_end);

			Matcher name = PART_NAME.matcher(headers);
			if (name.find()) {
				if (PART_FILENAME.matcher(headers).find()) {
					if ("photo".equals(name.group(1))) {
						photo = content;
					}
				} else {
					fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
				}
			}
			position = part_end + 2;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
