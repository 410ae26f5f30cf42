/*
 * Sends the files the user assigns to granules in a dialog to the repository service, one granule
 * at a time. For each granule, its file list is zipped in memory against the current project
 * location and passed to the service's addResources call along with the project UID and the
 * granule name. The zip the service returns is unpacked back into the project, and then the tree
 * view is refreshed. A failure on one granule is logged and the loop moves on, so granules already
 * processed stay added.
 */
package eu.drasafen.collaborative.framework.ui.view.command.handler;

import eu.drasafen.collaborative.framework.common.core.exceptions.RepositoryConnectionException;
import eu.drasafen.collaborative.framework.common.core.utils.PMTUtils;
import eu.drasafen.collaborative.framework.common.core.utils.ZipUtils;
import eu.drasafen.collaborative.framework.ui.agent.UISourceProvider;
import eu.drasafen.collaborative.framework.ui.glue.utils.GlueUtils;
import eu.drasafen.collaborative.framework.ui.view.dialog.GranuleDefinitionDialog;
import eu.drasafen.collaborative.framework.ui.view.tree.ProjectDataSessionView;
import eu.drasafen.collaborative.framework.ui.view.utils.TreeViewUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * GranuleAddHandler defines the action performed to add resources to the granule (called when the user clicks on the add button of the
 * toolbar).
 */
public class GranuleAddHandler extends AbstractHandler {

  /** Define the logger. */
  private static Logger log = Logger.getLogger(GranuleAddHandler.class);

  /** Called when the user clicks on the add button. Configure actions to execute it. */
  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {

    Shell activeShell = HandlerUtil.getActiveShell(event);
    GranuleDefinitionDialog gdd = new GranuleDefinitionDialog(activeShell);

    // Nothing is sent when the dialog is cancelled or closed, and the handler just returns null.
    if (gdd.open() == Window.OK) {
      HashMap<String, List<File>> resourcesByGranule = gdd.getResourcesByGranule();
      // The same location serves as the base for zipping and as the target for unpacking the
      // reply.
      File currentProjectLocation = TreeViewUtils.getCurrentProjectLocation();

      // Each entry maps a granule name to the files to add to it, and each entry gets its own
      // round trip to the service.
      Iterator<Map.Entry<String, List<File>>> iterator = resourcesByGranule.entrySet().iterator();
      List<File> filesToZip;
      while (iterator.hasNext()) {
        Map.Entry<String, List<File>> entry = iterator.next();
        // The streams are reset for each pass, so the finally block closes only the ones created
        // for this granule.
        ByteArrayOutputStream modelFilesOutputStream = null;
        ByteArrayInputStream modelFilesInputStream = null;
        try {
          filesToZip = entry.getValue();

          modelFilesOutputStream = new ByteArrayOutputStream();
          ZipUtils.zip(currentProjectLocation, filesToZip, modelFilesOutputStream);

          // The whole zip is held in memory and then replayed as an input stream for the service
          // call.
          modelFilesInputStream = new ByteArrayInputStream(modelFilesOutputStream.toByteArray());
          InputStream sessionInputStream = PMTUtils.getCurrentPMTServiceImpl().addResources(TreeViewUtils.getCurrentProjectUID(),
              entry.getKey(), modelFilesInputStream);
          // The reply is unpacked before the view refreshes, so the tree shows the state that came
          // back from the service.
          ZipUtils.unzip(sessionInputStream, currentProjectLocation);
          ProjectDataSessionView.refreshView();

        } catch (RepositoryConnectionException rce) {
          // A connection failure sets the shared connection state to NOK, and the loop still goes
          // on to the next granule.
          log.error("Enable to connect to the repository");
          GlueUtils.updateGlobalVariable(UISourceProvider.CURRENT_CONNECTION_STATE,
              UISourceProvider.ConnectionState.NOK.getValue());
        } catch (IOException ioe) {
          // I/O errors are only logged, and the user sees no dialog.
          log.error(ioe.getMessage(), ioe);
        } finally {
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
    return null;
  }
}
