package sx.microservices.client.tokenmanager;

import io.micronaut.context.ApplicationContext;

import sx.microservices.client.tokenmanager.exceptions.TokenManagerException;

/**
 * Runs the TokenManager as a service does, its settings from the environment (TOKEN_MANAGER_*):
 * prints the access token twice, fetched once.
 */
public class TokenManagerExample {
  public static void main(final String[] args) throws TokenManagerException {
    try (ApplicationContext context = ApplicationContext.run()) {
      final TokenManager tokenManager = context.getBean(TokenManager.class);
      System.out.println("access token: " + tokenManager.getAccessToken());
      // Comes from the kept token, so the provider sees one request unless the token is near
      // expiry.
      System.out.println("access token: " + tokenManager.getAccessToken());
    }
  }
}
