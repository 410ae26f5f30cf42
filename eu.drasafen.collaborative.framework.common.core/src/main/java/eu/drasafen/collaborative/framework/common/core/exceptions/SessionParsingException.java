package eu.drasafen.collaborative.framework.common.core.exceptions;

/**
 * This class represent an error which occurs when you tried to parse the session file project.xml 
 */
public class SessionParsingException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Wraps a lower-level failure that happened while reading project.xml.
	 */
	public SessionParsingException(Throwable cause) {
        super(cause);
      }
	  
	public SessionParsingException(String message) {
		super(message);
	}
	  
	public SessionParsingException(String message,Throwable cause) {
		super(message,cause);
	}
}
