package eu.drasafen.collaborative.framework.ui.glue;

import eu.drasafen.collaborative.framework.common.core.utils.PMTUtils;
import eu.drasafen.collaborative.framework.ui.agent.AgentActivator;
import eu.drasafen.collaborative.framework.ui.agent.UISourceProvider;
import eu.drasafen.collaborative.framework.ui.agent.service.LoginListenerManager;
import eu.drasafen.collaborative.framework.ui.glue.deamon.CurrentProjectStateThread;
import eu.drasafen.collaborative.framework.ui.glue.listener.LoginListener;
import eu.drasafen.collaborative.framework.ui.glue.listener.ProjectExplorerViewManager;
import eu.drasafen.collaborative.framework.ui.glue.utils.GlueUtils;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.osgi.framework.BundleException;

/**
 * This class controls the startup of the ui-glue plug-in: it checks the
 * server connection, registers the login listener and displays the login
 * dialog.
 *
 */
public class StartPlugIn implements IStartup {
    /** The logger. */
    private static Logger log = Logger.getLogger(StartPlugIn.class);

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.ui.IStartup#earlyStartup()
     */
    public void earlyStartup() {
        final IWorkbench workbench = PlatformUI.getWorkbench();
        // The work is queued on the UI thread because earlyStartup runs on a background thread and
        // the dialogs below need the display.
        workbench.getDisplay().asyncExec(new Runnable() {

            public void run() {

                boolean startApplication = false;
                try {
                    // The connection state is recorded before the login dialog opens, so UI
                    // elements bound to that variable show the right state from the start.
                    if (PMTUtils.isServerAvailable()) {
                        // Store successful connection state
                        GlueUtils.updateGlobalVariable(
                                UISourceProvider.CURRENT_CONNECTION_STATE,
                                UISourceProvider.ConnectionState.OK.getValue());
                    } else {
                        // Store unsuccessful connection state
                        GlueUtils
                                .updateGlobalVariable(
                                        UISourceProvider.CURRENT_CONNECTION_STATE,
                                        UISourceProvider.ConnectionState.NOK
                                                .getValue());
                    }

                    // Register a listener on the future login to glue the
                    // current UI with the underlying services
                    LoginListenerManager.getInstance().addLoginListener(
                            new LoginListener());

                    // Start the agent.ui bundle as soon as possible in order to
                    // allow the login dialog to be displayed
                    AgentActivator.getDefault().getBundle().start();

                    IHandlerService handlerService = workbench
                            .getService(IHandlerService.class);

                    // Activate the login command and hence display the login
                    // dialog
                    handlerService.executeCommand(
                            "eu.drasafen.collaborative.framework.agent.ui.login.command", null);

                    // Add the project explorer listener to catch its activation
                    // and capture the current select project
                    workbench.getActiveWorkbenchWindow().getSelectionService()
                            .addSelectionListener(
                                    new ProjectExplorerViewManager());

                    // Start the periodic refresh of the current project state
                    CurrentProjectStateThread.getInstance().schedule();

                    // This is reached only when every step above succeeded; any exception leaves
                    // the flag false.
                    startApplication = true;
                } catch (ExecutionException ee) {
                    log.error(ee.getMessage(), ee);

                    // The return still runs the finally block, so every failure path ends with the
                    // error dialog and the workbench closing.
                    return;
                } catch (NotDefinedException nde) {
                    log.error(nde.getMessage(), nde);
                    return;
                } catch (NotEnabledException nee) {
                    log.error(nee.getMessage(), nee);
                    return;
                } catch (NotHandledException nhe) {
                    log.error(nhe.getMessage(), nhe);
                    return;
                } catch (BundleException be) {
                    log.error(be.getMessage(), be);
                    return;
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    return;
                } finally {
                    // Failing at any startup step shuts the whole workbench down instead of
                    // leaving it half started.
                    if (!startApplication) {
                        Shell shell = Display.getCurrent().getActiveShell();
                        MessageDialog
                                .openError(shell, "Error",
                                        "An error occure while attempting to start the application.");

                        workbench.close();
                    }

                }
            }
        });

    }
}
