package sx.microservices.client.tokenmanager.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/** Token response of the OpenID Connect provider; fields not listed here are ignored. */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class OIDCTokenResponse {
  /** The access token */
  @JsonProperty("access_token")
  private String accessToken;
  /** Token lifetime in seconds */
  @JsonProperty("expires_in")
  private long expiresIn;
}
