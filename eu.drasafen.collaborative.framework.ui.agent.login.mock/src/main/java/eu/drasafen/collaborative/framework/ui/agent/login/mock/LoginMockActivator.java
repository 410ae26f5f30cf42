/*
 * Registers a MockLogin in the OSGi service registry under the ILogin interface name when the
 * bundle starts, so lookups of that interface receive it, and shares its static logger with
 * MockLogin.
 */
package eu.drasafen.collaborative.framework.ui.agent.login.mock;

import eu.drasafen.collaborative.framework.ui.agent.login.ILogin;

import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class LoginMockActivator implements BundleActivator {

	private static Logger logger = Logger.getLogger(LoginMockActivator.class);

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext
	 * )
	 */
	public void start(BundleContext context) throws Exception {
		logger.info("Start Mock Login Service");
		// The property table stays empty, so the service carries no properties to filter on.
		Hashtable<String, String> props = new Hashtable<String, String>();
		context.registerService(ILogin.class.getName(), new MockLogin(), props);
		logger.info("Mock Login Service registered!");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext
	 * )
	 */
	public void stop(BundleContext context) throws Exception {
		// Nothing is unregistered here; OSGi removes a stopping bundle's registered services
		// itself.
		logger.info("Stop Mock Login Service");
	}

	public static Logger getLogger() {
		return logger;
	}

}
