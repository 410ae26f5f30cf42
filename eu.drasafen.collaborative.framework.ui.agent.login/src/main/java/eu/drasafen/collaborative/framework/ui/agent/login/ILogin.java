package eu.drasafen.collaborative.framework.ui.agent.login;

/**
 * A false return means the credentials were refused; the interface itself defines no exception for
 * a missing server.
 */
public interface ILogin {
    /**
     * @param login
     * @param password
     * @return true if login oK
     */
    public boolean login(final String login, final String password);
}
