/*
 * Asks for a new project name when the chosen one already exists, listing the existing names and
 * narrowing that list by prefix as the user types. The constructor keeps only the map's values;
 * createDialogArea builds the list and the text field, whose modify listener rebuilds the list and
 * switches the OK button. OK starts disabled and is enabled only while the text is non-empty and
 * not exactly equal to a listed name. okPressed copies the text so getProjectName can return it
 * after the dialog closes.
 */
package eu.drasafen.collaborative.framework.ui.glue.dialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 *
 * This class represents a dialog box in charge of displaying an error message when the name of a project
 * already exists on the server 
 * 
 */
public class ProjectsAlreadyExistingDialog extends Dialog {
	/**
	 * Holds the map values in its iteration order; duplicate values are kept, and the keys are
	 * never used.
	 */
	private List<String> names;
	private org.eclipse.swt.widgets.List listOfProjects;
	private String projectName;
	private String existingProjectName;
	private Text txtProjectName;
	private Button buttonOK;
	
	public ProjectsAlreadyExistingDialog(Shell parentShell, Map<String, String> projectsNames, String existingProjectsName) {
		super(parentShell);
		names = new ArrayList<String>();
		for (Map.Entry<String, String> projectName : projectsNames.entrySet()) {
			names.add(projectName.getValue());
		}
		existingProjectName = existingProjectsName;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(2, false));
		getShell().setText("Already existing project");
		
		Label lblText1 = new Label(container, SWT.NONE);
		lblText1.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
		lblText1.setText("A project with the name: "+existingProjectName+", already exists on the GALAXY Server." +
				"\nPlease choose another name (not listed below):");
		
		
		// The list only displays names; its selection is never read, so the new name must be
		// typed.
		listOfProjects = new org.eclipse.swt.widgets.List(container, SWT.V_SCROLL | SWT.SINGLE | SWT.BORDER);
		listOfProjects.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		for (String name : names) {
			listOfProjects.add(name);
		}
		
		Label lblText2 = new Label(container, SWT.NONE);
		lblText2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		lblText2.setText("New name: ");
		
		//Create the text field
		txtProjectName = new Text(container, SWT.BORDER);
		GridData gd_text = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		txtProjectName.setLayoutData(gd_text);
		
		txtProjectName.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				// Matching is case-sensitive. Example: with names alpha, alps and beta, typing
				// "alp" lists alpha and alps and enables OK; typing "alps" lists only alps and
				// disables OK because of the exact match.
				Text textField = (Text) e.getSource();
				listOfProjects.removeAll();
				if (textField.getText().length() > 0) {
					boolean nameAlreadyExisting = false;
					for (String name : names) {
						if (name.startsWith(textField.getText())) {
							listOfProjects.add(name);
						}
						if (name.equals(textField.getText())) {
							nameAlreadyExisting = true;
						}
					}
					if (nameAlreadyExisting) {
						buttonOK.setEnabled(false);
					} else {
						buttonOK.setEnabled(true);
					}
				} else {
					// Clearing the text restores the full list and disables OK, so an empty name
					// can never be confirmed.
					for (String name : names) {
						listOfProjects.add(name);
					}
					buttonOK.setEnabled(false);
				}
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
		
		// JFace builds the button bar after the dialog area, so buttonOK is only null before any
		// typing; the listener reads it only on later edits.
		buttonOK = createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		buttonOK.setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {		
		// Read here, before super.okPressed closes the dialog and disposes the text field; if the
		// dialog is cancelled, projectName stays null.
		projectName = txtProjectName.getText();
		super.okPressed();
	}

	/**
	 * @return The selected project name
	 */
	public String getProjectName() {
		return projectName;
	}
}
