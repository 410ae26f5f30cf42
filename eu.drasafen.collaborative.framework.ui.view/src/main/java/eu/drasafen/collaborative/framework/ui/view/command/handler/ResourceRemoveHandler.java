/*
 * Eclipse command handler that removes the granule file selected in the tree view from the server,
 * but only when the current user holds the lock on that file. It builds the file's path from the
 * project location, the resource path and the resource name, then reads the file's lock from the
 * session. After the user confirms, it calls the PMT service, unpacks the returned session zip
 * into the project and refreshes the session tree view. Failures are logged, and a repository
 * connection failure also sets the connection state to NOK.
 */
package eu.drasafen.collaborative.framework.ui.view.command.handler;

import eu.drasafen.collaborative.framework.common.core.exceptions.RepositoryConnectionException;
import eu.drasafen.collaborative.framework.common.core.exceptions.SessionParsingException;
import eu.drasafen.collaborative.framework.common.core.model.GranuleFile;
import eu.drasafen.collaborative.framework.common.core.utils.PMTUtils;
import eu.drasafen.collaborative.framework.common.core.utils.SessionUtils;
import eu.drasafen.collaborative.framework.common.core.utils.ZipUtils;
import eu.drasafen.collaborative.framework.ui.agent.UISourceProvider;
import eu.drasafen.collaborative.framework.ui.glue.utils.GlueUtils;
import eu.drasafen.collaborative.framework.ui.view.tree.ProjectDataSessionView;
import eu.drasafen.collaborative.framework.ui.view.utils.TreeViewUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.handlers.HandlerUtil;

public class ResourceRemoveHandler extends AbstractHandler {

    private static Logger log = Logger.getLogger(ResourceRemoveHandler.class);

    public Object execute(ExecutionEvent event) throws ExecutionException {
        // retrieve selected resource
        final Object currentSelection = TreeViewUtils.getCurrentSelectedNode();
        // If the selection is anything other than a GranuleFile, the handler returns without any
        // message.
        if ((currentSelection != null) && (currentSelection instanceof GranuleFile))
        {
            final GranuleFile resource = (GranuleFile) currentSelection;
            try {
            // get file corresponding to the resource
        		final File file = new File(new File(TreeViewUtils.getCurrentProjectLocation(), resource.getPath()), resource.getName());
                // The lock is looked up in the project's session data for this file; an unlocked
                // file or one locked by another user fails the check below and gets the error
                // dialog.
                final String lock = SessionUtils.getLock(TreeViewUtils.getCurrentProjectLocation(), file);
                // Check lock
                if (GlueUtils.getCurrentUserId().equals(lock))
                {
                    // retrieve current project
                    final Long projectUID = TreeViewUtils.getCurrentProjectUID();
                    // ask if the user is sure about his choise
                    boolean remove = MessageDialog.openConfirm(HandlerUtil.getActiveShell(event), "Resource deletion",
                    "You are about to remove the resource [" + resource.getName() +
                    "] from the selected granule.\nDo you want to continue ?");
                    // remove file is the user has confirmed
                    if (remove)
                    {   
                        // The service returns a zip with the updated session; a null result ends
                        // the command silently, with no refresh and no message.
                        final InputStream sessionFile = PMTUtils.getCurrentPMTServiceImpl().removeResource(projectUID, GlueUtils.getCurrentUserId(), resource.getPath(), resource.getName());
                        if (sessionFile != null)
                        {
                            // Unzip the session file
                            ZipUtils.unzip(sessionFile, TreeViewUtils.getCurrentProjectLocation());
                            // Refresh session view tree 
                            ProjectDataSessionView.refreshView();
                            // Inform User
                            MessageDialog.openInformation(HandlerUtil.getActiveShell(event), "Resource deletion", "The selected resource has been removed successfully on the server");
                        }
                    }
                }
                else 
                {
                    // Inform User
                    MessageDialog.openError(HandlerUtil.getActiveShell(event), "Resource deletion", "You can't remove this resource because you don't have the lock on it");
                }
            }  catch (RepositoryConnectionException rce) {
                log.error("Enable to connect to the repository");
                // Setting the connection state to NOK lets UI elements bound to that variable show
                // that the repository is unreachable; no dialog is shown for this failure.
                GlueUtils.updateGlobalVariable(UISourceProvider.CURRENT_CONNECTION_STATE, UISourceProvider.ConnectionState.NOK.getValue());
              } catch (SessionParsingException spe) {
                log.error(spe.getMessage(), spe);
              } catch (IOException ioe) {
                log.error(ioe.getMessage(), ioe);
              }
        }
        return null;
    }

}
