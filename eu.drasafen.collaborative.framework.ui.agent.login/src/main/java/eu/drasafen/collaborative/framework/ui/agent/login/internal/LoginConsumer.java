/*
 * Keeps one ILogin in a static field shared by every instance. That field is set by setLogin or
 * the one-argument constructor and cleared by unSetLogin. login forwards to it, and getService and
 * LoginFactory read it.
 */
package eu.drasafen.collaborative.framework.ui.agent.login.internal;

import eu.drasafen.collaborative.framework.ui.agent.login.ILogin;
import eu.drasafen.collaborative.framework.ui.agent.login.LoginActivator;
import eu.drasafen.collaborative.framework.ui.agent.login.LoginException;

public class LoginConsumer {

  private static ILogin service;

  public static ILogin getService() {
    return service;
  }

  public synchronized void setLogin(final ILogin s) {
    LoginActivator.getLogger().info("Set Login Service ...");
    service = s;
  }

  public synchronized void unSetLogin(final ILogin s) {
    LoginActivator.getLogger().info("UnSet Login Service ...");
    // Clears only when the outgoing service equals the current one, so removing an older service
    // keeps a newer one.
    if (service.equals(s))
      service = null;
  }

  public LoginConsumer() {
  }

  public LoginConsumer(final ILogin service) {
    LoginConsumer.service = service;
  }

  /**
   * @param login
   * @param password
   * @return boolean
   */
  public boolean login(final String login, final String password)
      throws LoginException {
    LoginActivator.getLogger().info("Logging to the server ...");
    if (service != null)
      return service.login(login, password);
    // Reached only when no service is held.
    throw new LoginException("Login service not registered");
  }

}
