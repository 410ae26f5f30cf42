package eu.drasafen.collaborative.framework.ui.glue.dialog.initialization;

import eu.drasafen.collaborative.framework.ui.glue.GlueActivator;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/***
 * Control the content to display in a node
 */
public class FileTreeLabelProvider extends ColumnLabelProvider {

	private final ILabelProvider labelProvider = WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider(); // For the project

	/**
	 * Returns null for any element that is neither a File nor an IProject, which leaves that node
	 * without an icon.
	 */
	public Image getImage(Object element) {
		Image image = null;

		if (element instanceof File) {
			File file = (File) element;
			// The folder or file icon is chosen from the file system at display time, so a path
			// that no longer exists gets the file icon.
			if (file.isDirectory()) {
				image = GlueActivator.getImage("icons/icon_folder.png"); //$NON-NLS-1$
			} else {
				image = GlueActivator.getImage("icons/icon_file.png"); //$NON-NLS-1$
			}
		}
		else if (element instanceof IProject){ // We use the same image for the project as the one displayed in the Project Explorer View
			// Delegated so the project node looks the same as in the Project Explorer, decorations
			// included.
			image = labelProvider.getImage(element);
		}
		return image;
	}

	@Override
	public String getText(Object element) {
		String text ;
		// Only the last path segment is shown, so two files with the same name in different
		// folders read alike.
		if (element instanceof File) {
			text = ((File) element).getName();
		} 
		else if (element instanceof IProject){
			text = labelProvider.getText(element);
		}
		else
			text = super.getText(element);
		return text;
	}

	/** The viewer disposes this provider; the decorating provider goes with it */
	@Override
	public void dispose() {
		labelProvider.dispose();
		super.dispose();
	}
}
