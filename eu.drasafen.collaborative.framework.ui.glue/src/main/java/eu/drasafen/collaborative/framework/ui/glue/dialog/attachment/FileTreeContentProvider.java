package eu.drasafen.collaborative.framework.ui.glue.dialog.attachment;

import java.io.File;

/**
 * Gives the project as the tree root, then the files and folders found under the project folder
 */
public class FileTreeContentProvider extends eu.drasafen.collaborative.framework.ui.glue.dialog.initialization.FileTreeContentProvider {

	public FileTreeContentProvider(File root) {
		super(root);
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// Same single project node as the parent class; any input other than a ProjectTreeRoot
		// fails the cast.
		return new Object[] { ((ProjectTreeRoot) inputElement).getProject() };
	}
}
