/*
 * Binds a MockLogin to a LoginConsumer and checks that LoginFactory then hands out that mock, that
 * it accepts a user and password but refuses either when empty, and that after unbinding a login
 * throws.
 */
package eu.drasafen.collaborative.framework.ui.agent.login.mock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import eu.drasafen.collaborative.framework.ui.agent.login.LoginException;
import eu.drasafen.collaborative.framework.ui.agent.login.LoginFactory;
import eu.drasafen.collaborative.framework.ui.agent.login.internal.LoginConsumer;

import org.junit.Test;

public class LoginChainTest {

	@Test(expected = LoginException.class)
	public void theConsumerBoundToTheMockChecksCredentialsUntilUnbound() throws Exception {
		LoginConsumer consumer = new LoginConsumer();
		MockLogin mockLogin = new MockLogin();
		consumer.setLogin(mockLogin);
		assertSame(mockLogin, LoginFactory.getLoginService());
		assertTrue(consumer.login("alice", "secret"));
		assertFalse(consumer.login("alice", ""));
		assertFalse(consumer.login("", "secret"));

		consumer.unSetLogin(mockLogin);
		// This call must throw LoginException for the test to pass, because a failed assertion
		// above raises a different error that the annotation does not accept.
		consumer.login("alice", "secret");
	}
}
