/*
 * Implements the collaborative framework service so that each operation logs its arguments through
 * one shared static logger and returns a fixed answer. Most operations return null, the two
 * project listings return an empty map, and only getFullProject yields data, read from a file in
 * the working directory. No state is kept between calls, so any call order works.
 */
package eu.drasafen.collaborative.framework.com.ws;

import eu.drasafen.collaborative.framework.common.core.exceptions.RepositoryConnectionException;
import eu.drasafen.collaborative.framework.common.core.service.ICollaborativeFrameworkService;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

@SuppressWarnings({ "unused" })
public class ProcessServiceOperationWSImpl implements ICollaborativeFrameworkService {

	/** The log4j logger */
	private static Logger log = Logger.getLogger(ProcessServiceOperationWSImpl.class);
	

	// The projectArchive stream is neither read nor closed here, so closing it stays with the
	// caller.
	public InputStream commitGranule(Long projectUID, String granuleName, String userIdentifier, InputStream projectArchive) {
		log.info("projectUID == " + projectUID + " / granule name == "+ granuleName + " / userId == " + userIdentifier);
		return null;
	}

	public InputStream getSessionFile(Long projectUID) {
		log.info("projectUID == " + projectUID);
		return null;
	}

	// String concatenation prints null arguments as "null", so logging cannot throw on a null
	// forceRefresh or processVersion.
	public InputStream refreshGranule(Long projectUID, String granuleName, Long processVersion, Boolean forceRefresh) {
		log.info("projectUID == " + projectUID + " / granuleName == "+ granuleName + " / processVersion == " + processVersion + " / forceRefresh == " + forceRefresh);
		return null;
	}

	public InputStream lockGranule(Long projectUID, String granuleName, String userId) {
		log.info("projectUID == " + projectUID + " / granuleName == "+ granuleName + " / userId == " + userId);
		return null;
	}

	// RepositoryConnectionException is declared but not thrown, and callers receive null rather
	// than a new project id.
	public Long initializeProject(String userIdentifier, String projectName) throws RepositoryConnectionException {
		log.info("userIdentifier == " + userIdentifier + " / projectName == " + projectName);
		return null;
	}
	
	// A fresh TreeMap is built on each call, so a caller may modify the result without affecting
	// later calls.
	public Map<String, String> getAllProjects() {
		return new TreeMap<String, String>();
	}
	
	public Map<String, String> getAllProjectsByUser(String userId) {
		log.info("userId == " + userId);
		return new TreeMap<String, String>();
	}

	public InputStream getFullProject(Long projectUID) {
		log.info("projectUID == " + projectUID);
		InputStream fullProcess = null;
		// Opens the file "Full Process" from the working directory; null if it is missing
		try {
			fullProcess = new FileInputStream("Full Process");
		} catch (FileNotFoundException fnfe) {
			// The missing-file error is logged and swallowed, so the caller receives null instead
			// of an exception.
			log.error(fnfe.getMessage(), fnfe);
		}
		// A non-null stream is owned by the caller, who must close it to release the file handle.
		return fullProcess;
	}

	public InputStream removeResource(Long projectUID, String userIdentifier, String resourcePath, String resourceName) {
		log.info("projectUID == " + projectUID + " / userIdentifier == " + userIdentifier + " / resourcePath == " + resourcePath + " / resourceName == " + resourceName);
		return null;
	}

	public InputStream unlockGranule(Long projectUID, String granuleName, String userId) {
		log.info("projectUID == " + projectUID + " / granuleName == "+ granuleName + " / userId == " + userId);
		return null;
	}

	public void cleanFiles() {
		// Nothing to clean
	}

	public InputStream addResources(Long projectUID, String granuleName, InputStream resources) {
		log.info("projectUID == " + projectUID + " / granuleName == "+ granuleName);
		return null;
	}

	public ProcessServiceOperationWSImpl() {
		// Each instantiation is logged.
		log.info("instance creation");
	}

}
