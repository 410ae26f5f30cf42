package eu.drasafen.collaborative.framework.ui.glue.dialog.initialization;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/***
 * Gives the project as the tree root, then the files and folders found under the project folder
 */
public class FileTreeContentProvider implements ITreeContentProvider {

	private final File root;

	/**
	 * @param root the folder of the project shown as the tree root
	 */
	public FileTreeContentProvider(File root) {
		this.root = root;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		return new Object[] { ((ProjectTreeRoot) inputElement).getProject() };
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		File[] children = null;
		if (parentElement instanceof IProject) {
			// The project node lists the constructor's root folder, not the project's own
			// resources.
			children = root.listFiles();
		} else if (parentElement instanceof File) {
			children = ((File) parentElement).listFiles();
		}
		// listFiles gives null for a plain file or on an I/O error; both become an empty array,
		// making the node a leaf.
		return children != null ? children : new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		return element instanceof File ? ((File) element).getParentFile() : null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return getChildren(element).length > 0;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
