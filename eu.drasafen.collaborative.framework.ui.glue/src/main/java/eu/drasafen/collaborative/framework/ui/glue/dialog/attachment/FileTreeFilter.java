package eu.drasafen.collaborative.framework.ui.glue.dialog.attachment;

import java.io.File;
import java.util.List;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * This class represents a filter rule that is applied on the tree nodes displayed to exclude the previously added file from being 
 * attached once again
 * 
 *
 */
public class FileTreeFilter extends ViewerFilter {
	private List<File> filesToExclude;

	public FileTreeFilter(List<File> filesToExclude) {
		this.filesToExclude = filesToExclude;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		boolean res = true;

		// Only File elements can be hidden; project nodes and other elements are always shown.
		if (element instanceof File) {
			// passed file
			File currentFile = (File) element;

			// exclude the file if it is present in list of files to exclude
			if (filesToExclude.contains(currentFile)) {
				res = false;
			}
		}
		return res;
	}

}
