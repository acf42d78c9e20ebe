/*
 * Serves from in-memory maps filled by register, so an ad must be registered before its space is
 * requested. remove drops the space's ad but leaves its file servable. Unknown paths and
 * unregistered file names get a 404.
 */
package com.norvivia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the ad server, which is not rebuilt here: an HTTP server on 127.0.0.1 on a free
 * port. GET /ad?spaceid=... answers the space's registered ad as ad XML (204 when it has none),
 * GET /files/NAME serves the ad files, GET /track/... counts as a tracking hit and POST /gateway
 * as a form post. Each ad request, hit and post is recorded.
 */
public final class StubAdServer {
	/** One ad as the server describes it. */
	public static final class Ad {
		/** "banner" or "fullscreen". */
		public String type = "banner";
		/** Its file's name; one ending in html.zip is a zipped Html ad. */
		public String fileName;
		public byte[] file;
		/** The clk section; see url, mail and share. */
		public String click = share();
		/** The share text, or null for no share section. */
		public String shareText;
		/** The display time in seconds. */
		public String duration = "5";
	}

	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, Ad> ads = new ConcurrentHashMap<String, Ad>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final HttpServer server;

	public StubAdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The address for the AD_SERVER setting. */
	public String adUrl() {
		return base() + "/ad";
	}

	public void register(String spaceId, Ad ad) {
		files.put(ad.fileName, ad.file);
		ads.put(spaceId, ad);
	}

	public void remove(String spaceId) {
		ads.remove(spaceId);
	}

	public void stop() {
		server.stop(0);
	}

	public static String url(String url) {
		return "<clk type=\"url\" url=\"" + escape(url) + "\"/>";
	}

	public static String mail(String recipient, String subject, String body) {
		return "<clk type=\"mail\"><recipient>" + escape(recipient) + "</recipient><subject>"
				+ escape(subject) + "</subject><body>" + escape(body) + "</body></clk>";
	}

	public static String share() {
		return "<clk type=\"share\"/>";
	}

	/** A solid PNG image of the given size, for an Image ad's file. */
	public static byte[] png(int width, int height, int rgb) throws IOException {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height,
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", output);
		return output.toByteArray();
	}

	/** A zipped Html ad: the page hdtmobileindex.html in the folder page/. */
	public static byte[] htmlZip(String html) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(output);
		zip.putNextEntry(new java.util.zip.ZipEntry("page/"));
		zip.putNextEntry(new java.util.zip.ZipEntry("page/hdtmobileindex.html"));
		zip.write(html.getBytes("UTF-8"));
		zip.close();
		return output.toByteArray();
	}

	/** The ad XML the server answers for a space. */
	public String xml(String spaceId, Ad ad) {
		boolean banner = ad.type.equals("banner");
		String track = base() + "/track/";
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		xml.append("<ad type=\"").append(ad.type).append("\">\n");
		xml.append("<img duration=\"").append(ad.duration).append("\" dld_base=\"").append(base())
				.append("/files/\"><url width=\"320\" height=\"")
				.append(banner ? 50 : 480).append("\" value=\"").append(escape(ad.fileName))
				.append("\"/></img>\n");
		xml.append(ad.click).append('\n');
		if (ad.shareText != null)
			xml.append("<share style=\"text\"><content>").append(escape(ad.shareText))
					.append("</content></share>\n");
		xml.append("<tracks><impression>").append(track).append("impression?space=")
				.append(escape(spaceId)).append("</impression><click>").append(track)
				.append("click?space=").append(escape(spaceId)).append("</click></tracks>\n");
		xml.append("<gateway url=\"").append(base()).append("/gateway\"/>\n</ad>\n");
		return xml.toString();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		byte[] body = null;
		if (path.equals("/ad")) {
			requests.add(query);
			String spaceId = param(query, "spaceid");
			Ad ad = spaceId == null ? null : ads.get(spaceId);
			if (ad != null)
				body = xml(spaceId, ad).getBytes("UTF-8");
			else
				body = new byte[0];
		} else if (path.startsWith("/files/")) {
			body = files.get(path.substring("/files/".length()));
		} else if (path.startsWith("/track/")) {
			hits.add(path + "?" + query);
			body = new byte[0];
		} else if (path.equals("/gateway")) {
			posts.add(new String(readAll(exchange.getRequestBody()), "UTF-8"));
			body = "ok".getBytes("UTF-8");
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else if (body.length == 0) {
			exchange.sendResponseHeaders(path.equals("/ad") ? 204 : 200, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream output = exchange.getResponseBody();
			output.write(body);
			output.close();
		}
		exchange.close();
	}

	/** A parameter of a url-encoded query or form, decoded; null when it is not there. */
	public static String param(String query, String name) {
		if (query == null)
			return null;
		for (String pair : query.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0 && pair.substring(0, equals).equals(name))
				return java.net.URLDecoder.decode(pair.substring(equals + 1),
						java.nio.charset.StandardCharsets.UTF_8);
		}
		return null;
	}

	private static byte[] readAll(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		input.transferTo(output);
		return output.toByteArray();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
