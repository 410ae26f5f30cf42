package eu.drasafen.collaborative.framework.ui.glue.deamon;

import eu.drasafen.collaborative.framework.common.core.exceptions.RepositoryConnectionException;
import eu.drasafen.collaborative.framework.common.core.model.Granule;
import eu.drasafen.collaborative.framework.common.core.utils.PMTUtils;
import eu.drasafen.collaborative.framework.common.core.utils.SessionUtils;
import eu.drasafen.collaborative.framework.common.core.utils.ZipUtils;
import eu.drasafen.collaborative.framework.ui.agent.UISourceProvider;
import eu.drasafen.collaborative.framework.ui.glue.listener.ProjectExplorerViewManager;
import eu.drasafen.collaborative.framework.ui.glue.utils.GlueUtils;
import eu.drasafen.collaborative.framework.common.core.preferences.PMTPreferencesPage;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressConstants;

/**
 * This class represents a Job in charge of refreshing the current state (enable/disable) of the menus and
 * the current selected project as well
 * 
 *
 */
public class CurrentProjectStateThread extends Job {
	private static Logger log = Logger.getLogger(CurrentProjectStateThread.class);
	private static CurrentProjectStateThread instance;

	private CurrentProjectStateThread() {
		super("Check Current Project State");
		log.info("Creating the job...");
		setProperty(IProgressConstants.ACTION_PROPERTY, new Action() {
			public void run() {
				MessageDialog
						.openInformation(
								Display.getCurrent().getActiveShell(),
								"Job Status",
								"Some partial results processed can be displayed here");
			}
		});
	}

	/**
	 * Updates a workbench variable on the UI thread, the only one that knows the active window.
	 */
	private static void updateGlobalVariable(final String variableName, final int value) {
		Display.getDefault().syncExec(() -> GlueUtils.updateGlobalVariable(variableName, value));
	}

	/**
	 * Lazily creates the single shared job; the null check is not synchronized, so this is meant
	 * to be called from one thread.
	 */
	public static CurrentProjectStateThread getInstance() {
		if (instance == null) {
			instance = new CurrentProjectStateThread();
		}		
		return instance;
	}

	/**
	 * Only clears the shared reference so the next getInstance builds a new job; it does not
	 * cancel this job, and the finally block of a running pass still reschedules it.
	 */
	public void stopTheJob() {
		log.info("Stop the job...");
		instance = null;
	}

	/**
	 * Each pass reschedules itself in the finally block, so the job keeps repeating until it is
	 * cancelled; a cancel seen at the start still goes through finally and schedules the next
	 * pass.
	 */
	protected IStatus run(IProgressMonitor monitor) {

		try {

			monitor.beginTask("Refreshing project", 100);
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			//refresh the current selected project, on the job's thread so that the downloads do not
			//hold the UI; only the workbench updates go to the UI thread
			new Runnable() {
				
				@Override
				public void run() {
					log.debug("===> REFRESH CURRENT PROJECT");
					
					// A null or empty user id counts as logged out; nothing else is refreshed in
					// that case.
					if (GlueUtils.getCurrentUserId() == null || GlueUtils.getCurrentUserId().equals("")) {
						updateGlobalVariable(UISourceProvider.SESSION_STATE, UISourceProvider.LogState.LOGGED_OUT.getValue());
					} else {
						//the session is marked as loggedIN
						updateGlobalVariable(UISourceProvider.SESSION_STATE, UISourceProvider.LogState.LOGGED_IN.getValue());
						
						if (PMTUtils.isServerAvailable()) {
							updateGlobalVariable(UISourceProvider.CURRENT_CONNECTION_STATE, UISourceProvider.ConnectionState.OK.getValue());

							IProject selectedProject = ProjectExplorerViewManager.getSelectedProject();
							if (selectedProject != null) {
								//the current project is managed
								if (ProjectExplorerViewManager.isSessionFileExists(selectedProject)) {
									updateGlobalVariable(UISourceProvider.CURRENT_PROJECT_MANAGEMENT_STATE, UISourceProvider.ManagementState.MANAGED_BY_SERVER.getValue());
									try {
										Long projectUID = ProjectExplorerViewManager.getProjectUID(selectedProject);
										// download the session file that will be helpful to know the state of the granules (LOCKED, OTHER)
										InputStream serverSessionFile = 
												PMTUtils.getCurrentPMTServiceImpl().getSessionFile(projectUID);
										// The unzipped session file is written over the project
										// location before the granules are read, so the loop sees
										// the server's lock owners.
										ZipUtils.unzip(serverSessionFile, ProjectExplorerViewManager.getProjectLocation(selectedProject));
										
										//only granule checked out by other students has to be refreshed
										boolean isGranuleUpdated = false;
										for (Granule granule : ProjectExplorerViewManager.getProjectGranules(selectedProject)) {
											// the configuration granule is excluded from the refresh of the files
											if (granule.getName().equals(SessionUtils.CONFIGURATION_GRANULE_NAME)) {
												continue;
											} else {
												// check the owner of the granule										
												if (!(GlueUtils.getCurrentUserId()).equals(granule.getLock())) {
													// the granule is owned by another students, so the last version has to be fetched
													InputStream granuleUpdated = 
															PMTUtils.getCurrentPMTServiceImpl().refreshGranule(
																	projectUID,
																	granule.getName(),//the name of the owned granule
																	granule.getVersion(),//the current version available on the local environment
																	Boolean.TRUE);
													//the granule is tagged write-enable
													GlueUtils.setGranuleReadOnly(false, selectedProject, granule.getName());
													try {
														ZipUtils.unzip(granuleUpdated, ProjectExplorerViewManager.getProjectLocation(selectedProject));
													} finally {
														//the granule is tagged read_only, also when the unzip fails
														GlueUtils.setGranuleReadOnly(true, selectedProject, granule.getName());
													}
													isGranuleUpdated = true;
												}
											}
										}
										// notify the UI that something to refresh
										if (isGranuleUpdated) {
											// Listeners are notified once per pass, and only if at
											// least one granule was refreshed.
											Display.getDefault().syncExec(GlueUtils::notifyListenersForChange);
										}
									} catch (RepositoryConnectionException rce) {
										log.error("Enable to connect to the repository", rce);
										// A repository failure marks the connection NOK even
										// though the earlier server check passed.
										updateGlobalVariable(UISourceProvider.CURRENT_CONNECTION_STATE, UISourceProvider.ConnectionState.NOK.getValue());
									} catch (IOException ioe) {
										log.error("An error occured during unzip of the session file", ioe);
									}
								} else {
									log.debug("No existing session file is associated with the current project");
									updateGlobalVariable(UISourceProvider.CURRENT_PROJECT_MANAGEMENT_STATE, UISourceProvider.ManagementState.NOT_MANAGED_BY_SERVER.getValue());
								}
							}						
						} else {
							updateGlobalVariable(UISourceProvider.CURRENT_CONNECTION_STATE, UISourceProvider.ConnectionState.NOK.getValue());
						}
					}
				}
			}.run();
		} finally {
			
			// Refresh period in milliseconds from the preferences; empty, zero or negative falls
			// back to 30000 (30 s), while a non-numeric value throws NumberFormatException from
			// inside finally.
			String key = PMTPreferencesPage.TIME_REFRESH_KEY;
			long checkOutTime = 30000;
			IPreferenceStore ps = PlatformUI.getPreferenceStore();
			if(ps.getString(key)!=null && !"".equals(ps.getString(key))) {
				checkOutTime = Long.parseLong(ps.getString(key));
				if (checkOutTime <=0) checkOutTime = 30000;
			}
			schedule(checkOutTime);
		}

		monitor.done();
		return Status.OK_STATUS;
	}

}
