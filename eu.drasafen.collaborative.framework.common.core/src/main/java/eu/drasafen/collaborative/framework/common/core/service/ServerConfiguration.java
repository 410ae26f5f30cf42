package eu.drasafen.collaborative.framework.common.core.service;

/**
 * Supplied by a contribution's serverConfiguration attribute to give the server address.
 */
public interface ServerConfiguration {

	/**
	 * Returns server connection address
	 */
	public String getServerAddress();
	
}
