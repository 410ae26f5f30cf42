package eu.drasafen.collaborative.framework.team.core.internal;

import eu.drasafen.collaborative.framework.team.core.IModificationValidator;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Activator implements BundleActivator {

	// The plug-in ID
	static final String PLUGIN_ID = "eu.drasafen.collaborative.framework.team.core"; //$NON-NLS-1$

    private final Logger logger = Logger.getLogger(getClass());
	
	/**
	 * Set in start; getModificationValidator before start dereferences null.
	 */
	private static BundleContext bundleContext;
	private static IModificationValidator validator;

	@Override
	public void start(BundleContext context) throws Exception {
		bundleContext = context;
        logger.info("Start bundle: " + PLUGIN_ID);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
        logger.info("Stop bundle: " + PLUGIN_ID);
		// The framework releases the services this bundle used; a restart looks the validator up again
		validator = null;
	}
	
	// Lazily looks up the validator from the OSGi service registry
	static synchronized IModificationValidator getModificationValidator() {
		// Only a found service is cached; if none is registered, null is returned and the lookup
		// repeats on the next call.
		if (validator == null) {
			ServiceReference<IModificationValidator> ref = bundleContext.getServiceReference(IModificationValidator.class);
			if (ref != null) {
				// The cached instance is dropped on stop.
				validator = bundleContext.getService(ref);
			}
		}
		
		return validator;
	}

}
