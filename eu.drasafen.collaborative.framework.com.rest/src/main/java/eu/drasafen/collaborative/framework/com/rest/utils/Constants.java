/*
 * Groups shared string constants for user, token, process, file, project, version and granule
 * values, session and backup file naming, and a refresh flag; the private constructor keeps the
 * class from being instantiated.
 */
package eu.drasafen.collaborative.framework.com.rest.utils;

public final class Constants {
	/**
	 * Not instantiable
	 */
	private Constants() {
	}

	public static final String USER_ID_KEY = "USER_ID";
	public static final String TOKEN_KEY = "TOKEN";
	public static final String PROCESS_ID_KEY = "PROCESS_ID";
	public static final String ENTRY_POINT_KEY = "ENTRY_POINT";
	public static final String FILE_NAME_KEY = "FILE_NAME";
	public static final String FILE_PATH_KEY = "FILE_PATH";
	public static final String PROCESS_DESCRIPTION_KEY = "PROCESS_DESCRIPTION";
	public static final String PROJECT_NAME_KEY = "PROJECT_NAME";
	public static final String VERSION_KEY = "VERSION";
	public static final String GRANULE_NAME = "GRANULE_NAME";
	/**
	 * Lowercase, unlike the other keys, and not the same string as RestPreferencesPage.FILE_KEY.
	 */
	public static final String FILE_KEY = "file";

	/**
	 * Both the base name and the extension are "session".
	 */
	public static final String SESSION_FILE = "session";
	public static final String SESSION_FILE_EXTENSION = "session";
	public static final String BACKUP_FILE_EXTENSION = "bak";

	public static final String FORCE_REFRESH = "FORCE_REFRESH";

}
