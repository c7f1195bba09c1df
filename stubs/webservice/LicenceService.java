// Stand-in for the remote licence and 3D-route web service that utils/dvCore.sendHTTPrequest talks to
// (dvCore.verifySubscription and goProMain.cesiumUpload), which can't be had here. It runs on this
// machine (com.sun.net.httpserver) and answers the calls those two make: a login challenge, a login that
// echoes it, a session check, the subscription state, and the creation of a route folder with its KML
// and CSV uploads. The subscription answer always refuses (no subscription, no free subscription), so
// the program stays in its trial mode. Uploaded files are written under the folder given at start, as
// <folder>/<route id>/<file name>, next to route.json (the create command), so a try can read them back.
// Start: java -cp target/classes webservice.LicenceService <port> <folder>, then run the program with
// -Ddv.server=http://localhost:<port>/api
package webservice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LicenceService {

	private final HttpServer server;
	private final File store;
	private final SecureRandom random = new SecureRandom();
	// challenge per pre-shared key, session per token, route folder per "user/title", folder per file id
	private final Map<String, String> challenges = new HashMap<>();
	private final Map<String, String[]> sessions = new HashMap<>();
	private final Map<String, String> routes = new HashMap<>();
	private final Map<String, String> files = new HashMap<>();

	/** Starts the service on localhost; port 0 takes a free port. */
	public LicenceService(int port, File store) throws Exception {
		this.store = store;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/api", this::handle);
		server.start();
	}

	/** The address to give the program as -Ddv.server. */
	public String address() {
		return "http://localhost:" + server.getAddress().getPort() + "/api";
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws java.io.IOException {
		int status = 200;
		String reply;
		try {
			String path = ex.getRequestURI().getRawPath().substring(4);
			if (path.startsWith("/")) path = path.substring(1);
			String query = ex.getRequestURI().getRawQuery();
			if (path.isEmpty() && query != null) reply = query(params(query));
			else reply = command(new String(Base64.getUrlDecoder().decode(path), StandardCharsets.UTF_8), body(ex.getRequestBody()));
		} catch (Refused r) {
			status = r.status;
			reply = r.getMessage();
		} catch (Exception e) {
			status = 400;
			reply = "bad request";
		}
		byte[] out = reply.getBytes(StandardCharsets.ISO_8859_1);
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	// the calls sent as a query string
	private String query(Map<String, String> p) throws Refused {
		String call = p.getOrDefault("call", "");
		switch (call) {
			case "scheck": {
				String psk = newId(), challenge = newId();
				challenges.put(psk, challenge);
				String rslt = Base64.getEncoder().encodeToString(challenge.getBytes(StandardCharsets.ISO_8859_1));
				return "{\"result\":\"ok\",\"rslt\":\"" + rslt + "\",\"psk\":\"" + psk + "\"}";
			}
			case "login": {
				String challenge = challenges.remove(p.getOrDefault("psk", ""));
				if (challenge == null || !challenge.equals(p.get("vt")) || p.get("user") == null || p.get("device") == null)
					throw new Refused(403, "login refused");
				String token = newId();
				sessions.put(token, new String[] {p.get("user"), p.get("device")});
				return "{\"result\":\"ok\",\"tok\":\"" + token + "\"}";
			}
			case "test-call":
				session(p.get("token"), p.get("user"), p.get("device"));
				return "{\"result\":\"ok\"}";
			case "sub-state": {
				session(p.get("token"), p.get("user"), p.get("device"));
				// the licence answer: this service grants no subscription of either kind, and carries nothing the caller sent
				String state = "{\"subscription_active\":false,\"free_subscription\":false}";
				return Base64.getEncoder().encodeToString(state.getBytes(StandardCharsets.ISO_8859_1));
			}
			default:
				throw new Refused(405, "invalid call");
		}
	}

	// the calls sent as base64 JSON in the path; replies are base64 JSON
	private String command(String json, byte[] body) throws Exception {
		String user = field(json, "user");
		session(field(json, "token"), user, field(json, "device"));
		String reply;
		switch (field(json, "call")) {
			case "kdata-create": {
				String key = user + "/" + field(json, "title");
				String did = field(json, "did");
				String folder = routes.get(key);
				if (folder != null && !folder.equals(did)) {
					reply = "{\"result\":\"api-failure\",\"reason\":\"title in use\",\"did\":\"" + folder + "\"}";
					break;
				}
				if (folder == null) folder = newId();
				routes.put(key, folder);
				String kml = newId(), csv = newId();
				files.put(kml, folder);
				files.put(csv, folder);
				File dir = new File(store, folder);
				dir.mkdirs();
				Files.write(new File(dir, "route.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
				reply = "{\"result\":\"ok\",\"id\":\"" + folder + "\",\"files\":[{\"id\":\"" + kml + "\",\"type\":\"kml\"},{\"id\":\""
						+ csv + "\",\"type\":\"csv\"}]}";
				break;
			}
			case "upload-chunk": {
				String folder = files.get(field(json, "id"));
				String name = new File(field(json, "filename")).getName();
				if (folder == null || name.isEmpty()) throw new Refused(404, "not found");
				Files.write(new File(new File(store, folder), name).toPath(), body);
				reply = "{\"result\":\"ok\",\"id\":\"" + field(json, "id") + "\",\"bytes\":" + body.length + "}";
				break;
			}
			default:
				throw new Refused(405, "invalid call");
		}
		return Base64.getEncoder().encodeToString(reply.getBytes(StandardCharsets.UTF_8));
	}

	private void session(String token, String user, String device) throws Refused {
		String[] s = token == null ? null : sessions.get(token);
		if (s == null || !s[0].equals(user) || !s[1].equals(device)) throw new Refused(403, "not logged in");
	}

	private String newId() {
		byte[] b = new byte[8];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	private static Map<String, String> params(String query) throws Exception {
		Map<String, String> p = new HashMap<>();
		for (String part : query.split("&")) {
			int eq = part.indexOf('=');
			if (eq < 0) p.put(part, "");
			else p.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), "ISO-8859-1"));
		}
		return p;
	}

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : "";
	}

	private static byte[] body(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static class Refused extends Exception {
		final int status;

		Refused(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	public static void main(String[] args) throws Exception {
		LicenceService s = new LicenceService(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("listening at " + s.address() + ", uploads under " + args[1]);
	}
}
