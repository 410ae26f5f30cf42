package eu.drasafen.collaborative.framework.ui.view;

import eu.drasafen.collaborative.framework.ui.glue.service.ProjectStateManager;
import eu.drasafen.collaborative.framework.ui.view.listener.ProjectStateListener;

import org.eclipse.ui.IStartup;

/**
 * StartPlugIn is an extension point that is useful if some processing has to be done as soon as the plug-in is started.
 */
public class StartPlugIn implements IStartup {

  /** Contains generic and shared actions to be executed at plug-in startup */
  @Override
  public void earlyStartup() {
    // Registers a single listener per workbench start, so project state changes reach the view
    // even before it is opened.
    ProjectStateManager.getInstance().addProjectStateListener(new ProjectStateListener());
  }
}
