/*
 * Eclipse team repository provider that attaches the edit-validation service to a project;
 * configuring and deconfiguring only log the project.
 */
package eu.drasafen.collaborative.framework.team.core.internal;

import eu.drasafen.collaborative.framework.team.core.IModificationValidator;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.team.FileModificationValidator;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.team.core.RepositoryProvider;

public class PeRepositoryProvider extends RepositoryProvider {

	private final Logger logger = Logger.getLogger(getClass());

	@Override
	public void configureProject() throws CoreException {
		logger.info("Configure Project: " + getProject());
	}

	@Override
	public String getID() {
		return IModificationValidator.TYPE_ID;
	}

	@Override
	public FileModificationValidator getFileModificationValidator2() {
		// A new wrapper is built on each call, and Activator retries the lookup while nothing is
		// cached, so a service registered after an earlier empty lookup is used next time.
		return new PeFileModificationValidator(Activator.getModificationValidator());
	}
	
	@Override
	public void deconfigure() throws CoreException {
		logger.info("Deconfigure: " + getProject());
	}



}
