package eu.drasafen.collaborative.framework.common.core.exceptions;

/**
 * This class represent an error which occurs when the repository server can't be reached
 */
public class RepositoryConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The cause keeps the original network failure and its stack trace for whoever logs or
	 * rethrows this.
	 */
	public RepositoryConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
