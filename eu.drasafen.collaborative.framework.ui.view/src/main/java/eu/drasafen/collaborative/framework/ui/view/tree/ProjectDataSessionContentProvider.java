/*
 * Fills the session view's tree with three levels: a ProjectTreeRoot input gives its project as
 * the only top node, a project gives the granules SessionUtils reads from its folder, and a
 * granule gives its files. The viewer calls getElements with the input, then getChildren for each
 * node it expands. hasChildren reuses getChildren, so each check calls SessionUtils.getGranules
 * again. A parse failure is logged and the project shows no children.
 */
package eu.drasafen.collaborative.framework.ui.view.tree;

import eu.drasafen.collaborative.framework.common.core.exceptions.SessionParsingException;
import eu.drasafen.collaborative.framework.common.core.model.Granule;
import eu.drasafen.collaborative.framework.common.core.utils.SessionUtils;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content provider to fill the tree of the project data session view
 */
public class ProjectDataSessionContentProvider implements ITreeContentProvider {

	private static Logger log = Logger.getLogger(ProjectDataSessionContentProvider.class);
	/** The root of this project tree */
	ProjectTreeRoot root = null;

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#dispose()
	 */
	@Override
	public void dispose() {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	@Override
	public Object[] getElements(Object element) {
		// Stays null when the input is null or holds no project.
		Object[] result = (Object[]) null;
		if (element != null) {
			// The input must be a ProjectTreeRoot; any other type throws ClassCastException here.
			root = (ProjectTreeRoot) element;
			if (root.getProject() != null) {
				result = new Object[] { root.getProject() };
			}
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
	 */
	@Override
	public Object[] getChildren(Object element) {
		Object[] res = (Object[]) null;
		if (element instanceof IProject) {
			try {
				IProject project = (IProject) element;
				// A project whose location cannot be determined gives no children instead of
				// failing.
				if (project.getLocation() != null && project.getLocation().toFile() != null) {
					List<Granule> granules = SessionUtils.getGranules(project.getLocation().toFile());
					if (granules != null) {
						Iterator<Granule> iterator = granules.iterator();
						while (iterator.hasNext()) {
							Granule granule = iterator.next();
							// The configuration granule is dropped so it never shows as a node;
							// removing through the iterator avoids a
							// ConcurrentModificationException, and every granule with that name
							// goes.
							if (SessionUtils.CONFIGURATION_GRANULE_NAME.equals(granule.getName())) {
								iterator.remove();
							}
						}
						res = granules.toArray();
					}
				}
			} catch (SessionParsingException spe) {
				log.error(spe.getMessage(), spe);
			}
		} else if (element instanceof Granule) {
			Granule granule = (Granule) element;
			res = granule.getFiles().toArray();
		}
		return res;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
	 */
	@Override
	public Object getParent(Object element) {
		// No parent is ever reported, so code that selects a node here passes the full TreePath
		// from project to file.
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
	 */
	@Override
	public boolean hasChildren(Object element) {
		Object[] children = getChildren(element);
		// Null and an empty array both mean a leaf; a GranuleFile, for example, gets null from
		// getChildren and so shows no expand arrow.
		return children == null ? false : children.length > 0;
	}

}
