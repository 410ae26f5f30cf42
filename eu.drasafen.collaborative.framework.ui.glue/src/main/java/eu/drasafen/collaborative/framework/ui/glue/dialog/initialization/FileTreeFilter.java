/*
 * Hides any File in the caller's exclusion list from the tree, while elements that are not Files
 * always pass.
 */
package eu.drasafen.collaborative.framework.ui.glue.dialog.initialization;

import java.io.File;
import java.util.List;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/***
 * to exclude already selected or session file
 */
public class FileTreeFilter extends ViewerFilter {

	private List<File> filesToExclude;

	public FileTreeFilter(List<File> filesToExclude) {
		this.filesToExclude = filesToExclude;
	}

	public boolean select(Viewer viewer, Object parentElement, Object element) {
		boolean res = true;
		if (element instanceof File){
			File currentFile = (File) element;
			// Lookup uses File.equals on paths and reads the list live, so later caller edits
			// apply on the next refilter.
			if (filesToExclude.contains(currentFile))
				res = false;
		}
		return res;
	}

}
