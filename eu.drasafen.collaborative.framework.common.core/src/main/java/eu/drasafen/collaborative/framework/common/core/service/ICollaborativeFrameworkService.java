package eu.drasafen.collaborative.framework.common.core.service;

import eu.drasafen.collaborative.framework.common.core.exceptions.RepositoryConnectionException;

import java.io.InputStream;
import java.util.Map;

import javax.xml.bind.JAXBException;

/**
 * Remote repository operations addressed by project UID; granule changes take a lock key.
 */
public interface ICollaborativeFrameworkService {
	
	/**
	 * Session root directory name define as a constant. 
	 */
	public final static String COLLABORATIVE_FRAMEWORK_DIR_NAME = "CollaborativeFramework"; //$NON-NLS-1$
	
	/**
	 * Returns the UID that every later call uses to identify the project.
	 */
	public Long initializeProject(String remoteServerAdress, String projectName) throws RepositoryConnectionException;
	
	public InputStream commitGranule(Long projectUID, String granuleName, String lockKey, InputStream files) throws RepositoryConnectionException;
	
	/**
	 * The Boolean flag allows the server to skip sending data when the given version is current.
	 */
	public InputStream refreshGranule(Long projectUID, String granuleName, Long version, Boolean onlyIfCurrentVersionOutdated) throws RepositoryConnectionException;
	
	public InputStream lockGranule(Long projectUID, String granuleName, String lockKey) throws RepositoryConnectionException;
	
	public InputStream unlockGranule(Long projectUID, String granuleName, String lockKey) throws RepositoryConnectionException;
	
	public InputStream addResources(Long projectUID, String lockKey, InputStream files) throws RepositoryConnectionException;
	
	public InputStream removeResource(Long projectUID, String path, String name, String lockKey) throws RepositoryConnectionException;
	
	public InputStream getSessionFile(Long projectUID) throws RepositoryConnectionException;
	
	public InputStream getFullProject(Long projectUID) throws RepositoryConnectionException;
	
	public Map<String, String> getAllProjects() throws RepositoryConnectionException, JAXBException;
	
	public Map<String, String> getAllProjectsByUser(String userName) throws RepositoryConnectionException, JAXBException;

	/**
	 * When the plugin is stopped this method is called.
	 */
	public void cleanFiles();
	
}
