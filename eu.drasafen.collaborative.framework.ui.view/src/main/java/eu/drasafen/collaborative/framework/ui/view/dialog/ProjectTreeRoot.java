package eu.drasafen.collaborative.framework.ui.view.dialog;

import org.eclipse.core.resources.IProject;

/**
 * Define the object to add in order to support the project tree viewer
 *
 */
public class ProjectTreeRoot {

	private final IProject project;

	/**
	 * Wraps the project so the tree's input is a distinct type from the project and file nodes.
	 */
	public ProjectTreeRoot(IProject project) {
		this.project = project;
	}

	public IProject getProject() {
		return project;
	}
}
