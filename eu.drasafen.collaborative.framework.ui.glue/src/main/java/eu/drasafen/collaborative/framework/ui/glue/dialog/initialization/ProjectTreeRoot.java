package eu.drasafen.collaborative.framework.ui.glue.dialog.initialization;

import org.eclipse.core.resources.IProject;

/***
 * Object which is added as a main root in the proper view
 */
public class ProjectTreeRoot {

	/**
	 * Wraps the project so the tree input differs from the project node shown beneath it.
	 */
	private final IProject project;

	public ProjectTreeRoot(final IProject project) {
		this.project = project;
	}

	public IProject getProject() {
		return project;
	}
}
