/*
 * Stand-in, for tests and tries on this machine, of the fundraising service's REST API and of the
 * sign-in service that HttpOfflineTestReader.requestVerifier posts to. It is not the real service.
 *
 * GET constituent/v1/constituents and gift/v1/gifts answer {"count":n,"value":[...]} with the
 * records in stubs/constituents/ and stubs/gifts/, one JSON file each; GET
 * constituent/v1/constituents/{id} answers stubs/constituents/{id}.json, or 404. These need the
 * headers Authorization: Bearer ... and Bb-Api-Subscription-Key, or they answer 401.
 *
 * A POST to any other path whose query has a redirect_uri parameter is answered with a JSON object:
 * the host and port of redirect_uri as localhost and localport, and a verifier made anew each time.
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

public class StandIn {
  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", StandIn::signIn);
    server.createContext("/constituent/v1/constituents", exchange -> records(exchange, Paths.get("stubs", "constituents")));
    server.createContext("/gift/v1/gifts", exchange -> records(exchange, Paths.get("stubs", "gifts")));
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

  static void records(HttpExchange exchange, Path folder) throws IOException {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    if (authorization == null || !authorization.startsWith("Bearer ") || exchange.getRequestHeaders().getFirst("Bb-Api-Subscription-Key") == null) {
      answer(exchange, 401, "{\"message\":\"Access denied: a bearer token and a subscription key are needed.\"}");
      return;
    }
    String id = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length()).replaceFirst("^/", "");
    if (!id.isEmpty()) {
      Path file = folder.resolve(id + ".json");
      if (Files.isRegularFile(file)) answer(exchange, 200, Files.readString(file).trim());
      else answer(exchange, 404, "{\"message\":\"No record has the id " + id + ".\"}");
      return;
    }
    List<String> records = new ArrayList<>();
    try (Stream<Path> files = Files.list(folder)) {
      for (Path file : (Iterable<Path>) files.sorted()::iterator) records.add(Files.readString(file).trim());
    }
    answer(exchange, 200, "{\"count\":" + records.size() + ",\"value\":[" + String.join(",", records) + "]}");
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
