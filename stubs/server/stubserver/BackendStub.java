// Stands in for the app's own backend (auth, venues, reviews, photos, likes, reports), keeping everything in memory.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BackendStub implements HttpHandler {

	private static final String API_KEY = "dronezones-key";
	private static final String APP_PATH = "/geolocation/drone_zones";
	private static final String UPLOADS_PATH = "/uploads/";
	private static final Set<String> AUTH_ROUTES = Set.of("POST /auth/register", "POST /auth/login", "POST /auth/reset");
	private static final Set<String> APP_ROUTES = Set.of("GET venues", "GET venue", "GET venue_photos", "GET user_profile",
			"POST add_venue", "POST review", "POST like", "POST unlike", "POST report", "POST delete");

	private static final class User {
		int id;
		String username;
		String fullname;
		String email;
		String password;
	}

	private static final class Venue {
		int id;
		String foursquare_id;
		String name;
		double latitude;
		double longitude;
		String address;
		String city;
		String state;
		String postcode;
		String country;
	}

	private static final class Review {
		int id;
		int venue_id;
		int user_id;
		String q1;
		String q2;
		String q3;
		String q4;
		String review_text;
		String created;
		boolean deleted;
		List<Photo> photos = new ArrayList<Photo>();
		Set<Integer> liked_by = new HashSet<Integer>();
	}

	private static final class Photo {
		int id;
		String filename;
		String created;
		File file;
	}

	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	/** session_key to user id */
	private final Map<String, Integer> sessions = new LinkedHashMap<String, Integer>();
	private final Map<Integer, Venue> venues = new LinkedHashMap<Integer, Venue>();
	private final Map<Integer, Review> reviews = new LinkedHashMap<Integer, Review>();
	private final Map<String, Photo> photos = new LinkedHashMap<String, Photo>();
	private final List<JSONObject> reports = new ArrayList<JSONObject>();
	private final List<JSONObject> reset_requests = new ArrayList<JSONObject>();
	private final SecureRandom random = new SecureRandom();
	private File upload_dir;

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			if (Boolean.getBoolean("stub.backend.unavailable")) {
				// a backend that is down, while a test sets this property
				StubRequest.send(exchange, 503, "text/plain; charset=utf-8", "Service unavailable".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			if (method.equals("GET") && path.startsWith(UPLOADS_PATH)) {
				serveUpload(exchange, path.substring(UPLOADS_PATH.length()));
				return;
			}
			if (path.length() > 1 && path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			StubRequest request = StubRequest.read(exchange);
			String host = exchange.getRequestHeaders().getFirst("Host");
			if (host == null) {
				host = "localhost:" + exchange.getLocalAddress().getPort();
			}
			JSONObject answer;
			synchronized (this) {
				answer = answer(method + " " + path, request, host);
			}
			if (answer == null) {
				StubRequest.send(exchange, 404, "text/plain; charset=utf-8", ("No such endpoint: " + method + " " + path).getBytes(StandardCharsets.UTF_8));
			} else {
				StubRequest.sendJson(exchange, 200, answer);
			}
		} catch (Exception e) {
			e.printStackTrace();
			StubRequest.send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	/** The JSON answer for a route such as "GET /geolocation/drone_zones/venue", or null for an unknown route. */
	private JSONObject answer(String route, StubRequest request, String host) throws Exception {
		Map<String, String> fields = request.fields;
		String app_route = route.replace(" " + APP_PATH + "/", " ");
		if (!AUTH_ROUTES.contains(route) && !APP_ROUTES.contains(app_route)) {
			return null;
		}
		if (!API_KEY.equals(fields.get("api_key"))) {
			return failure(true, "Unknown api_key");
		}
		switch (route) {
			case "POST /auth/register":
				return register(fields);
			case "POST /auth/login":
				return login(fields);
			case "POST /auth/reset":
				return reset(fields);
			default:
				break;
		}
		Integer session_user_id = sessions.get(fields.get("session_key"));
		if (session_user_id == null || !session_user_id.equals(toInt(fields.get("user_id")))) {
			return failure(false, "Your session has expired, please log in again");
		}
		User user = users.get(session_user_id);

		switch (app_route) {
			case "GET venues":
				return venues();
			case "GET venue":
				return venue(user, fields, host);
			case "GET venue_photos":
				return venuePhotos(fields, host);
			case "GET user_profile":
				return userProfile(user, fields);
			case "POST add_venue":
				return addVenue(fields);
			case "POST review":
				return addReview(user, fields, request.photo, host);
			case "POST like":
				return like(user, fields, true);
			case "POST unlike":
				return like(user, fields, false);
			case "POST report":
				return report(user, fields);
			default:
				return delete(user, fields);
		}
	}

	// --- auth ---

	private JSONObject register(Map<String, String> fields) throws JSONException {
		String username = fields.getOrDefault("username", "").trim();
		String email = fields.getOrDefault("email", "").trim();
		List<String> errors = new ArrayList<String>();
		for (User other : users.values()) {
			if (other.username.equalsIgnoreCase(username)) {
				errors.add("The username " + username + " is already taken");
			}
			if (other.email.equalsIgnoreCase(email)) {
				errors.add("An account with the email " + email + " already exists");
			}
		}
		if (!errors.isEmpty()) {
			return answer(false, true, JSONObject.NULL, errors);
		}
		User user = new User();
		user.id = users.size() + 1;
		user.username = username;
		user.fullname = fields.getOrDefault("fullname", "");
		user.email = email;
		user.password = fields.getOrDefault("password", "");
		users.put(user.id, user);
		return sessionAnswer(user);
	}

	private JSONObject login(Map<String, String> fields) throws JSONException {
		String email = fields.getOrDefault("email", "").trim();
		for (User user : users.values()) {
			if (user.email.equalsIgnoreCase(email) && user.password.equals(fields.get("password"))) {
				return sessionAnswer(user);
			}
		}
		return failure(true, "Wrong email or password");
	}

	/** data.User with a fresh session key. */
	private JSONObject sessionAnswer(User user) throws JSONException {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder session_key = new StringBuilder();
		for (byte b : bytes) {
			session_key.append(String.format("%02x", b));
		}
		sessions.put(session_key.toString(), user.id);

		JSONObject json_user = userJson(user);
		json_user.put("session_key", session_key.toString());
		JSONObject data = new JSONObject();
		data.put("User", json_user);
		return success(data);
	}

	private JSONObject reset(Map<String, String> fields) throws JSONException {
		String email = fields.getOrDefault("email", "").trim();
		for (User user : users.values()) {
			if (user.email.equalsIgnoreCase(email)) {
				JSONObject reset_request = new JSONObject();
				reset_request.put("user_id", user.id);
				reset_request.put("email", user.email);
				reset_request.put("app_name", fields.getOrDefault("app_name", ""));
				reset_request.put("requested", now());
				reset_requests.add(reset_request);
				System.out.println("[backend stub] password reset requested (no mail sent): " + reset_request);
				return success(new JSONObject());
			}
		}
		return failure(true, "No account uses the email " + email);
	}

	// --- venues ---

	private JSONObject venues() throws JSONException {
		JSONArray data = new JSONArray();
		for (Venue venue : venues.values()) {
			JSONObject entry = new JSONObject();
			entry.put("Venue", venueJson(venue));
			entry.put("Review", new JSONArray());
			data.put(entry);
		}
		return success(data);
	}

	private JSONObject venue(User user, Map<String, String> fields, String host) throws JSONException {
		Venue venue = venues.get(toInt(fields.get("venue_id")));
		if (venue == null) {
			return failure(true, "Unknown venue");
		}
		JSONArray json_reviews = new JSONArray();
		for (Review review : liveReviews(venue.id)) {
			json_reviews.put(reviewJson(review, user, host));
		}
		JSONObject data = new JSONObject();
		data.put("Venue", venueJson(venue));
		data.put("Review", json_reviews);
		return success(data);
	}

	private JSONObject venuePhotos(Map<String, String> fields, String host) throws JSONException {
		Venue venue = venues.get(toInt(fields.get("venue_id")));
		if (venue == null) {
			return failure(true, "Unknown venue");
		}
		JSONArray data = new JSONArray();
		for (Review review : liveReviews(venue.id)) {
			for (Photo photo : review.photos) {
				JSONObject json_photo = new JSONObject();
				json_photo.put("id", photo.id);
				json_photo.put("filename", photo.filename);
				json_photo.put("url", photoUrls(photo, host));
				json_photo.put("foursquare", 0);
				JSONObject entry = new JSONObject();
				entry.put("Photo", json_photo);
				data.put(entry);
			}
		}
		return success(data);
	}

	private JSONObject addVenue(Map<String, String> fields) throws JSONException {
		String name = fields.getOrDefault("name", "").trim();
		String foursquare_id = fields.get("foursquare_id");
		if (foursquare_id != null && foursquare_id.isEmpty()) {
			foursquare_id = null;
		}
		if (name.isEmpty()) {
			return failure(true, "The venue needs a name");
		}
		if (foursquare_id != null) {
			for (Venue other : venues.values()) {
				if (foursquare_id.equals(other.foursquare_id)) {
					return failure(true, "This place has already been added");
				}
			}
		}
		Venue venue = new Venue();
		try {
			venue.latitude = Double.parseDouble(fields.getOrDefault("latitude", "").trim());
			venue.longitude = Double.parseDouble(fields.getOrDefault("longitude", "").trim());
		} catch (NumberFormatException e) {
			return failure(true, "latitude and longitude must be numbers");
		}
		venue.id = venues.size() + 1;
		venue.name = name;
		venue.foursquare_id = foursquare_id;
		JSONObject place = foursquare_id == null ? null : FoursquareStub.place(foursquare_id);
		if (place != null) {
			venue.address = place.optString("address", null);
			venue.city = place.optString("city", null);
			venue.state = place.optString("state", null);
			venue.postcode = place.optString("postcode", null);
			venue.country = place.optString("country", null);
		}
		venues.put(venue.id, venue);

		JSONObject data = new JSONObject();
		data.put("Venue", venueJson(venue));
		return success(data);
	}

	// --- reviews ---

	private JSONObject addReview(User user, Map<String, String> fields, byte[] photo_bytes, String host) throws IOException, JSONException {
		Venue venue = venues.get(toInt(fields.get("venue_id")));
		String review_text = fields.getOrDefault("review_text", "").trim();
		List<String> errors = new ArrayList<String>();
		if (venue == null) {
			errors.add("Unknown venue");
		}
		if (review_text.isEmpty()) {
			errors.add("The review needs some text");
		}
		String[] ratings = {fields.get("q1"), fields.get("q2"), fields.get("q3"), fields.get("q4")};
		for (int i = 0; i < ratings.length; i++) {
			try {
				Double.parseDouble(ratings[i] == null ? "" : ratings[i]);
			} catch (NumberFormatException e) {
				errors.add("Rating q" + (i + 1) + " must be a number");
			}
		}
		if (!errors.isEmpty()) {
			return answer(false, true, JSONObject.NULL, errors);
		}

		Review review = new Review();
		review.id = reviews.size() + 1;
		review.venue_id = venue.id;
		review.user_id = user.id;
		review.q1 = ratings[0];
		review.q2 = ratings[1];
		review.q3 = ratings[2];
		review.q4 = ratings[3];
		review.review_text = review_text;
		review.created = now();
		if (photo_bytes != null && photo_bytes.length > 0) {
			Photo photo = new Photo();
			photo.id = photos.size() + 1;
			photo.filename = "photo_" + photo.id + ".jpg";
			photo.created = review.created;
			photo.file = new File(uploadDir(), photo.filename);
			Files.write(photo.file.toPath(), photo_bytes);
			photo.file.deleteOnExit();
			photos.put(photo.filename, photo);
			review.photos.add(photo);
		}
		reviews.put(review.id, review);

		JSONObject data = new JSONObject();
		data.put("Review", reviewJson(review, user, host));
		return success(data);
	}

	private JSONObject like(User user, Map<String, String> fields, boolean liked) throws JSONException {
		Review review = liveReview(fields);
		if (review == null) {
			return failure(true, "Unknown review");
		}
		if (liked) {
			review.liked_by.add(user.id);
		} else {
			review.liked_by.remove(user.id);
		}
		return success(new JSONObject());
	}

	private JSONObject report(User user, Map<String, String> fields) throws JSONException {
		Review review = liveReview(fields);
		if (review == null) {
			return failure(true, "Unknown review");
		}
		JSONObject report = new JSONObject();
		report.put("user_id", user.id);
		report.put("review_id", review.id);
		report.put("venue_id", review.venue_id);
		report.put("report_text", fields.getOrDefault("report_text", ""));
		report.put("created", now());
		reports.add(report);
		System.out.println("[backend stub] review reported: " + report);
		return success(new JSONObject());
	}

	private JSONObject delete(User user, Map<String, String> fields) throws JSONException {
		Review review = liveReview(fields);
		if (review == null) {
			return failure(true, "Unknown review");
		}
		if (review.user_id != user.id) {
			return failure(true, "Only the author of a review can delete it");
		}
		review.deleted = true;
		return success(new JSONObject());
	}

	// --- profile ---

	private JSONObject userProfile(User user, Map<String, String> fields) throws JSONException {
		User profile = users.get(toInt(fields.get("profile_id")));
		if (profile == null) {
			return failure(true, "Unknown user");
		}
		int posted = 0;
		int likes_received = 0;
		JSONArray json_reviews = new JSONArray();
		for (Review review : reviews.values()) {
			if (review.user_id != profile.id) {
				continue;
			}
			if (!review.deleted) {
				posted++;
				likes_received += review.liked_by.size();
			}
			json_reviews.put(reviewFields(review, user));
		}
		JSONObject json_user = new JSONObject();
		json_user.put("id", profile.id);
		json_user.put("username", profile.username);
		json_user.put("reviews_posted_count", posted);
		json_user.put("likes_received_count", likes_received);
		JSONObject data = new JSONObject();
		data.put("User", json_user);
		data.put("Review", json_reviews);
		return success(data);
	}

	// --- uploads ---

	private void serveUpload(HttpExchange exchange, String filename) throws IOException {
		Photo photo;
		synchronized (this) {
			photo = photos.get(filename);
		}
		if (photo == null) {
			StubRequest.send(exchange, 404, "text/plain; charset=utf-8", ("No upload named " + filename).getBytes(StandardCharsets.UTF_8));
			return;
		}
		StubRequest.send(exchange, 200, "image/jpeg", Files.readAllBytes(photo.file.toPath()));
	}

	private File uploadDir() throws IOException {
		if (upload_dir == null) {
			upload_dir = Files.createTempDirectory("stub-uploads").toFile();
			upload_dir.deleteOnExit();
		}
		return upload_dir;
	}

	// --- JSON ---

	private JSONObject venueJson(Venue venue) throws JSONException {
		List<Review> live = liveReviews(venue.id);
		JSONObject json = new JSONObject();
		json.put("id", venue.id);
		json.put("foursquare_id", orNull(venue.foursquare_id));
		json.put("name", venue.name);
		json.put("latitude", venue.latitude);
		json.put("longitude", venue.longitude);
		json.put("address", orNull(venue.address));
		json.put("city", orNull(venue.city));
		json.put("state", orNull(venue.state));
		json.put("postcode", orNull(venue.postcode));
		json.put("country", orNull(venue.country));
		if (live.isEmpty()) {
			json.put("average_review", JSONObject.NULL);
			json.put("q1_average", JSONObject.NULL);
			json.put("q2_average", JSONObject.NULL);
			json.put("q3_average", JSONObject.NULL);
			json.put("q4_average", JSONObject.NULL);
		} else {
			double[] sums = new double[4];
			for (Review review : live) {
				sums[0] += Double.parseDouble(review.q1);
				sums[1] += Double.parseDouble(review.q2);
				sums[2] += Double.parseDouble(review.q3);
				sums[3] += Double.parseDouble(review.q4);
			}
			double total = 0;
			for (int i = 0; i < 4; i++) {
				double average = sums[i] / live.size();
				total += average;
				json.put("q" + (i + 1) + "_average", oneDecimal(average));
			}
			json.put("average_review", oneDecimal(total / 4));
		}
		json.put("review_count", live.size());
		return json;
	}

	/** The review keys every answer shares (what /user_profile lists). */
	private JSONObject reviewFields(Review review, User asking) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", review.id);
		json.put("q1", review.q1);
		json.put("q2", review.q2);
		json.put("q3", review.q3);
		json.put("q4", review.q4);
		json.put("review_text", review.review_text);
		json.put("created", review.created);
		json.put("liked", review.liked_by.contains(asking.id));
		json.put("venue_id", review.venue_id);
		json.put("like_count", review.liked_by.size());
		json.put("deleted", review.deleted ? 1 : 0);
		return json;
	}

	private JSONObject reviewJson(Review review, User asking, String host) throws JSONException {
		JSONObject json = reviewFields(review, asking);
		json.put("User", userJson(users.get(review.user_id)));
		JSONArray json_photos = new JSONArray();
		for (Photo photo : review.photos) {
			JSONObject json_photo = new JSONObject();
			json_photo.put("id", photo.id);
			json_photo.put("filename", photo.filename);
			json_photo.put("flag", "0");
			json_photo.put("created", photo.created);
			json_photo.put("url", photoUrls(photo, host));
			json_photos.put(json_photo);
		}
		json.put("Photo", json_photos);
		return json;
	}

	private static JSONObject userJson(User user) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", user.id);
		json.put("username", user.username);
		json.put("fullname", user.fullname);
		json.put("photo", JSONObject.NULL);
		return json;
	}

	/** One stored size per upload, so every size points at it. */
	private static JSONObject photoUrls(Photo photo, String host) throws JSONException {
		String url = "http://" + host + UPLOADS_PATH + photo.filename;
		JSONObject urls = new JSONObject();
		urls.put("thumb", url);
		urls.put("small", url);
		urls.put("medium", url);
		urls.put("large", url);
		return urls;
	}

	private static JSONObject answer(boolean success, boolean session_valid, Object data, List<String> errors) throws JSONException {
		JSONObject meta = new JSONObject();
		meta.put("success", success ? "true" : "false");
		meta.put("session_valid", session_valid ? "true" : "false");
		JSONObject answer = new JSONObject();
		answer.put("meta", meta);
		answer.put("data", data);
		answer.put("errors", new JSONArray(errors));
		return answer;
	}

	private static JSONObject success(Object data) throws JSONException {
		return answer(true, true, data, new ArrayList<String>());
	}

	private static JSONObject failure(boolean session_valid, String error) throws JSONException {
		List<String> errors = new ArrayList<String>();
		errors.add(error);
		return answer(false, session_valid, JSONObject.NULL, errors);
	}

	// --- helpers ---

	private List<Review> liveReviews(int venue_id) {
		List<Review> live = new ArrayList<Review>();
		for (Review review : reviews.values()) {
			if (review.venue_id == venue_id && !review.deleted) {
				live.add(review);
			}
		}
		return live;
	}

	/** The not deleted review named by the review_id field, or null. */
	private Review liveReview(Map<String, String> fields) {
		Review review = reviews.get(toInt(fields.get("review_id")));
		return review == null || review.deleted ? null : review;
	}

	private static Object orNull(String value) {
		return value == null ? JSONObject.NULL : value;
	}

	private static double oneDecimal(double value) {
		return Math.round(value * 10) / 10.0;
	}

	private static Integer toInt(String value) {
		if (value == null) {
			return null;
		}
		try {
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
