package eu.drasafen.collaborative.framework.ui.glue.dialog.attachment;

import org.eclipse.core.resources.IProject;

/**
 * This class represents a tree with the project as a node(root)
 * 
 *
 */
public class ProjectTreeRoot {
	/**
	 * Wraps the project so the tree input is distinct from the project node it shows; the project
	 * may be null if none is selected.
	 */
	private final IProject project;

	public ProjectTreeRoot(IProject project) {
		this.project = project;
	}

	public IProject getProject() {
		return project;
	}
}
