package eu.drasafen.collaborative.framework.ui.agent.service;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public final class LoginListenerManager {

	private static Logger log = Logger.getLogger(LoginListenerManager.class);

	private static LoginListenerManager instance = null;

	/**
	 * HashSet ignores a duplicate registration, so each listener is notified once; notification
	 * order is unspecified.
	 */
	private Set<ILoginListener> listeners = new HashSet<ILoginListener>();

	private LoginListenerManager() {

	}

	/**
	 * Lazy initialisation without synchronisation, so concurrent first calls could create separate
	 * instances.
	 */
	public static LoginListenerManager getInstance() {
		if (instance == null) {
			instance = new LoginListenerManager();
		}

		return instance;
	}

	public void addLoginListener(ILoginListener loginListener) {
		log.debug("add login listener");

		listeners.add(loginListener);
	}

	public void removeLoginListener(ILoginListener loginListener) {
		log.debug("remove login listener");

		if (loginListener != null) {
			listeners.remove(loginListener);
		}
	}

	public void loginChanged() {
		log.debug("login changed");

		// A listener adding or removing listeners during this loop causes
		// ConcurrentModificationException.
		for (ILoginListener listener : listeners) {
			listener.updateLoginState();
		}
	}
}
