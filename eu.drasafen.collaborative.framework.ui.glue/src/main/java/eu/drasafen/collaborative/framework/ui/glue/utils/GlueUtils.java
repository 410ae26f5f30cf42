package eu.drasafen.collaborative.framework.ui.glue.utils;

import eu.drasafen.collaborative.framework.common.core.exceptions.SessionParsingException;
import eu.drasafen.collaborative.framework.common.core.utils.SessionUtils;
import eu.drasafen.collaborative.framework.ui.agent.CredentialsManager;
import eu.drasafen.collaborative.framework.ui.agent.UISourceProvider;
import eu.drasafen.collaborative.framework.ui.glue.service.ProjectStateManager;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.services.ISourceProviderService;

/** 
 * {@link eu.drasafen.collaborative.framework.ui.glue.utils.GlueUtils} gives access to useful methods in order to update the UI
 * 
 */
public final class GlueUtils {
	/** Class logger */
	private static Logger log = Logger.getLogger(GlueUtils.class);
	
	/** The global variable for the main title of the application */
	private static String mainTitle = "Process Management Tool Editor";
	
	/** The additional information about the connection state of the application */
	private static String connectionStateTitle = "";
	
	/** The additional information about the session state of the application */
	private static String sessionStateTitle = "";
	
	/**
	 * Utility class does not require a default constructor
	 */
	private GlueUtils() {
		throw new UnsupportedOperationException();
	}
	
	private static IWorkbenchPage getActivePage() {
		IWorkbenchPage page = null;
		final IWorkbench iworkbench = PlatformUI.getWorkbench();
		if (iworkbench != null) {
			final IWorkbenchWindow iworkbenchwindow = iworkbench.getActiveWorkbenchWindow();
			if (iworkbenchwindow != null) {
				page = iworkbenchwindow.getActivePage();
			}
		}
		return page;
	}
	
	/**
	 * Retrieve the current active editor part 
	 * @return The current active editor part 
	 */
	public static IEditorPart  getActiveEditorPart() {
		IEditorPart part = null;
		final IWorkbenchPage page = getActivePage();
		if (page != null) {
			part = page.getActiveEditor();
		}
		else {
			log.warn("The active page is null");
		}
		
		return part;
	}
	
	private static IEditorInput getActiveEditorInput() {
		IEditorInput input = null;
		final IEditorPart part = getActiveEditorPart();
		if (part != null) {
			input = part.getEditorInput();
		}
		else {
			log.warn("The active aditor part is null");
		}
		
		return input;
	}
	
	private static IFile getCurrentResourceIFile() {
		IFile actualFile = null;
		IEditorInput input = getActiveEditorInput();
		if (input != null) {
			actualFile = ResourceUtil.getFile(input);
		}
		else {
			log.warn("The active editor input is null");
		}
		
		return actualFile;
	}
	
	private static IProject getCurrentResourceProject() {
		IProject actualProject = null;
		IFile actualFile = getCurrentResourceIFile();
		if (actualFile != null) {
			actualProject = actualFile.getProject();
		}
		else {
			log.warn("The current resource IFile object is null");
		}
		
		return actualProject; 
	}
	
	/**
	 * Update the provided project properties in order to set the resource as a read-only one. The 
	 * granule name is provided in order to retrieve all resources concerned by
	 * @param pReadOnly The flag used to set the resource as a read-only one. <code>true</code> signifies a read-only resource, and <code>false</code>
	 * to the contrary 
	 * @param pProject The project containing the resources that have to be set as a read-only one
	 * @param pGranuleName The granule name 
	 */
	public static void setGranuleReadOnly(boolean pReadOnly, IProject pProject, String pGranuleName) {
		// The project must be non-null with a local location, otherwise this throws before any
		// error handling.
		File projectLocation = pProject.getLocation().toFile().getAbsoluteFile();
		try {
			List<File> resources = SessionUtils.getResourcesByGranule(projectLocation, pGranuleName);
			for(File resource : resources) {
				// Files stay readable either way; only write permission follows the flag.
				resource.setReadable(true);
				resource.setWritable(!pReadOnly);
			}
			
			ResourceAttributes attributes = new ResourceAttributes();
			// Only the project resource itself gets these attributes; the granule files were
			// changed directly on disk above.
			attributes.setReadOnly(pReadOnly);
			attributes.setExecutable(true);
			pProject.setResourceAttributes(attributes);
			// The refresh makes the workspace pick up the permission changes made through
			// java.io.File.
			pProject.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
		} 
		catch (CoreException ce) {
			log.error("An error occured during the resource attributes modification or during the project refreshment", ce);
		} 
		catch (SessionParsingException spe) {
			log.error("An error occured during the session file parsing", spe);
		}
	}

	
	/**
	 * Reload the current resource opened from the selected project
	 */
	public static void reloadCurrentResource() {
		IProject project = getCurrentResourceProject();
		if (project != null) {
			try {
				project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
				// Reopening with activate false reuses the current input and editor id; the active
				// page and editor part are assumed non-null here since a project was found through
				// them.
				getActivePage().openEditor(getActiveEditorInput(), getActiveEditorPart().getSite().getId(), false);
			}
			catch (PartInitException pie) {
				log.error("Enable to open editor", pie);
			} 
			catch (CoreException ce) {
				log.error("Enable to open editor", ce);
			}
		}
	}
	
	/**
	 * Check if any resource is dirty or not in the workbench
	 * @return <code>true</code> if any resource is dirty, and <code>false</code> otherwise
	 */
	public static boolean isResourceDirty() {
		boolean resourceDirty = false;
		// Get the active window
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window != null) {
			// Iterate over the active pages
			IWorkbenchPage[] pages = window.getPages();
			// Both loops stop at the first dirty editor found.
			for (int i=0;i<pages.length && !resourceDirty;i++) {
				IWorkbenchPage page = pages[i];
				
				// Iterates over the dirty editors
				IEditorPart[] editors = page.getDirtyEditors();
				for (int j=0;j<editors.length && !resourceDirty;j++) {
					IEditorPart editor = editors[j];
					
					// Check if there is at least one dirty editor opened
					if (editor.isDirty()) {
						resourceDirty = true;
					}
				}
			}
		} else {
			log.warn("The active workbench window is null");
		}
		
		return resourceDirty;
	}

	
	/**
	 * Notify all the listeners of a change to their project state
	 */
	public static void notifyListenersForChange() {
		ProjectStateManager.getInstance().projectStateChanged();
	}
	
	/**
	 * Get the current login user name.
	 * @return the current user name. 
	 */
	public static String getCurrentUserId()	{
		return CredentialsManager.getLogin();
	}
	
	/**
	 * Update the variable specified by <code>pVariableName</code> with the provided value <code>pValue</code>
	 * @param pVariableName The name of the variable to be updated
	 * @param pValue The value that has to be assigned to the variable
	 */
	public static void updateGlobalVariable(String pVariableName, int pValue) {
		// Retrieve the variable object
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window != null) {
			ISourceProviderService service = window.getService(ISourceProviderService.class);
			if (service != null) {
				// Update the variable according to the expected target 
				if(UISourceProvider.SESSION_STATE.equals(pVariableName)) {
					UISourceProvider sessionSourceProvider = (UISourceProvider)service.getSourceProvider(UISourceProvider.SESSION_STATE);
					sessionSourceProvider.setCurrentSessionLog(pValue);
					
					// Update additional information for the session state into the main title
					if(UISourceProvider.LogState.LOGGED_IN.getValue() == pValue) {
						// The title is recomputed on every session update, so it shows the login
						// current at that moment.
						sessionStateTitle = "Logged in with: " + GlueUtils.getCurrentUserId();
					}
					else {
						sessionStateTitle = "Logged out";
					}
					// The title is rebuilt from both stored parts, so updating one keeps the
					// other's last text.
					updateApplicationTitleBar();
				}
				else if(UISourceProvider.CURRENT_CONNECTION_STATE.equals(pVariableName)) {
					UISourceProvider sessionSourceProvider = (UISourceProvider)service.getSourceProvider(UISourceProvider.CURRENT_CONNECTION_STATE);
					sessionSourceProvider.setCurrentConnectionState(pValue);
					
					// Update additional information for the connection state into the main title
					if(UISourceProvider.ConnectionState.OK.getValue() == pValue) {
						connectionStateTitle = "Connected to the Server";
					}
					else {
						connectionStateTitle = "Not connected to the Server";
					}
					updateApplicationTitleBar();
				}
				else if(UISourceProvider.CURRENT_PROJECT_MANAGEMENT_STATE.equals(pVariableName)) {
					// Management and resource states change only the provider, not the title bar.
					UISourceProvider sessionSourceProvider = (UISourceProvider)service.getSourceProvider(UISourceProvider.CURRENT_PROJECT_MANAGEMENT_STATE);
					sessionSourceProvider.setCurrentProjectManagement(pValue);
				}
				else if(UISourceProvider.CURRENT_RESOURCE_SESSION_STATE.equals(pVariableName)) {
					UISourceProvider sessionSourceProvider = (UISourceProvider)service.getSourceProvider(UISourceProvider.CURRENT_RESOURCE_SESSION_STATE);
					sessionSourceProvider.setCurrentResourceMembership(pValue);
				}
			}
		}
	}
	
	/**
	 * Update the title bar of the current application with the connection and session state information
	 */
	private static void updateApplicationTitleBar() {
		String titleBar = mainTitle;
		// Empty parts are left out so no dangling separator appears, e.g. only a connection state
		// gives "Process Management Tool Editor - Connected to the Server".
		if(!connectionStateTitle.equals("")) {
			titleBar += " - " + connectionStateTitle;
		}
		if(!sessionStateTitle.equals("")) {
			titleBar += " > " + sessionStateTitle;
		}
		// This assumes an active window exists; the caller checked it only before its own work.
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().setText(titleBar);
	}
}
