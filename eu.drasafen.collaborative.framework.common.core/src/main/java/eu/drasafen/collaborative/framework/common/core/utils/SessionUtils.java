package eu.drasafen.collaborative.framework.common.core.utils;

import eu.drasafen.collaborative.framework.common.core.exceptions.SessionParsingException;
import eu.drasafen.collaborative.framework.common.core.model.Granule;
import eu.drasafen.collaborative.framework.common.core.model.GranuleFile;
import eu.drasafen.collaborative.framework.common.core.model.Session;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.jaxen.FunctionCallException;

/**
 * Reads and writes the session file (data.session) kept at the root of a project managed by the
 * server. A granule file path is its folder relative to the project root, "" at the root.
 */
public final class SessionUtils {

	/**
	 * SESSION_FILE_NAME and SESSION_FILE_EXTENSION_NAME combine into the file name data.session.
	 */
	public static final String SESSION_FILE_NAME = "data"; //$NON-NLS-1$

	public static final String SESSION_FILE_EXTENSION_NAME = "session"; //$NON-NLS-1$

	/**
	 * Name of the granule holding the project configuration files (.project)
	 */
	public static final String CONFIGURATION_GRANULE_NAME = "configuration"; //$NON-NLS-1$

	/**
	 * The alias is bound to the empty namespace. SESSION_XPATH uses no prefix, so it matches an
	 * unqualified root element named session.
	 */
	private static final String XPATH_ALIAS = "s"; //$NON-NLS-1$
	private static final String XPATH_NAMESPACE = ""; //$NON-NLS-1$
	private static final String SESSION_XPATH = "/session"; //$NON-NLS-1$

	private SessionUtils() {
	}

	public static boolean isSessionFileExistsIn(File dir) {
		return getSessionFileFrom(dir) != null;
	}

	/**
	 * @return the session file of the given folder, or null if it has none
	 */
	public static File getSessionFileFrom(File dir) {
		File sessionFile = sessionFileIn(dir);
		// Also returns null when a directory named data.session exists, since isFile is false for
		// it.
		return sessionFile.isFile() ? sessionFile : null;
	}

	private static File sessionFileIn(File dir) {
		return new File(dir, SESSION_FILE_NAME + "." + SESSION_FILE_EXTENSION_NAME); //$NON-NLS-1$
	}

	/**
	 * @return the project UID, or null if the folder has no session file
	 */
	public static Long getProjectUID(File dir) throws SessionParsingException {
		Session session = readSession(dir);
		return session == null ? null : session.getProjectUID();
	}

	/**
	 * @return the granules of the session, or null if the folder has no session file
	 */
	public static List<Granule> getGranules(File dir) throws SessionParsingException {
		Session session = readSession(dir);
		if (session == null) {
			return null;
		}
		// An absent granule list reads as empty, so null still means only "no session file".
		return session.getGranules() != null ? session.getGranules() : new ArrayList<Granule>();
	}

	/**
	 * @return the granule with this name, or null if there is none
	 */
	public static Granule getGranuleByName(File dir, String granuleName) throws SessionParsingException {
		Session session = readSession(dir);
		return session == null ? null : findGranule(session, granuleName);
	}

	/**
	 * @return the name of the granule holding the file, or null if no granule holds it
	 */
	public static String getGranuleName(File projectDir, File file) throws SessionParsingException {
		Granule granule = getGranuleOf(projectDir, file);
		return granule == null ? null : granule.getName();
	}

	/**
	 * @return the user holding the lock of the granule of the file, or null
	 */
	public static String getLock(File projectDir, File file) throws SessionParsingException {
		Granule granule = getGranuleOf(projectDir, file);
		return granule == null ? null : granule.getLock();
	}

	/**
	 * @return the files of the granule, an empty list if there is no such granule
	 */
	public static List<File> getResourcesByGranule(File dir, String granuleName) throws SessionParsingException {
		List<File> resources = new ArrayList<File>();
		Granule granule = getGranuleByName(dir, granuleName);
		if (granule != null && granule.getFiles() != null) {
			for (GranuleFile granuleFile : granule.getFiles()) {
				// An empty path resolves to dir itself. For example, path "src/a" and name
				// "B.java" give dir/src/a/B.java.
				resources.add(new File(new File(dir, granuleFile.getPath()), granuleFile.getName()));
			}
		}
		return resources;
	}

	/**
	 * Makes the given files, and the files under the given folders, the files of the granule; the
	 * granule is created at version 1 if the session has none of this name.
	 * @return the session file written
	 */
	public static File setResources(File dir, String granuleName, List<File> files) throws SessionParsingException {
		// Throws SessionParsingException when dir has no session file; no session is created here.
		Session session = readExistingSession(dir);
		Granule granule = findGranule(session, granuleName);
		if (granule == null) {
			granule = new Granule();
			granule.setName(granuleName);
			granule.setVersion(1L);
			if (session.getGranules() == null) {
				session.setGranules(new ArrayList<Granule>());
			}
			session.getGranules().add(granule);
		}
		// The previous file list is replaced, not merged. Duplicates collapse to one entry through
		// GranuleFile.equals.
		List<GranuleFile> granuleFiles = new ArrayList<GranuleFile>();
		for (File file : files) {
			addGranuleFiles(dir, file, granuleFiles);
		}
		granule.setFiles(granuleFiles);
		return writeSession(dir, session);
	}

	/**
	 * Gives the lock of the granule to the user.
	 * @return the session file written
	 */
	public static File lock(File dir, String granuleName, String userId) throws SessionParsingException {
		Session session = readExistingSession(dir);
		// Any existing lock is overwritten, including one held by another user.
		getExistingGranule(session, granuleName).setLock(userId);
		return writeSession(dir, session);
	}

	/**
	 * Frees the granule when the user holds its lock.
	 * @return the session file written
	 */
	public static File unlock(File dir, String granuleName, String userId) throws SessionParsingException {
		Session session = readExistingSession(dir);
		Granule granule = getExistingGranule(session, granuleName);
		// A null userId or a lock held by someone else leaves the lock unchanged, but the session
		// file is still rewritten.
		if (userId != null && userId.equals(granule.getLock())) {
			granule.setLock(null);
		}
		return writeSession(dir, session);
	}

	private static Granule getGranuleOf(File projectDir, File file) throws SessionParsingException {
		List<Granule> granules = getGranules(projectDir);
		if (granules != null) {
			// The file is converted to the stored path and name form so GranuleFile.equals can
			// match it.
			GranuleFile granuleFile = toGranuleFile(projectDir, file);
			for (Granule granule : granules) {
				// The first granule listing the file is returned, even if others list it too.
				if (granule.getFiles() != null && granule.getFiles().contains(granuleFile)) {
					return granule;
				}
			}
		}
		return null;
	}

	private static GranuleFile toGranuleFile(File projectDir, File file) {
		// Both sides are made absolute and normalized so "." and ".." segments don't disturb
		// relativize. Example: project /p and file /p/src/a/B.java give path "src/a" and name
		// "B.java".
		Path relative = projectDir.getAbsoluteFile().toPath().normalize()
				.relativize(file.getAbsoluteFile().toPath().normalize());
		GranuleFile granuleFile = new GranuleFile();
		// A file directly in the project root gets path "". Separators become "/" so stored
		// entries match on every platform.
		granuleFile.setPath(relative.getParent() == null ? "" : relative.getParent().toString().replace(File.separatorChar, '/')); //$NON-NLS-1$
		granuleFile.setName(relative.getFileName().toString());
		return granuleFile;
	}

	private static void addGranuleFiles(File dir, File file, List<GranuleFile> granuleFiles) {
		if (file.isDirectory()) {
			// Folders get no entry of their own, and an empty folder adds nothing. listFiles
			// returns null for an unreadable folder, which raises NullPointerException.
			for (File child : file.listFiles()) {
				addGranuleFiles(dir, child, granuleFiles);
			}
		} else {
			GranuleFile granuleFile = toGranuleFile(dir, file);
			// Keeps the order of first appearance while dropping repeated files.
			if (!granuleFiles.contains(granuleFile)) {
				granuleFiles.add(granuleFile);
			}
		}
	}

	private static Granule findGranule(Session session, String granuleName) {
		if (session.getGranules() != null) {
			for (Granule granule : session.getGranules()) {
				// A granule with no name throws NullPointerException. A null granuleName matches
				// nothing.
				if (granule.getName().equals(granuleName)) {
					return granule;
				}
			}
		}
		return null;
	}

	private static Granule getExistingGranule(Session session, String granuleName) throws SessionParsingException {
		Granule granule = findGranule(session, granuleName);
		if (granule == null) {
			throw new SessionParsingException("No granule named " + granuleName); //$NON-NLS-1$
		}
		return granule;
	}

	private static Session readExistingSession(File dir) throws SessionParsingException {
		Session session = readSession(dir);
		if (session == null) {
			throw new SessionParsingException("No session file in " + dir); //$NON-NLS-1$
		}
		return session;
	}

	private static Session readSession(File dir) throws SessionParsingException {
		File sessionFile = getSessionFileFrom(dir);
		if (sessionFile == null) {
			return null;
		}
		// getParser reloads the file from disk, so changes written since the last read are seen.
		JAXBElement<Session> element = getParser(sessionFile).getElement(XPATH_ALIAS, XPATH_NAMESPACE, SESSION_XPATH, Session.class);
		if (element == null) {
			throw new SessionParsingException("No session element in " + sessionFile); //$NON-NLS-1$
		}
		return element.getValue();
	}

	private static File writeSession(File dir, Session session) throws SessionParsingException {
		// getParser loads the file before writing, so a session file must already exist. Every
		// caller reads it just before this.
		return getParser(sessionFileIn(dir)).updateElement(session);
	}

	/**
	 * Both parser failures are wrapped into SessionParsingException, so callers handle a single
	 * type.
	 */
	private static XmlParser<?> getParser(File sessionFile) throws SessionParsingException {
		try {
			// The absolute path is compared as a string in XmlParser.getInstance, so one file
			// keeps one parser whichever relative path named it.
			return XmlParser.getInstance(sessionFile.getAbsolutePath(), Session.class);
		} catch (FunctionCallException fce) {
			throw new SessionParsingException(fce);
		} catch (JAXBException jaxbe) {
			throw new SessionParsingException(jaxbe);
		}
	}
}
