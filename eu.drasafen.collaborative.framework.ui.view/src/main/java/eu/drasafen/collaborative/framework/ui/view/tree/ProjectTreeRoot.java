package eu.drasafen.collaborative.framework.ui.view.tree;

import org.eclipse.core.resources.IProject;

/**
 * This class defines the top level node of a project tree root, typically this root node will match with a project
 */
public class ProjectTreeRoot {

	/** The root project */
	private final IProject project;

	/**
	 * Initiate a new {@link ProjectTreeRoot} instance
	 * 
	 * @param project the project parent (or the root node)
	 */
	public ProjectTreeRoot(IProject project) {
		// Project may be null; the content provider then shows no node.
		this.project = project;
	}

	/** Return the root project */
	public IProject getProject() {
		return project;
	}

}
