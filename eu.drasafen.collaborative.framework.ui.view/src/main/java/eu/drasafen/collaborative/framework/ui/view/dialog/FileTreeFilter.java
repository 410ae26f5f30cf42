package eu.drasafen.collaborative.framework.ui.view.dialog;

import java.io.File;
import java.util.List;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Define a filter to show only files that are not in list
 *
 */
public class FileTreeFilter extends ViewerFilter {

	/**
	 * The list is kept by reference, so files added to or removed from it by the caller change
	 * what select() shows on the next refresh.
	 */
	private List<File> filesToExclude;
	
	/**
	 * Default constructor
	 */
	public FileTreeFilter(List<File> filesToExclude) {
		this.filesToExclude = filesToExclude;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ViewerFilter#select(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		boolean res = true;
		
		if(element instanceof File){
			File currentFile = (File)element;
			// Matching relies on File.equals, which compares path strings, so the same file under
			// a different path form is not excluded.
			if(filesToExclude.contains(currentFile)){
				res = false;
			}
		}
		
		return res;
	}

}
