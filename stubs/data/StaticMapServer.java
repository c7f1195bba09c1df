/*
 * A stand-in for the remote static map server that googleMap fetches its satellite tiles from.
 * It runs on this machine and answers each request with a plain JPEG of the size asked for.
 * Start it with "java data.StaticMapServer [port]" and point the program at it with
 * -Dgooglemap.url=http://localhost:<port>/maps/api/staticmap
 */
package data;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StaticMapServer {

	private static final Color plain = new Color(52, 84, 96);
	private HttpServer server;

	/** Starts answering on the given port of this machine (0 picks a free one). */
	public StaticMapServer(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/maps/api/staticmap", this::answer);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange ex) throws java.io.IOException {
		int w = -1, h = -1;
		String query = ex.getRequestURI().getQuery();
		if (query != null)
			for (String part : query.split("&"))
				if (part.startsWith("size=")) {
					String[] wh = part.substring(5).split("x");
					try {
						w = Integer.parseInt(wh[0]);
						h = Integer.parseInt(wh[1]);
					} catch (Exception e) {}
				}
		if (w < 1 || h < 1 || w > 2048 || h > 2048) {
			ex.sendResponseHeaders(400, -1);
			ex.close();
			return;
		}
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(plain);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", bytes);
		ex.getResponseHeaders().set("Content-Type", "image/jpeg");
		ex.sendResponseHeaders(200, bytes.size());
		OutputStream os = ex.getResponseBody();
		bytes.writeTo(os);
		os.close();
	}

	public static void main(String[] args) throws Exception {
		StaticMapServer s = new StaticMapServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("static map stand-in on http://localhost:" + s.getPort() + "/maps/api/staticmap");
	}
}
