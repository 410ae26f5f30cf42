/*
 * Gives callers whatever ILogin LoginConsumer currently holds, or null while none is set.
 */
package eu.drasafen.collaborative.framework.ui.agent.login;

import eu.drasafen.collaborative.framework.ui.agent.login.internal.LoginConsumer;

public class LoginFactory {
  /**
   * @return  login service
   */
  public static ILogin getLoginService() {
    return LoginConsumer.getService();
  }
}
