/*
 * Stub ILogin implementation that accepts credentials without checking them against any store.
 */
package eu.drasafen.collaborative.framework.ui.agent.login.mock;

import eu.drasafen.collaborative.framework.ui.agent.login.ILogin;

public class MockLogin implements ILogin {

	@Override
	public boolean login(String login, String password) {
		LoginMockActivator.getLogger().info(
				"Checking credentials for " + login);
		// For example, ("a","x") returns true, while a null or empty value in either argument
		// returns false.
		if (login != null && password != null) {
			if (!"".equals(login) && !"".equals(password))
				return true;
			else
				return false;
		} else
			return false;
	}

}
