/*
 * Lets the user define new granules for the currently selected project. The constructor reads the
 * project's session, collects the names of existing non-configuration granules, and excludes the
 * session file and every file that already belongs to a granule. Each Add opens a
 * GranuleFilesDefinitionDialog that shares the name list and the exclusion list by reference. The
 * name and regular files it returns go into resourcesByGranule and the list widget. Remove undoes
 * one selected addition, and callers read getResourcesByGranule afterwards.
 */
package eu.drasafen.collaborative.framework.ui.view.dialog;

import eu.drasafen.collaborative.framework.common.core.exceptions.SessionParsingException;
import eu.drasafen.collaborative.framework.common.core.model.Granule;
import eu.drasafen.collaborative.framework.common.core.model.GranuleFile;
import eu.drasafen.collaborative.framework.common.core.utils.SessionUtils;
import eu.drasafen.collaborative.framework.ui.view.utils.TreeViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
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

public class GranuleDefinitionDialog extends Dialog {

	private static Logger log = Logger.getLogger(GranuleDefinitionDialog.class);
	/**
	 * Current parent shell
	 */
	private Shell parentShell;
	/**
	 * List of the granules' name made for the current project
	 */
	private List<String> granulesName;
	/**
	 * List of granule definitions associated with their files
	 */
	private HashMap<String,List<File>> resourcesByGranule;
	/**
	 * List of files to exclude from file tree viewer 
	 */
	private List<File> filesToExclude;
	/**
	 * List component containing granule's name
	 */
	private org.eclipse.swt.widgets.List listOfGranules;
	/**
	 * Button 'OK'
	 */
	private Button buttonOK;
	/**
	 * Granule File definition dialog
	 */
	private GranuleFilesDefinitionDialog 	gdd;
	
	/**
	 * Default constructor
	 * @param parentShell Current parent shell
	 */
	public GranuleDefinitionDialog(Shell parentShell) {
		super(parentShell);
		this.parentShell = parentShell;
		// The collections are created before the project lookup, so they exist even without a
		// selected project and the later handlers can use them.
		granulesName = new ArrayList<String>();
		resourcesByGranule = new HashMap<String,List<File>>();
		filesToExclude = new ArrayList<File>();
		
		// Test if a project is selected
		IProject currentProject = TreeViewUtils.getCurrentProject();
		if(currentProject != null){
			File currentLocation = currentProject.getLocation().toFile().getAbsoluteFile();
			// Don't suggest the session file
			filesToExclude.add(new File(currentLocation,SessionUtils.SESSION_FILE_NAME + "." + SessionUtils.SESSION_FILE_EXTENSION_NAME));
			try {
				List<Granule> granules = SessionUtils.getGranules(currentLocation);
				if(granules != null){
					for ( Granule granule : granules) {
						// Don't add configuration granule
						if(!SessionUtils.CONFIGURATION_GRANULE_NAME.equals(granule.getName())){
							granulesName.add(granule.getName());
						}
						// Files of the configuration granule are excluded too, even though its
						// name is not listed.
						for (GranuleFile granuleFile : granule.getFiles()) {
							// Paths are built under the absolute project folder: location /ws/p
							// with path docs and name a.txt gives /ws/p/docs/a.txt, which
							// FileTreeFilter compares with File.equals.
							File currentFile = new File(new File(currentLocation,granuleFile.getPath()) ,granuleFile.getName());
							filesToExclude.add(currentFile);
						}
					}
				}
				
			} catch (SessionParsingException spe) {
				// A parsing failure is only logged, and construction carries on with whatever was
				// gathered.
				log.error(spe.getMessage(), spe);
			}
		}
		else{
			MessageDialog.openWarning(parentShell, "", "");
		}
		
	}

	@Override
	protected Point getInitialSize() {
		return new Point(400, 300);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// Two columns: the message and the list span both, and Add and Remove share the last row.
		container.setLayout(new GridLayout(2, false));
		getShell().setText("Add new granule(s)");

		createContent(container);
		return container;
	}

	private void createContent(Composite composite) {
		Label message = new Label(composite, SWT.NONE);
		message.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2,
				1));
		message.setText("Add and/or remove granules from the list");
		
		// SWT.SINGLE keeps the selection to at most one item, which the Remove handler relies on.
		listOfGranules = new org.eclipse.swt.widgets.List(composite,SWT.SINGLE|SWT.V_SCROLL|SWT.BORDER);
		listOfGranules.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2,1));
		
		final Button buttonAdd = new Button(composite, SWT.NONE);
        buttonAdd.setText("Add");
        buttonAdd.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        buttonAdd.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				
				IProject currentProject = TreeViewUtils.getCurrentProject();
				if(currentProject != null){
					// Open granule definition dialog in order to select files for the new granule
					gdd = new GranuleFilesDefinitionDialog(parentShell,currentProject,granulesName,filesToExclude);
					if(gdd.open() == Dialog.OK){
						// Adding the name here makes later Add dialogs reject it, so the map keys
						// stay unique.
						granulesName.add(gdd.getGranuleName());
						resourcesByGranule.put(gdd.getGranuleName(), gdd.getSelectedFiles());
						listOfGranules.add(gdd.getGranuleName());
						// getSelectedFiles holds only regular files, because the child's okPressed
						// skips folders; excluding them hides them from the next file tree.
						for (File resource : gdd.getSelectedFiles()) {
							filesToExclude.add(resource);
						}
						// buttonOK is created in createButtonsForButtonBar after the dialog area,
						// so it exists by the time the user can click Add.
						buttonOK.setEnabled(true);
					}
				}else{
					MessageDialog.openError(parentShell,"No selected project", "Can't find the current selected project...");
				}
				
			}
		});
		
		// Add the 'Remove' button
		final Button buttonRemove = new Button(composite, SWT.NONE);
		// Stays disabled until the list selection listener enables it.
		buttonRemove.setEnabled(false);
        buttonRemove.setText("Remove");
        buttonRemove.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
        buttonRemove.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				// Get selection set
				if(listOfGranules.getSelectionCount() == 1){
					String granuleName = listOfGranules.getSelection()[0];
					// The list holds only names added through Add, so the map has an entry for the
					// selected name; each file returns to the tree when one occurrence is removed
					// from the exclusion list.
					for (File resource : resourcesByGranule.get(granuleName)) {
						filesToExclude.remove(resource);
					}
					granulesName.remove(granuleName);
					resourcesByGranule.remove(granuleName);
					// Remove granule name from list
					listOfGranules.remove(listOfGranules.getSelectionIndex());
					// After the removal no item stays selected, so Remove waits for the next
					// selection.
					buttonRemove.setEnabled(false);
					// OK stays enabled while other new granules remain.
					buttonOK.setEnabled(!resourcesByGranule.isEmpty());
				}
				
			}
		});
        // Add listener on list
        listOfGranules.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				buttonRemove.setEnabled(true);
			}
		});
	}

	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		buttonOK =  createButton(parent, OK, "Validate",true);
		// Starts enabled when the project already has any non-configuration granule, because
		// granulesName includes existing names.
		buttonOK.setEnabled(granulesName.size()>0);
		createButton(parent, CANCEL,IDialogConstants.CANCEL_LABEL, false);
		
	}


	/**
	 * @return the resourcesByGranule
	 */
	public HashMap<String, List<File>> getResourcesByGranule() {
		// Returns the live map of granules added here, from name to regular files; it reflects
		// each Add whether the dialog ends with Validate or Cancel.
		return resourcesByGranule;
	}
}
