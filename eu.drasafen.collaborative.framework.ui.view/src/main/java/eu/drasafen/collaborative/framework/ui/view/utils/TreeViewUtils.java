/*
 * Turns the tree view's current project into file-system terms and opens granule files in a
 * workbench editor. The current project and selection come from static state held by
 * ProjectDataSessionView. The project location is derived from that project, and the project UID
 * is parsed from that location through SessionUtils. openResource joins the location with a
 * granule's path and name, maps the result to a workspace file and opens it in the active page.
 */
package eu.drasafen.collaborative.framework.ui.view.utils;

import eu.drasafen.collaborative.framework.common.core.exceptions.SessionParsingException;
import eu.drasafen.collaborative.framework.common.core.model.GranuleFile;
import eu.drasafen.collaborative.framework.common.core.utils.SessionUtils;
import eu.drasafen.collaborative.framework.ui.view.tree.ProjectDataSessionView;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * The Class TreeViewUtils utility class useful to manage the data visualization
 * inside the tree view
 */
public final class TreeViewUtils {

    /** The logger */
    private final static Logger logger = Logger.getLogger(TreeViewUtils.class);

    /**
     * Delegates to the tree view's static state, so the result is whatever that view last
     * recorded.
     */
    public static Object getCurrentSelectedNode() {
        return ProjectDataSessionView.getCurrentSelectedNode();
    }

    public static IProject getCurrentProject() {
        return ProjectDataSessionView.getCurrentProject();
    }

    /**
     * Returns the project's absolute file-system location, or null when no project is current.
     */
    public static File getCurrentProjectLocation() {

        File projectLocation = null;

        final IProject currentProject = TreeViewUtils.getCurrentProject();
        if (currentProject != null) {
            projectLocation = currentProject.getLocation().toFile()
                    .getAbsoluteFile();
        }

        return projectLocation;
    }

    /**
     * Returns null both when no project is current and when session parsing fails; failures are
     * logged, not thrown.
     */
    public static Long getCurrentProjectUID() {

        Long projectUID = null;

        final File projectLocation = getCurrentProjectLocation();
        if (projectLocation != null) {
            try {
                projectUID = SessionUtils.getProjectUID(projectLocation);
            } catch (final SessionParsingException spe) {
                logger.error("An error occurred during the project UID retrieval",
                        spe);
            }
        }
        return projectUID;
    }

    public static void openResource(final GranuleFile file) {

        // Builds location/path/name; for example, location /ws/p, path data and name a.nc give
        // /ws/p/data/a.nc.
        final File resource = new File(new File(getCurrentProjectLocation(), file.getPath()), file.getName());
        logger.info("Open resource [" + resource.getAbsolutePath() + "] in editor...");
        // Opened as the workspace file, so its editor takes part in edit validation
        final IFile iFile = ResourcesPlugin.getWorkspace().getRoot()
                .getFileForLocation(new Path(resource.getAbsolutePath()));
        try {
            // A failure to open the editor is only logged, so callers are not told about it.
            IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), iFile);
        } catch (final PartInitException pie) {
            logger.error("Unable to open the resource in an editor", pie);
        }
    }

}
