package sx.microservices.client.tokenmanager.exceptions;

/** Base of the exceptions thrown by the TokenManager. */
public class TokenManagerException extends Exception {
  /**
   * Also thrown as is, e.g. for a token response lacking a field.
   */
  public TokenManagerException(final String message) {
    super(message);
  }

  public TokenManagerException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
