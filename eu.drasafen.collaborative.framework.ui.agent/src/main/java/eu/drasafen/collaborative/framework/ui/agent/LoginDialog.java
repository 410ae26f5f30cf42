/*
 * Dialog that asks for a login and a password, with a bundled image as its background. Callers
 * prefill the fields with setLogin and setPassword before open, because createDialogArea copies
 * those fields into the text boxes as it builds them. When the user presses Log in, okPressed
 * copies the typed text back into the same fields for getLogin and getPassword to return. On Log
 * out, which is the cancel button, the fields keep whatever was set before open.
 */
package eu.drasafen.collaborative.framework.ui.agent;

import java.net.URL;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LoginDialog extends Dialog {
	private static ImageDescriptor image;
	private String login;
	private String password;
	
	private Text loginText;
	private Text passwordText;
	
	static {
		// Runs once, when the class is loaded, so the activator's default instance must already
		// exist by then; every dialog shares this descriptor but makes its own Image from it.
		URL url = AgentActivator.getDefault().getBundle().getResource("images/login_dialog_img.PNG");
        image = ImageDescriptor.createFromURL(url);
	}
	
	public LoginDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setBackgroundMode(SWT.INHERIT_DEFAULT);
        // Each call creates a new image from the descriptor, disposed with the dialog's shell.
        final Image backgroundImage = image.createImage();
        getShell().setBackgroundImage(backgroundImage);
        getShell().addDisposeListener(e -> backgroundImage.dispose());
        getShell().setText("Please enter a login and a password");
        
	    Composite container = (Composite) super.createDialogArea(parent);
	    // Five equal-width columns. Each row is a label (1 column), a text box (2) and a blank
	    // label (2), filling 1 + 2 + 2 = 5, so both text boxes get the same width and position.
	    container.setLayout(new GridLayout(5, true));

	    Label lblLogin = new Label(container, SWT.NONE);
	    lblLogin.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
	    lblLogin.setText("Login:");

	    loginText = new Text(container, SWT.BORDER);
	    loginText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
	    // Text.setText rejects null, hence the empty-string fallback when nothing was prefilled.
	    loginText.setText(login != null ? login : "");
	    
	    Label lblBlank = new Label(container, SWT.NONE);
	    lblBlank.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
	    lblBlank.setText(" ");
	    
	    Label lblPassword = new Label(container, SWT.NONE);
	    lblPassword.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
	    lblPassword.setText("Password:");
	    
	    passwordText = new Text(container, SWT.BORDER | SWT.PASSWORD);
	    passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
	    passwordText.setText(password != null ? password : "");
	    
	    lblBlank = new Label(container, SWT.NONE);
	    lblBlank.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
	    lblBlank.setText(" ");

	    return container;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
	    createButton(parent, IDialogConstants.OK_ID, "Log in", true);
	    createButton(parent, IDialogConstants.CANCEL_ID, "Log out", false);
	}
	
	@Override
	protected void okPressed() {
		// The text is read before super.okPressed, which closes the dialog and disposes these
		// widgets.
		login = loginText.getText();
		password = passwordText.getText();
		super.okPressed();
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(360, 240);
	}

	public String getLogin() {
		return login;
	}


	public String getPassword() {
		return password;
	}


	public void setLogin(String login) {
		this.login = login;
	}


	public void setPassword(String password) {
		this.password = password;
	}
}
