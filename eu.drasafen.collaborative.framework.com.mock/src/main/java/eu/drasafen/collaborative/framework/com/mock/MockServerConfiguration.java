/*
 * Implements the server configuration by always returning one constant address string, with no
 * lookup.
 */
package eu.drasafen.collaborative.framework.com.mock;

import eu.drasafen.collaborative.framework.common.core.service.ServerConfiguration;

public class MockServerConfiguration  implements ServerConfiguration {

	@Override
	public String getServerAddress() {
		return "MOCK_SERVER_ADDRESS";
	}

}
