package eu.drasafen.collaborative.framework.ui.agent;

import org.apache.log4j.Logger;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the agent plug-in life cycle.
 */
public class AgentActivator extends AbstractUIPlugin {

	/** The plug-in ID */
	public static final String PLUGIN_ID = "eu.drasafen.collaborative.framework.ui.agent"; //$NON-NLS-1$

	/** The shared instance */
	private static AgentActivator plugin;

	private static Logger logger = Logger.getLogger(AgentActivator.class);

	@Override
	public void start(BundleContext context) throws Exception {
		// super.start runs first, so the base plug-in is ready before getDefault exposes this
		// instance.
		super.start(context);
		plugin = this;
		logger.info("Bundle " + context.getBundle().getSymbolicName() + " started");
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// This is cleared before super.stop, so getDefault returns null while the plug-in shuts
		// down.
		plugin = null;
		super.stop(context);
		logger.info("Bundle " + context.getBundle().getSymbolicName() + " stopped");
	}

	/**
	 * @return the shared instance
	 */
	public static AgentActivator getDefault() {
		return plugin;
	}

	/**
	 * @return logger
	 */
	public static Logger getLogger() {
		return logger;
	}
}
