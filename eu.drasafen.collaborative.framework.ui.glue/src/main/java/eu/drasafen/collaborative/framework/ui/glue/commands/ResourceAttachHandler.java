/*
 * Attaches user-chosen files from the selected project to a granule of its server-managed
 * counterpart. execute refuses to run while GlueUtils reports unsaved resources. Otherwise it
 * shows the attachment dialog. On OK it zips the chosen files in memory relative to the project
 * folder, uploads them with the project's server id and the granule name, and unpacks the returned
 * archive back over the local project. Listeners are then notified so the project explorer reloads
 * with its new state.
 */
package eu.drasafen.collaborative.framework.ui.glue.commands;

import eu.drasafen.collaborative.framework.common.core.exceptions.RepositoryConnectionException;
import eu.drasafen.collaborative.framework.common.core.utils.PMTUtils;
import eu.drasafen.collaborative.framework.common.core.utils.ZipUtils;
import eu.drasafen.collaborative.framework.ui.agent.UISourceProvider;
import eu.drasafen.collaborative.framework.ui.glue.dialog.attachment.AttachGranuleDialog;
import eu.drasafen.collaborative.framework.ui.glue.listener.ProjectExplorerViewManager;
import eu.drasafen.collaborative.framework.ui.glue.utils.GlueUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 *
 * Command handler to attach resource files to a granule of the selected
 * project. This state will be managed on the project management server.
 *
 */
public class ResourceAttachHandler extends AbstractHandler {
    /** Logger. */
    private static Logger log = Logger.getLogger(ResourceAttachHandler.class);

    /*
     * @see
     * org.eclipse.core.commands.AbstractHandler#execute(org.eclipse.core
     * .commands.ExecutionEvent)
     */
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // The shell comes from the event's context, so every dialog here is parented to the window
        // that triggered the command.
        Shell activeShell = HandlerUtil.getActiveShell(event);

        // The chosen files are zipped from disk, so unsaved editor changes must be saved before
        // attaching.
        if (GlueUtils.isResourceDirty()) {
            // Display warning alert prior to ongoing save
            MessageDialog.openWarning(activeShell, "Save changes",
                    "Please save changes before "
                            + "attaching resource(s).");
        } else {
            // Attach to project input stream in arguments
            AttachGranuleDialog agd = new AttachGranuleDialog(activeShell);
            int result = agd.open();
            // Any result other than OK, such as cancel, ends the command with nothing sent to the
            // server.
            if (result == Window.OK) {
                ByteArrayOutputStream modelFilesOutputStream = null;
                ByteArrayInputStream modelFilesInputStream = null;
                try {
                    IProject selectedProject = ProjectExplorerViewManager.getSelectedProject();
                    // The project folder serves both as the base for zip entry paths and as the
                    // target for unpacking the server's reply.
                    File projectLocation = ProjectExplorerViewManager.getProjectLocation(selectedProject);
                    String selectedGranuleName = agd.getSelectedGranuleName();
                    modelFilesOutputStream = new ByteArrayOutputStream();
                    // The granule name and the file list both come from the same dialog, which
                    // must have closed with OK before they are read.
                    ZipUtils.zip(projectLocation, agd.getSelectedFiles(),
                            modelFilesOutputStream);

                    modelFilesInputStream = new ByteArrayInputStream(
                            modelFilesOutputStream.toByteArray());
                    // getProjectUID maps the local project to its server id. The server answers
                    // with an archive, which is unpacked straight into the project folder.
                    InputStream sessionInputStream = PMTUtils
                            .getCurrentPMTServiceImpl().addResources(
                                    ProjectExplorerViewManager.getProjectUID(selectedProject),
                                    selectedGranuleName, modelFilesInputStream);

                    // Do local modifications
                    ZipUtils.unzip(sessionInputStream, projectLocation);

                    // Previous changes as well as global variable
                    // modifications disable button state. Need to notify
                    // project explorer view to reload explorer view
                    GlueUtils.notifyListenersForChange();
                    MessageDialog
                            .openInformation(activeShell, "Resources Attachment",
                                    "Resources have been attached successfully");

                } catch (RepositoryConnectionException rce) {
                    // A connection failure is logged and switches the connection state to NOK,
                    // with no dialog shown.
                    log.error("Enable to connect to the repository");
                    GlueUtils
                            .updateGlobalVariable(
                                    UISourceProvider.CURRENT_CONNECTION_STATE,
                                    UISourceProvider.ConnectionState.NOK
                                            .getValue());
                } catch (IOException ioe) {
                    log.error(ioe.getMessage(), ioe);

                    // Any IOException raised in the try block ends here with a generic error
                    // dialog after being logged.
                    MessageDialog
                            .openError(activeShell, "",
                                    "An error occurs during resource attachment.\nPlease see log.");
                }

            }
        }

        // The command yields no result value; all feedback reaches the user through dialogs.
        return null;
    }

}
