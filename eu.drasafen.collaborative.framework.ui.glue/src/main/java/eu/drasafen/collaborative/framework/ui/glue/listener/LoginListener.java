package eu.drasafen.collaborative.framework.ui.glue.listener;

import eu.drasafen.collaborative.framework.ui.agent.UISourceProvider;
import eu.drasafen.collaborative.framework.ui.agent.service.ILoginListener;
import eu.drasafen.collaborative.framework.ui.glue.utils.GlueUtils;

/**
 * Listener associated to the login service
 * 
 */
public class LoginListener implements ILoginListener {

	/**
	 * Constructor
	 */
	public LoginListener() {
	}

	/**
	 * Update the login state variable according to the existence of an active authenticated user
	 */
	@Override
	public void updateLoginState() {
		// The session is treated as logged in for any non-empty login; no login stored yet (null)
		// counts as logged out.
		if (GlueUtils.getCurrentUserId() != null && !GlueUtils.getCurrentUserId().equals("")) {
			GlueUtils.updateGlobalVariable(UISourceProvider.SESSION_STATE, UISourceProvider.LogState.LOGGED_IN.getValue());
		} else {
			GlueUtils.updateGlobalVariable(UISourceProvider.SESSION_STATE, UISourceProvider.LogState.LOGGED_OUT.getValue());
		}
	}
}
