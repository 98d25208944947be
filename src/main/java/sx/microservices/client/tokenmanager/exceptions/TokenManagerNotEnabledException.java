package sx.microservices.client.tokenmanager.exceptions;

/** The TokenManager is used while token-manager.enabled is not true. */
public class TokenManagerNotEnabledException extends TokenManagerException {
  /**
   * Thrown before any request; the provider sees no call.
   */
  public TokenManagerNotEnabledException() {
    super("Token manager is not enabled");
  }
}
