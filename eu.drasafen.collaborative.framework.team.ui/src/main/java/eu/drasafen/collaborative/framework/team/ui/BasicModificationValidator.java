/*
 * At startup, this maps a repository provider onto every workspace project with a data.session
 * file at its root, and it rejects edits to read-only files. The validateEdit method checks the
 * given files in order and stops at the first read-only one, returning a CANCEL status that names
 * it. Shutdown only logs.
 */
package eu.drasafen.collaborative.framework.team.ui;

import eu.drasafen.collaborative.framework.team.core.IModificationValidator;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.team.FileModificationValidationContext;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;

public class BasicModificationValidator implements IModificationValidator {

    private final Logger logger = Logger.getLogger(this.getClass());

    public void startup() {
        logger.debug("Startup of " + BasicModificationValidator.class.getSimpleName());
        // iterate through all workspace projects and register PeRepositoryProvider for all projects which have a file named 'data.session'
        for (IProject project: ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            // getFile only returns a handle, so exists() decides whether the project qualifies.
            IFile file = project.getFile("data.session");
            if (file.exists()) {
                try {
                    // A project is mapped only when the provider is not already there, so calling
                    // startup again leaves existing mappings alone.
                    if(RepositoryProvider.getProvider(project, "eu.drasafen.collaborative.framework.team.core.PeRepositoryProvider") == null) {
                        logger.info("Register provider for project: " + project);
                        RepositoryProvider.map(project, "eu.drasafen.collaborative.framework.team.core.PeRepositoryProvider");
                    } else {
                        logger.debug("Provider already registed for project: " + project);
                    }
                } catch (TeamException e) {
                    // If mapping one project fails, the error is logged and the loop goes on to
                    // the remaining projects.
                    logger.error(e);
                }
            }
        }
    }

    public void shutdown() {
        logger.debug("Shutdown of " + BasicModificationValidator.class.getSimpleName());
    }

    public IStatus validateEdit(IFile[] files, FileModificationValidationContext context) {
        // An empty array skips the loop and returns OK.
        IStatus code = Status.OK_STATUS;
        for(IFile file:files) {
            if(logger.isDebugEnabled()) {
                logger.debug("Validater file: " + file);
            }
            if(file.isReadOnly()) {
                String msg=String.format("You don't have the lock on file '%s' !", file.getName());
                logger.warn(msg);
                code = new Status(IStatus.CANCEL, "eu.drasafen.collaborative.framework.team.ui", msg);
                // Only the first read-only file is reported, and later files are not checked.
                break;
            }
        }
        return code;
    }

}
