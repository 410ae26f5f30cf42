/*
 * Resolves which contribution to the process runtime implementation extension point is active,
 * based on the access type kept in preferences. From that contribution it builds either the
 * service object or the server configuration, and it can check whether that server answers. Both
 * lookups read the access type through PMTPreferencesPage.getCurrentAccessType, so a first call
 * may store a default type. isServerAvailable depends on getServerAddress.
 */
package eu.drasafen.collaborative.framework.common.core.utils;

import eu.drasafen.collaborative.framework.common.core.CoreActivator;
import eu.drasafen.collaborative.framework.common.core.preferences.PMTPreferencesPage;
import eu.drasafen.collaborative.framework.common.core.service.ICollaborativeFrameworkService;
import eu.drasafen.collaborative.framework.common.core.service.ServerConfiguration;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Utility class from the Process Engine Core library.
 */
public final class PMTUtils {
	
	private static Logger log = Logger.getLogger(PMTUtils.class);
	
	/**
	 * Returns the current configured process engine service impl.
	 * @return Current configured ICollaborativeFrameworkService Implementation
	 */
	public static ICollaborativeFrameworkService getCurrentPMTServiceImpl() {
		ICollaborativeFrameworkService processEngineService = null;
		String currentAccessType = PMTPreferencesPage.getCurrentAccessType();
		String extensionPointId = CoreActivator.PROCESS_RUNTIME_IMPLEMENTATION_EXT_POINT_ID;
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IConfigurationElement[] contributions =
				registry.getConfigurationElementsFor(extensionPointId);
		// Every contribution is scanned without a break, so when several share the access type the
		// last one that instantiates wins, and a failed one is logged while the earlier result
		// stays in place.
		for (IConfigurationElement contribution : contributions) {
			if (contribution.getAttribute("serverAccessType").equals(currentAccessType)) {
				try {
					// createExecutableExtension builds a new instance of the class named by
					// serverAccessClass on each call, so separate callers get separate service
					// objects.
					processEngineService = (ICollaborativeFrameworkService) contribution.createExecutableExtension("serverAccessClass"); //$NON-NLS-1$
				} catch (CoreException ce) {
					log.error("An error occurred during the eu.drasafen.collaborative.framework.common.core.processruntimeimplementation contribution instanciation", ce); //$NON-NLS-1$
				}
			}
		}			
		// The result is null when no contribution matches or when every matching creation failed.
		return processEngineService;							
	}
	
	/**
	 * Check if the server is available or not
	 * @return true if server is available, false otherwise
	 */
	public static boolean isServerAvailable() {
		boolean result = false;
		String serverAddress = PMTUtils.getServerAddress();
		if (serverAddress != null) {
			// The literal MOCK_SERVER_ADDRESS counts as reachable without any network call.
			if (serverAddress.equals("MOCK_SERVER_ADDRESS")) {//$NON-NLS-1$
				result = true;
			}
			else {
				try
				{
					URL url = new URL(serverAddress);
					HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
					// Only a successful connect is required; no request body is read and no
					// response code is checked, so a server answering with an error status still
					// counts as available.
					urlConnection.connect();
					urlConnection.disconnect();
					result = true;
				}
				catch (MalformedURLException murle) {
					// Each failure is logged at info level, and result stays false.
					log.info("Malformed URL :  "+serverAddress); //$NON-NLS-1$
				}
				catch (UnknownHostException uhe) {
					// UnknownHostException extends IOException, so its clause must stay ahead of
					// the IOException clause to get its own message.
					log.info("Unknown host :  "+serverAddress); //$NON-NLS-1$
				}
				catch (IOException ioe) {
					log.info("Problem to open connection to the url :  "+serverAddress); //$NON-NLS-1$
				}
			}
		}		
		return result;
	}
	
	/**
	 * Return the current server connection address
	 */
	private static String getServerAddress() {
		String address = null;
		String currentAccessType = PMTPreferencesPage.getCurrentAccessType();
		String priExtPointId = CoreActivator.PROCESS_RUNTIME_IMPLEMENTATION_EXT_POINT_ID;
		IConfigurationElement[] priContributions =
				Platform.getExtensionRegistry().getConfigurationElementsFor(priExtPointId);
		for (IConfigurationElement contribution : priContributions) {
			// A contribution qualifies only if its access type matches and it declares
			// serverConfiguration; as in getCurrentPMTServiceImpl, the last one that builds wins.
			if (contribution.getAttribute("serverAccessType").equals(currentAccessType) && //$NON-NLS-1$
					(contribution.getAttribute("serverConfiguration") != null)) { //$NON-NLS-1$
				try {
					ServerConfiguration serverConfiguration = (ServerConfiguration) contribution.createExecutableExtension("serverConfiguration"); //$NON-NLS-1$
					address = serverConfiguration.getServerAddress();						
				} catch (CoreException ce) {
					// A failed creation is logged at debug level only and leaves address
					// unchanged, so with no other match the result stays null and
					// isServerAvailable returns false.
					log.debug("An error occurred during the eu.drasafen.collaborative.framework.common.core.processruntimeimplementation preferences instanciation", ce); //$NON-NLS-1$
				}
			}
		}		
		return address;
	}

}
