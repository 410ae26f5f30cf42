package eu.drasafen.collaborative.framework.ui.agent.service;

import java.util.ArrayList;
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
	 * Lazy initialisation, synchronised so that concurrent first calls share one instance.
	 */
	public static synchronized LoginListenerManager getInstance() {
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

		// Iterates over a copy, so a listener may add or remove listeners while it is notified.
		for (ILoginListener listener : new ArrayList<ILoginListener>(listeners)) {
			listener.updateLoginState();
		}
	}
}
