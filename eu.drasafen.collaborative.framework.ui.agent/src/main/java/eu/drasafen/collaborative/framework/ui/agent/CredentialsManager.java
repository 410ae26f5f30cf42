/*
 * Stores one login and password pair in the Eclipse default secure preferences under a single
 * node, and reads each value back separately. saveCredentials writes both entries encrypted; the
 * getters return null when nothing has been saved or when a read fails, and print the stack trace
 * in the second case.
 */
package eu.drasafen.collaborative.framework.ui.agent;

import java.io.IOException;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;

public final class CredentialsManager {
	
	private static final String LOGIN_NODE = "LOGIN_NODE";
	
	private static final String LOGIN = "LOGIN";
	
	private static final String PASSWORD = "PASSWORD";

	private CredentialsManager() {
		
	}
	
	public static void saveCredentials(String login, String password) throws StorageException, IOException {
		ISecurePreferences pref = SecurePreferencesFactory.getDefault();
		ISecurePreferences node = pref.node(LOGIN_NODE);
		node.put(LOGIN, login, true);
		node.put(PASSWORD, password, true);
		// Flushing the root writes the change to persistent storage; without it the values stay
		// only in memory.
		pref.flush();
		AgentActivator.getLogger().debug("Preferences saved");
    }
	
	public static String getLogin() {
		String login = null;
		ISecurePreferences preferences = SecurePreferencesFactory.getDefault();
		// nodeExists is checked first because node() would create an empty node when none exists.
		if (preferences.nodeExists(LOGIN_NODE)) {
			ISecurePreferences node = preferences.node(LOGIN_NODE);
			try {
				login = node.get(LOGIN, null);
			} catch (StorageException e1) {
				e1.printStackTrace();
			}
		}
		return login;
	}
	
	public static String getPassword() {
		String password = null;
		ISecurePreferences preferences = SecurePreferencesFactory.getDefault();
		if (preferences.nodeExists(LOGIN_NODE)) {
			ISecurePreferences node = preferences.node(LOGIN_NODE);
			try {
				password = node.get(PASSWORD, null);
			} catch (StorageException e1) {
				e1.printStackTrace();
			}
		}
		return password;
	}
}
