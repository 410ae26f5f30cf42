package eu.drasafen.collaborative.framework.com.rest.preferences;

import eu.drasafen.collaborative.framework.com.rest.impl.ServiceImpl;
import eu.drasafen.collaborative.framework.common.core.service.ServerConfiguration;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * Workbench preference page holding the REST server location as four separate strings, and the
 * ServerConfiguration that joins them into one address.
 */
public class RestPreferencesPage extends PreferencePage implements IWorkbenchPreferencePage, ServerConfiguration {
	private static Logger log = Logger.getLogger(RestPreferencesPage.class);

	//For the protocol selection 
	/** The key used by IPreferenceStore to store the protocol used to reach the service.
	 * @see IPreferenceStore#getString(String) 
	 * @see IPreferenceStore#setValue(String, String)
	 */
	public static final String PROTOCOL_KEY = "eu.drasafen.collaborative.framework.server.configuration.protocol";
	private String strProtocol = "Protocol: ";
	private Text txtProtocol;
	/** The key used by IPreferenceStore to store the host where is configured the service.
	 * @see IPreferenceStore#getString(String) 
	 * @see IPreferenceStore#setValue(String, String)
	 */
	public static final String HOST_KEY = "eu.drasafen.collaborative.framework.server.configuration.host";
	private String strHost = "Host: ";
	private Text txtHost;

	/** The key used by IPreferenceStore to store the port where is configured the service.
	 * @see IPreferenceStore#getString(String) 
	 * @see IPreferenceStore#setValue(String, String)
	 */
	public static final String PORT_KEY = "eu.drasafen.collaborative.framework.server.configuration.port";
	private String strPort = "Port: ";
	private Text txtPort;

	/** The key used by IPreferenceStore to store the file where is configured the service.
	 * @see IPreferenceStore#getString(String) 
	 * @see IPreferenceStore#setValue(String, String)
	 */
	public static final String FILE_KEY = "eu.drasafen.collaborative.framework.server.configuration.file";
	private String strFile = "File: ";
	private Text txtFile;

	public RestPreferencesPage() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(PlatformUI.getPreferenceStore());
		setDescription("Fill the fields below to reach the server through protocol REST");
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(Composite parent) {
		Composite content = new Composite(parent, SWT.NONE);
		// Two columns: each label sits left of its text field, one pair per row.
		content.setLayout(new GridLayout(2, false));

		Label lblProtocol = new Label(content, SWT.NONE);
		lblProtocol.setText(strProtocol);
		txtProtocol = new Text(content, SWT.BORDER);
		txtProtocol.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		// A key never set reads as an empty string, so the field starts empty.
		txtProtocol.setText(getValueForKey(PROTOCOL_KEY));

		Label lblHost = new Label(content, SWT.NONE);
		lblHost.setText(strHost);
		txtHost = new Text(content, SWT.BORDER);
		txtHost.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		txtHost.setText(getValueForKey(HOST_KEY));

		Label lblPort = new Label(content, SWT.NONE);
		lblPort.setText(strPort);
		txtPort = new Text(content, SWT.BORDER);
		txtPort.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		txtPort.setText(getValueForKey(PORT_KEY));

		Label lblFile = new Label(content, SWT.NONE);
		lblFile.setText(strFile);
		txtFile = new Text(content, SWT.BORDER);
		txtFile.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		txtFile.setText(getValueForKey(FILE_KEY));

		return content;
	}

	private String getValueForKey(String key) {
		// Same store that init assigns to the page, so the fields show what performOk writes.
		IPreferenceStore ps = PlatformUI.getPreferenceStore();
		return ps.getString(key);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performOk()
	 */
	@Override
	public boolean performOk() {
		IPreferenceStore ps = PlatformUI.getPreferenceStore();
		ps.setValue(PROTOCOL_KEY, txtProtocol.getText());
		ps.setValue(HOST_KEY, txtHost.getText());
		ps.setValue(PORT_KEY, txtPort.getText());
		ps.setValue(FILE_KEY, txtFile.getText());

		// Must stay after the four setValue calls, because getServerAddress reads the store. It
		// may pass null when the saved values do not form a URL.
		ServiceImpl.setServerUrl(getServerAddress());
		// Always true, so the dialog accepts and saves values even when they do not form a valid
		// URL.
		return true;
	}

	@Override
	public String getServerAddress() {
		URL url = null;
		try {
			url = new URL(getValueForKey(PROTOCOL_KEY), getValueForKey(HOST_KEY), Integer.parseInt(getValueForKey(PORT_KEY)), getValueForKey(FILE_KEY));
		} catch (final NumberFormatException nfe) {
			log.error("An error occured during parsing the port number from String to int", nfe);
		} catch (final MalformedURLException murle) {
			log.error("URL mal formed", murle);
		}
		// url stays null when the stored values could not be turned into a URL
		return url != null ? url.toString() : null;
	}

}
