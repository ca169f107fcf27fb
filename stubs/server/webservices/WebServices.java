/*
 * Stand-in for the app's web services (getLatLongInfo.php, tripInfo.php) and for Google's reverse
 * geocoding (/maps/api/geocode/json), which can't be had here. It keeps the positions of users and
 * drivers, answers with the drivers near a point, creates trips and names the nearest known place,
 * all from a small data file of drivers and places. It listens on 127.0.0.1 only:
 *   java stubs/server/webservices/WebServices.java PORT [stubs/server/data.txt]
 */
package webservices;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebServices {
	/** How near, in km, a driver must be to be listed or to take a trip, and a place to be named. */
	static final double DRIVER_KM = 5, PLACE_KM = 1;
	/** The last position of each user and driver, by id. */
	public final Map<String, double[]> positions = new ConcurrentHashMap<>();
	/** The values of each requested trip, by trip id. */
	public final Map<String, Map<String, String>> trips = new ConcurrentHashMap<>();
	/** The status of each driver, by id: "1" is free. */
	final Map<String, String> drivers = new LinkedHashMap<>();
	final Map<String, double[]> places = new LinkedHashMap<>();
	HttpServer server;

	public static WebServices start(int port, String dataFile) throws Exception {
		WebServices services = new WebServices();
		for (String line : Files.readAllLines(Paths.get(dataFile))) {
			String[] f = line.trim().split("\\s+", 5);
			if (f[0].equals("driver")) {
				services.drivers.put(f[1], f[2]);
				services.positions.put(f[1], new double[] { Double.parseDouble(f[3]), Double.parseDouble(f[4]) });
			} else if (f[0].equals("place")) {
				String[] p = line.trim().split("\\s+", 4);
				services.places.put(p[3], new double[] { Double.parseDouble(p[1]), Double.parseDouble(p[2]) });
			}
		}
		services.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		services.server.createContext("/", exchange -> {
			int status = 200;
			String json;
			try {
				Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
				params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
				json = services.answer(exchange.getRequestURI().getPath(), params);
			} catch (RuntimeException e) {
				json = null;
			}
			if (json == null) {
				status = 400;
				json = "{}";
			}
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		services.server.start();
		return services;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	String answer(String path, Map<String, String> p) {
		String method = p.getOrDefault("method", "");
		if (path.endsWith("/getLatLongInfo.php") && method.equals("userUpdateLatLong")) {
			positions.put(p.get("userId"), point(p.get("latitude"), p.get("longitude")));
			return "{\"success\":\"1\",\"message\":\"Position saved\"}";
		}
		if (path.endsWith("/getLatLongInfo.php") && method.equals("getNearestDriverByLoc")) {
			StringBuilder list = new StringBuilder();
			for (String id : near(point(p.get("latitude"), p.get("longitude")), false)) {
				double[] at = positions.get(id);
				list.append(list.length() == 0 ? "" : ",").append("{\"driverId\":\"").append(id)
						.append("\",\"driverStatus\":\"").append(drivers.get(id)).append("\",\"latitude\":")
						.append(at[0]).append(",\"longitude\":").append(at[1]).append("}");
			}
			return list.length() == 0 ? "{\"success\":\"0\",\"message\":\"No driver is near you\"}"
					: "{\"success\":\"1\",\"driverList\":[" + list + "]}";
		}
		if (path.endsWith("/tripInfo.php") && method.equals("requestTrip")) {
			if (near(point(p.get("latitude"), p.get("longitude")), true).isEmpty()) {
				return "{\"success\":\"0\",\"message\":\"No driver is free near the pickup\"}";
			}
			String tripId;
			synchronized (trips) {
				tripId = "" + (trips.size() + 1);
				trips.put(tripId, p);
			}
			return "{\"success\":\"1\",\"tripId\":\"" + tripId + "\",\"message\":\"Trip requested\"}";
		}
		// Gives at most one result here: the nearest place from the data file within PLACE_KM of
		// latlng, or ZERO_RESULTS, and every other parameter is ignored. Google's geocoder returns
		// a list of results, each with address components, geometry and a place id besides
		// formatted_address.
		if (path.endsWith("/geocode/json")) {
			String[] latLng = p.get("latlng").split(",");
			double[] at = point(latLng[0], latLng[1]);
			String nearest = null;
			for (String address : places.keySet()) {
				if (km(at, places.get(address)) <= PLACE_KM
						&& (nearest == null || km(at, places.get(address)) < km(at, places.get(nearest)))) {
					nearest = address;
				}
			}
			return nearest == null ? "{\"status\":\"ZERO_RESULTS\",\"results\":[]}"
					: "{\"status\":\"OK\",\"results\":[{\"formatted_address\":\""
							+ nearest.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}]}";
		}
		return null;
	}

	/** The drivers within DRIVER_KM of at, nearest first; only free ones when freeOnly. */
	List<String> near(double[] at, boolean freeOnly) {
		List<String> ids = new ArrayList<>();
		for (String id : drivers.keySet()) {
			if (km(at, positions.get(id)) <= DRIVER_KM && (!freeOnly || drivers.get(id).equals("1"))) {
				ids.add(id);
			}
		}
		ids.sort(Comparator.comparingDouble(id -> km(at, positions.get(id))));
		return ids;
	}

	static double[] point(String latitude, String longitude) {
		return new double[] { Double.parseDouble(latitude), Double.parseDouble(longitude) };
	}

	/** Great-circle distance in km. */
	static double km(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
		return 12742 * Math.asin(Math.sqrt(h));
	}

	static Map<String, String> params(String form) {
		Map<String, String> params = new HashMap<>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				String[] nv = pair.split("=", 2);
				params.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8),
						nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	public static void main(String[] args) throws Exception {
		WebServices services = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/server/data.txt");
		System.out.println("Web services stand-in on http://127.0.0.1:" + services.port() + "/");
	}
}
