package eu.drasafen.collaborative.framework.com.mock;

import eu.drasafen.collaborative.framework.com.mock.model.ProjectIdentity;
import eu.drasafen.collaborative.framework.common.core.exceptions.RepositoryConnectionException;
import eu.drasafen.collaborative.framework.common.core.exceptions.SessionParsingException;
import eu.drasafen.collaborative.framework.common.core.service.ICollaborativeFrameworkService;
import eu.drasafen.collaborative.framework.common.core.utils.Serializer;
import eu.drasafen.collaborative.framework.common.core.utils.SessionUtils;
import eu.drasafen.collaborative.framework.common.core.utils.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.JAXBException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class CollaborativeFrameworkServiceMockImpl implements ICollaborativeFrameworkService {
	
	/**
	 * Object of logging
	 */
	private static Logger log = Logger.getLogger(CollaborativeFrameworkServiceMockImpl.class);
	
	/**
	 * Extension of identity file
	 */
	public final String IDENTITY_FILE_EXTENSION_NAME = "identity";
	
	/**
	 * Default constructor
	 */
	public CollaborativeFrameworkServiceMockImpl() {
		log.debug("instance creation");
	}

	/* 
	 * [Community creation - model 1]
	 * 
	 * Not implemented in the mock; always returns null.
	 */
	public Long initializeProject(String userIdentifier, String projectName) throws RepositoryConnectionException {
		log.debug("userIdentifier == " + userIdentifier);
		
		return null;
	}
	
	/* (non-Javadoc)
	 * 
	 * [Commit granule - model 1]
	 */
	public InputStream commitGranule(Long projectUID, String granuleName, String userIdentifier, InputStream projectArchive) {
		log.debug("processId == " + granuleName + " / userId == " + userIdentifier);
		// resource
		InputStream sessionInputStream = null;
		// resources
		File sessionFile = null;
		List<File> resources = null;
		// output
		ByteArrayOutputStream baos = null;
		// only if process directory exists
		File processDir = this.getGranuleDir(granuleName);
		// A null directory means the granule name was refused because it resolves outside the
		// framework temp directory. In that case, as when the directory is absent, the method
		// returns null without unzipping anything.
		if(processDir == null || !processDir.exists()) {
			return sessionInputStream;
		}
		// process file obtained from "projectArchive"
		File[] filesArray = null;
		// IO and session parsing failures are only logged, and the caller then receives null, the
		// same result as for a missing directory.
		try {
			// The archive is unpacked into the granule directory before the session file check, so
			// its files stay on disk even when no session file is found and null is returned.
			ZipUtils.unzip(projectArchive, processDir);
			// check session file
			if(SessionUtils.isSessionFileExistsIn(processDir)) {
				resources = new ArrayList<File>();
				filesArray = processDir.listFiles();
				for(int i=0 ; i<filesArray.length ; i++) {
					// Every listed entry other than the session file itself is passed as a
					// resource, subdirectories included.
					if (!SessionUtils.SESSION_FILE_EXTENSION_NAME.equals(FilenameUtils.getExtension(filesArray[i].getName()))) {
						resources.add(filesArray[i]);
					}
				}
				// The return value of setResources is the session file that gets zipped and sent
				// back. Nothing else from the directory goes into that archive.
				sessionFile = SessionUtils.setResources(processDir, granuleName, resources);
				baos = new ByteArrayOutputStream();
				ZipUtils.zip(sessionFile, baos);
				// The bytes are copied out before baos is closed in the finally block. A
				// ByteArrayOutputStream keeps its buffer after close, so the order is not
				// critical.
				sessionInputStream = new ByteArrayInputStream(baos.toByteArray());
			}
		} catch (IOException ioe) {
			log.error(ioe.getMessage(), ioe);
		} catch (SessionParsingException spe) {
			log.error(spe.getMessage(), spe);
		} finally {
			try {
				if(baos != null) baos.close();
			} catch (IOException ioe) {
				log.error(ioe.getMessage(), ioe);
			}
		}
		return sessionInputStream;
	}

	/* 
	 * [Refresh project - model 1]
	 * 
	 * parse the project directory under the framework temp directory and zips all files except the identity file;
	 */
	public InputStream getFullProject(Long projectUID) {
		log.debug("processIdentifier == " + projectUID);
		// output
		InputStream resultInputStream = null;
		ByteArrayOutputStream baos = null;
		// only if project directory exists
		File processDir = new File(this.getCollaborativeFrameworkTmpDir(), String.valueOf(projectUID));
		if(!processDir.exists()) {
			return resultInputStream;
		}
		// parse directory and zips all files except <processIdentifier>.identity file
		try {
			List<File> modelFiles = new ArrayList<File>();
			for(File file : processDir.listFiles()) {
				// The identity file holds project metadata and is left out, so the archive carries
				// only model files.
				if (!IDENTITY_FILE_EXTENSION_NAME.equals(FilenameUtils.getExtension(file.getName()))) {
					modelFiles.add(file);
				}
			}
			baos = new ByteArrayOutputStream();
			ZipUtils.zip(processDir, modelFiles, baos);
			resultInputStream = new ByteArrayInputStream(baos.toByteArray());
			baos.close();
		} catch (IOException ioe) {
			log.error(ioe.getMessage(), ioe);
		}
 		return resultInputStream;
	}

	/* (non-Javadoc)
	 * 
	 * [Refresh project - model 1]
	 */
	public InputStream refreshGranule(Long projectUID, String granuleName, Long version, Boolean forceRefresh) {
		log.debug("projectName == " + projectUID + "granuleName == " + granuleName + " / version == " + version + " / forceRefresh == " + forceRefresh);
		// full refresh
		return this.getFullProject(projectUID);
	}
	
	/* 
	 * [Manage resources - model 1]
	 * 
	 * Not implemented in the mock; always returns null.
	 */
	public InputStream addResources(Long projectUID, String granuleName, InputStream resources) {
		log.info("projectUID == " + projectUID + " / granuleName == " + granuleName);
		return null;
	}

	/* 
	 * [Manage resources - model 1]
	 * 
	 * Not implemented in the mock; always returns null.
	 */
	public InputStream removeResource(Long projectUID, String userIdentifier, String resourcePath, String resourceName) {
		log.info("projectUID == " + projectUID + " / userIdentifier == " + userIdentifier + " / resourcePath == " + resourcePath + " / resourceName ==" + resourceName);
		return null;
	}

	/* (non-Javadoc)
	 * 
	 * [Manage granule - model 1]
	 */
	public InputStream lockGranule(Long projectUID, String granuleName, String userId) {
		log.debug("projectUID == " + projectUID + " / granuleName == " + granuleName + " / userId == " + userId);
		// resource
		InputStream sessionInputStream = null;
		// output
		ByteArrayOutputStream baos = null;
		// only if process directory exists
		File processDir = this.getGranuleDir(granuleName);
		if(processDir == null || !processDir.exists()) {
			return sessionInputStream;
		}
		// modify session file
		try {
			if(SessionUtils.isSessionFileExistsIn(processDir)) {
				File sessionFile = SessionUtils.lock(processDir, granuleName, userId);
				baos = new ByteArrayOutputStream();
				ZipUtils.zip(sessionFile, baos);
				sessionInputStream = new ByteArrayInputStream(baos.toByteArray());
			}
		} catch (IOException ioe) {
			log.error(ioe.getMessage(), ioe);
		} catch (SessionParsingException spe) {
			log.error(spe.getMessage(), spe);
		} finally {
			try {
				if(baos != null) baos.close();
			} catch (IOException ioe) {
				log.error(ioe.getMessage(), ioe);
			}
		}
		return sessionInputStream;
	}
	
	/* (non-Javadoc)
	 * 
	 * [Manage granule - model 1]
	 */
	public InputStream unlockGranule(Long projectUID, String granuleName, String userId) {
		log.debug("projectUID == " + projectUID + " / granuleName == " + granuleName + " / userId == " + userId);
		// resource
		InputStream sessionInputStream = null;
		// output
		ByteArrayOutputStream baos = null;
		// only if process directory exists
		File processDir = this.getGranuleDir(granuleName);
		if(processDir == null || !processDir.exists()) {
			return sessionInputStream;
		}
		// modify session file
		try {
			if(SessionUtils.isSessionFileExistsIn(processDir)) {
				File sessionFile = SessionUtils.unlock(processDir, granuleName, userId);
				baos = new ByteArrayOutputStream();
				ZipUtils.zip(sessionFile, baos);
				sessionInputStream = new ByteArrayInputStream(baos.toByteArray());
			}
		} catch (IOException ioe) {
			log.error(ioe.getMessage(), ioe);
		} catch (SessionParsingException spe) {
			log.error(spe.getMessage(), spe);
		} finally {
			try {
				if(baos != null) baos.close();
			} catch (IOException ioe) {
				log.error(ioe.getMessage(), ioe);
			}
		}
		return sessionInputStream;
	}
	
	/* 
	 * [Project state - model 1]
	 */
	public Map<String, String> getAllProjects() {
		// "$ALL_USER$" is a sentinel understood by getAllProjectsByUser, which then returns every
		// project regardless of its user list.
		return this.getAllProjectsByUser("$ALL_USER$");
	}
		
	/* 
	 * [Project state - model 1]
	 */
	public Map<String, String> getAllProjectsByUser(String userId) {
		log.debug("userId == " + userId);
		TreeMap<String, String> processesByUser = new TreeMap<String, String>();
		// List files of TMP directory and iterates sub-directories
		List<File> identityFiles = null;
		// listFiles returns null on an IO error. The directory is created just before if missing,
		// so normally an empty array is returned when there are no projects.
		File[] processDirs = getCollaborativeFrameworkTmpDir().listFiles();
		for(File processDir : processDirs) {
			if(!processDir.isDirectory()) continue;
			// For each, tries to recover all identity files
			identityFiles = getFilesWithExtension(processDir, new String[]{IDENTITY_FILE_EXTENSION_NAME}, false);
			// Directories without an identity file are not projects and are skipped. When several
			// identity files exist, only the first one from the iterator is read.
			if(identityFiles.size() <= 0) continue;
			File processIdentityFile = identityFiles.get(0);
			// Check if process is linked to given user
			try (FileReader reader = new FileReader(processIdentityFile)) {
				// A parse failure is only logged, and that directory is left out of the result.
				ProjectIdentity pi = (ProjectIdentity) Serializer.deserialize(ProjectIdentity.class, reader);
				String[] userIds = pi.getUserId();
				if("$ALL_USER$".equals(userId)) {
					processesByUser.put(processDir.getName(), pi.getProjectName());
				} else {
					boolean found = false;
					// The loop stops at the first match, so a user listed twice still adds the
					// project once. Keys are directory names, and the TreeMap returns them in
					// sorted order.
					for(int j=0; userIds != null && j<userIds.length && !found; j++) {
						if(userId.equals(userIds[j])) {
							processesByUser.put(processDir.getName(), pi.getProjectName());
							// to avoid duplication of processes if user identifier appears many time in list
							found = true;
						}
					}
				} 
			} catch (IOException ioe) {
				log.error(ioe.getMessage(), ioe);
			} catch (JAXBException jaxbe) {
				log.error(jaxbe.getMessage(), jaxbe);
			}
		}
		return processesByUser;
	}

	/* 
	 * [Init project - model 2]
	 * 
	 * Not implemented in the mock; always returns null.
	 */
	public InputStream getSessionFile(Long projectUID) {
		return null;
	}
	
	public void cleanFiles() {
	}
	
	/**
	 * Get the collaborative framework directory under the system temp directory, creating it if needed
	 */
	private File getCollaborativeFrameworkTmpDir() {
		// COLLABORATIVE_FRAMEWORK_DIR_NAME comes from the implemented interface. All mock projects
		// and granules live under this one directory.
		File tmpCollaborativeFrameworkDir = new File(FileUtils.getTempDirectory(), COLLABORATIVE_FRAMEWORK_DIR_NAME);
		// Only one level is created. A failed mkdir is not checked, and later calls then see a
		// missing directory.
		if(!tmpCollaborativeFrameworkDir.exists()) tmpCollaborativeFrameworkDir.mkdir();
		return tmpCollaborativeFrameworkDir;
	}
	
	/**
	 * Get the granule directory under the collaborative framework directory, or null if the name leads outside of it
	 */
	private File getGranuleDir(String granuleName) {
		File baseDir = this.getCollaborativeFrameworkTmpDir();
		File granuleDir = new File(baseDir, granuleName);
		try {
			String basePath = baseDir.getCanonicalPath() + File.separator;
			// Canonical paths resolve "..", so a name like "../x" lands outside the base directory
			// and is refused here. The trailing separator keeps a sibling such as "cfwX" from
			// passing as a child of "cfw".
			if(!granuleDir.getCanonicalPath().startsWith(basePath)) {
				return null;
			}
		} catch (IOException ioe) {
			log.error(ioe.getMessage(), ioe);
			return null;
		}
		return granuleDir;
	}
	
	/**
	 * To get file for a declared extension
	 */
	private static List<File> getFilesWithExtension(File root, String[] extensions, boolean recursive) {
		List<File> files = new ArrayList<File>();
		// The recursive argument is ignored, and the search is always limited to the top level of
		// root. Extensions are given without the leading dot.
		for (Iterator<File> iterator = FileUtils.iterateFiles(root, extensions, false); iterator.hasNext();) {
			final File file = iterator.next();
			files.add(file);
		}
		return files;
	}
	
}
