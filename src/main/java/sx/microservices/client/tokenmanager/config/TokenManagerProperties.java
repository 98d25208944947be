package sx.microservices.client.tokenmanager.config;

import io.micronaut.context.annotation.ConfigurationProperties;

import java.time.Duration;

import lombok.Data;

/**
 * Token Manager Configuration Properties. The access token can be received using the
 * TokenManager bean.
 */
@Data
@ConfigurationProperties("token-manager")
@SuppressWarnings("java:S1191")
public class TokenManagerProperties {
  /** Enable Token Management functionality */
  private boolean enabled;
  /** OpenID discovery URL, to get openid-configuration from */
  private String openidConfigurationEndpoint;
  /** Or you can set the token endpoint URL to fetch access token from */
  private String tokenEndpoint;
  /** OAuth client ID used for token request */
  private String clientId;
  /** OAuth client secret used for token request */
  private String clientSecret;
  /** Client scope to request (optional); default - openid. */
  private String[] scope = {"openid"};
  /**
   * Token expires in skew, default - 15 seconds. When current token has only this much time left
   * before expiration, it is considered as expired.
   */
  private Duration tokenExpiresInSkew = Duration.ofSeconds(15);
  /** Force using of HTTP1 when getting tokens */
  private boolean forceHttp1;
}
