/*
 * Workbench preference page that shows and stores two settings in the shared workbench preference
 * store. The first is the access type, chosen from the serverAccessType attributes of the
 * contributions to the process runtime implementation extension point. The second is the refresh
 * interval in milliseconds. init binds the page to the store, createContents fills the widgets
 * from stored values, and performOk writes the widget text back. getCurrentAccessType is public so
 * that PMTUtils can pick the active contribution with it.
 */
package eu.drasafen.collaborative.framework.common.core.preferences;

import eu.drasafen.collaborative.framework.common.core.CoreActivator;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * PMT preferences page.
 */
public class PMTPreferencesPage extends PreferencePage implements IWorkbenchPreferencePage{

	/**
	 * Preference key for the chosen access type; PMTUtils compares the stored value against each
	 * contribution's serverAccessType.
	 */
	public static final String ACCESS_TYPE_KEY = "eu.drasafen.collaborative.framework.access.type"; //$NON-NLS-1$
	private String strAccessType = "Access type : "; //$NON-NLS-1$
	private Combo cboAccessTypes;
	
	/**
	 * performOk stores whatever text the field holds under this key, with no conversion to a
	 * number here.
	 */
	public static final String TIME_REFRESH_KEY = "eu.drasafen.collaborative.framework.time.refresh"; //$NON-NLS-1$
	private String strTimeRefresh = "Time refresh (in ms.): "; //$NON-NLS-1$
	private Text txtTimeRefresh;
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(PlatformUI.getPreferenceStore());
		setDescription("Process Management Tool general settings"); //$NON-NLS-1$
	}

	private String getValueForKey(String key) {
		IPreferenceStore ps = PlatformUI.getPreferenceStore();
		return ps.getString(key);
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(Composite parent) {
		Composite content = new Composite(parent, SWT.NONE);
		content.setLayout(new GridLayout(2, false));
		new Label(content, SWT.NONE).setText(strAccessType);
		// A DROP_DOWN combo without READ_ONLY also accepts typed text, and performOk saves that
		// text as it stands.
		cboAccessTypes = new Combo(content, SWT.DROP_DOWN);
		cboAccessTypes.setItems(getAccessTypes());
		// Reading the current type may itself write a default into the store; see
		// getCurrentAccessType.
		cboAccessTypes.setText(getCurrentAccessType());
		new Label(content, SWT.NONE).setText(strTimeRefresh);
		txtTimeRefresh = new Text(content, SWT.BORDER);
		txtTimeRefresh.setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		// The store returns an empty string when the key has neither a value nor a default, which
		// leaves the field blank.
		txtTimeRefresh.setText(getValueForKey(TIME_REFRESH_KEY));
		return content;
	}

	/**
	 * Default performOk behaviour,
	 * this method store all preferences.
	 */
	@Override
	public boolean performOk() {
		IPreferenceStore ps = PlatformUI.getPreferenceStore();
		ps.setValue(ACCESS_TYPE_KEY, cboAccessTypes.getText());
		ps.setValue(TIME_REFRESH_KEY, txtTimeRefresh.getText());
		// Returning true lets the preference dialog close.
		return true;
	}

	private static String[] getAccessTypes() {
		String extensionPointId = CoreActivator.PROCESS_RUNTIME_IMPLEMENTATION_EXT_POINT_ID;
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IConfigurationElement[] contributions =
				registry.getConfigurationElementsFor(extensionPointId);
		// Holds one entry per contribution, in registry order; a contribution without a
		// serverAccessType attribute leaves null at its position.
		String[] accessTypes = new String[contributions.length];
		for (int i=0; i<contributions.length; i++) {
			accessTypes[i] = contributions[i].getAttribute("serverAccessType");
		}
		return accessTypes;
	}

	public static String getCurrentAccessType() {
		IPreferenceStore ps = PlatformUI.getPreferenceStore();
		String currentAccessType = ps.getString(ACCESS_TYPE_KEY);
		// An empty value means nothing has been chosen yet. The first contribution's type is then
		// taken and saved, so later reads agree: if the first contribution declares REST Service,
		// that value is stored and returned. With no contributions at all, the index access throws
		// ArrayIndexOutOfBoundsException.
		if (currentAccessType.equals("")) {
			currentAccessType = getAccessTypes()[0];
			ps.setValue(ACCESS_TYPE_KEY, currentAccessType);
		}
		return currentAccessType;
	}
	
}
