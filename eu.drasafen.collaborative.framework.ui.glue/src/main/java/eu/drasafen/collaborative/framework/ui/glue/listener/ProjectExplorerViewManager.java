package eu.drasafen.collaborative.framework.ui.glue.listener;

import eu.drasafen.collaborative.framework.common.core.exceptions.SessionParsingException;
import eu.drasafen.collaborative.framework.common.core.model.Granule;
import eu.drasafen.collaborative.framework.common.core.utils.SessionUtils;
import eu.drasafen.collaborative.framework.ui.agent.UISourceProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.ISourceProviderService;

/**
 * This class manages operations in the Project Explorer View related to the UI core
 * 
 */
public class ProjectExplorerViewManager implements ISelectionListener  {
	/** Class logger */
	private static Logger logger = Logger.getLogger(ProjectExplorerViewManager.class);
	
	/** Last project selected */
	private static IProject selectedProject;
	
	/**
	 * Constructor
	 */
	public ProjectExplorerViewManager() {
	}

	/**
	 * Update the selected project and its corresponding management state 
	 * if it has changed on the Project Explorer View
	 */
	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection pSelection) {
		// Non-structured selections are ignored, so the last selected project and its management
		// state stay unchanged.
		if (pSelection instanceof IStructuredSelection) {
			IStructuredSelection selection = (IStructuredSelection)pSelection;
         	if (selection.isEmpty() == false) {
         		Object mainElement =  selection.getFirstElement();
         		// Going through the adapter manager lets elements that are not resources
         		// themselves, but adapt to one, still select their project.
         		IResource resource = Platform.getAdapterManager().getAdapter(mainElement, IResource.class);
         		if(resource != null) {
                 	// Retrieve the selected project
         			selectedProject = resource.getProject();
         			
         			// If a project is selected, retrieve its session state
         			if(selectedProject != null) {
                     	// Retrieve the variable object
    					IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    					// Without an active window the project is still recorded as selected, but
    					// the management state is left as it was.
    					if (window != null) {
    						ISourceProviderService service = window.getService(ISourceProviderService.class);
    						// The service and provider are cast without checks; if either is
    						// missing this throws instead of skipping the update.
    						UISourceProvider sessionSourceProvider = (UISourceProvider)service.getSourceProvider(UISourceProvider.CURRENT_PROJECT_MANAGEMENT_STATE);
    						
    						// Update the variable
    						if(selectedProject.getLocation() != null && selectedProject.getLocation().toFile() != null) {
        						// The management state depends only on whether a session file
        						// exists in the project folder, not on its content.
        						if(SessionUtils.isSessionFileExistsIn(selectedProject.getLocation().toFile().getAbsoluteFile())) {
         							sessionSourceProvider.setCurrentProjectManagement(UISourceProvider.ManagementState.MANAGED_BY_SERVER.getValue());
        			    		}
            					else {
             						sessionSourceProvider.setCurrentProjectManagement(UISourceProvider.ManagementState.NOT_MANAGED_BY_SERVER.getValue());
            					}
    						}
    					}
         			}
         		}
         	}
		}
	}
	
	/**
	 * Retrieve the last project selected
	 * @return the project selected
	 */
	public static IProject getSelectedProject() {
		// The value is shared by all instances and keeps the last project seen, even after that
		// project is closed or deleted.
		return selectedProject;
	}

	/**
	 * Retrieve the location of the provided project
	 * @param pProject The project
	 * @return the location of the provided project
	 */
	public static File getProjectLocation(IProject pProject) {
		// Null comes back when the project is null or has no local file-system location.
		File projectLocation = null;
		if(pProject != null && pProject.getLocation() != null && pProject.getLocation().toFile() != null) {
			projectLocation = pProject.getLocation().toFile().getAbsoluteFile();
		}
		return projectLocation;
	}
	
	/**
	 * Retrieve the UID value of the provided project
	 * @param pProject The project
	 * @return the UID value of the provided project
	 */
	public static Long getProjectUID(IProject pProject) {
		// Null means either no location or an unreadable session file; callers cannot tell these
		// apart.
		Long projectUID = null;
		File projectLocation = getProjectLocation(pProject);
		if(projectLocation != null) {
			try {
				projectUID = SessionUtils.getProjectUID(projectLocation);
			}
			catch (SessionParsingException spe) {
				// do nothing because the assigned value is the default one
			}
		}
		return projectUID;
	}
	
	/**
	 * Retrieve the list of project configuration files for the provided project
	 * @param pProject The project
	 * @return the list of project configuration files for the provided project
	 */
	public static List<File> getProjectConfigurationFiles(IProject pProject) {
		List<File> files = new ArrayList<File>();
		if(pProject != null) {
			// Only the project description file is listed, so the list has at most one entry and
			// is empty for a null project or one with no location.
			IPath iPath = pProject.getFile(IProjectDescription.DESCRIPTION_FILE_NAME).getLocation();
			if(iPath != null) {
				files.add(iPath.toFile().getAbsoluteFile());
			}
		}
		return files;
	}
	
	
	
	/**
	 * Retrieve the granules of the provided project
	 * @param pProject The project
	 * @return the granule list contained into the provided project
	 */
	public static List<Granule> getProjectGranules(IProject pProject) {
		// Null comes back on a parse failure; a null project reaches getName in the catch and
		// throws there.
		List<Granule> granules = null;
		try {
			granules = SessionUtils.getGranules(getProjectLocation(pProject));
		} 
		catch (SessionParsingException spe) {
			logger.error("An error occurred during the retrieval of the [" + pProject.getName() + "] project", spe);
		}
		return granules;
	}
	
	
	/**
	 * Returns false when the project has no location instead of asking SessionUtils with a null
	 * folder.
	 */
	public static boolean isSessionFileExists(IProject pProject) {
		boolean res = false;
		if(getProjectLocation(pProject) != null) {
			res = SessionUtils.isSessionFileExistsIn(getProjectLocation(pProject));
		}
		return res;
	}
}
