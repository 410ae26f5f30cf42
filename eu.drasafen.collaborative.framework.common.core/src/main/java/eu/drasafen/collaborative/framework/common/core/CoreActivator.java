package eu.drasafen.collaborative.framework.common.core;

import eu.drasafen.collaborative.framework.common.core.preferences.PMTPreferencesPage;
import eu.drasafen.collaborative.framework.common.core.service.ICollaborativeFrameworkService;
import eu.drasafen.collaborative.framework.common.core.utils.PMTUtils;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator that keeps the OSGi context in a static field and seeds the access type and
 * refresh preferences on start.
 */
public class CoreActivator implements BundleActivator {

	/**
	 * The plug-in ID
	 */
	public static final String PLUGIN_ID = "eu.drasafen.collaborative.framework.common.core"; //$NON-NLS-1$

	/**
	 * The processRuntimeImplementation extension ID
	 */
	public static final String PROCESS_RUNTIME_IMPLEMENTATION_EXT_POINT_ID = PLUGIN_ID
			+ ".processruntimeimplementation"; //$NON-NLS-1$

	private static BundleContext context;

	static BundleContext getContext() {
		return context;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext
	 * )
	 */
	@Override
	public void start(BundleContext bundleContext) throws Exception {
		// Stored before anything else runs, so getContext is non-null only between start and stop.
		CoreActivator.context = bundleContext;

		IPreferenceStore ps = PlatformUI.getPreferenceStore();
		initializePreferences(ps);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		// getCurrentPMTServiceImpl returns null when the configured access type matches no
		// contribution or its creation fails; there is nothing to clean then.
		ICollaborativeFrameworkService service = PMTUtils.getCurrentPMTServiceImpl();
		if (service != null) {
			service.cleanFiles();
		}
		CoreActivator.context = null;
	}

	/**
	 * Writes a default and a value only when the key reads as empty or zero, so a user's saved
	 * choice is never overwritten.
	 */
	private void initializePreferences(IPreferenceStore ps) {
		// Check plugin first start
		if (ps.getString(PMTPreferencesPage.ACCESS_TYPE_KEY) == null
				|| "".equals(ps.getString(PMTPreferencesPage.ACCESS_TYPE_KEY))) { //$NON-NLS-1$
			ps.setDefault(PMTPreferencesPage.ACCESS_TYPE_KEY, "REST Service"); //$NON-NLS-1$
			ps.setValue(PMTPreferencesPage.ACCESS_TYPE_KEY, "REST Service"); //$NON-NLS-1$
		}
		// Check plugin first start
		if (ps.getLong(PMTPreferencesPage.TIME_REFRESH_KEY) == 0L) {
			// 30000 ms gives a refresh every 30 seconds; the same number serves as both default
			// and current value.
			ps.setDefault(PMTPreferencesPage.TIME_REFRESH_KEY, 30000); //$NON-NLS-1$
			ps.setValue(PMTPreferencesPage.TIME_REFRESH_KEY, 30000); //$NON-NLS-1$
		}
	}

}
