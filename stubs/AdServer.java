// Stand-in for the ad networks (qwapi, adfonic, mojiva, BuzzCity), which can't be reached here. It is no
// ad service: a loopback HTTP proxy that answers each network's ad request with a page in the shape
// AdLoader's parse method for that network reads, and each image URL with an image it draws itself.
// Run: java stubs/AdServer.java PORT [hosts to fail]; point the program at it with
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT. The hosts to fail answer 503; anything else unknown 404.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class AdServer {

	private static int pages = 0;
	private static int mojivaPages = 0;

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		List<String> failing = Arrays.asList(args).subList(1, args.length);
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String host = String.valueOf(exchange.getRequestURI().getHost());
			String path = exchange.getRequestURI().getPath();
			if (failing.contains(host))
				send(exchange, 503, "text/plain", new byte[0]);
			else if (path.endsWith(".png") || path.endsWith(".gif") || path.endsWith("/show.php"))
				sendImage(exchange, path);
			else if (host.equals("ad.qwapi.com") && path.equals("/adserver/render"))
				sendPage(exchange, "<a href=\"http://ad.qwapi.com/click?ad=qwapi-" + (++pages)
						+ "&amp;pid=1\"><img src=\"http://ad.qwapi.com/qwapi-" + pages + ".png\" alt=\"ad\"/></a>");
			else if (host.equals("adfonic.net") && path.startsWith("/js/"))
				sendPage(exchange, "<a href=\"http://adfonic.net/click/adfonic-" + (++pages)
						+ "\"><img src=\"http://adfonic.net/adfonic-" + pages + ".png\"/></a>");
			else if (host.equals("www.mojiva.com") && path.equals("/adstatic.php"))
				// every other page is a text ad with no image
				sendPage(exchange, ++mojivaPages % 2 == 0
						? "<a href=\"http://www.mojiva.com/click/mojiva-" + (++pages) + "\">Mojiva text ad</a>"
						: "<a href=\"http://www.mojiva.com/click/mojiva-" + (++pages)
								+ "\" ><img src=\"http://www.mojiva.com/mojiva-" + pages + ".png\"/></a>");
			else
				send(exchange, 404, "text/plain", new byte[0]);
		});
		server.start();
	}

	private static void sendPage(HttpExchange exchange, String page) throws IOException {
		send(exchange, 200, "text/html", page.getBytes("UTF-8"));
	}

	/** Draws a banner showing the image's name and number (BuzzCity's show.php gets a running number). */
	private static void sendImage(HttpExchange exchange, String path) throws IOException {
		String name = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
		if (name.equals("show"))
			name = "buzzcity-" + (++pages);
		String format = path.endsWith(".gif") ? "gif" : "png";
		BufferedImage image = new BufferedImage(168, 28, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(name.hashCode() | 0x808080));
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		g.drawString(name, 8, 19);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		send(exchange, 200, "image/" + format, out.toByteArray());
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// the .php scripts answer chunked, without a content length
		exchange.sendResponseHeaders(status, body.length == 0 ? -1
				: exchange.getRequestURI().getPath().endsWith(".php") ? 0 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
