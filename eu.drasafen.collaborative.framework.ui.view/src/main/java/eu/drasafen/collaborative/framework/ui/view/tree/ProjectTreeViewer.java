package eu.drasafen.collaborative.framework.ui.view.tree;

import eu.drasafen.collaborative.framework.common.core.model.GranuleFile;
import eu.drasafen.collaborative.framework.ui.view.utils.TreeViewUtils;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * This class represents the tree instance containing all the project session information (project, granules and resources).
 */
public class ProjectTreeViewer {

	/** Tree viewer */
	private TreeViewer viewer;

	/**
	 * Initiate a new {@link ProjectTreeViewer} instance from a composite parent widget
	 * 
	 * @param parent the potential parent of this tree viewer
	 */
	public ProjectTreeViewer(Composite parent) {
		// Initiate the new viewer object
		viewer = new TreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		// Improve table structure performance
		viewer.setUseHashlookup(true);
		// Manage double click events
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.jface.viewers.IDoubleClickListener#doubleClick(org.eclipse.jface.viewers.DoubleClickEvent)
			 */
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// Single-selection tree, so the first element is the double-clicked node.
				TreeSelection selection = (TreeSelection) event.getSelection();
				Object object = selection.getFirstElement();
				// Only granule files can be opened; projects and granules do nothing on double
				// click.
				if (object instanceof GranuleFile) {
					// Retrieve the project corresponding to this file and open it
					TreeViewUtils.openResource((GranuleFile) object);
				}
			}
		});
	}

	/** Return the viewer instance */
	public TreeViewer getViewer() {
		// Shared by the view for providers, selection and menus.
		return viewer;
	}

	/** Refresh the viewer */
	public void refresh() {
		viewer.refresh();
	}
}
