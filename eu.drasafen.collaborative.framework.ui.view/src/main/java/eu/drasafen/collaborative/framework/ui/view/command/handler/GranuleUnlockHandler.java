/*
 * Eclipse command handler that releases the current user's lock on the granule selected in the
 * tree view, optionally committing the granule's resources first. execute checks the selection,
 * the current project and lock ownership, then offers three choices: commit then unlock, unlock
 * only, or cancel. The commit step zips the granule's resources plus the session file in memory,
 * sends them to the PMT service and unpacks the returned stream into the project folder. The
 * unlock step asks the service to release the lock, unpacks the returned resources while the
 * granule is briefly writable, sets the lock state to UNLOCKED and notifies listeners. Each step
 * reports success as a boolean, logs failures, and on a repository connection failure also sets
 * the connection state to NOK.
 */
package eu.drasafen.collaborative.framework.ui.view.command.handler;

import eu.drasafen.collaborative.framework.common.core.exceptions.RepositoryConnectionException;
import eu.drasafen.collaborative.framework.common.core.exceptions.SessionParsingException;
import eu.drasafen.collaborative.framework.common.core.model.Granule;
import eu.drasafen.collaborative.framework.common.core.utils.PMTUtils;
import eu.drasafen.collaborative.framework.common.core.utils.SessionUtils;
import eu.drasafen.collaborative.framework.common.core.utils.ZipUtils;
import eu.drasafen.collaborative.framework.ui.agent.UISourceProvider;
import eu.drasafen.collaborative.framework.ui.glue.utils.GlueUtils;
import eu.drasafen.collaborative.framework.ui.view.utils.TreeViewUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.services.ISourceProviderService;

public class GranuleUnlockHandler extends AbstractHandler {
    
    private Logger logger = Logger.getLogger(GranuleUnlockHandler.class);
    
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException 
    {
        // Shell
        final Shell activeShell = HandlerUtil.getActiveShell(event);
        
        // Check if a granule has been selected
        final Object currentSelection = TreeViewUtils.getCurrentSelectedNode();
        if ((currentSelection != null) && (currentSelection instanceof Granule))
        {
            final Granule granule = ((Granule) currentSelection);
            
            // Retrieve current project
            final Long projectUID = TreeViewUtils.getCurrentProjectUID();
            if (projectUID != null)
            {
                // Check if this granule is locked by the current user
                if (GlueUtils.getCurrentUserId().equals(granule.getLock()))
                {
                    // The label order fixes what open() returns: 0 is "Commit and unlock" and is
                    // also the default button, 1 is "Unlock without commit", and any other value,
                    // such as 2 for Cancel, does nothing.
                    final String[] dialogButtonLabels = { "Commit and unlock", "Unlock without commit", "Cancel" };
                    final MessageDialog commitDialog = new MessageDialog(activeShell, "Unlock granule", null,
                            "Do you want to commit the whole resources before unlocking the granule ?", MessageDialog.WARNING, dialogButtonLabels, 0);
                    
                    final int userChoice = commitDialog.open();
                    if (userChoice == 0)
                    {
                        // Committing is refused while an editor holds unsaved changes, so the
                        // uploaded zip matches what the user sees; in that case neither commit nor
                        // unlock happens.
                        if (! GlueUtils.isResourceDirty())
                        {
                            // Commit granule
                            if (commitGranule(granule))
                            {
                                // Inform User
                                MessageDialog.openInformation(activeShell, "Commit done", "The resources have been committed successfully.");
                                
                                // Unlock granule
                                if (unlockGranule(granule))
                                {
                                    // Inform User
                                    MessageDialog.openInformation(activeShell, "Unlock done", "The current granule has been unlocked successfully");
                                }
                                else 
                                {
                                    // Inform User
                                    MessageDialog.openError(activeShell, "Unlock error", "An error occured during the unlock process");
                                }
                            }
                            else
                            {
                                // Inform the user
                                MessageDialog.openError(activeShell, "Error", "An error occured while attempting to commit resources");
                            }
                        }
                        else
                        {
                            MessageDialog.openWarning(activeShell, "Save changes", "Please save changes before committing resources.");
                        }
                        
                    }
                    else if (userChoice == 1)
                    {
                        // Local changes are not sent to the server here; the unlock still unpacks
                        // the resources the server returns into the project.
                        if (unlockGranule(granule))
                        {
                            // Inform User
                            MessageDialog.openInformation(activeShell, "Unlock done", "The current granule has been unlocked successfully");
                        }
                        else 
                        {
                            // Inform User
                            MessageDialog.openError(activeShell, "Unlock error", "An error occured during the unlock process");
                        }
                    }
                }
                else
                {
                    MessageDialog.openWarning(activeShell, "Unlock not possible", "You cannot unlock the selected granule because it has not been locked or you are not the owner of the lock");
                }
            }
            else
            {
                MessageDialog.openWarning(activeShell, "Unlock not possible", "There is no project corresponding to the selected granule");
            }
        }
        else
        {
            MessageDialog.openWarning(activeShell, "Unlock not possible", "There is no selected granule in the view");
        }
        
        return null;
    }
    
    /**
     * Returns true only if zipping, the service call and unpacking the returned session all
     * succeed; any caught exception leaves the result false, and execute shows a commit error.
     */
    private boolean commitGranule(Granule granule)
    {
        boolean result = false;
        
        // Local variables
        final File projectLocation = TreeViewUtils.getCurrentProjectLocation();
        ByteArrayOutputStream outputStream = null;
        ByteArrayInputStream inputStream = null;
        
        // Collect the granule resources
        try {
            // The returned list must accept add, because the session file is appended to it next.
            final List<File> filesToZip = SessionUtils.getResourcesByGranule(projectLocation, granule.getName());
            
            // Add the session file as well
            filesToZip.add(new File(projectLocation, SessionUtils.SESSION_FILE_NAME + "." + SessionUtils.SESSION_FILE_EXTENSION_NAME));
            
            // Create an outputStream to hold the results 
            outputStream	= new ByteArrayOutputStream();
            
            // Archive the granule resources + session file
            ZipUtils.zip(projectLocation, filesToZip, outputStream);
            
            // Transform the zip bytes array into an inputStream
            inputStream	= new ByteArrayInputStream(outputStream.toByteArray());
            // The whole archive is held in memory as a byte array before it is sent, together with
            // the project UID, the granule name and the current user id.
            final InputStream sessionInputStream = PMTUtils.getCurrentPMTServiceImpl().commitGranule(TreeViewUtils.getCurrentProjectUID(), granule.getName(), GlueUtils.getCurrentUserId(),inputStream);
            
            // Unzip the session file
            ZipUtils.unzip(sessionInputStream, projectLocation);
            
            result = true;
        } 
        catch (RepositoryConnectionException rce) 
        {
            logger.error("Enable to connect to the repository");
            // Setting the connection state to NOK lets UI elements that depend on that source
            // variable show that the repository is unreachable.
            GlueUtils.updateGlobalVariable(UISourceProvider.CURRENT_CONNECTION_STATE, UISourceProvider.ConnectionState.NOK.getValue());
        } 
        catch (IOException ioe)
        {
            logger.error(ioe.getMessage(), ioe);
        } 
        catch (SessionParsingException spe)
        {
            logger.error(spe.getMessage(), spe);
        }
        finally {
            // Both byte-array streams are closed in a single try, so a close failure is only
            // logged and does not change the result.
            try 
            {
                if (outputStream != null) outputStream.close();
                if (inputStream != null) inputStream.close();
            } catch (IOException e){
                logger.error(e.getMessage(), e);
            }
        }
        
        return result;
    }
    
    /**
     * Returns true only when the service returns a non-null stream and the workspace refresh
     * completes; an IOException from the refresh lands in the catch below.
     */
    private boolean unlockGranule(Granule granule)
    {
        boolean result = false;
        
        // Notify the server that the lock is released and get the granule resources
        try
        {
            final InputStream resourcesUnlocked = PMTUtils.getCurrentPMTServiceImpl().unlockGranule(TreeViewUtils.getCurrentProjectUID(), granule.getName(), GlueUtils.getCurrentUserId());
            // A null stream leaves the result false without logging, and execute then shows the
            // generic unlock error.
            if (resourcesUnlocked != null)
            {
                // Replace the commited resources in the workspace
                refreshEditedResource(resourcesUnlocked, granule);
                
                // Update global variables
                updateGlobalVariable();
                
                // Notify listeners
                GlueUtils.notifyListenersForChange();
                
                result = true;
            }
        } 
        catch (IOException ioe) 
        {
            logger.error(ioe.getMessage(), ioe);
        } catch (RepositoryConnectionException rce)
        {
            logger.error("Enable to connect to the repository");
            GlueUtils.updateGlobalVariable(UISourceProvider.CURRENT_CONNECTION_STATE, UISourceProvider.ConnectionState.NOK.getValue());
        }
        
        return result;
    }
    
  /**
   * Method used to refresh the granule resources in the workspace and reload
   * the resource open in the active editor.
   * 
   * @param resourceToBeRefreshed The refreshed resource
   * @param granule The granule owning the resources
   */
    private void refreshEditedResource(InputStream resourceToBeRefreshed, Granule granule) throws IOException
    {
        //unlock granule (must be unlocked before unzip)
      GlueUtils.setGranuleReadOnly(false, TreeViewUtils.getCurrentProject(), granule.getName());  
      // The finally block makes the granule read-only again even when unzip throws, and that
      // IOException then propagates to unlockGranule.
      try {
        // Replace the commited resources in the workspace
        ZipUtils.unzip(resourceToBeRefreshed, TreeViewUtils.getCurrentProjectLocation());
      } finally {
        //lock again granule, also when the unzip fails
        GlueUtils.setGranuleReadOnly(true, TreeViewUtils.getCurrentProject(), granule.getName());
      }
    
      // reload file if it was open
      final IEditorPart editorPart = GlueUtils.getActiveEditorPart();
        // Only the active editor is reloaded, so it shows the unpacked file contents; if no editor
        // is active, nothing is reloaded.
        if (editorPart != null) 
        {
              GlueUtils.reloadCurrentResource();
        }
    }
    
   /**
    * Sets the granule lock state in the source provider registered under
    * CURRENT_GRANULE_LOCK_STATE, which the service is assumed to return as a UISourceProvider;
    * without an active workbench window nothing is updated.
    */
   private void updateGlobalVariable(){
     //retrieve service
         final IWorkbenchWindow window =
               PlatformUI.getWorkbench().getActiveWorkbenchWindow();
         if (window != null){
           final ISourceProviderService service = window.getService(ISourceProviderService.class);
           // update current granule lock state
           final UISourceProvider sessionSourceProvider = (UISourceProvider) service
                 .getSourceProvider(UISourceProvider.CURRENT_GRANULE_LOCK_STATE);
           sessionSourceProvider.setCurrentGranuleLock(UISourceProvider.LockState.UNLOCKED.getValue());
         }
   }
    
}
