/*
 * Each project state change makes the session view re-read its tree, or does nothing if no view
 * has built one.
 */
package eu.drasafen.collaborative.framework.ui.view.listener;

import eu.drasafen.collaborative.framework.ui.glue.service.IProjectStateListener;
import eu.drasafen.collaborative.framework.ui.view.tree.ProjectDataSessionView;

public class ProjectStateListener implements IProjectStateListener {

	/* (non-Javadoc)
	 * @see eu.drasafen.collaborative.framework.ui.glue.service.IProjectStateListener#updateProjectState()
	 */
	@Override
	public void updateProjectState() {
		ProjectDataSessionView.refreshView();
	}

}
