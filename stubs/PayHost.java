/*
 * Stand-in for the TeldeLor pay host, a billing service that can't be had here.
 * It serves only the price-point API that biz.teldelor.utils.Pricepoints asks:
 *   GET /PricePointProcessor/pricepoints?vendor_id=...[&operator=...]
 * answering the vendor's price points from stubs/pricepoints.tsv, kept to the
 * given operator's; an unknown vendor_id gets HTTP 404.
 * Start it alone with: java stubs/PayHost.java 8080
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class PayHost {

	/** Starts the stand-in on the given port (0 for any free one). */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/PricePointProcessor/pricepoints", PayHost::pricepoints);
		server.start();
		return server;
	}

	static void pricepoints(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String vendor = query.get("vendor_id");
		String operator = query.get("operator");

		// columns: vendor_id, operator, amount, currency, description
		List<String> lines = Files.readAllLines(Paths.get("stubs", "pricepoints.tsv"));
		boolean known = false;
		StringJoiner points = new StringJoiner(",", "[", "]");
		for (String line : lines) {
			String[] f = line.split("\t");
			if (line.startsWith("#") || f.length < 5 || !f[0].equals(vendor))
				continue;
			known = true;
			if (operator == null || f[1].equals(operator))
				points.add("{\"operator\":\"" + f[1] + "\",\"amount\":\"" + f[2]
						+ "\",\"currency\":\"" + f[3] + "\",\"description\":\"" + f[4] + "\"}");
		}

		byte[] body = (known ? "{\"status\":\"ok\",\"pricepoints\":" + points + "}"
				: "{\"status\":\"error\",\"message\":\"unknown vendor\"}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(known ? 200 : 404, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args.length > 0 ? args[0] : "8080"));
		System.out.println("Pay host stand-in on http://localhost:" + server.getAddress().getPort());
	}
}
