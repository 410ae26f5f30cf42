/*
 * Gives each session tree node its icon and text. A granule's icon depends on whether its lock is
 * free, held by the current user or held by someone else; granule files get one fixed icon;
 * projects get the workbench's decorated icon and name. The workbench provider made in the
 * constructor is disposed along with this one.
 */
package eu.drasafen.collaborative.framework.ui.view.tree;

import eu.drasafen.collaborative.framework.common.core.model.Granule;
import eu.drasafen.collaborative.framework.common.core.model.GranuleFile;
import eu.drasafen.collaborative.framework.ui.glue.utils.GlueUtils;
import eu.drasafen.collaborative.framework.ui.view.ViewActivator;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Label provider to apply different styles to nodes of the project data session view
 */
public class ProjectDataSessionLabelProvider extends ColumnLabelProvider {

	/**
	 * Decorating workbench provider used only for project nodes.
	 */
	private final ILabelProvider labelProvider;

	/**
	 * Initiate a new instance of {@link ProjectDataSessionLabelProvider}
	 */
	public ProjectDataSessionLabelProvider() {
		labelProvider = WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ColumnLabelProvider#getImage(java.lang.Object)
	 */
	@Override
	public Image getImage(Object element) {
		// Types other than the three below get no icon.
		Image image = null;

		if (element instanceof Granule) {
			Granule granule = (Granule) element;
			// A null lock means free. Otherwise the lock is compared with the current user id: a
			// lock "u1" seen by user "u2" picks the locked-by-another-user icon.
			if (granule.getLock() == null) {
				image = ViewActivator.getImage("icons/granule.png");
			} else if (!granule.getLock().equals(GlueUtils.getCurrentUserId())) {
				image = ViewActivator.getImage("icons/granule_locked_by_another_user.png");
			} else if (granule.getLock().equals(GlueUtils.getCurrentUserId())) {
				image = ViewActivator.getImage("icons/granule_locked_by_user.png");
			} else {
				image = ViewActivator.getImage("icons/granule_green.png");
			}
		} else if (element instanceof GranuleFile) {
			image = ViewActivator.getImage("icons/resource.png");
		} else if (element instanceof IProject) {
			// Projects use the workbench icon so they look as they do in other resource views,
			// decorations included.
			image = labelProvider.getImage(element);
		}

		return image;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ColumnLabelProvider#getText(java.lang.Object)
	 */
	@Override
	public String getText(Object element) {
		String text = "";

		if (element instanceof Granule) {
			text = ((Granule) element).getName();
		} else if (element instanceof GranuleFile) {
			text = ((GranuleFile) element).getName();
		} else if (element instanceof IProject) {
			text = labelProvider.getText(element);
		} else {
			// Other elements fall back to the default text, which is toString or "" for null.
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
