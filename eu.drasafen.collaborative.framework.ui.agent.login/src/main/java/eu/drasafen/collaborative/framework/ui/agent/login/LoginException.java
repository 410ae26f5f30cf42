package eu.drasafen.collaborative.framework.ui.agent.login;

/**
 * Raised when no login service is there to check the credentials.
 */
public class LoginException extends Exception {

  private static final long serialVersionUID = 1L;

  public LoginException(final String message) {
    // Only a message is kept; no cause is chained.
    super(message);
  }
}
