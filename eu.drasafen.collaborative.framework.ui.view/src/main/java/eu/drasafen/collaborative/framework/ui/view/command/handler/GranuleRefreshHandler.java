/*
 * Pulls the latest repository state of the selected granule into the local project and updates the
 * lock-state variable to match. After the same selection and project checks as the other granule
 * handlers, refreshGranule is called with the project UID, the granule name and the locally known
 * version. A null reply leaves everything unchanged. Otherwise the reply is unpacked into the
 * project with the granule writable, the active editor is reloaded and listeners are notified. The
 * lock state is read back from the session data on disk, not from the granule object held by the
 * view.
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

import java.io.File;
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
 * GranuleRefreshHandler defines the action performed when the user triggers the refresh action on a granule.
 */
public class GranuleRefreshHandler extends AbstractHandler {

  /** Define the logger. */
  private static Logger log = Logger.getLogger(GranuleRefreshHandler.class);

  /** This method is called when the user clicks on a refresh button or menu item. */
  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    // get current shell for the dialog
    Shell activeShell = HandlerUtil.getActiveShell(event);
    Object currentSelection = TreeViewUtils.getCurrentSelectedNode();

    // The instanceof test already excludes null, so any non-granule selection falls through to the
    // final warning.
    if (currentSelection != null && currentSelection instanceof Granule) {
      Granule granule = (Granule) currentSelection;
      Long projectUID = TreeViewUtils.getCurrentProjectUID();

      if (projectUID != null) {
        try {
          // Passing Boolean.FALSE matches the refresh call made after a refused lock in the lock
          // handler.
          InputStream granuleRefreshed = PMTUtils.getCurrentPMTServiceImpl().refreshGranule(TreeViewUtils.getCurrentProjectUID(),
              granule.getName(), granule.getVersion(), Boolean.FALSE);
          // A null stream means there is nothing to apply, and no message is shown in that case.
          if (granuleRefreshed != null) {
            refreshEditedResource(granuleRefreshed, granule);
            // This runs after the unpack, so the lock state is read from the session data just
            // written into the project.
            updateGlobalVariable(granule);
            GlueUtils.notifyListenersForChange();
          }
        } catch (RepositoryConnectionException rce) {
          log.error("Enable to connect to the repository");
          GlueUtils.updateGlobalVariable(UISourceProvider.CURRENT_CONNECTION_STATE,
              UISourceProvider.ConnectionState.NOK.getValue());
        } catch (IOException | SessionParsingException e) {
          log.error(e.getMessage(), e);
          MessageDialog.openError(activeShell, "Refresh error", "An error occured during the refresh process");
        }
      } else {
        MessageDialog.openWarning(activeShell, "Refresh not possible", "There is no project corresponding to the selected granule");
      }
    } else {
      MessageDialog.openWarning(activeShell, "Refresh not possible", "There is no selected granule in the view");
    }
    return null;
  }

  /**
   * Refreshes the resources in the editor.
   * 
   * @param resourceToBeRefreshed
   *          The resource that needs to be refreshed
   * @param granule
   *          The granule.
   * @throws IOException
   *           The IOException.
   */
  private void refreshEditedResource(final InputStream resourceToBeRefreshed, final Granule granule) throws IOException {
    // The granule is made writable before the unpack writes its files.
    GlueUtils.setGranuleReadOnly(false, TreeViewUtils.getCurrentProject(), granule.getName());

    ZipUtils.unzip(resourceToBeRefreshed, TreeViewUtils.getCurrentProjectLocation());

    // The editor reload comes last so it reads the unpacked content, and it is skipped when no
    // editor is active.
    IEditorPart editorPart = GlueUtils.getActiveEditorPart();
    if (editorPart != null) {
      GlueUtils.reloadCurrentResource();
    }
  }

  /**
   * This method updates the global variables when the granule has been refreshed.
   * 
   * @param granule
   *          The granule.
   * 
   * @throws SessionParsingException
   *           The SessionParsingException.
   */
  private void updateGlobalVariable(final Granule granule) throws SessionParsingException {
    File projectLocation = TreeViewUtils.getCurrentProjectLocation();
    // Without a project location no session data can be read, so the lock state is left unchanged.
    if (projectLocation != null) {
      // This is the granule as recorded in the session data after the unpack, which may differ
      // from the one selected in the view.
      Granule granuleUpdated = SessionUtils.getGranuleByName(projectLocation, granule.getName());
      IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

      // With no active workbench window, the lock-state variable is not updated.
      if (window != null) {
        ISourceProviderService service = window.getService(ISourceProviderService.class);
        UISourceProvider sessionSourceProvider = (UISourceProvider) service
            .getSourceProvider(UISourceProvider.CURRENT_GRANULE_LOCK_STATE);

        // A null lock gives UNLOCKED. A lock equal to the current user id gives LOCKED_BY_USER,
        // and any other non-null lock gives LOCKED_BY_ANOTHER_USER.
        if (granuleUpdated.getLock() == null) {
          sessionSourceProvider.setCurrentGranuleLock(UISourceProvider.LockState.UNLOCKED.getValue());
        } else if (granuleUpdated.getLock().equals(GlueUtils.getCurrentUserId())) {
          sessionSourceProvider.setCurrentGranuleLock(UISourceProvider.LockState.LOCKED_BY_USER.getValue());
        } else {
          sessionSourceProvider.setCurrentGranuleLock(UISourceProvider.LockState.LOCKED_BY_ANOTHER_USER.getValue());
        }
      }
    }
  }
}
