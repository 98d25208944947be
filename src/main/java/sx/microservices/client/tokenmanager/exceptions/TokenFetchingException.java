package sx.microservices.client.tokenmanager.exceptions;

/** The token could not be fetched: no connection, or the provider answered with an error status. */
public class TokenFetchingException extends TokenManagerException {
  /**
   * Wraps a connection or I/O failure, keeping it as the cause.
   */
  public TokenFetchingException(final Exception cause) {
    super("Token fetching error", cause);
  }

  /**
   * Used for error statuses other than 401 and 403, as the tests show.
   */
  public TokenFetchingException(final int status) {
    super("Token fetching error, status: " + status);
  }
}
