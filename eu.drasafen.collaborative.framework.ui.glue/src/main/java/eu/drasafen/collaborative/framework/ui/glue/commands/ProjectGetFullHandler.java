/*
 * Downloads a whole project from the project management server and unpacks it into a local
 * directory the user picks. execute hands off to the synchronized getFullProject. That method
 * lists every server project in a selection dialog, then keeps reopening a directory chooser until
 * the user cancels, the server returns no content, or the archive has been unpacked. The chosen
 * project's name becomes a subfolder under the selected directory. Connection failures are not
 * shown in a dialog; they switch the shared connection-state variable to NOK through GlueUtils.
 * I/O failures show an error dialog.
 */
package eu.drasafen.collaborative.framework.ui.glue.commands;

import eu.drasafen.collaborative.framework.common.core.exceptions.RepositoryConnectionException;
import eu.drasafen.collaborative.framework.common.core.utils.PMTUtils;
import eu.drasafen.collaborative.framework.common.core.utils.ZipUtils;
import eu.drasafen.collaborative.framework.ui.agent.UISourceProvider;
import eu.drasafen.collaborative.framework.ui.glue.dialog.AllProjectsDialog;
import eu.drasafen.collaborative.framework.ui.glue.utils.GlueUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 *
 * Command handler to get a whole project content on server and store it on
 * local file system.
 *
 */
public class ProjectGetFullHandler extends AbstractHandler {
    /** Logger. */
    private static Logger log = Logger.getLogger(ProjectGetFullHandler.class);

    /*
     * @see
     * org.eclipse.core.commands.AbstractHandler#execute(org.eclipse.core
     * .commands.ExecutionEvent)
     */
    public Object execute(ExecutionEvent event) throws ExecutionException {

        // getFullProject declares no checked exceptions, so this method never throws
        // ExecutionException itself.
        getFullProject(event);

        return null;
    }

    /**
     * Build full project based on the zip content coming from the project
     * management server.
     *
     * @param event
     *            event passed in to command handler.
     */
    private synchronized void getFullProject(ExecutionEvent event) {
        // Display.getCurrent() is only non-null on the UI thread, so this method must run there to
        // get a parent shell for its dialogs.
        Shell shell = Display.getCurrent().getActiveShell();

        try {
            // Open dialog to retrieve project name to get full project
            Map<String, String> allProjects = PMTUtils
                    .getCurrentPMTServiceImpl().getAllProjects();
            // The map from getAllProjects goes straight into the dialog, and the user's choice is
            // read back from it as an id and a name.
            AllProjectsDialog dialog = new AllProjectsDialog(shell,
                    allProjects);
            dialog.open();
            // A null selected id means the dialog closed without a choice, and the method then
            // ends without opening the directory chooser.
            if (dialog.getSelectedProjectId() != null) {
                String projectId = dialog.getSelectedProjectId();
                String projectName = dialog.getSelectedProjectName();

                // Get local directories structure
                DirectoryDialog directoryDialog = new DirectoryDialog(shell);
                // The chooser starts at the first file-system root, for example C:\ on Windows or
                // / on Unix-like systems.
                directoryDialog.setFilterPath(File.listRoots()[0].getPath());
                directoryDialog.setMessage("Select the directory where the project files have to be stored");
                // tryAgain is set to true only when the user declines to overwrite an existing
                // folder, which reopens the directory chooser.
                boolean tryAgain;
                do {
                    tryAgain = false;
                    // open() returns null on cancel, and the loop then ends because tryAgain was
                    // reset to false at the top of the pass.
                    String selectedDir = directoryDialog.open();
                    if (selectedDir != null) {
                        // The archive is requested again on every pass, and only after a directory
                        // has been chosen. The id string from the dialog must parse as a long for
                        // Long.valueOf.
                        final InputStream fullProject = PMTUtils
                                .getCurrentPMTServiceImpl().getFullProject(
                                        Long.valueOf(projectId));
                        // A null stream means the server had no content for that id: the user is
                        // informed, and the loop ends.
                        if (fullProject != null) {
                            // Create target for full project
                            File targetDir = new File(selectedDir, projectName);
                            // The target is selectedDir/projectName, so a folder of that name may
                            // already exist from an earlier download.
                            if (targetDir.exists()) {
                                if (MessageDialog
                                        .openConfirm(
                                                shell,
                                                "Directory already exists",
                                                "A directory named '"
                                                        + projectName
                                                        + "' already exists. Do you want to override its content ?")) {
                                    // deleteDirectory removes the folder and everything under it
                                    // before the fresh unzip, so nothing old is mixed with the new
                                    // files.
                                    FileUtils.deleteDirectory(targetDir);
                                } else {
                                    // This archive is dropped; the next pass fetches it again
                                    fullProject.close();
                                    tryAgain = true;
                                }
                            }
                            if (!tryAgain) {
                                // mkdirs creates the target folder and any missing parents; unzip
                                // then writes the archive entries beneath it.
                                targetDir.mkdirs();
                                ZipUtils.unzip(fullProject, targetDir);
                                MessageDialog
                                        .openInformation(shell,
                                                "Project uploaded",
                                                "The project has been uploaded successfully on your disk.");
                            }
                        } else {
                            MessageDialog
                                    .openInformation(shell,
                                            "No project found",
                                            "No project match with the entered project name");
                            log.error("No project match with the entered project identifier");
                        }
                    }
                } while (tryAgain);
            }
        } catch (RepositoryConnectionException rce) {
            // A connection failure is logged and recorded in the shared connection-state variable,
            // with no dialog shown.
            log.error("Enable to connect to the repository");
            GlueUtils
                    .updateGlobalVariable(
                            UISourceProvider.CURRENT_CONNECTION_STATE,
                            UISourceProvider.ConnectionState.NOK.getValue());
        } catch (JAXBException jaxbe) {
            log.error(jaxbe.getMessage(), jaxbe);
        } catch (IOException ioe) {
            log.error(ioe.getMessage(), ioe);
            // Any IOException raised while fetching, deleting or unpacking ends here with a
            // generic error dialog.
            MessageDialog.openError(shell, "Error",
                    "An error occured while attempting to store the project on your disk.\nPlease see log.");
        }

    }

}
