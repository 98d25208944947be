/*
 * Obtains OAuth client-credentials access tokens and caches one token until shortly before it
 * expires. Callers use getAccessToken, which checks the cached expiry without locking. It enters
 * the synchronized refresh only when the token is stale, and the refresh checks again so that
 * threads queued on the lock reuse the token fetched by the first. The token endpoint comes from
 * configuration or is discovered from the OpenID well-known document, and is kept once resolved.
 * Failures are reported as TokenManagerException subtypes, which differ by whether sending, the
 * status code or the response body failed.
 */
package sx.microservices.client.tokenmanager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.micronaut.context.annotation.Context;
import io.micronaut.core.util.StringUtils;
import io.micronaut.http.HttpStatus;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sx.microservices.client.tokenmanager.beans.OIDCTokenResponse;
import sx.microservices.client.tokenmanager.config.TokenManagerProperties;
import sx.microservices.client.tokenmanager.exceptions.TokenFetchingException;
import sx.microservices.client.tokenmanager.exceptions.TokenFetchingUnauthorizedException;
import sx.microservices.client.tokenmanager.exceptions.TokenManagerException;
import sx.microservices.client.tokenmanager.exceptions.TokenManagerNotEnabledException;

/**
 * Micronaut creates this bean eagerly at context startup, so the configuration check in the
 * constructor fails startup instead of the first token request.
 */
@Context
public class TokenManager {
  private static final Logger log = LoggerFactory.getLogger(TokenManager.class);

  private static final Duration TIMEOUT = Duration.ofSeconds(60);

  private final ObjectMapper objectMapper;
  private final TokenManagerProperties tokenManagerProperties;
  /**
   * Margin by which a token is treated as expired early.
   */
  private final long tokenExpiresInSkewMillis;
  private final String basicAuth;
  private final String postBody;

  /**
   * Only read and written inside the synchronized refresh path, so it needs no volatile.
   */
  private URI tokenUri;
  /**
   * Volatile so the unlocked read in getAccessToken sees values written by the synchronized
   * refresh.
   */
  private volatile String accessToken;
  private volatile long accessTokenExpiresAtMillis;

  private final HttpClient httpClient =
      HttpClient.newBuilder()
          .connectTimeout(TIMEOUT)
          .followRedirects(HttpClient.Redirect.NORMAL)
          .build();

  public TokenManager(
      final ObjectMapper objectMapper, final TokenManagerProperties tokenManagerProperties) {
    this.objectMapper = objectMapper;
    this.tokenManagerProperties = tokenManagerProperties;
    if (tokenManagerProperties.isEnabled()) {
      // Setting expiry to now plus skew makes checkTokenExpired true from the start, so the first
      // call always fetches. With skew 15000 and construction at T, the threshold is T+15000-15000
      // = T.
      this.accessTokenExpiresAtMillis =
          System.currentTimeMillis() + tokenManagerProperties.getTokenExpiresInSkew().toMillis();
      this.tokenExpiresInSkewMillis = tokenManagerProperties.getTokenExpiresInSkew().toMillis();

      // Header value is "Basic " plus the Base64 of clientId:clientSecret in UTF-8, built once and
      // reused for every token request.
      this.basicAuth =
          "Basic "
              + Base64.getEncoder()
                  .encodeToString(
                      (tokenManagerProperties.getClientId()
                              + ":"
                              + tokenManagerProperties.getClientSecret())
                          .getBytes(StandardCharsets.UTF_8));
      // Scopes are joined with spaces and runs of whitespace collapsed, then form-encoded. For
      // example {"openid", "profile"} becomes scope=openid+profile, because URLEncoder encodes a
      // space as a plus sign.
      this.postBody =
          "grant_type=client_credentials&scope="
              + URLEncoder.encode(
                  String.join(" ", tokenManagerProperties.getScope())
                      .replaceAll("\\s+", " "), // collapse whitespace into single spaces
                  StandardCharsets.UTF_8);

      // At least one of the two endpoints must be set. Otherwise the bean cannot be created at
      // all.
      if (StringUtils.isEmpty(tokenManagerProperties.getOpenidConfigurationEndpoint())
          && StringUtils.isEmpty(tokenManagerProperties.getTokenEndpoint())) {
        log.error(
            "TokenManager() > Configuration error - openid-configuration-endpoint or token-endpoint must be set!");
        throw new RuntimeException("TokenManager configuration error");
      }

    } else {
      // Final fields still need values when disabled. getAccessToken rejects every call before
      // these are used.
      this.tokenExpiresInSkewMillis = 0L;
      this.basicAuth = "";
      this.postBody = "";
    }
  }

  public String getAccessToken() throws TokenManagerException {
    if (log.isTraceEnabled()) {
      log.trace("getAccessToken() > {}: token requested.", Thread.currentThread().getName());
    }

    if (!tokenManagerProperties.isEnabled()) {
      log.error(
          "getAccessToken() > {}: token manager in not enabled!", Thread.currentThread().getName());
      throw new TokenManagerNotEnabledException();
    }

    // Fast path without locking. Only stale tokens pay for synchronization.
    if (checkTokenExpired()) {
      if (log.isDebugEnabled()) {
        log.debug(
            "getAccessToken() > {}: token expired, getting new...", Thread.currentThread().getName());
      }
      return getNewAccessToken();
    } else {
      if (log.isDebugEnabled()) {
        log.debug(
            "getAccessToken() > {}: fresh token available.", Thread.currentThread().getName());
      }
      return accessToken;
    }
  }

  /**
   * Example: token expires at 100000 ms, skew 15000 ms, so it counts as expired from 85000 ms on.
   */
  private boolean checkTokenExpired() {
    // treat token as expired [tokenExpiresInSkewMillis] millis ahead of real expiration time
    return System.currentTimeMillis() >= accessTokenExpiresAtMillis - tokenExpiresInSkewMillis;
  }

  private synchronized String getNewAccessToken() throws TokenManagerException {
    // Checked again under the lock. A thread that waited while another refreshed finds a fresh
    // token here and returns it without a second request.
    if (checkTokenExpired()) {
      if (log.isDebugEnabled()) {
        log.debug(
            "getNewAccessToken() > {}: fetching new token...", Thread.currentThread().getName());
      }

      // The endpoint is resolved on first refresh. If discovery throws, tokenUri stays null and
      // discovery is tried again on the next call.
      if (tokenUri == null) {
        if (StringUtils.isNotEmpty(tokenManagerProperties.getTokenEndpoint())) {
          // we have token endpoint, use it.
          tokenUri = URI.create(tokenManagerProperties.getTokenEndpoint());
        } else {
          // no token endpoint available
          // try to get one using openid-configuration-endpoint.
          tokenUri = getTokenUriFromWellKnownConfiguration();
        }
      }

      final HttpResponse<String> resp;
      try {
        final HttpRequest.Builder requestBuilder =
            HttpRequest.newBuilder(tokenUri)
                .timeout(TIMEOUT)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Authorization", basicAuth)
                .POST(HttpRequest.BodyPublishers.ofString(postBody));

        // Pins the request to HTTP/1.1 when configured; otherwise the client's default version
        // negotiation applies.
        if (tokenManagerProperties.isForceHttp1()) {
          requestBuilder.version(HttpClient.Version.HTTP_1_1);
        }

        final HttpRequest httpRequest = requestBuilder.build();

        resp = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
      } catch (Exception ex) {
        // Any failure to build or send the request is wrapped in TokenFetchingException. The
        // previously cached token and expiry are left untouched.
        log.error("getNewAccessToken() > Error while fetching an access token!", ex);
        throw new TokenFetchingException(ex);
      }

      if (resp.statusCode() != HttpStatus.OK.getCode()) {
        log.error("getNewAccessToken() > Error while fetching an access token! Status: {}", resp.statusCode());

        // 401 and 403 are reported as a distinct unauthorized exception. Any other non-200 status
        // carries its code in TokenFetchingException.
        if (resp.statusCode() == HttpStatus.UNAUTHORIZED.getCode()
            || resp.statusCode() == HttpStatus.FORBIDDEN.getCode()) {
          throw new TokenFetchingUnauthorizedException();
        }

        throw new TokenFetchingException(resp.statusCode());
      }

      final OIDCTokenResponse tokenResponse;
      try {
        tokenResponse = objectMapper.readValue(resp.body(), OIDCTokenResponse.class);
      } catch (JsonProcessingException ex) {
        log.error("getNewAccessToken() > Error while parsing a tokens response!", ex);
        throw new TokenManagerException("getNewAccessToken - tokens response parsing error", ex);
      }

      // A response is accepted only with a non-empty access_token and a non-zero expires_in.
      // Otherwise nothing is cached.
      if (StringUtils.isEmpty(tokenResponse.getAccessToken()) || tokenResponse.getExpiresIn() == 0) {
        log.error(
            "getNewAccessToken() > Tokens response is malformed - access_token or expires_in absent!");
        throw new TokenManagerException("getNewAccessToken - tokens response malformed");
      }

      this.accessToken = tokenResponse.getAccessToken();
      // expires_in is in seconds. For example, 300 gives now + 300000 ms, and with the default 15
      // s skew the next refresh happens after 285 s.
      this.accessTokenExpiresAtMillis =
          System.currentTimeMillis() + (tokenResponse.getExpiresIn() * 1000L);
    }

    if (log.isDebugEnabled()) {
      log.debug("getNewAccessToken() > {}: token received.", Thread.currentThread().getName());
    }

    // Returns either the token just fetched or the one stored by another thread while this one
    // waited for the lock.
    return accessToken;
  }

  @SuppressWarnings("java:S5776")
  private URI getTokenUriFromWellKnownConfiguration() throws TokenManagerException {
    if (log.isDebugEnabled()) {
      log.debug(
          "getTokenUriFromWellKnownConfiguration() > {}: token_endpoint automatic configuration...",
          Thread.currentThread().getName());
    }

    // fix openid configuration endpoint url to end with .well-known/openid-configuration
    final String openidConfigurationEndpoint =
        tokenManagerProperties.getOpenidConfigurationEndpoint();
    // Appends the well-known suffix unless it is already present, adding a slash only when needed.
    // For example, "base/realm" and "base/realm/" both become
    // "base/realm/.well-known/openid-configuration".
    final String wellKnownUri =
        openidConfigurationEndpoint.endsWith("/.well-known/openid-configuration")
            ? openidConfigurationEndpoint
            : openidConfigurationEndpoint.endsWith("/")
                ? openidConfigurationEndpoint + ".well-known/openid-configuration"
                : openidConfigurationEndpoint + "/.well-known/openid-configuration";

    final HttpResponse<String> resp;
    try {
      resp =
          httpClient.send(
              HttpRequest.newBuilder(URI.create(wellKnownUri)).timeout(TIMEOUT).GET().build(),
              HttpResponse.BodyHandlers.ofString());
    } catch (IOException | InterruptedException ex) {
      log.error(
          "getTokenUriFromWellKnownConfiguration() > Error while getting OIDC configuration!", ex);
      throw new TokenManagerException(
          "getTokenUriFromWellKnownConfiguration - unable to fetch OIDC configuration", ex);
    }

    if (resp.statusCode() != HttpStatus.OK.getCode()) {
      log.error(
          "getTokenUriFromWellKnownConfiguration() > Error while getting OIDC configuration. Status: {}",
          resp.statusCode());
      throw new TokenManagerException(
          "getTokenUriFromWellKnownConfiguration - unable to fetch OIDC configuration - "
              + resp.statusCode());
    }

    final Map<?, ?> parsedResp;
    try {
      // Parsed into an untyped map because only the token_endpoint entry is read.
      parsedResp = objectMapper.readValue(resp.body(), Map.class);
    } catch (JsonProcessingException ex) {
      log.error(
          "getTokenUriFromWellKnownConfiguration() > Error while parsing an OIDC configuration!", ex);
      throw new TokenManagerException(
          "getTokenUriFromWellKnownConfiguration - OIDC configuration parsing error", ex);
    }

    final Object tokenEndpoint = parsedResp.get("token_endpoint");
    // A missing entry, JSON null or any non-string value is rejected.
    if (!(tokenEndpoint instanceof String)) {
      log.error(
          "getTokenUriFromWellKnownConfiguration() > OIDC token_endpoint is missing in well-known config!");
      throw new TokenManagerException(
          "getTokenUriFromWellKnownConfiguration - token_endpoint is missing");
    }

    // URI.create throws an unchecked IllegalArgumentException if the advertised endpoint is not
    // valid URI syntax.
    return URI.create((String) tokenEndpoint);
  }
}
