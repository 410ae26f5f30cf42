/*
 * Contract for a remote repository backend, whose implementation is picked at runtime from the
 * contributions to the process runtime implementation extension point. Projects are addressed by
 * the Long UID returned from initializeProject. Eight of the twelve methods return the server's
 * answer as an InputStream. Failures to reach the repository surface as
 * RepositoryConnectionException.
 */
package eu.drasafen.collaborative.framework.common.core.service;

import eu.drasafen.collaborative.framework.common.core.exceptions.RepositoryConnectionException;

import java.io.InputStream;
import java.util.Map;

import javax.xml.bind.JAXBException;

/**
 * Remote repository operations addressed by project UID; granule changes name the user.
 */
public interface ICollaborativeFrameworkService {
	
	/**
	 * Session root directory name define as a constant. 
	 */
	public final static String COLLABORATIVE_FRAMEWORK_DIR_NAME = "CollaborativeFramework"; //$NON-NLS-1$
	
	/**
	 * The returned UID is the projectUID that every other project operation takes.
	 */
	public Long initializeProject(String userIdentifier, String projectName) throws RepositoryConnectionException;
	
	/**
	 * The project archive is sent as a stream, and the answer comes back as a stream for the
	 * caller to read.
	 */
	public InputStream commitGranule(Long projectUID, String granuleName, String userIdentifier, InputStream projectArchive) throws RepositoryConnectionException;
	
	public InputStream refreshGranule(Long projectUID, String granuleName, Long version, Boolean forceRefresh) throws RepositoryConnectionException;
	
	public InputStream lockGranule(Long projectUID, String granuleName, String userId) throws RepositoryConnectionException;
	
	public InputStream unlockGranule(Long projectUID, String granuleName, String userId) throws RepositoryConnectionException;
	
	public InputStream addResources(Long projectUID, String granuleName, InputStream resources) throws RepositoryConnectionException;
	
	public InputStream removeResource(Long projectUID, String userIdentifier, String resourcePath, String resourceName) throws RepositoryConnectionException;
	
	public InputStream getSessionFile(Long projectUID) throws RepositoryConnectionException;
	
	public InputStream getFullProject(Long projectUID) throws RepositoryConnectionException;
	
	/**
	 * Both listing methods answer with String-to-String maps, and their signatures also allow a
	 * JAXBException from the implementation.
	 */
	public Map<String, String> getAllProjects() throws RepositoryConnectionException, JAXBException;
	
	public Map<String, String> getAllProjectsByUser(String userId) throws RepositoryConnectionException, JAXBException;

	/**
	 * When the plugin is stopped this method is called.
	 */
	public void cleanFiles();
	
}
