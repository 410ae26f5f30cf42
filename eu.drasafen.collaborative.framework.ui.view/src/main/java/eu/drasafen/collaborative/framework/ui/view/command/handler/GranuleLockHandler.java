/*
 * Locks the selected granule for the current user through the repository service and brings the
 * local project in line with the result. If the selection is an unlocked granule of a project with
 * a UID, lockGranule is called. A non-null reply carries resources that are unpacked into the
 * project with the granule made writable, and the active editor is reloaded. The lock-state
 * variable is then set to locked by the user, and listeners are notified. A null reply means the
 * lock was refused, so the granule is refreshed at its known version and an error is shown.
 */
package eu.drasafen.collaborative.framework.ui.view.command.handler;

import eu.drasafen.collaborative.framework.common.core.exceptions.RepositoryConnectionException;
import eu.drasafen.collaborative.framework.common.core.model.Granule;
import eu.drasafen.collaborative.framework.common.core.utils.PMTUtils;
import eu.drasafen.collaborative.framework.common.core.utils.ZipUtils;
import eu.drasafen.collaborative.framework.ui.agent.UISourceProvider;
import eu.drasafen.collaborative.framework.ui.glue.utils.GlueUtils;
import eu.drasafen.collaborative.framework.ui.view.utils.TreeViewUtils;

import java.io.IOException;
import java.io.InputStream;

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

/**
 * GranuleLockHandler defines the action performed when the user triggers the lock action on a granule.
 */
public class GranuleLockHandler extends AbstractHandler {

  /** Define the logger. */
  private static Logger log = Logger.getLogger(GranuleLockHandler.class);

  /** Called when the user runs the lock action in the view plug-in. */
  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    Shell activeShell = HandlerUtil.getActiveShell(event);
    Object currentSelection = TreeViewUtils.getCurrentSelectedNode();

    if (currentSelection != null && currentSelection instanceof Granule) {
      Granule granule = (Granule) currentSelection;
      Long projectUID = TreeViewUtils.getCurrentProjectUID();

      if (projectUID != null) {

        // Only a granule whose lock is null can be locked, and any non-null lock value, including
        // the current user's, leads to the warning.
        if (granule.getLock() == null) {
          try {
            InputStream resourcesLocked = PMTUtils.getCurrentPMTServiceImpl().lockGranule(projectUID, granule.getName(),
                GlueUtils.getCurrentUserId());
            // A null stream is how the service reports that the lock was not granted.
            if (resourcesLocked != null) {
              // Resources are unpacked before the lock state changes and listeners are notified,
              // so those updates follow the new files on disk.
              refreshEditedResource(resourcesLocked, granule);
              updateGlobalVariable();
              GlueUtils.notifyListenersForChange();
              MessageDialog.openInformation(activeShell, "Lock done", "The selected granule has been locked successfully");
            } else {
              // The refresh starts from the locally known version, so the local copy catches up
              // with the repository after the refused lock.
              InputStream resourcesUpdated = PMTUtils.getCurrentPMTServiceImpl().refreshGranule(projectUID, granule.getName(),
                  granule.getVersion(), Boolean.FALSE);
              // If the refresh returns nothing, the local files stay as they were, but the error
              // dialog is still shown.
              if (resourcesUpdated != null) {
                refreshEditedResource(resourcesUpdated, granule);
              }
              MessageDialog.openError(activeShell, "Lock error",
                  "The selected granule cannot be locked.\nIt has probably been locked by another user at the same time.");
            }
          } catch (RepositoryConnectionException rce) {
            // A connection failure only sets the shared connection state to NOK, and no dialog is
            // opened.
            log.error("Enable to connect to the repository");
            GlueUtils.updateGlobalVariable(UISourceProvider.CURRENT_CONNECTION_STATE,
                UISourceProvider.ConnectionState.NOK.getValue());
          } catch (IOException ioe) {
            log.error(ioe.getMessage(), ioe);
            MessageDialog.openError(activeShell, "Lock error", "An error occured during the lock process");
          }
        } else {
          MessageDialog.openWarning(activeShell, "Lock not possible", "The selected granule cannot be locked because it is already locked");
        }
      } else {
        MessageDialog.openWarning(activeShell, "Lock not possible", "There is no project corresponding to the selected granule");
      }
    } else {
      MessageDialog.openWarning(activeShell, "Lock not possible", "There is no selected granule in the view");
    }
    return null;
  }

  /**
   * Refresh the resources of the locked granule.
   * 
   * @param resourceToBeRefreshed
   *          The zipped resources to extract into the project.
   * @param granule
   *          The granule.
   * 
   * @throws IOException
   *           The IOException.
   */
  private void refreshEditedResource(final InputStream resourceToBeRefreshed, final Granule granule) throws IOException {
    // The granule is made writable before the unpack writes its files into the project.
    GlueUtils.setGranuleReadOnly(false, TreeViewUtils.getCurrentProject(), granule.getName());
    ZipUtils.unzip(resourceToBeRefreshed, TreeViewUtils.getCurrentProjectLocation());

    // The editor reload runs after unpacking so it reads the new content, and it is skipped when
    // no editor is active.
    IEditorPart editorPart = GlueUtils.getActiveEditorPart();
    if (editorPart != null) {
      GlueUtils.reloadCurrentResource();
    }
  }

  /**
   * Sets the granule lock state global variable to locked by the user.
   */

  private void updateGlobalVariable() {

    // With no active workbench window, the lock-state variable is left unchanged.
    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

    if (window != null) {
      ISourceProviderService service = window.getService(ISourceProviderService.class);
      // The provider registered for the lock-state variable is cast to UISourceProvider so its
      // setter can be reached.
      UISourceProvider sessionSourceProvider = (UISourceProvider) service
          .getSourceProvider(UISourceProvider.CURRENT_GRANULE_LOCK_STATE);
      sessionSourceProvider.setCurrentGranuleLock(UISourceProvider.LockState.LOCKED_BY_USER.getValue());
    }
  }
}
