/*
 * Hides the session file, named from SessionUtils' name and extension constants, from a JFace
 * viewer; every other element, file or not, passes.
 */
package eu.drasafen.collaborative.framework.ui.view.cnf;

import eu.drasafen.collaborative.framework.common.core.utils.SessionUtils;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class DataSessionFilter extends ViewerFilter{
	
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		boolean res = true;
		if(element instanceof IFile){
			IFile file = (IFile) element;
			String fileName = SessionUtils.SESSION_FILE_NAME + "." + SessionUtils.SESSION_FILE_EXTENSION_NAME;
			// Exact, case-sensitive match on the bare name, so a session file in any folder is
			// hidden.
			res = !(fileName.equals(file.getName()));
		}
		return res;
	}

}
