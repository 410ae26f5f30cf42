package eu.drasafen.collaborative.framework.ui.glue.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Project state manager
 * 
 */
public final class ProjectStateManager {
	/** Class logger */
	private static Logger log = Logger.getLogger(ProjectStateManager.class);
	
	/** eu.drasafen.collaborative.framework.ui.glue.service.ProjectStateManager instance */
	private static ProjectStateManager instance = null;
	
	/** All project state listeners */
	private Set<IProjectStateListener> listeners = new HashSet<IProjectStateListener>();
	
	/**
	 * Constructor
	 */
	private ProjectStateManager() {
	}

	/**
	 * Get the eu.drasafen.collaborative.framework.ui.glue.service.ProjectStateManager instance
	 * @return the eu.drasafen.collaborative.framework.ui.glue.service.ProjectStateManager instance
	 */
	public static synchronized ProjectStateManager getInstance() {
		// Lazy creation, synchronized so that two threads arriving first share one instance.
		if(instance == null) {
			instance = new ProjectStateManager();
		}
		return instance;
	}
	
	/**
	 * Assign the provided object as a listener to any project state change event
	 * @param pProjectStateListener The provided object to be added as a listener
	 */
	public void addProjectStateListener(IProjectStateListener pProjectStateListener) {
		log.debug("add project state listener");
		// A set holds each listener once, so adding the same one twice still gives only one
		// notification.
		listeners.add(pProjectStateListener);
	}
	
	/**
	 * Remove the provided object from the listener list associated to project state change event
	 * @param pProjectStateListener The provided object to be removed as a listener
	 */
	public void removeLoginListener(IProjectStateListener pProjectStateListener) {
		log.debug("remove project state listener");
		if(pProjectStateListener != null) {
			listeners.remove(pProjectStateListener);
		}
	}
	
	/**
	 * Inform all the current registered listeners of the occurrence of any project state change event
	 */
	public void projectStateChanged() {
		log.debug("project state changed");
		// Order of notification is unspecified because the set is hashed; the loop runs over a copy,
		// so a listener may add or remove listeners.
		for(IProjectStateListener listener : new ArrayList<IProjectStateListener>(listeners)) {
			listener.updateProjectState();
		}
	}
}
