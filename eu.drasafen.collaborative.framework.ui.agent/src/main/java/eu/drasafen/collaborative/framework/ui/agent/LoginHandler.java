/*
 * Command handler that runs the login flow and returns its outcome as a Boolean. It opens
 * LoginDialog prefilled from CredentialsManager. Cancelling with the Log out button overwrites the
 * stored pair with empty strings and yields false. Confirming checks the pair against the login
 * service and stores it only if the service accepts it. In every case the login listeners are
 * notified afterwards, even when the check fails.
 */
package eu.drasafen.collaborative.framework.ui.agent;

import eu.drasafen.collaborative.framework.ui.agent.login.LoginFactory;
import eu.drasafen.collaborative.framework.ui.agent.service.LoginListenerManager;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Display;

public class LoginHandler extends AbstractHandler {
	private static Logger log = Logger.getLogger(LoginHandler.class);

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {		
		boolean loginResult = login();
		AgentActivator.getLogger().info("Logged in " + loginResult);
		return Boolean.valueOf(loginResult);
	}

	private boolean login() {
		boolean resultLogin = false;
		LoginDialog loginDialog = new LoginDialog(Display.getDefault().getActiveShell());
		
		loginDialog.setLogin(CredentialsManager.getLogin());
		loginDialog.setPassword(CredentialsManager.getPassword());
    	
    	// open blocks until the dialog closes; any result other than CANCEL is handled as a login
    	// attempt.
    	int result = loginDialog.open();
    	
    	if (result == Dialog.CANCEL) {
    		try {
				resultLogin = false;
				// Storing empty strings keeps the node, so later prefills show empty boxes instead
				// of the old pair.
				CredentialsManager.saveCredentials("", "");								
			} catch (StorageException se) {
				log.error("An error occurred during the login save operation", se);
			} catch (IOException ioe) {
				log.error("An error occurred during the login save operation", ioe);
			}
    	}
    	else {
    		resultLogin = checkCredentials(loginDialog.getLogin(), loginDialog.getPassword());
    		
    		if (resultLogin) {
    			try {
    				CredentialsManager.saveCredentials(loginDialog.getLogin(), loginDialog.getPassword());
    			} catch (StorageException se) {
    				log.error("An error occurred during the login save operation", se);
    			} catch (IOException ioe) {
    				log.error("An error occurred during the login save operation", ioe);
    			}
    		}
    	}
    	
    	LoginListenerManager.getInstance().loginChanged();
    	
    	return resultLogin;
	}

	private boolean checkCredentials(String login, String password) {
		return LoginFactory.getLoginService().login(login, password); 
	}
}
