/*
 * Publishes the project selected in the project explorer to the project management server as a new
 * managed project. execute refuses to run while GlueUtils reports unsaved resources. Otherwise the
 * synchronized initializeProject handles a name that clashes with an existing server project, asks
 * the user to split files into granules, and creates the project on the server. It then uploads
 * each granule, plus a final configuration granule, as in-memory zip archives. If the project kept
 * its own name, the archive returned by the last upload is unpacked over the local project, the
 * management state becomes MANAGED_BY_SERVER, and the team repository provider is mapped. If the
 * name changed, the user is only asked to reload the project.
 */
package eu.drasafen.collaborative.framework.ui.glue.commands;

import eu.drasafen.collaborative.framework.common.core.exceptions.RepositoryConnectionException;
import eu.drasafen.collaborative.framework.common.core.utils.PMTUtils;
import eu.drasafen.collaborative.framework.common.core.utils.SessionUtils;
import eu.drasafen.collaborative.framework.common.core.utils.ZipUtils;
import eu.drasafen.collaborative.framework.ui.agent.UISourceProvider;
import eu.drasafen.collaborative.framework.ui.glue.dialog.ProjectsAlreadyExistingDialog;
import eu.drasafen.collaborative.framework.ui.glue.dialog.initialization.GranuleDefinitionDialog;
import eu.drasafen.collaborative.framework.ui.glue.listener.ProjectExplorerViewManager;
import eu.drasafen.collaborative.framework.ui.glue.utils.GlueUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 *
 * Command handler to initialize the selected project on the project
 * management server.
 *
 */
public class ProjectInitializeHandler extends AbstractHandler {
    /** Logger. */
    private static Logger log = Logger
            .getLogger(ProjectInitializeHandler.class);

    /*
     * @see
     * org.eclipse.core.commands.AbstractHandler#execute(org.eclipse.core
     * .commands.ExecutionEvent)
     */
    public Object execute(ExecutionEvent event) throws ExecutionException {

        // The dirty check runs first because the archives are built from files in the project
        // folder on disk.
        if (GlueUtils.isResourceDirty()) {
            // Display warning alert prior to ongoing save
            MessageDialog.openWarning(Display.getCurrent().getActiveShell(),
                    "Save changes", "Please save changes before "
                            + "initializing project.");
        } else {
            // Initialize project
            initializeProject(event);
        }

        // The command yields no result value; all feedback reaches the user through dialogs.
        return null;
    }

    /**
     * Initialize a given project on server project management server.
     *
     * @param event
     *            event passed in to command handler.
     */
    private synchronized void initializeProject(ExecutionEvent event) {
        // HandlerUtil takes the shell from the event's context, so dialogs are parented to the
        // window that triggered the command.
        Shell activeShell = HandlerUtil.getActiveShell(event);
        // The project tracked as selected by ProjectExplorerViewManager is the one initialized,
        // and its workspace name is the default server project name.
        String projectName = ProjectExplorerViewManager.getSelectedProject()
                .getName();

        ByteArrayOutputStream modelFilesOutputStream = null;
        ByteArrayInputStream modelFilesInputStream = null;
        try {
            Map<String, String> projectNames = PMTUtils
                    .getCurrentPMTServiceImpl().getAllProjects();
            boolean projectNameModified = false;
            // A null map skips the clash check. If any existing server project already uses this
            // name as a value, the user must pick another name or cancel.
            if (projectNames != null && projectNames.containsValue(projectName)) {
                ProjectsAlreadyExistingDialog projectsDialog = new ProjectsAlreadyExistingDialog(
                        activeShell, projectNames, projectName);
                int result = projectsDialog.open();
                // OK adopts the typed name and sets projectNameModified, which later skips the
                // local unzip and provider mapping. Cancel nulls the name, so nothing further
                // happens.
                if (result == Window.OK) {
                    projectName = projectsDialog.getProjectName();
                    projectNameModified = true;
                } else {
                    projectName = null;
                }
            }
            if (projectName != null) {
                // The project folder is both the base path for zip entry paths and, later, the
                // unzip target.
                File projectLocation = ProjectExplorerViewManager
                        .getProjectLocation(ProjectExplorerViewManager.getSelectedProject());
                GranuleDefinitionDialog gdd = new GranuleDefinitionDialog(
                        activeShell);
                int result = gdd.open();
                // Cancelling the granule dialog stops before anything is created on the server.
                if (result == Window.OK) {
                    HashMap<String, List<File>> resourcesByGranule = gdd
                            .getResourcesByGranule();
                    // The server creates the project under the current user's id, and the returned
                    // id is the target of every following addResources call.
                    Long projectUID = PMTUtils.getCurrentPMTServiceImpl()
                            .initializeProject(
                                    GlueUtils.getCurrentUserId(), projectName);

                    // Each addResources call overwrites this variable, so only the stream from the
                    // last upload (the configuration granule) survives the loop.
                    InputStream sessionInputStream = null;
                    for (Entry<String, List<File>> entry : resourcesByGranule
                            .entrySet()) {
                        List<File> filesToZip = entry.getValue();
                        // Each granule gets a fresh in-memory archive of its files relative to
                        // projectLocation. For example, with two granules, two uploads happen here
                        // before the configuration upload.
                        modelFilesOutputStream = new ByteArrayOutputStream();
                        ZipUtils.zip(projectLocation, filesToZip,
                                modelFilesOutputStream);

                        modelFilesInputStream = new ByteArrayInputStream(
                                modelFilesOutputStream.toByteArray());
                        sessionInputStream = PMTUtils
                                .getCurrentPMTServiceImpl().addResources(
                                        projectUID, entry.getKey(),
                                        modelFilesInputStream);
                    }
                    // Last call to add configuration granule
                    IProject selectedProject = ProjectExplorerViewManager
                            .getSelectedProject();
                    // The configuration files of the same project are zipped last, under
                    // SessionUtils.CONFIGURATION_GRANULE_NAME.
                    List<File> filesToZip = ProjectExplorerViewManager
                            .getProjectConfigurationFiles(selectedProject);

                    modelFilesOutputStream = new ByteArrayOutputStream();
                    ZipUtils.zip(projectLocation, filesToZip,
                            modelFilesOutputStream);

                    modelFilesInputStream = new ByteArrayInputStream(
                            modelFilesOutputStream.toByteArray());
                    // The stream returned by this final call is the one unpacked into the local
                    // project below.
                    sessionInputStream = PMTUtils.getCurrentPMTServiceImpl()
                            .addResources(projectUID,
                                    SessionUtils.CONFIGURATION_GRANULE_NAME,
                                    modelFilesInputStream);

                    // If nothing goes wrong positionate project
                    // management status and reload it in project explorer view
                    if (!projectNameModified) {
                        // Do local modifications
                        ZipUtils.unzip(sessionInputStream, projectLocation);

                        // This step is reached only once every upload has succeeded. Setting the
                        // shared management state lets UI that depends on it treat the project as
                        // server-managed.
                        GlueUtils.updateGlobalVariable(
                                UISourceProvider.CURRENT_PROJECT_MANAGEMENT_STATE,
                                UISourceProvider.ManagementState.MANAGED_BY_SERVER
                                        .getValue());

                        // Previous changes as well as global variable
                        // modifications disable button state. Need to
                        // notify project explorer view to reload
                        // explorer view
                        GlueUtils.notifyListenersForChange();

                        // The project was looked up again before the configuration upload. A null
                        // project only skips the provider mapping; the success dialog still
                        // appears.
                        if (selectedProject != null) {
                            // The provider id is checked before mapping, so a project that already
                            // has this provider is not mapped a second time.
                            if (RepositoryProvider
                                    .getProvider(
                                            selectedProject,
                                            "eu.drasafen.collaborative.framework.team.core.PeRepositoryProvider") == null) {
                                log.info("Register provider for project: "
                                        + selectedProject);
                                RepositoryProvider
                                        .map(selectedProject,
                                                "eu.drasafen.collaborative.framework.team.core.PeRepositoryProvider");
                            } else {
                                log.debug("Provider already registed for project: "
                                        + selectedProject);
                            }
                        } else {
                            log.debug("None available project for the current edited file");
                        }
                        MessageDialog
                                .openInformation(activeShell,
                                        "Project Initialization",
                                        "The current project has been initialized successfully");
                    } else {
                        // With a changed name, the local project is left unpacked-over and
                        // unmapped, since it no longer carries the server project's name.
                        MessageDialog
                                .openWarning(
                                        activeShell,
                                        "Reload Project",
                                        "Please reload the full project newly initialized "
                                                + "in order to be synchronized with the server.");
                    }
                }
            }
        } catch (RepositoryConnectionException rce) {
            // A connection failure is logged and recorded in the shared connection-state variable,
            // with no dialog shown.
            log.error("Enable to connect to the repository");
            GlueUtils
                    .updateGlobalVariable(
                            UISourceProvider.CURRENT_CONNECTION_STATE,
                            UISourceProvider.ConnectionState.NOK.getValue());
        } catch (TeamException | JAXBException | IOException e) {
            // Team, JAXB and I/O errors are logged with their stack trace before a generic error
            // dialog is shown.
            log.error(e.getMessage(), e);

            // Team, JAXB and I/O errors show a dialog; connection errors switch the connection state.
            MessageDialog
                    .openError(activeShell, "",
                            "An error occurs during project initialization.\nPlease see log.");
        } finally {
            // Only the most recent archive's streams are still referenced here; closing byte-array
            // streams releases nothing external.
            try {
                if (modelFilesOutputStream != null) {
                    modelFilesOutputStream.close();
                }
                if (modelFilesInputStream != null) {
                    modelFilesInputStream.close();
                }
            } catch (IOException ioe) {
                log.error(ioe.getMessage(), ioe);
            }
        }

    }

}
