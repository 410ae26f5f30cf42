package eu.drasafen.collaborative.framework.ui.glue.dialog.attachment;

import eu.drasafen.collaborative.framework.ui.glue.GlueActivator;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * 
 * Provide the text and the image to be displayed on a (file/folder) tree node 
 *
 */
public class FileTreeLabelProvider extends ColumnLabelProvider {
	private final ILabelProvider labelProvider = WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider();

	@Override
	public Image getImage(Object element) {
		Image image = null;
		
		// Folder and file icons come from the plugin; project nodes use the decorated workbench
		// image instead.
		if (element instanceof File) {
			// it is a directory
			if (((File) element).isDirectory()) {
				image = GlueActivator.getImage("icons/icon_folder.png");
			} else {
				// it is a file
				image = GlueActivator.getImage("icons/icon_file.png");
			}
		} else if (element instanceof IProject) {
			// it is a project so return the project image instead
			image = labelProvider.getImage(element);
		}		
		return image;
	}

	@Override
	public String getText(Object element) {
		String text = null;
		
		if (element instanceof File) {
			text = ((File) element).getName();
		} else if (element instanceof IProject) {
			text = labelProvider.getText(element);
		} else {
			// Anything that is neither File nor IProject falls back to the default label from
			// toString.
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
