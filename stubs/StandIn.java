/*
 * Stand-in, for tests and tries on this machine, of the sign-in service that
 * HttpOfflineTestReader.requestVerifier posts to. It is not the real service.
 *
 * A POST to any path whose query has a redirect_uri parameter is answered with a JSON object: the
 * host and port of redirect_uri as localhost and localport, and a verifier made anew each time.
 *
 * Run from the project's root: java stubs/StandIn.java PORT   (it listens on 127.0.0.1:PORT)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class StandIn {
  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", StandIn::signIn);
    server.start();
    System.out.println("Stand-in listening on 127.0.0.1:" + port);
  }

  static void signIn(HttpExchange exchange) throws IOException {
    String query = exchange.getRequestURI().getRawQuery();
    String redirect = null;
    for (String pair : query == null ? new String[0] : query.split("&")) {
      if (pair.startsWith("redirect_uri=")) redirect = URLDecoder.decode(pair.substring(13), StandardCharsets.UTF_8);
    }
    if (!"POST".equals(exchange.getRequestMethod()) || redirect == null) {
      answer(exchange, 400, "{\"error\":\"Expected a POST with a redirect_uri parameter.\"}");
      return;
    }
    URI uri = URI.create(redirect);
    answer(exchange, 200, "{\"localhost\":\"" + uri.getHost() + "\",\"localport\":\"" + uri.getPort()
        + "\",\"verifier\":\"" + UUID.randomUUID() + "\"}");
  }

  static void answer(HttpExchange exchange, int status, String json) throws IOException {
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
