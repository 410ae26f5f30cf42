/*
 * Supplies icons and names for the tree in the granule files dialog. File elements get a folder or
 * file icon from ViewActivator and their last path segment as text. Project elements are handed to
 * a decorating workbench label provider. Any other element gets no icon and the column provider's
 * default text.
 */
package eu.drasafen.collaborative.framework.ui.view.dialog;

import eu.drasafen.collaborative.framework.ui.view.ViewActivator;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class FileTreeLabelProvider extends ColumnLabelProvider {

	private final ILabelProvider labelProvider = WorkbenchLabelProvider
			.getDecoratingWorkbenchLabelProvider();

	@Override
	public Image getImage(Object element) {
		Image image;
		if (element instanceof File) {
			if (((File) element).isDirectory()) {
				image = ViewActivator.getImage("icons/icon_folder.png");
			} else {
				image = ViewActivator.getImage("icons/icon_file.png");//$NON-NLS-1$
			}
		} else if (element instanceof IProject) {
			// The decorating provider is held per instance and released in dispose.
			image = labelProvider.getImage(element);
		} else {
			image = null;
		}
		return image;
	}

	@Override
	public String getText(Object element) {
		String text;
		if (element instanceof File) {
			text = ((File) element).getName();
		} else if (element instanceof IProject) {
			text = labelProvider.getText(element);
		} else {
			// The inherited default gives the element's toString, or an empty string for null.
			text = super.getText(element);
		}
		return text;
	}

	/** The viewer disposes this provider; the decorating provider goes with it */
	@Override
	public void dispose() {
		labelProvider.dispose();
		super.dispose();
	}
}
