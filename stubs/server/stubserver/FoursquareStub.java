// Stands in for Foursquare's venue search (GET /venues/search), searching the made-up places in places.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FoursquareStub implements HttpHandler {

	private static final String CLIENT_ID = "FSQ_CLIENT_ID_LOCAL";
	private static final String CLIENT_SECRET = "FSQ_CLIENT_SECRET_LOCAL";

	private static List<JSONObject> places;

	/** The places of places.json, read once from the class path. */
	static synchronized List<JSONObject> places() {
		if (places == null) {
			try (InputStream in = FoursquareStub.class.getResourceAsStream("/places.json")) {
				if (in == null) {
					throw new IllegalStateException("places.json is not on the class path");
				}
				JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				List<JSONObject> loaded = new ArrayList<JSONObject>();
				for (int i = 0; i < array.length(); i++) {
					loaded.add(array.getJSONObject(i));
				}
				places = loaded;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} catch (JSONException e) {
				throw new IllegalStateException("places.json is not a JSON array of places", e);
			}
		}
		return places;
	}

	/** The place with this Foursquare id, or null. */
	static JSONObject place(String id) {
		for (JSONObject place : places()) {
			if (place.optString("id").equals(id)) {
				return place;
			}
		}
		return null;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (!path.equals("/venues/search") && !path.equals("/venues/search/")) {
				StubRequest.send(exchange, 404, "text/plain; charset=utf-8", ("No such endpoint: " + path).getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (!exchange.getRequestMethod().equals("GET")) {
				StubRequest.send(exchange, 405, "text/plain; charset=utf-8", "GET only".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Map<String, String> fields = StubRequest.read(exchange).fields;
			// Foursquare's venue search also accepts a user's oauth_token instead of client
			// credentials; this stub takes only its fixed client_id and client_secret pair and
			// answers 400 invalid_auth otherwise.
			if (!CLIENT_ID.equals(fields.get("client_id")) || !CLIENT_SECRET.equals(fields.get("client_secret"))) {
				StubRequest.sendJson(exchange, 400, error("invalid_auth", "Missing or invalid client_id or client_secret"));
				return;
			}
			JSONObject answer;
			try {
				answer = search(fields);
			} catch (NumberFormatException e) {
				StubRequest.sendJson(exchange, 400, error("param_error", "ll must be \"lat,lng\" and limit a number"));
				return;
			}
			StubRequest.sendJson(exchange, 200, answer);
		} catch (Exception e) {
			e.printStackTrace();
			StubRequest.send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private static JSONObject error(String type, String detail) throws JSONException {
		JSONObject meta = new JSONObject();
		meta.put("code", 400);
		meta.put("errorType", type);
		meta.put("errorDetail", detail);
		JSONObject answer = new JSONObject();
		answer.put("meta", meta);
		answer.put("response", new JSONObject());
		return answer;
	}

	private JSONObject search(Map<String, String> fields) throws JSONException {
		String query = fields.getOrDefault("query", "").toLowerCase(Locale.ROOT);
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject place : places()) {
			if (place.getString("name").toLowerCase(Locale.ROOT).contains(query)) {
				found.add(place);
			}
		}

		String ll = fields.get("ll");
		// Foursquare's search needs either ll or near, but here a request with neither searches
		// every place. A given ll only sorts the matches by distance and never drops far ones by
		// radius.
		if (ll != null && ll.contains(",")) {
			final double lat = Double.parseDouble(ll.substring(0, ll.indexOf(',')).trim());
			final double lng = Double.parseDouble(ll.substring(ll.indexOf(',') + 1).trim());
			found.sort(Comparator.comparingDouble(place -> distance(lat, lng, place.optDouble("lat"), place.optDouble("lng"))));
		}

		int limit = found.size();
		if (fields.get("limit") != null) {
			// Foursquare caps limit at 50, while here any limit up to the number of matches is
			// honoured.
			limit = Math.max(0, Math.min(limit, Integer.parseInt(fields.get("limit").trim())));
		}

		JSONArray venues = new JSONArray();
		for (JSONObject place : found.subList(0, limit)) {
			JSONObject location = new JSONObject();
			location.put("lat", place.getDouble("lat"));
			location.put("lng", place.getDouble("lng"));
			location.put("address", place.opt("address"));
			location.put("city", place.opt("city"));
			location.put("state", place.opt("state"));
			location.put("postalCode", place.opt("postcode"));
			location.put("country", place.opt("country"));
			location.put("formattedAddress", place.getJSONArray("formattedAddress"));
			JSONObject venue = new JSONObject();
			venue.put("id", place.getString("id"));
			venue.put("name", place.getString("name"));
			venue.put("location", location);
			venues.put(venue);
		}

		JSONObject meta = new JSONObject();
		meta.put("code", 200);
		JSONObject response = new JSONObject();
		response.put("venues", venues);
		JSONObject answer = new JSONObject();
		answer.put("meta", meta);
		answer.put("response", response);
		return answer;
	}

	/** Great-circle distance in metres. */
	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double d_lat = Math.toRadians(lat2 - lat1);
		double d_lng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(d_lat / 2) * Math.sin(d_lat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(d_lng / 2) * Math.sin(d_lng / 2);
		return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
