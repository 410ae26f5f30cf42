package eu.drasafen.collaborative.framework.ui.view;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * ViewActivator is controlling the plug-in life cycle.
 */
public class ViewActivator extends AbstractUIPlugin {

  /** The plug-in ID */
  public static final String PLUGIN_ID = "eu.drasafen.collaborative.framework.ui.view";

  /** The shared instance. */
  private static ViewActivator plugin;

  /**
   * Default constructor.
   */
  public ViewActivator() {
    super();
  }

  /**
   * This method is called upon plug-in activation.
   * 
   * @param context
   *          The bundlecontext.
   * 
   * @throws Exception
   *           The startup exception.
   * 
   * @category AbstractUIPlugin
   */
  @Override
  public void start(final BundleContext context) throws Exception {
    super.start(context);
    // Set only after the superclass start succeeds, so the static accessors never see a
    // half-started plug-in.
    plugin = this;
  }

  /**
   * This method is called when the plug-in is stopped.
   * 
   * @param context
   *          The bundlecontext.
   * 
   * @throws Exception
   *           The shutdown exception.
   * 
   * @category AbstractUIPlugin
   */
  @Override
  public void stop(final BundleContext context) throws Exception {
    // Cleared before the superclass stop, so a call to getImage during shutdown fails fast instead
    // of using a stopped registry.
    plugin = null;
    super.stop(context);
  }

  /**
   * Returns an image descriptor for the image file at the given.
   * 
   * @param path
   *          The filepath.
   * 
   * @return The ImageDescriptor.
   */
  public static ImageDescriptor getImageDescriptor(final String path) {
    return imageDescriptorFromPlugin(PLUGIN_ID, path);
  }

  /**
   * Caches each image in the plug-in registry under its path, so the same icon is created once and
   * disposed with the registry. Requires the plug-in to be started.
   */
  public static Image getImage(final String icon) {
    ImageRegistry registry = plugin.getImageRegistry();
    Image image = registry.get(icon);
    if (image == null) {
      // Uses the bundle's symbolic name rather than PLUGIN_ID, so the lookup follows the bundle
      // that actually loaded this class.
      ImageDescriptor id = imageDescriptorFromPlugin(plugin.getBundle().getSymbolicName(), icon);
      // A path that does not resolve gives a null descriptor here: no image, and nothing cached.
      if (id != null) {
        image = id.createImage();
        registry.put(icon, image);
      }
    }
    return image;
  }
}
