// A stand-in for an OpenID Connect provider (Keycloak and the like), used to run the example; not a
// real provider. JDK only, on 127.0.0.1:
//   java stubs/OidcProvider.java <port> <client-id> <client-secret> [expires-in-seconds]
// GET /.well-known/openid-configuration names its /token; POST /token checks the Basic credentials
// (401 when wrong) and answers a new random access token. It prints one line per request.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

public class OidcProvider {
  public static void main(final String[] args) throws IOException {
    final int port = Integer.parseInt(args[0]);
    final String credentials = args[1] + ":" + args[2];
    final String expiresIn = args.length > 3 ? args[3] : "300";
    final String base = "http://127.0.0.1:" + port;
    final SecureRandom random = new SecureRandom();

    final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext(
        "/.well-known/openid-configuration",
        exchange ->
            answer(exchange, 200, "{\"issuer\":\"" + base + "\",\"token_endpoint\":\"" + base + "/token\"}"));
    server.createContext(
        "/token",
        exchange -> {
          // Only the Basic credentials are checked. The method, grant_type and scope are ignored,
          // whereas a real OAuth 2.0 token endpoint rejects a missing grant_type.
          if (!credentials.equals(basicCredentials(exchange))) {
            answer(exchange, 401, "{\"error\":\"invalid_client\"}");
            return;
          }
          final byte[] token = new byte[24];
          random.nextBytes(token);
          answer(
              exchange,
              200,
              "{\"access_token\":\""
                  + Base64.getUrlEncoder().withoutPadding().encodeToString(token)
                  + "\",\"token_type\":\"Bearer\",\"expires_in\":"
                  + expiresIn
                  + "}");
        });
    server.start();
    System.out.println("OIDC provider stand-in on " + base);
  }

  private static String basicCredentials(final HttpExchange exchange) {
    final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    try {
      return authorization == null || !authorization.startsWith("Basic ")
          ? null
          : new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  private static void answer(final HttpExchange exchange, final int status, final String json)
      throws IOException {
    System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + status);
    final byte[] body = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }
}
