package sx.microservices.client.tokenmanager.exceptions;

/** The provider refused the client credentials (401 or 403). */
public class TokenFetchingUnauthorizedException extends TokenManagerException {
  /**
   * Keeps no status: 401 and 403 both end here.
   */
  public TokenFetchingUnauthorizedException() {
    super("Token fetching unauthorized");
  }
}
