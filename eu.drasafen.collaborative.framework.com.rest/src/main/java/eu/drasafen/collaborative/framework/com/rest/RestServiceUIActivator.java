/*
 * At bundle start, fills any empty REST server preference (protocol, host, port, path) with a
 * default. It then builds a URL from the four stored values and hands its text to ServiceImpl as
 * the shared static server address. Preferences must be initialized before the address is read, so
 * a fresh store still yields a complete URL. Stop clears the stored bundle context.
 */
package eu.drasafen.collaborative.framework.com.rest;

import eu.drasafen.collaborative.framework.com.rest.impl.ServiceImpl;
import eu.drasafen.collaborative.framework.com.rest.preferences.RestPreferencesPage;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The Class RestServiceUIActivator.
 */
public class RestServiceUIActivator implements BundleActivator {

	private static Logger logger = Logger.getLogger(RestServiceUIActivator.class);

	/** The Constant PLUGIN_ID. */
	public static final String PLUGIN_ID = "eu.drasafen.collaborative.framework.com.rest";

	/** The context. */
	private static BundleContext context;

	/**
	 * Gets the context.
	 *
	 * @return the context
	 */
	static BundleContext getContext() {
		return context;
	}

	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		// Kept static so getContext can reach it; stop sets it back to null.
		RestServiceUIActivator.context = context;
		//Initialize preferences store
		IPreferenceStore ps = PlatformUI.getPreferenceStore();
		// Must run before getServerAddress, so unset keys already hold their defaults when the URL
		// is built.
		initializePreferences(ps);
		//Retrieve the server address
		ServiceImpl.setServerUrl(getServerAddress());
		logger.info("Bundle " + context.getBundle().getSymbolicName() + " started");
	}

	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		RestServiceUIActivator.context = null;
		logger.info("Bundle " + context.getBundle().getSymbolicName() + " stopped");
	}

	/**
	 * Gets the server address.
	 *
	 * @return the server address
	 */
	private String getServerAddress() {

		// If building the URL fails, the empty string is returned rather than null.
		String serverAddress = "";
		URL url = null;

		try {
			IPreferenceStore ps = PlatformUI.getPreferenceStore();

			url = new URL(
					ps.getString(RestPreferencesPage.PROTOCOL_KEY),
					ps.getString(RestPreferencesPage.HOST_KEY),
					ps.getInt(RestPreferencesPage.PORT_KEY),
					ps.getString(RestPreferencesPage.FILE_KEY));

			serverAddress = url.toString();

		} catch (NumberFormatException nfe) {
			logger.error("An error occured during parsing the port number from String to int", nfe);
		} catch (MalformedURLException murle) {
			logger.error("URL mal formed", murle);
		}

		return serverAddress;
	}

	/**
	 * Initialize the preferences of the Server
	 * @param ps
	 */
	private void initializePreferences(IPreferenceStore ps) {
		// Each key is checked on its own. Only empty or unset keys get both a default and a
		// current value, so stored user choices are kept.
		if (ps.getString(RestPreferencesPage.PROTOCOL_KEY) == null ||
				"".equals(ps.getString(RestPreferencesPage.PROTOCOL_KEY)) ) {
			ps.setDefault(RestPreferencesPage.PROTOCOL_KEY, "http");
			ps.setValue(RestPreferencesPage.PROTOCOL_KEY, "http");
		}
		if (ps.getString(RestPreferencesPage.HOST_KEY) == null ||
				"".equals(ps.getString(RestPreferencesPage.HOST_KEY)) ) {
			ps.setDefault(RestPreferencesPage.HOST_KEY, "localhost");
			ps.setValue(RestPreferencesPage.HOST_KEY, "localhost");
		}
		// getInt yields 0 for a port that was never stored, so 0 counts as missing.
		if (ps.getInt(RestPreferencesPage.PORT_KEY) == 0) {
			ps.setDefault(RestPreferencesPage.PORT_KEY, 8080);
			ps.setValue(RestPreferencesPage.PORT_KEY, 8080);
		}
		if (ps.getString(RestPreferencesPage.FILE_KEY) == null ||
				"".equals(ps.getString(RestPreferencesPage.FILE_KEY))) {
			ps.setDefault(RestPreferencesPage.FILE_KEY, "/process-engine/services/process");
			ps.setValue(RestPreferencesPage.FILE_KEY, "/process-engine/services/process");
		}
	}


}
