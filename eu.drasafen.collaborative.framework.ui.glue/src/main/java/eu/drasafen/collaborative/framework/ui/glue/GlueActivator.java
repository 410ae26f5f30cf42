package eu.drasafen.collaborative.framework.ui.glue;

import java.net.URL;

import org.apache.log4j.PropertyConfigurator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * This UI plug-in activator class.
 *
 */
public class GlueActivator extends AbstractUIPlugin {
	/** The plug-in ID */
	public static final String PLUGIN_ID = "eu.drasafen.collaborative.framework.ui.glue"; //$NON-NLS-1$

	/** The shared instance */
	private static GlueActivator plugin;

	/**
	 * The constructor
	 */
	public GlueActivator() {
		// nothing to do
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		// The parent start must run first so the bundle and its image registry are ready before
		// the shared instance is published.
		super.start(context);
		plugin = this;
		final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		final URL url = classLoader.getResource("log4j.properties");
		// The log4j configuration is looked up on the thread context class loader, not the
		// bundle's own loader, so which file is found depends on the calling thread.
		PropertyConfigurator.configure(url);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// The shared instance is cleared before the parent stop so that getDefault returns null
		// once shutdown has begun.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static GlueActivator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(final String path) {
		return imageDescriptorFromPlugin(GlueActivator.PLUGIN_ID, path);
	}

	/**
	 * Returns the image at the given plug-in relative path, cached in the
	 * plug-in image registry.
	 *
	 * @param icon the path
	 * @return the image
	 */
	public static Image getImage(final String icon) {
		// This depends on start having run; before start or after stop the shared instance is null
		// and this line throws.
		final ImageRegistry registry = plugin.getImageRegistry();
		Image image = registry.get(icon);
		// The image is created only on the first request for a path and is then reused; the
		// registry owns it, so callers must not dispose it.
		if (image == null) {
			final ImageDescriptor id = imageDescriptorFromPlugin(plugin.getBundle().getSymbolicName(),
					icon);
			// A path that does not resolve gives a null descriptor: no image, and nothing cached
			if (id != null) {
				image = id.createImage();
				registry.put(icon, image);
			}
		}
		return image;
	}


}
