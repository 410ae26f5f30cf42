/*
 * Commits the selected granule's resources to the repository. Before it does, it checks that a
 * granule is selected, that its project has a UID and that no resource has unsaved changes. The
 * commit gathers the granule's files from the session data in the project location and adds the
 * session file itself. It zips them in memory and sends them with the project UID, the granule
 * name and the current user id, then unpacks the reply into the project. Each failed guard shows
 * its own warning, and the commit outcome is shown as an information or an error dialog.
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
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * GranuleCommitHandler defines the action performed when the user triggers the commit action on a granule.
 */
public class GranuleCommitHandler extends AbstractHandler {
  /** Define the logger. */
  private static Logger log = Logger.getLogger(GranuleCommitHandler.class);

  /** Called when the user selects the commit action. */
  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {

    Boolean result = false;
    Shell activeShell = HandlerUtil.getActiveShell(event);
    Object currentSelection = TreeViewUtils.getCurrentSelectedNode();

    // The instanceof test already excludes null, so any non-granule selection falls through to the
    // final warning.
    if (currentSelection != null && currentSelection instanceof Granule) {

      Granule granule = (Granule) currentSelection;
      Long projectUID = TreeViewUtils.getCurrentProjectUID();

      if (projectUID != null) {

        // A commit is refused while any resource is dirty, so the zip is built only from files
        // saved to disk.
        if (!GlueUtils.isResourceDirty()) {
          // commitGranule returns false for every exception it handles, and each of those leads to
          // the generic error dialog.
          if (commitGranule(granule)) {
            MessageDialog.openInformation(activeShell, "Commit done", "The resources have been committed successfully.");
          } else {
            MessageDialog.openError(activeShell, "Error", "An error occured while attempting to commit resources");
          }
        } else {
          MessageDialog.openWarning(activeShell, "Save changes", "Please save changes before committing resources.");
        }
      } else {
        MessageDialog.openWarning(activeShell, "Commit not possible", "There is no project corresponding to the selected granule");
      }
    } else {
      MessageDialog.openWarning(activeShell, "Commit not possible", "There is no selected granule in the view");
    }

    return result;
  }

  /**
   * Commit the granule into the repository.
   * 
   * @param granule
   *          The granule to commit.
   * @return The boolean 'true' if the commit was successful.
   */
  private boolean commitGranule(final Granule granule) {
    // Becomes true only once the reply has been unpacked without an exception.
    boolean result = false;

    File projectLocation = TreeViewUtils.getCurrentProjectLocation();
    ByteArrayOutputStream outputStream = null;
    ByteArrayInputStream inputStream = null;
    try {
      // The granule's file list comes from the session data in the project location, and a
      // SessionParsingException here stops the commit before any zip is built.
      List<File> filesToZip = SessionUtils.getResourcesByGranule(projectLocation, granule.getName());
      // The session file is appended to the list so that it travels in the same zip as the
      // granule's resources.
      filesToZip.add(new File(projectLocation, SessionUtils.SESSION_FILE_NAME + "." + SessionUtils.SESSION_FILE_EXTENSION_NAME));

      outputStream = new ByteArrayOutputStream();
      // Entries are zipped relative to the project location, which is also where the reply gets
      // unpacked.
      ZipUtils.zip(projectLocation, filesToZip, outputStream);
      inputStream = new ByteArrayInputStream(outputStream.toByteArray());

      // The current user id goes along with the commit, next to the project UID and the granule
      // name.
      InputStream sessionInputStream = PMTUtils.getCurrentPMTServiceImpl().commitGranule(TreeViewUtils.getCurrentProjectUID(),
          granule.getName(), GlueUtils.getCurrentUserId(), inputStream);
      ZipUtils.unzip(sessionInputStream, projectLocation);
      result = true;

    } catch (RepositoryConnectionException rce) {
      // A connection failure sets the shared connection state to NOK and leaves result false.
      log.error("Enable to connect to the repository");
      GlueUtils.updateGlobalVariable(UISourceProvider.CURRENT_CONNECTION_STATE,
          UISourceProvider.ConnectionState.NOK.getValue());
    } catch (IOException ioe) {
      log.error(ioe.getMessage(), ioe);
    } catch (SessionParsingException spe) {
      log.error(spe.getMessage(), spe);
    } finally {
      // The byte array streams are closed here whether or not the commit succeeded.
      try {
        if (outputStream != null) {
          outputStream.close();
        }
        if (inputStream != null) {
          inputStream.close();
        }
      } catch (IOException ioe) {
        log.error(ioe.getMessage(), ioe);
      }
    }
    return result;
  }
}
