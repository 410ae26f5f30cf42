/*
 * Records this bundle instance and its context when the bundle starts, and clears both when it
 * stops. It also logs the OSGi register and unregister service events passed to it as a
 * ServiceListener. getDefault exposes the instance only between start and stop, and getLogger
 * shares one log4j logger with the package's other classes.
 */
package eu.drasafen.collaborative.framework.ui.agent.login;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The activator class controls the plug-in life cycle
 */
public class LoginActivator implements BundleActivator, ServiceListener {

  ServiceTracker<ILogin, ?> loginServiceTracker;
  // The context
  private BundleContext fContext;
  // The shared instance
  private static LoginActivator BUNDLE;
  private static Logger logger = Logger.getLogger(LoginActivator.class);

  /*
   * (non-Javadoc)
   * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext )
   */
  @Override
  public void start(final BundleContext context) throws Exception {
    BUNDLE = this;
    logger.info("Bundle " + context.getBundle().getSymbolicName() + " started");
    // serviceChanged reads this context, so events must arrive between start and stop.
    this.fContext = context;
  }

  /*
   * (non-Javadoc)
   * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext )
   */
  @Override
  public void stop(final BundleContext context) throws Exception {
    this.fContext = null;
    BUNDLE = null;
    logger.info("Bundle " + context.getBundle().getSymbolicName() + " stopped");
  }

  /**
   * Returns the shared instance
   * @return the shared instance
   */ 
  public static LoginActivator getDefault() {
    // Returns null before start and after stop.
    return BUNDLE;
  }

  /*
   * (non-Javadoc)
   * @see org.osgi.framework.ServiceListener#serviceChanged(org.osgi.framework
   * .ServiceEvent)
   */
  @Override
  public void serviceChanged(final ServiceEvent event) {
    final int type = event.getType();

    // Only REGISTERED and UNREGISTERING are logged; MODIFIED and any other type falls to default
    // and is ignored.
    switch (type) {
    case (ServiceEvent.REGISTERED):
      logger.info("Bundle " + this.fContext.getBundle().getSymbolicName()
          + " got REGISTER event");
      break;
    case (ServiceEvent.UNREGISTERING):
      logger.info("Bundle " + this.fContext.getBundle().getSymbolicName()
          + " got UNREGISTER event");
      break;
    default:
      break;
    }
  }

  /**
   * @return logger
   */
  public static Logger getLogger() {
    // LoginConsumer writes its messages through this static logger.
    return logger;
  }
}
