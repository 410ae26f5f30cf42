package eu.drasafen.collaborative.framework.ui.glue.service;

/**
 * Project state listener
 * 
 */
public interface IProjectStateListener {
	/**
	 * Update the project state of the UI core
	 */
	public void updateProjectState();
}
