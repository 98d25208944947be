package sx.microservices.client.tokenmanager;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import io.micronaut.context.ApplicationContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sx.microservices.client.tokenmanager.exceptions.TokenFetchingException;
import sx.microservices.client.tokenmanager.exceptions.TokenFetchingUnauthorizedException;
import sx.microservices.client.tokenmanager.exceptions.TokenManagerException;
import sx.microservices.client.tokenmanager.exceptions.TokenManagerNotEnabledException;

/** The jobs of the TokenManager, each through a started context, against a provider on 127.0.0.1. */
class TokenManagerTest {
  /**
   * The manager is expected to GET this path under the configured discovery base.
   */
  private static final String DISCOVERY = "/.well-known/openid-configuration";

  /** A request as the provider received it. */
  record Received(String method, String path, Headers headers, String body) {}

  /**
   * Written on the server's thread and read on the test thread, hence a concurrent list.
   */
  private final List<Received> received = new CopyOnWriteArrayList<>();
  /** Path to {status, body}; %d in the body is the request's number. */
  private final Map<String, Object[]> answers = new ConcurrentHashMap<>();

  private HttpServer provider;
  private String base;
  private ApplicationContext context;

  @BeforeEach
  void startProvider() throws IOException {
    // Port 0 lets the system pick a free port, so parallel runs do not collide.
    provider = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    provider.createContext(
        "/",
        exchange -> {
          // Only the path is kept, so query strings do not affect which answer is chosen.
          final String path = exchange.getRequestURI().getPath();
          // Recording before answering makes received.size() include this request, so the first
          // request answers token-1.
          received.add(
              new Received(
                  exchange.getRequestMethod(),
                  path,
                  exchange.getRequestHeaders(),
                  new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
          // Paths with no answer get 404 and an empty body.
          final Object[] answer = answers.getOrDefault(path, new Object[] {404, ""});
          // For example, the third recorded request turns token-%d into token-3; bodies without %d
          // pass unchanged.
          final byte[] body = String.format((String) answer[1], received.size()).getBytes(UTF_8);
          // With this server, -1 means no body at all, while 0 would mean a chunked body of
          // unknown length.
          exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
          exchange.getResponseBody().write(body);
          exchange.close();
        });
    provider.start();
    base = "http://127.0.0.1:" + provider.getAddress().getPort();
  }

  @AfterEach
  void stop() {
    provider.stop(0);
    if (context != null) {
      context.close();
    }
  }

  /** Starts a context with the manager enabled for client id:secret1, plus the given settings. */
  private TokenManager start(final Object... settings) {
    // Closing the previous context lets one test start several managers without leaving earlier
    // ones running.
    if (context != null) {
      context.close();
    }
    // Map.of is immutable, so it is copied into a HashMap before the extra settings are added.
    final Map<String, Object> properties =
        new HashMap<>(
            Map.of(
                "token-manager.enabled", true,
                "token-manager.client-id", "id",
                "token-manager.client-secret", "secret1"));
    // Settings alternate name and value, for example "scope", list becomes token-manager.scope; an
    // odd count throws.
    for (int i = 0; i < settings.length; i += 2) {
      properties.put("token-manager." + settings[i], settings[i + 1]);
    }
    context = ApplicationContext.run(properties);
    return context.getBean(TokenManager.class);
  }

  private static Object[] token(final int expiresIn) {
    return new Object[] {
      200,
      "{\"access_token\":\"token-%d\",\"token_type\":\"Bearer\",\"expires_in\":" + expiresIn + "}"
    };
  }

  /**
   * assertThrows also accepts subclasses, so the concrete class is returned for an exact
   * comparison.
   */
  private static Class<?> failure(final TokenManager manager) {
    return assertThrows(TokenManagerException.class, manager::getAccessToken).getClass();
  }

  private List<String> requestLines() {
    return received.stream().map(r -> r.method() + " " + r.path()).toList();
  }

  @Test
  void fetchesTokenFromSetEndpoint() throws Exception {
    answers.put("/token", token(300));
    // The second scope entry holds a space and a tab; the form body below expects single plus
    // signs between the words.
    final TokenManager manager =
        start("token-endpoint", base + "/token", "scope", List.of("openid", "profile \t email"));

    assertEquals("token-1", manager.getAccessToken());
    assertEquals(List.of("POST /token"), requestLines());
    assertEquals("Basic aWQ6c2VjcmV0MQ==", received.get(0).headers().getFirst("Authorization"));
    assertEquals(
        "grant_type=client_credentials&scope=openid+profile+email", received.get(0).body());
  }

  @Test
  void keepsTokenUntilItNearlyExpires() throws Exception {
    // A 10 s lifetime is inside the 20 s skew, so every call fetches again.
    answers.put("/token", token(10));
    final TokenManager manager =
        start("token-endpoint", base + "/token", "token-expires-in-skew", "20s");

    assertEquals("token-1", manager.getAccessToken());
    assertEquals("token-2", manager.getAccessToken()); // 10s left is within the skew
    answers.put("/token", token(300));
    // With 300 s the token is kept, so the fourth call makes no request and the total stays at
    // three.
    assertEquals("token-3", manager.getAccessToken());
    assertEquals("token-3", manager.getAccessToken());
    assertEquals(3, received.size());
    for (int i = 0; i < 20; i++) { // a new manager has no token, even in its first millisecond
      // createBean builds a fresh instance each time rather than reusing the context's singleton.
      assertNotNull(context.createBean(TokenManager.class).getAccessToken());
    }
  }

  @Test
  void findsTokenEndpointByDiscovery() throws Exception {
    // With a 1 s lifetime each call fetches a token, but discovery must happen only once, so
    // requests 1 to 3 end with token-3.
    answers.put(DISCOVERY, new Object[] {200, "{\"token_endpoint\":\"" + base + "/token\"}"});
    answers.put("/token", token(1));
    for (final String endpoint : List.of(base, base + "/", base + DISCOVERY)) {
      // Cleared so the request count, and with it the token number, restarts for each endpoint
      // form.
      received.clear();
      final TokenManager manager = start("openid-configuration-endpoint", endpoint);

      manager.getAccessToken();
      assertEquals("token-3", manager.getAccessToken());
      assertEquals(List.of("GET " + DISCOVERY, "POST /token", "POST /token"), requestLines());
    }
  }

  @Test
  void refusesWhenNotEnabled() {
    // No properties, so the manager is not enabled and must fail before sending any request.
    context = ApplicationContext.run();
    final TokenManager manager = context.getBean(TokenManager.class);

    assertEquals(TokenManagerNotEnabledException.class, failure(manager));
    assertEquals(List.of(), received);
  }

  @Test
  void contextFailsWithoutEndpoint() {
    // With neither endpoint set, startup fails, and the message is checked on the innermost cause.
    final RuntimeException ex = assertThrows(RuntimeException.class, this::start);

    Throwable cause = ex;
    while (cause.getCause() != null) {
      cause = cause.getCause();
    }
    assertEquals("TokenManager configuration error", cause.getMessage());
  }

  @Test
  void mapsTokenFailures() {
    final TokenManager manager = start("token-endpoint", base + "/token");

    for (final int status : new int[] {401, 403}) {
      answers.put("/token", new Object[] {status, ""});
      assertEquals(TokenFetchingUnauthorizedException.class, failure(manager));
    }
    // Any other error status gives the general fetching exception, not the unauthorized one.
    answers.put("/token", new Object[] {500, ""});
    assertEquals(TokenFetchingException.class, failure(manager));
    // A 200 lacking access_token, and next one lacking expires_in, must both give exactly the base
    // class.
    answers.put("/token", new Object[] {200, "{\"expires_in\":300}"});
    assertEquals(TokenManagerException.class, failure(manager));
    answers.put("/token", new Object[] {200, "{\"access_token\":\"t\"}"});
    assertEquals(TokenManagerException.class, failure(manager));
    // Once the server is stopped the connection fails, which also gives TokenFetchingException.
    provider.stop(0);
    assertEquals(TokenFetchingException.class, failure(manager));
  }

  @Test
  void mapsDiscoveryFailures() throws IOException {
    final TokenManager manager = start("openid-configuration-endpoint", base);

    answers.put(DISCOVERY, new Object[] {500, ""});
    assertEquals(TokenManagerException.class, failure(manager));
    answers.put(DISCOVERY, new Object[] {200, "{\"issuer\":\"" + base + "\"}"});
    assertEquals(TokenManagerException.class, failure(manager));
    // A failed discovery is not remembered: each call retries it, and no POST is ever sent.
    assertEquals(List.of("GET " + DISCOVERY, "GET " + DISCOVERY), requestLines());

    // The socket is bound but never read, so only a timeout in the manager can end the call within
    // 90 s.
    try (ServerSocket silent = new ServerSocket()) { // accepts the connection, never answers
      silent.bind(new InetSocketAddress("127.0.0.1", 0));
      final TokenManager waiting =
          start("openid-configuration-endpoint", "http://127.0.0.1:" + silent.getLocalPort());
      assertEquals(
          TokenManagerException.class,
          assertTimeoutPreemptively(Duration.ofSeconds(90), () -> failure(waiting)));
    }
  }

  @Test
  void forcesHttp1() throws Exception {
    answers.put("/token", token(300));
    start("token-endpoint", base + "/token").getAccessToken();
    start("token-endpoint", base + "/token", "force-http1", true).getAccessToken();

    // The first manager's request carries an Upgrade: h2c header; with force-http1 the second one
    // carries none.
    assertEquals("h2c", received.get(0).headers().getFirst("Upgrade"));
    assertNull(received.get(1).headers().getFirst("Upgrade"));
  }
}
