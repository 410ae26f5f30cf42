package eu.drasafen.collaborative.framework.ui.view.tree;

import eu.drasafen.collaborative.framework.common.core.exceptions.SessionParsingException;
import eu.drasafen.collaborative.framework.common.core.model.Granule;
import eu.drasafen.collaborative.framework.common.core.model.GranuleFile;
import eu.drasafen.collaborative.framework.common.core.utils.SessionUtils;
import eu.drasafen.collaborative.framework.ui.agent.UISourceProvider;
import eu.drasafen.collaborative.framework.ui.glue.utils.GlueUtils;
import eu.drasafen.collaborative.framework.ui.view.editor.ILinkedWithEditorView;
import eu.drasafen.collaborative.framework.ui.view.editor.LinkWithEditorPartListener;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.services.ISourceProviderService;

/**
 * This class represents the project data session view. This view displays information for a selected session project (and its
 * current session). This information includes the project name, the current session and all the granules (with theirs
 * resources) of this project.
 */
public class ProjectDataSessionView extends ViewPart implements ISelectionListener, ILinkedWithEditorView {

	/** The logger */
	private static final Logger logger = Logger.getLogger(ProjectDataSessionView.class);
	/** Tree viewer to display project session information */
	private static ProjectTreeViewer projectTree;
	/** The current selected node (IProject, Granule or GranuleFile) */
	private static Object currentSelectedNode;
	/** The current selected project */
	private static IProject currentProject;

	/** A part listener that allows to synchronize view with editor **/
	private IPartListener2 linkWithEditorPartListener = new LinkWithEditorPartListener(this);

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.part.ViewPart#createPartControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createPartControl(Composite parent) {
		// Initialize Tree
		projectTree = new ProjectTreeViewer(parent);
		// Set grid data
		GridDataFactory.fillDefaults().grab(true, true).applyTo(projectTree.getViewer().getControl());
		// Set content and label providers
		projectTree.getViewer().setLabelProvider(new ProjectDataSessionLabelProvider());
		// Content provider expects a ProjectTreeRoot input, which selectionChanged supplies.
		projectTree.getViewer().setContentProvider(new ProjectDataSessionContentProvider());
		// Add the global selection listener
		getSite().getWorkbenchWindow().getSelectionService().addSelectionListener(this);
		// Register the tree viewer as a selection provider
		getSite().setSelectionProvider(projectTree.getViewer());
		// Create and register the tree's context menu
		MenuManager mm = new MenuManager();
		// Empty menu manager; contributions come from the registration with the site below.
		Menu menu = mm.createContextMenu(projectTree.getViewer().getControl());
		projectTree.getViewer().getControl().setMenu(menu);
		getSite().registerContextMenu(mm, projectTree.getViewer());
		// Initialize the viewer to perform "link with editor"
		getSite().getPage().addPartListener(linkWithEditorPartListener);
	}

	/**
	 * Removes the listeners added in createPartControl and forgets the tree and the project, so
	 * that a view opened again starts from its own tree.
	 */
	@Override
	public void dispose() {
		getSite().getWorkbenchWindow().getSelectionService().removeSelectionListener(this);
		getSite().getPage().removePartListener(linkWithEditorPartListener);
		projectTree = null;
		currentProject = null;
		super.dispose();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
	 */
	@Override
	public void setFocus() {
		projectTree.getViewer().getControl().setFocus();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.ISelectionListener#selectionChanged(org.eclipse.ui.IWorkbenchPart,
	 * org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection newSelection) {
		// Only structured selections are handled, and empty ones leave the saved node unchanged.
		if (newSelection instanceof IStructuredSelection) {
			// Cast the new selection
			IStructuredSelection selection = (IStructuredSelection) newSelection;
			if (!selection.isEmpty()) {
				// Get the main element
				Object mainElement = selection.getFirstElement();
				if (mainElement instanceof Granule) {
					Granule granule = (Granule) mainElement;
					// Get the source provider service
					IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
					if (window != null) {
						// Publishes the lock state of the selected granule so that UI elements
						// depending on this source can update.
						ISourceProviderService service = window.getService(ISourceProviderService.class);
						UISourceProvider sessionSourceProvider = (UISourceProvider) service
								.getSourceProvider(UISourceProvider.CURRENT_GRANULE_LOCK_STATE);
						// Null lock means unlocked; a lock equal to the current user id means
						// locked by this user.
						if (granule.getLock() == null) {
							sessionSourceProvider.setCurrentGranuleLock(UISourceProvider.LockState.UNLOCKED.getValue());
						} else if (granule.getLock().equals(GlueUtils.getCurrentUserId())) {
							sessionSourceProvider.setCurrentGranuleLock(UISourceProvider.LockState.LOCKED_BY_USER.getValue());
						} else {
							sessionSourceProvider.setCurrentGranuleLock(UISourceProvider.LockState.LOCKED_BY_ANOTHER_USER.getValue());
						}
					}
				} else if (mainElement instanceof GranuleFile) {
					GranuleFile file = (GranuleFile) mainElement;
					if (currentProject != null) {
						// Rebuilds the file's absolute path from the project location, its
						// relative path and its name, to find its granule.
						File projectLocation = currentProject.getLocation().toFile().getAbsoluteFile();
						File resource = new File(new File(projectLocation, file.getPath()), file.getName());
						try {
							// Granule file selections depend on a project having been set by an
							// earlier resource selection.
							Granule granule = SessionUtils.getGranuleByName(projectLocation, SessionUtils.getGranuleName(projectLocation,
									resource));
							// Get the source provider service
							IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
							if (window != null) {
								ISourceProviderService service = window.getService(ISourceProviderService.class);
								UISourceProvider sessionSourceProvider = (UISourceProvider) service
										.getSourceProvider(UISourceProvider.CURRENT_GRANULE_LOCK_STATE);
								if (granule.getLock() == null) {
									sessionSourceProvider.setCurrentGranuleLock(UISourceProvider.LockState.UNLOCKED.getValue());
								} else if (granule.getLock().equals(GlueUtils.getCurrentUserId())) {
									sessionSourceProvider.setCurrentGranuleLock(UISourceProvider.LockState.LOCKED_BY_USER.getValue());
								} else {
									sessionSourceProvider.setCurrentGranuleLock(UISourceProvider.LockState.LOCKED_BY_ANOTHER_USER.getValue());
								}
							}
						} catch (SessionParsingException spe) {
							logger.error(spe.getMessage(), spe);
						}
					}
				} else {
					// Try to get the IResource associated to the selected element
					IResource resource = Platform.getAdapterManager().getAdapter(mainElement, IResource.class);
					// Check if the resource has changed
					if (resource != null && currentProject != resource.getProject()) {
						currentProject = resource.getProject();
						logger.debug(">>> SET NEW INPUT");
						projectTree.getViewer().setInput(new ProjectTreeRoot(resource.getProject()));
					}
				}
				// Save the current selection
				currentSelectedNode = mainElement;
			}
		}
	}

	/** Refresh the tree session data */
	public static void refreshView() {
		// Static so the project state listener can call it without a view reference.
		logger.debug("===> REFRESH PROJECT DATA SESSION VIEW");
		// Does nothing before the view has been created.
		if (projectTree != null) {
			// Save the previous selection
			TreeSelection currentSelection = (TreeSelection) projectTree.getViewer().getSelection();
			// Refresh the viewer
			projectTree.getViewer().refresh();
			// Restore the previous selection
			projectTree.getViewer().setSelection(currentSelection, true);
		}
	}

	/** Return the current selected node */
	public static Object getCurrentSelectedNode() {
		return currentSelectedNode;
	}

	/** Return the current selected project */
	public static IProject getCurrentProject() {
		return currentProject;
	}

	/**
	 * Selects the granule file of the file opened in the active editor, only while this view is
	 * visible.
	 */
	@Override
	public void editorActivated(IEditorPart activeEditor) {
		// Check if this view is visible
		if (getViewSite().getPage().isPartVisible(this)) {
			// Read this new selection and check if it really points to an existing file
			if (activeEditor.getEditorInput() != null) {
				try {
					IFile actualFile = ResourceUtil.getFile(activeEditor.getEditorInput());
					if (actualFile != null) {
						// Get the resource project location and the session file
						File resourceProjectLocation = actualFile.getProject().getLocation().toFile().getAbsoluteFile();
						// Files in projects without a session file are ignored.
						File sessionFile = SessionUtils.getSessionFileFrom(resourceProjectLocation);
						// Check if the session file is valid and the file corresponds to a granule
						if (sessionFile != null) {
							// Get a granule object
							File resource = actualFile.getLocation().toFile();
							// Retrieve the related granule name and grab the object
							String granuleName = SessionUtils.getGranuleName(resourceProjectLocation, resource);
							// Files that belong to no granule are not selected.
							if (granuleName != null) {
								Granule granule = SessionUtils.getGranuleByName(resourceProjectLocation, granuleName);
								// Create a corresponding granule file
								GranuleFile granuleFile = new GranuleFile();
								// Parent of the project-relative path, e.g. "src/a/B.java" gives
								// "src/a"; a file at the project root gives null, stored as "".
								String relativePath = new File(resourceProjectLocation.toURI().relativize(resource.toURI()).getPath()).getParent();
								granuleFile.setPath(relativePath == null ? "" : relativePath);
								granuleFile.setName(resource.getName());
								// Finally select the right object to link selection of this view
								projectTree.getViewer().setSelection(
										new TreeSelection(new TreePath(new Object[] { actualFile.getProject(), granule, granuleFile })), true);
							}
						}
					}
				} catch (SessionParsingException spe) {
					// Parsing failures leave the current selection unchanged.
					logger.error("Enable to retrieve the granule name of the resource corresponding to the selected file", spe);
				}
			} else {
				// A null editor input is logged and no selection is made.
				logger.warn("The active editor input is null");
			}
		}
	}

}
