/*
 * Callback that LoginListenerManager.loginChanged invokes on every registered listener.
 */
package eu.drasafen.collaborative.framework.ui.agent.service;

public interface ILoginListener {

	/**
	 * Receives no state, so implementations must look up the current login themselves.
	 */
	public void updateLoginState();
	
}
