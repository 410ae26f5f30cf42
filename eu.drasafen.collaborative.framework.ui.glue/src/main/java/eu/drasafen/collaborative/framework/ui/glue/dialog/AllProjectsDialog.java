package eu.drasafen.collaborative.framework.ui.glue.dialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 *
 * This class represents a dialog box in charge of choosing one of the projects stored on the server
 * 
 */
public class AllProjectsDialog extends Dialog {
	/**
	 * ids and names are parallel lists filled in one pass, so the same index refers to the same
	 * project in both. Their order follows the map's iteration order.
	 */
	private List<String> ids;
	private List<String> names;
	private org.eclipse.swt.widgets.List listOfProjects;
	private String selectedProjectId;
	private String selectedProjectName;
	private Button buttonOK;

	/**
	 * @param projects the project names by project identifier; null shows an empty list
	 */
	public AllProjectsDialog(Shell parentShell, Map<String, String> projects) {
		super(parentShell);
		ids = new ArrayList<String>();
		names = new ArrayList<String>();
		if (projects != null) {
			for (Map.Entry<String, String> project : projects.entrySet()) {
				ids.add(project.getKey());
				names.add(project.getValue());
			}
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));
		getShell().setText("Get full project");

		Label lblText = new Label(container, SWT.NONE);
		lblText.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblText.setText("Select the project to get from the server:");

		// SINGLE allows at most one selected index, which okPressed relies on.
		listOfProjects = new org.eclipse.swt.widgets.List(container, SWT.V_SCROLL | SWT.SINGLE | SWT.BORDER);
		listOfProjects.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		for (String name : names) {
			listOfProjects.add(name);
		}
		// OK is enabled once a project is selected
		listOfProjects.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// getSelectionIndex returns -1 when nothing is selected.
				buttonOK.setEnabled(listOfProjects.getSelectionIndex() > -1);
			}
		});
		return container;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(450, 300);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		buttonOK = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		// OK starts disabled, so okPressed is reached only after a selection was made.
		buttonOK.setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		// Read here because the list is disposed once the dialog closes
		int index = listOfProjects.getSelectionIndex();
		// The index is valid here because OK can only be enabled by a selection.
		selectedProjectId = ids.get(index);
		selectedProjectName = names.get(index);
		super.okPressed();
	}

	/**
	 * @return The selected project identifier, null when the dialog was cancelled
	 */
	public String getSelectedProjectId() {
		return selectedProjectId;
	}

	/**
	 * @return The selected project name, null when the dialog was cancelled
	 */
	public String getSelectedProjectName() {
		return selectedProjectName;
	}
}
